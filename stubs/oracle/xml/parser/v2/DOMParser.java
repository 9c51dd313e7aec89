/*
 * Stand-in for Oracle XDK's oracle.xml.parser.v2.DOMParser, which can't be had here:
 * a namespace-aware, non-validating Xerces DOM parser building XMLDocuments.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.logging.Logger;

import org.apache.xerces.util.XMLChar;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
   A namespace-aware, non-validating DOM parser whose documents are {@link XMLDocument}s.
*/

public class DOMParser {

  /**
     Where warnings go.
  */

  private static final Logger s_Logger = Logger.getLogger(DOMParser.class.getName());

  /**
     The Xerces parser.
  */

  private final org.apache.xerces.parsers.DOMParser m_Parser =
    new org.apache.xerces.parsers.DOMParser();

  /**
     Whether whitespace-only text is kept.
  */

  private boolean m_PreserveWhitespace = true;

  /**
     Whether warnings are logged.
  */

  private boolean m_ShowWarnings;

  public DOMParser() {
    try {
      m_Parser.setFeature("http://xml.org/sax/features/namespaces", true);
      m_Parser.setFeature("http://xml.org/sax/features/validation", false);
      m_Parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      m_Parser.setFeature("http://apache.org/xml/features/dom/create-entity-ref-nodes", false);
      m_Parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                           XMLDocument.class.getName());
    }
    catch (SAXException e) {
      throw new IllegalStateException(e);
    }
    m_Parser.setErrorHandler(new ErrorHandler() {

      public void warning(SAXParseException e) {
        if (m_ShowWarnings)
          s_Logger.warning(e.toString());
      }

      public void error(SAXParseException e) throws SAXException {
        throw e;
      }

      public void fatalError(SAXParseException e) throws SAXException {
        throw e;
      }
    });
  }

  /**
     Sets whether parser warnings are logged.
  */

  public void showWarnings(boolean show) {
    m_ShowWarnings = show;
  }

  /**
     Sets the validation mode; only 0, non-validating, is supported.
  */

  public void setValidationMode(int mode) {
    // Any mode other than 0 is rejected with an IllegalArgumentException in this stub, so it can
    // only parse without validation, while the XDK parser also offers DTD and schema validating
    // modes.
    if (mode != 0)
      throw new IllegalArgumentException("Unsupported validation mode " + mode);
  }

  /**
     Sets whether text nodes holding only whitespace are kept (the default) or
     dropped; CDATA sections are always kept.
  */

  public void setPreserveWhitespace(boolean preserve) {
    m_PreserveWhitespace = preserve;
  }

  /**
     Sets whether CDATA sections become CDATASection nodes rather than text.
  */

  public void retainCDATASection(boolean retain) {
    try {
      m_Parser.setFeature("http://apache.org/xml/features/create-cdata-nodes", retain);
    }
    catch (SAXException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
     Drops the last document, to parse again.
  */

  public void reset() {
    m_Parser.reset();
  }

  /**
     Parses a document from characters.
  */

  public void parse(Reader in) throws SAXException, IOException {
    if (in == null)
      throw new NullPointerException("in");
    parse(new InputSource(in));
  }

  /**
     Parses a document from bytes.
  */

  public void parse(InputStream in) throws SAXException, IOException {
    if (in == null)
      throw new NullPointerException("in");
    parse(new InputSource(in));
  }

  /**
     Parses a document.
  */

  public void parse(InputSource in) throws SAXException, IOException {
    m_Parser.parse(in);
    if (!m_PreserveWhitespace)
      removeWhitespace(m_Parser.getDocument());
  }

  /**
     Returns the document last parsed.
  */

  public XMLDocument getDocument() {
    return (XMLDocument) m_Parser.getDocument();
  }

  /**
     Removes the text nodes holding only whitespace below a node.
  */

  private static void removeWhitespace(Node node) {
    Node child = node.getFirstChild();
    while (child != null) {
      Node next = child.getNextSibling();
      if (child.getNodeType() == Node.TEXT_NODE) {
        if (isWhitespace(child.getNodeValue()))
          node.removeChild(child);
      }
      else
        removeWhitespace(child);
      child = next;
    }
  }

  /**
     Tells whether text consists of XML whitespace only.
  */

  static boolean isWhitespace(CharSequence text) {
    for (int i = 0; i < text.length(); i++)
      if (!XMLChar.isSpace(text.charAt(i)))
        return false;
    return true;
  }
}
