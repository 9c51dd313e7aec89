/*
 * Stand-in for Oracle XDK's oracle.xml.parser.v2.XMLSAXSerializer, which can't be had
 * here: a SAX content handler writing XML to a stream through the JDK's identity transformer.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;

/**
   A content handler that writes the XML it receives to a stream.

   <p>It indents by itself, and only between two tags: the JDK's indentation would
   add whitespace to the text of mixed content.</p>
*/

public class XMLSAXSerializer implements ContentHandler {

  /**
     The prefix of the property names.
  */

  private static final String s_PropertyPrefix = "oracle.xml.parser.v2.XMLSAXSerializer.";

  /**
     The last event written was text or another event that is not a tag.
  */

  private static final int s_Text = 0;

  /**
     The last event written was a start tag.
  */

  private static final int s_StartTag = 1;

  /**
     The last event written was an end tag.
  */

  private static final int s_EndTag = 2;

  /**
     The stream written to.
  */

  private final OutputStream m_Out;

  /**
     The identity transformer writing to the stream.
  */

  private final TransformerHandler m_Handler;

  /**
     Whether to indent.
  */

  private boolean m_Indent;

  /**
     The depth of elements open.
  */

  private int m_Depth;

  /**
     The kind of the last event written: s_Text, s_StartTag or s_EndTag.
  */

  private int m_Last = s_Text;

  public XMLSAXSerializer(OutputStream out) {
    m_Out = out;
    try {
      m_Handler = ((SAXTransformerFactory) TransformerFactory.newDefaultInstance())
        .newTransformerHandler();
    }
    catch (TransformerConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
     Sets an output property, before the document starts: <code>encoding</code> (a
     String), <code>indent</code> or <code>omit-xml-decl</code> (Booleans), each
     name prefixed with <code>oracle.xml.parser.v2.XMLSAXSerializer.</code>.

     @throws SAXNotRecognizedException For any other name.
  */

  public void setProperty(String name, Object value) throws SAXNotRecognizedException {
    String key = name.startsWith(s_PropertyPrefix) ?
      name.substring(s_PropertyPrefix.length()) : "";
    switch (key) {
    case "encoding":
      m_Handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, (String) value);
      break;
    case "indent":
      m_Indent = Boolean.TRUE.equals(value);
      break;
    case "omit-xml-decl":
      m_Handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,
                                                   Boolean.TRUE.equals(value) ? "yes" : "no");
      break;
    default:
      throw new SAXNotRecognizedException(name);
    }
  }

  /**
     Flushes the stream.
  */

  public void flush() throws IOException {
    m_Out.flush();
  }

  /**
     Starts a new line indented to the depth, when indenting and right after a tag.
  */

  private void indent() throws SAXException {
    if (m_Indent && m_Last != s_Text) {
      char[] indentation = ("\n" + "  ".repeat(m_Depth)).toCharArray();
      m_Handler.characters(indentation, 0, indentation.length);
    }
  }

  public void setDocumentLocator(Locator locator) {
    m_Handler.setDocumentLocator(locator);
  }

  public void startDocument() throws SAXException {
    // The output properties apply from here
    m_Handler.setResult(new StreamResult(m_Out));
    m_Handler.startDocument();
    m_Depth = 0;
    m_Last = s_EndTag;
  }

  public void endDocument() throws SAXException {
    m_Handler.endDocument();
  }

  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    m_Handler.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    m_Handler.endPrefixMapping(prefix);
  }

  public void startElement(String uri, String localName, String qName,
                           Attributes atts) throws SAXException {
    indent();
    m_Handler.startElement(uri, localName, qName, atts);
    m_Depth++;
    m_Last = s_StartTag;
  }

  public void endElement(String uri, String localName, String qName)
      throws SAXException {
    m_Depth--;
    if (m_Last == s_EndTag)
      indent();
    m_Handler.endElement(uri, localName, qName);
    m_Last = s_EndTag;
  }

  public void characters(char[] ch, int start, int length) throws SAXException {
    m_Handler.characters(ch, start, length);
    m_Last = s_Text;
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
      throws SAXException {
    m_Handler.ignorableWhitespace(ch, start, length);
    m_Last = s_Text;
  }

  public void processingInstruction(String target, String data) throws SAXException {
    m_Handler.processingInstruction(target, data);
    m_Last = s_Text;
  }

  public void skippedEntity(String name) throws SAXException {
    m_Handler.skippedEntity(name);
    m_Last = s_Text;
  }
}
