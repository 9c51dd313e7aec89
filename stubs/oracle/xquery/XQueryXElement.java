/*
 * Part of the stand-in for Oracle's XQuery engine, which can't be had here: an element of
 * the XQueryX document an XPath expression is turned into.
 */
package oracle.xquery;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
   An XQueryX element: a local name in the XQueryX namespace, an optional
   {@code xqx:prefix}, optional text and child elements.
*/

final class XQueryXElement {

  /**
     The XQueryX namespace.
  */

  static final String NAMESPACE = "http://www.w3.org/2005/XQueryX";

  /**
     The prefix the XQueryX namespace is written with.
  */

  static final String PREFIX = "xqx";

  private final String m_LocalName;

  /**
     The value of the {@code xqx:prefix} attribute; null for none.
  */

  private String m_Prefix;

  /**
     The text content; null for none.
  */

  private String m_Text;

  private final List<XQueryXElement> m_Children = new ArrayList<>();

  XQueryXElement(String localName) {
    m_LocalName = localName;
  }

  XQueryXElement(String localName, String text) {
    m_LocalName = localName;
    m_Text = text;
  }

  /**
     Returns an element holding a possibly prefixed name: the local part as text and the
     prefix, if any, in {@code xqx:prefix}.
  */

  static XQueryXElement name(String localName, String prefix, String local) {
    XQueryXElement element = new XQueryXElement(localName, local);
    element.m_Prefix = prefix;
    return element;
  }

  /**
     Appends a child and returns this element.
  */

  XQueryXElement add(XQueryXElement child) {
    m_Children.add(child);
    return this;
  }

  /**
     Sends the element as SAX events. The document element also carries the namespace
     declaration as an attribute, for handlers that read attributes and ignore prefix
     mappings.
  */

  void emit(ContentHandler handler, boolean documentElement) throws SAXException {
    AttributesImpl attributes = new AttributesImpl();
    if (documentElement)
      attributes.addAttribute("", "", "xmlns:" + PREFIX, "CDATA", NAMESPACE);
    if (m_Prefix != null)
      attributes.addAttribute(NAMESPACE, "prefix", PREFIX + ":prefix", "CDATA", m_Prefix);
    String qName = PREFIX + ":" + m_LocalName;
    handler.startElement(NAMESPACE, m_LocalName, qName, attributes);
    if (m_Text != null && m_Text.length() != 0) {
      char[] text = m_Text.toCharArray();
      handler.characters(text, 0, text.length);
    }
    for (XQueryXElement child : m_Children)
      child.emit(handler, false);
    handler.endElement(NAMESPACE, m_LocalName, qName);
  }
}
