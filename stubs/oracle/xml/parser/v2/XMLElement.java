/*
 * Stand-in for Oracle XDK's oracle.xml.parser.v2.XMLElement, which can't be had here:
 * a Xerces namespace-aware element of an XMLDocument.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;

import org.apache.xerces.dom.ElementNSImpl;

/**
   An element of an {@link XMLDocument}.
*/

public class XMLElement extends ElementNSImpl implements XMLNode {

  /**
     Creates a DOM Level 1 element, without namespace URI and local name.
  */

  XMLElement(XMLDocument document, String tagName) {
    super(document, tagName);
  }

  /**
     Creates an element in a namespace.
  */

  XMLElement(XMLDocument document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  /**
     Creates an element in a namespace whose local name is already known.
  */

  XMLElement(XMLDocument document, String namespaceURI, String qualifiedName,
             String localName) {
    super(document, namespaceURI, qualifiedName, localName);
  }

  public void print(Writer out) throws IOException {
    XMLDocument.serialize(this, out);
  }
}
