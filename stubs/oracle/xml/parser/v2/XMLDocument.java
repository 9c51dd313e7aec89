/*
 * Stand-in for Oracle XDK's oracle.xml.parser.v2.XMLDocument, which can't be had here:
 * a Xerces document with DOM Level 2 mutation events whose elements are all XMLElements.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.Writer;

import org.apache.xerces.dom.CoreDOMImplementationImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSException;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

/**
   An XML document; the document class of {@link DOMParser} and {@link XMLDOMImplementation}.
*/

public class XMLDocument extends DocumentImpl implements XMLNode {

  /**
     Creates an empty document; the parser creates its documents so.
  */

  public XMLDocument() {
    super();
  }

  /**
     Creates an empty document with a document type.
  */

  XMLDocument(DocumentType doctype) {
    super(doctype);
  }

  public Element createElement(String tagName) throws DOMException {
    if (errorChecking && !isXMLName(tagName, "1.1".equals(getXmlVersion())))
      throw new DOMException(DOMException.INVALID_CHARACTER_ERR,
                             "Invalid element name: " + tagName);
    return new XMLElement(this, tagName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName)
      throws DOMException {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName,
                                 String localName) throws DOMException {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  public void print(Writer out) throws IOException {
    serialize(this, out);
  }

  /**
     Writes a document or element as XML text, declaring the namespaces that its
     elements and attributes use where no attribute declares them.

     @param node The document or element.
     @param out The writer to write to.
     @throws IOException For any I/O error.
  */

  static void serialize(Node node, Writer out) throws IOException {
    DOMImplementationLS ls =
      (DOMImplementationLS) CoreDOMImplementationImpl.getDOMImplementation();
    LSSerializer serializer = ls.createLSSerializer();
    DOMConfiguration config = serializer.getDomConfig();
    config.setParameter("namespaces", Boolean.TRUE);
    config.setParameter("xml-declaration",
                        Boolean.valueOf(node.getNodeType() == DOCUMENT_NODE));
    LSOutput output = ls.createLSOutput();
    output.setCharacterStream(out);
    output.setEncoding("UTF-8");
    try {
      serializer.write(node, output);
    }
    catch (LSException e) {
      if (e.getCause() instanceof IOException)
        throw (IOException) e.getCause();
      throw new IOException("Unable to print " + node.getNodeName(), e);
    }
  }
}
