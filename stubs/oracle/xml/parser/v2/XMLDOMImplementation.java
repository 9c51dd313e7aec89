/*
 * Stand-in for Oracle XDK's oracle.xml.parser.v2.XMLDOMImplementation, which can't be
 * had here: the Xerces DOM implementation, creating XMLDocuments.
 */
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.DocumentType;

/**
   The DOM implementation whose documents are {@link XMLDocument}s.
*/

public class XMLDOMImplementation extends DOMImplementationImpl {

  protected CoreDocumentImpl createDocument(DocumentType doctype) {
    return new XMLDocument(doctype);
  }
}
