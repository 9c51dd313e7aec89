/*
 * Stand-in for Oracle's XQuery engine (oracle.xquery.XQueryContext), which can't be had here:
 * only its conversion of an XPath expression into XQueryX, the one use the project makes of it.
 */
package oracle.xquery;

import javax.jcr.query.InvalidQueryException;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
   A static context for XPath expressions, which turns them into XQueryX.
*/

public class XQueryContext {

  /**
     The messages errors are reported with.
  */

  private final XQMesg m_Mesg;

  public XQueryContext(XQMesg mesg) {
    m_Mesg = mesg != null ? mesg : XQMesg.newInstance(null);
  }

  /**
     Parses an XPath 2.0 expression (the part of the grammar JCR queries use) and sends its
     XQueryX document, in namespace {@code http://www.w3.org/2005/XQueryX} with prefix
     {@code xqx}, to the handler as SAX events. The document element carries the
     {@code xmlns:xqx} declaration as an attribute. Prefixes are passed on in
     {@code xqx:prefix} attributes, not resolved.
     @param xpath whether the query is an XPath expression; only XPath is understood here
     @throws InvalidQueryException if the query is not a valid expression of the grammar
  */

  public void getXQueryXRepresentation(String query, ContentHandler handler,
                                       boolean xpath)
    throws InvalidQueryException, SAXException {
    XQueryXElement module = new XPathParser(query, m_Mesg).parseModule();
    handler.startDocument();
    handler.startPrefixMapping(XQueryXElement.PREFIX, XQueryXElement.NAMESPACE);
    module.emit(handler, true);
    handler.endPrefixMapping(XQueryXElement.PREFIX);
    handler.endDocument();
  }
}
