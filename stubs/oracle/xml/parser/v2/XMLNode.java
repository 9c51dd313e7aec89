/*
 * Stand-in for Oracle XDK's oracle.xml.parser.v2.XMLNode, which can't be had here:
 * the DOM node that can print itself, implemented by XMLDocument and XMLElement.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Node;

/**
   A DOM node that can write itself as XML text.
*/

public interface XMLNode extends Node {

  /**
     Writes this node as namespace-well-formed XML text; a document with an XML
     declaration, an element without one.

     @param out The writer to write to.
     @throws IOException For any I/O error.
  */

  void print(Writer out) throws IOException;
}
