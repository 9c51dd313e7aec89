/*
 * Stand-in for Oracle XDK's oracle.xml.parser.v2.XMLElement, which can't be had here:
 * a Xerces namespace-aware element of an XMLDocument.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;

import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Attr;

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

  // The empty namespace URI names no namespace, as null does (Xerces only takes null).

  public Attr getAttributeNodeNS(String namespaceURI, String localName) {
    return super.getAttributeNodeNS(noEmpty(namespaceURI), localName);
  }

  public String getAttributeNS(String namespaceURI, String localName) {
    return super.getAttributeNS(noEmpty(namespaceURI), localName);
  }

  public void removeAttributeNS(String namespaceURI, String localName) {
    super.removeAttributeNS(noEmpty(namespaceURI), localName);
  }

  public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
    super.setAttributeNS(noEmpty(namespaceURI), qualifiedName, value);
  }

  private static String noEmpty(String namespaceURI) {
    return namespaceURI == null || namespaceURI.isEmpty() ? null : namespaceURI;
  }
}
