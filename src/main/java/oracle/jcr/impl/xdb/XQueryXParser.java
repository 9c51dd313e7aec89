/*
 * Turns an XPath expression into a DOM Document holding its XQueryX form. An XQueryContext sends
 * the XQueryX representation as SAX events into StringBuilderHandler, which rebuilds the XML as
 * text in a buffer. DOMUtilities' parser then reads that text into a document. Any exception along
 * the way comes out as a RepositoryException that names the expression. The handler keeps one
 * piece of state, the kind of the last event, so it can hold a start tag open until it knows
 * whether the element is empty.
 */
package oracle.jcr.impl.xdb;

import java.io.StringReader;

import javax.jcr.RepositoryException;

import oracle.jcr.impl.DOMUtilities;
import oracle.jcr.impl.ExceptionFactory;
import oracle.xml.parser.v2.DOMParser;
import oracle.xquery.XQMesg;
import oracle.xquery.XQueryContext;
import oracle.xquery.exec.XQueryUtils;

import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class XQueryXParser
{
   private XQueryXParser()
   {
   }

   protected static Document parse(String xpath)
         throws RepositoryException
   {
      assert xpath != null;
      Document document;
      try
      {
         XQueryContext ctx = new XQueryContext(XQMesg.newInstance(null));

         StringBuilderHandler sbh = new StringBuilderHandler();
         ctx.getXQueryXRepresentation(xpath, sbh, true);
         
         DOMParser parser = DOMUtilities.getParser();
         parser.parse(new StringReader( sbh.getString() ));

         document = parser.getDocument();
      }
      catch ( Exception e )
      {
         // Exceptions from building the XQueryX form and from DOM parsing both land here, so a
         // caller sees one failure type either way.
         throw ExceptionFactory.otherwiseFailed("Unable to parse XPath expression: " + xpath, e);
      }
      return document;
   }

   /**
    * Serializes SAX events back into XML text. The kind of the last emitted
    * node decides whether a pending start tag still has to be closed.
    */
   private static class StringBuilderHandler extends DefaultHandler
   {
      /**
       * Grows through the whole event stream and is read only once, by getString after the events
       * end.
       */
      private StringBuffer m_Document;
      /**
       * 0 means no event yet, so neither a start tag nor text closes anything before the first
       * element.
       */
      private int m_LastNodeKind  = 0;
      private static final int OPEN_NODE  = 1;
      private static final int TEXT_NODE  = 2;
      private static final int CLOSE_NODE = 3;

      public StringBuilderHandler()
      {
         m_Document = new StringBuffer();
         m_LastNodeKind = 0;
      }

      private String getString()
      {
         return m_Document.toString();
      }

      public    void startElement( String uri, String localName, String qName, Attributes attrs )
      {
         // A start tag is written without its ">" so endElement can still turn it into "/>"; a
         // child element therefore has to finish the parent's tag first.
         if ( m_LastNodeKind == OPEN_NODE ) m_Document.append( ">" );

         m_LastNodeKind = OPEN_NODE;

         m_Document.append( "<" + qName );

         if ( attrs != null )
         {
               for ( int i = 0; i < attrs.getLength(); i++ )
               {
                  // "&" is replaced before "<" and the quote so the ampersands of the new entities
                  // are not escaped again; a value a<"b is written as a&lt;&quot;b.
                  m_Document.append( " " + attrs.getQName( i ) + "=\"" + attrs.getValue( i ).replace( "&", "&amp;" )
                                     .replace( "<", "&lt;" ).replace( "\"", "&quot;" ) + "\"" );
               }
         }
      }

      public    void characters( char ch[], int start, int length )
      {
         if ( m_LastNodeKind == OPEN_NODE ) m_Document.append( ">" );

         m_LastNodeKind = TEXT_NODE;

         m_Document.append( XQueryUtils.convertString( ch, start, length ) );

      }

      public    void endElement( String uri, String localName, String qName )
      {
         // A start followed straight by its end, such as x with no content, gives <x/> instead of
         // <x></x>.
         if ( m_LastNodeKind == OPEN_NODE )
         {
            m_Document.append( "/>" );
            m_LastNodeKind = CLOSE_NODE;
         }
         else
         {
            // After text or a child element the start tag is already closed, so a full end tag is
            // needed.
            m_Document.append( "</" + qName + ">" );
            m_LastNodeKind = CLOSE_NODE;
         }
      }
   }
}
