/*
 * Stand-in for Oracle XDK's oracle.xml.parser.v2.SAXParser, which can't be had here:
 * the JDK's namespace-aware SAX parser, delivering each text node in one characters call.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
   A namespace-aware SAX parser.
*/

public class SAXParser {

  /**
     The JDK parser.
  */

  private final XMLReader m_Reader;

  /**
     The handler of the content.
  */

  private ContentHandler m_Handler;

  /**
     Whether text holding only whitespace is delivered.
  */

  private boolean m_PreserveWhitespace = true;

  public SAXParser() {
    SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
    factory.setNamespaceAware(true);
    try {
      m_Reader = factory.newSAXParser().getXMLReader();
      // Fatal errors are thrown, as before, without the JDK's default report on System.err.
      m_Reader.setErrorHandler(new DefaultHandler());
    }
    catch (ParserConfigurationException | SAXException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
     Sets whether text holding only whitespace is delivered (the default) or dropped.
  */

  public void setPreserveWhitespace(boolean preserve) {
    m_PreserveWhitespace = preserve;
  }

  /**
     Sets the resolver of external entities.
  */

  public void setEntityResolver(EntityResolver resolver) {
    m_Reader.setEntityResolver(resolver);
  }

  /**
     Sets the handler of the content.
  */

  public void setContentHandler(ContentHandler handler) {
    m_Handler = handler;
  }

  /**
     Parses a document, passing its content to the content handler. An exception
     the handler throws reaches the caller unchanged.
  */

  public void parse(InputStream in) throws SAXException, IOException {
    if (in == null)
      throw new NullPointerException("in");
    m_Reader.setContentHandler(new TextHandler(m_Handler, m_PreserveWhitespace));
    m_Reader.parse(new InputSource(in));
  }

  /**
     Passes content on, collecting the text between two other events into a single
     characters call.
  */

  private static final class TextHandler implements ContentHandler {

    /**
       The handler passed to.
    */

    private final ContentHandler m_Handler;

    /**
       Whether text holding only whitespace is passed on.
    */

    private final boolean m_PreserveWhitespace;

    /**
       The text collected.
    */

    private final StringBuilder m_Text = new StringBuilder();

    TextHandler(ContentHandler handler, boolean preserveWhitespace) {
      m_Handler = handler;
      m_PreserveWhitespace = preserveWhitespace;
    }

    /**
       Passes on the text collected, unless it is whitespace to drop.
    */

    private void flush() throws SAXException {
      if (m_Text.length() == 0)
        return;
      if (m_PreserveWhitespace || !DOMParser.isWhitespace(m_Text)) {
        char[] text = m_Text.toString().toCharArray();
        m_Text.setLength(0);
        m_Handler.characters(text, 0, text.length);
      }
      else
        m_Text.setLength(0);
    }

    public void setDocumentLocator(Locator locator) {
      m_Handler.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException {
      m_Handler.startDocument();
    }

    public void endDocument() throws SAXException {
      flush();
      m_Handler.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      flush();
      m_Handler.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
      flush();
      m_Handler.endPrefixMapping(prefix);
    }

    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {
      flush();
      m_Handler.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException {
      flush();
      m_Handler.endElement(uri, localName, qName);
    }

    public void characters(char[] ch, int start, int length) {
      m_Text.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException {
      flush();
      m_Handler.ignorableWhitespace(ch, start, length);
    }

    public void processingInstruction(String target, String data)
        throws SAXException {
      flush();
      m_Handler.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
      flush();
      m_Handler.skippedEntity(name);
    }
  }
}
