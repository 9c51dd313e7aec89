package oracle.jcr.impl;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.NodeIterator;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import oracle.jcr.impl.nodetype.OracleNodeType;
import oracle.jcr.impl.nodetype.OraclePropertyDefinition;
import oracle.jcr.impl.xdb.XDBPersistenceManager;
import oracle.xml.util.XMLUtil;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <code>Exporter</code> writes a node tree as system view or document view
 * SAX events.
 */

public class Exporter
{

   /**
    * Pattern used for unescaping encoded JCR node names.
    */
   private static final Pattern s_UnescapeJCRNamePattern =
      Pattern.compile("_x([0-9a-fA-F]{4})_");

   /**
    * Session.
    */
   private final OracleSessionImpl m_Session;

   /**
    * Node.
    */
   private final OracleNode m_Node;

   /**
    * SAX content handler.
    */
   private final ContentHandler m_Handler;

   /**
    * Skip exporting binary content.
    */
   private final boolean m_SkipBinary;

   /**
    * No recurse.
    */
   private final boolean m_NoRecurse;


   //--------------------------------------------------< Exporter >---

   /**
    * Constructor.
    *
    * @param node          node.
    * @param handler       handler.
    * @param skipBinary    skip binary.
    * @param noRecurse     no recurse.
    * @throws RepositoryException if any error occurs during export.
    */
   protected Exporter(OracleNode node,
                      ContentHandler handler,
                      boolean skipBinary,
                      boolean noRecurse)
      throws RepositoryException
   {
      // Session comes from the node, so the exporter always works in the session that owns the
      // exported node.
      super();

      assert(node != null);
      assert(handler != null);

      m_Session = node.getOracleSession();
      m_Node = node;
      m_Handler = handler;
      m_SkipBinary = skipBinary;
      m_NoRecurse = noRecurse;
   }

   //-----------------------------------------< System View Export >---

   /**
    * Export system view.
    *
    * @throws SAXException if an XML parsing error or an IO error occurs.
    * @throws RepositoryException if an error occurs during export.
    */
   protected void exportSystemView()
      throws SAXException, RepositoryException
   {
      m_Handler.startDocument();
      // A null node marks the top-level call. Only that call declares the namespace prefixes,
      // once, on the outermost element.
      exportSystemView(null);
      m_Handler.endDocument();
   }

   /**
    * Export system view.
    *
    * @param node node.
    * @throws SAXException if an XML parsing error or an IO error occurs.
    * @throws RepositoryException if an error occurs during export.
    */
   private void exportSystemView(OracleNode node)
      throws SAXException, RepositoryException
   {
      boolean emitNS = false;
      // Recursive calls pass a child node, so emitNS stays false below the top element.
      if ( node == null )
      {
         node = m_Node;
         emitNS = true;
      }

      AttributesImpl attributes = new AttributesImpl();

      if ( emitNS )
      {
         String[] prefixes = m_Session.getNamespacePrefixes();
         for (int i = 0; i < prefixes.length; i++)
         {
            String prefix = prefixes[i];
            String uri = m_Session.getNamespaceURI(prefix);
            // The xml prefix is bound implicitly and must not be declared, and an empty URI cannot
            // be bound to a prefix. Both are skipped here and in the matching endPrefixMapping
            // loop, so every started mapping is ended.
            if ( !uri.equals("http://www.w3.org/XML/1998/namespace") &&
                 uri.length() != 0 )
            {
               m_Handler.startPrefixMapping(prefix, uri);
               // Declarations are sent both as prefix mappings and as xmlns attributes, so
               // handlers that only serialise attributes still write them.
               attributes.addAttribute(
                  "http://www.w3.org/2000/xmlns/",
                  prefix,
                  "xmlns:" + prefix,
                  "CDATA",
                  uri);
            }
         }
      }

      QName qnameNode = node.getQName();
      // Only the root node has no QName; it is exported as jcr:root.
      if ( qnameNode == null )
      {
         // Assume root node
         qnameNode = QName.QNAME_JCRROOT;
      }
      addAttribute(attributes, QName.QNAME_SVNAME, qnameNode.getName(m_Session));

      startElement(QName.QNAME_SVNODE, attributes);

      PropertyIterator iter = node.getProperties();
      while ( iter.hasNext() )
      {
         OracleProperty property = (OracleProperty)iter.nextProperty();
         QName qnameProperty = property.getQName();

         int propertyType = property.getType();

         OraclePropertyDefinition pd =
            (OraclePropertyDefinition)property.getDefinition();

         // A null from isMultiple means the property does not know; the definition's multiplicity
         // decides.
         Boolean isMultiple = property.isMultiple();
         boolean multiple = (isMultiple == null) ?
            pd.isMultiple() :
            isMultiple.booleanValue();

         attributes = new AttributesImpl();
         addAttribute(attributes, QName.QNAME_SVNAME, qnameProperty.getName(m_Session));
         addAttribute(attributes, QName.QNAME_SVTYPE, PropertyType.nameFromValue(propertyType));

         startElement(QName.QNAME_SVPROPERTY, attributes);

         // A single value is wrapped in a one-element array, so one loop serves both cases.
         Value[] values = multiple ?
            property.getValues() :
            new Value[] { property.getValue() };
         for ( int i = 0; i < values.length; i++ )
         {
            Value value = values[i];

            if ( propertyType == PropertyType.BINARY )
            {
               // The sv:value element is written even when binaries are skipped, so the number of
               // values stays visible, each one empty.
               startElement(QName.QNAME_SVVALUE, null);
               if ( !m_SkipBinary )
               {
                  // Built-in XML schema type 15 is emitted as hex, others as Base64.
                  boolean emitAsHex = false;
                  // For a jcr:xmltext node the schema type comes from the parent's primary node
                  // type rather than the property definition. This needs a parent node.
                  if ( qnameNode.equals(QName.QNAME_JCRXMLTEXT) )
                  {
                     emitAsHex = ((OracleNodeType)node.getParent().getPrimaryNodeType()).getXMLSchemaBuiltInType() == 15;
                  }
                  else
                  {
                     emitAsHex = pd.getXMLSchemaBuiltInType() == 15;
                  }
                  if ( emitAsHex )
                  {
                     emitHexCharacterData(value.getStream());
                  }
                  else
                  {
                     emitBase64CharacterData(value.getStream());
                  }
               }
               endElement(QName.QNAME_SVVALUE);
            }
            else
            {
               // FIXME Try avoiding creation of string for attribute.
               String s = value.getString();
               // Characters outside the XML Char production cannot appear as character data. Such
               // values are Base64 encoded and marked with xsi:type instead.
               if ( isXMLCharacters(s) )
               {
                  // If the string is valid XML characters output as plain text.
                  char[] buffer = s.toCharArray();
                  startElement(QName.QNAME_SVVALUE, null);
                  m_Handler.characters(buffer, 0, buffer.length);
                  endElement(QName.QNAME_SVVALUE);
               }
               else
               {
                  // Otherwise encode using Base64.
                  s = OracleValueFactory.toBase64String(s);

                  // FIXME Ugly way of mapping binary values into text.
                  char[] buffer = s.toCharArray();
                  attributes = new AttributesImpl();
                  addAttribute(attributes, QName.QNAME_XSITYPE, QName.QNAME_XSDBASE64BINARY.getName(m_Session));
                  startElement(QName.QNAME_SVVALUE, attributes);
                  m_Handler.characters(buffer, 0, buffer.length);
                  endElement(QName.QNAME_SVVALUE);
               }
            }
         }

         endElement(QName.QNAME_SVPROPERTY);
      }

      // Children are exported depth first, after all properties, inside this node's sv:node
      // element.
      if ( !m_NoRecurse )
      {
         NodeIterator nodes = node.getNodes();
         while ( nodes.hasNext() )
         {
            exportSystemView((OracleNode)nodes.nextNode());
         }
      }

      endElement(QName.QNAME_SVNODE);

      // Prefix mappings end only after the outermost element has closed, mirroring the order in
      // which they started.
      if ( emitNS )
      {
         String[] prefixes = m_Session.getNamespacePrefixes();
         for (int i = 0; i < prefixes.length; i++)
         {
            String prefix = prefixes[i];
            String uri = m_Session.getNamespaceURI(prefix);
            if ( !uri.equals("http://www.w3.org/XML/1998/namespace") &&
                 uri.length() != 0 )
            {
               m_Handler.endPrefixMapping(prefix);
            }
         }
      }
   }

   //----------------------------------------< Document View Export >---

   /**
    * Export document view.
    *
    * @throws SAXException if an XML parsing error or an IO error occurs.
    * @throws RepositoryException if an error occurs during export.
    */
   protected void exportDocumentView()
      throws SAXException, RepositoryException
   {
      m_Handler.startDocument();
      exportDocumentView(null);
      m_Handler.endDocument();
   }

   /**
    * Export document view.
    *
    * @param node node.
    * @throws SAXException if an XML parsing error or an IO error occurs.
    * @throws RepositoryException if an error occurs during export.
    */
   private void exportDocumentView(OracleNode node)
      throws SAXException, RepositoryException
   {
      boolean emitNS = false;
      // As in the system view, a null node marks the top-level call, which alone declares
      // namespaces.
      if ( node == null )
      {
         node = m_Node;
         emitNS = true;
      }

      AttributesImpl attributes = new AttributesImpl();

      if ( emitNS )
      {
         String[] prefixes = m_Session.getNamespacePrefixes();
         for (int i = 0; i < prefixes.length; i++)
         {
            String prefix = prefixes[i];
            String uri = m_Session.getNamespaceURI(prefix);
            if ( !uri.equals("http://www.w3.org/XML/1998/namespace") &&
                 uri.length() != 0 )
            {
               m_Handler.startPrefixMapping(prefix, uri);
               attributes.addAttribute(
                  "http://www.w3.org/2000/xmlns/",
                  prefix,
                  "xmlns:" + prefix,
                  "CDATA",
                  uri);
            }
         }
      }

      QName qnameNode = node.getQName();
      if ( qnameNode == null )
      {
         // Assume root node
         qnameNode = QName.QNAME_JCRROOT;
      }
      else
      {
         // Escape name when outputting as document view.
         qnameNode = escapeJCRName(qnameNode);
      }


      // A jcr:xmltext node produces no element; its jcr:xmlcharacters value becomes text inside
      // the parent element.
      if ( qnameNode.equals(QName.QNAME_JCRXMLTEXT) )
      {

         // If node is jcr:xmltext then dump the jcr:xmlcharacters property as
         // character data.
         OracleProperty property = node.getProperty(
            Path.createRelativePath(
               QName.QNAME_JCRXMLCHARACTERS,
               1,
               m_Session));

         int propertyType = property.getType();

         OraclePropertyDefinition pd =
            (OraclePropertyDefinition)property.getDefinition();

         Boolean isMultiple = property.isMultiple();
         boolean multiple = (isMultiple == null) ?
            pd.isMultiple() :
            isMultiple.booleanValue();

         Value[] values = multiple ?
            property.getValues() :
            new Value[] { property.getValue() };
         // Multiple values are joined with single spaces, e.g. "a", "b" gives "a b". Skipped
         // binaries leave s unchanged.
         String s = "";
         for ( int i = 0; i < values.length; i++ )
         {
            Value value = values[i];
            if ( propertyType == PropertyType.BINARY )
            {
               if ( !m_SkipBinary )
               {
                  if ( ((OracleNodeType)
                     node.getParent().getPrimaryNodeType()).getXMLSchemaBuiltInType() == 15 )
                  {
                     String t = OracleValueFactory.toHexString(value.getStream());
                     s = (i > 0) ? s + " " + t : t;
                  }
                  else
                  {
                     String t = OracleValueFactory.toBase64String(value.getStream());
                     s = (i > 0) ? s + " " + t : t;
                  }

               }
            }
            else
            {
               String t = value.getString();
               s = (i > 0) ? s + " " + t : t;
            }
         }
         char[] buffer = s.toCharArray();
         m_Handler.characters(buffer, 0, buffer.length);
      }
      else
      {

         PropertyIterator iter = node.getProperties();
         while ( iter.hasNext() )
         {
            OracleProperty property = (OracleProperty)iter.nextProperty();
            QName qnameProperty = escapeJCRName(property.getQName());

            int propertyType = property.getType();

            OraclePropertyDefinition pd =
               (OraclePropertyDefinition)property.getDefinition();

            Boolean isMultiple = property.isMultiple();
            boolean multiple = (isMultiple == null) ?
               pd.isMultiple() :
               isMultiple.booleanValue();

            // Each property becomes one attribute; null means the property is left out.
            String s = "";  // NOTE: If s ends up being null here then attribute is not exported.

            Value[] values = multiple ?
               property.getValues() :
               new Value[]{property.getValue()};
            for ( int i = 0; i < values.length; i++ )
            {
               Value value = values[i];

               if ( propertyType == PropertyType.BINARY )
               {
                  if ( !m_SkipBinary )
                  {
                     if ( pd.getXMLSchemaBuiltInType() == 15 )
                     {
                        String t = OracleValueFactory.toHexString(value.getStream());
                        s = (i > 0) ? s + " " + t : t;
                     }
                     else
                     {
                        String t = OracleValueFactory.toBase64String(value.getStream());
                        s = (i > 0) ? s + " " + t : t;
                     }
                  }
               }
               else
               {
                  // FIXME Try avoiding creation of string for attribute.
                  String t = value.getString();
                  if ( isXMLCharacters(t) )
                  {
                     // In multi-valued properties spaces separate values, so whitespace inside a
                     // value is escaped, e.g. "a b" becomes "a_x0020_b". Single values are kept as
                     // they are.
                     if ( multiple )
                     {
                        t = escapeJCRWhitespace(t);
                     }
                     s = (i > 0) ? s + " " + t : t;
                  }
                  else
                  {
                     // Do not export XML unsafe characters in attributes
                     s = null;
                     break;
                  }
               }
            }

            // A multi-valued property with no values, or a binary one while skipping, still gets
            // an attribute with an empty value.
            if ( s != null )
            {
               addAttribute(attributes, qnameProperty, s);
            }
         }

         // The element can only start once all attributes are collected, so properties are
         // processed before children.
         startElement(qnameNode, attributes);

         if ( !m_NoRecurse )
         {
            NodeIterator nodes = node.getNodes();
            while ( nodes.hasNext() )
            {
               exportDocumentView((OracleNode)nodes.nextNode());
            }
         }

         endElement(qnameNode);
      }

      if ( emitNS )
      {
         String[] prefixes = m_Session.getNamespacePrefixes();
         for (int i = 0; i < prefixes.length; i++)
         {
            String prefix = prefixes[i];
            String uri = m_Session.getNamespaceURI(prefix);
            if ( !uri.equals("http://www.w3.org/XML/1998/namespace") &&
                 uri.length() != 0 )
            {
               m_Handler.endPrefixMapping(prefix);
            }
         }
      }
   }

   //-----------------------------------------------< Implementation >---

   /**
    * Add attribute.
    *
    * @param attributes attributes.
    * @param qname qualified name.
    * @param value value.
    * @throws RepositoryException if an error occurs.
    */
   private void addAttribute(AttributesImpl attributes,
                             QName qname,
                             String value)
      throws RepositoryException
   {
      assert(attributes != null);
      assert(qname != null);
      assert(value != null);

      // All attributes are declared with type CDATA.
      attributes.addAttribute(
         qname.getNamespaceURI(),
         qname.getLocalPart(),
         qname.getName(m_Session),
         "CDATA",
         value);
   }

   /**
    * Start element.
    *
    * @param qname qualified name.
    * @param attributes attributes.
    * @throws SAXException if an XML parsing error or an IO error occurs.
    * @throws RepositoryException if an error occurs during export.
    */
   private void startElement(QName qname, Attributes attributes)
      throws SAXException, RepositoryException
   {
      assert(qname != null);

      // SAX requires an empty Attributes object, not null, when an element has no attributes.
      if ( attributes == null )
      {
         attributes = new AttributesImpl();
      }

      m_Handler.startElement(
         qname.getNamespaceURI(),
         qname.getLocalPart(),
         qname.getName(m_Session),
         attributes);
   }

   /**
    * End element.
    *
    * @param qname qualified name.
    * @throws SAXException if an XML parsing error or an IO error occurs.
    * @throws RepositoryException if an error occurs during export.
    */
   private void endElement(QName qname)
      throws SAXException, RepositoryException
   {
      assert(qname != null);

      m_Handler.endElement(
         qname.getNamespaceURI(),
         qname.getLocalPart(),
         qname.getName(m_Session));
   }

   /**
    * Write the binary input stream as hex dumped character data.
    *
    * @param in input stream.
    * @throws SAXException if an XML parsing error or an IO error occurs.
    * @throws RepositoryException if an error occurs during export.
    */
   private void emitHexCharacterData(InputStream in)
      throws SAXException, RepositoryException
   {
      assert(in != null);

      // The stream is encoded in chunks of up to 8K characters, so large binaries are never held
      // as one string.
      char[] buffer = new char[8*1024];
      try
      {
         boolean eof;
         do
         {
            int count = OracleValueFactory.toHexString(in, buffer);

            // A positive count means more data follows. A zero or negative count marks the last
            // chunk, and its magnitude is the length. E.g. -120 writes 120 characters and stops.
            eof = count <= 0;

            count = eof ? -count : count;

            m_Handler.characters(buffer, 0, count);
         }
         while ( !eof );
      }
      finally
      {
         // The stream is closed even if the handler throws.
         XDBPersistenceManager.close(in);
      }
   }

   /**
    * Write the binary input stream as base 64 encoded character data.
    *
    * @param in input stream.
    * @throws SAXException if an XML parsing error or an IO error occurs.
    * @throws RepositoryException if an error occurs during export.
    */
   private void emitBase64CharacterData(InputStream in)
      throws SAXException, RepositoryException
   {
      assert(in != null);

      char[] buffer = new char[8*1024];
      try
      {
         boolean eof;
         do
         {
            int count = OracleValueFactory.toBase64String(in, buffer);

            eof = count <= 0;

            count = eof ? -count : count;

            m_Handler.characters(buffer, 0, count);
         }
         while ( !eof );
      }
      finally
      {
         XDBPersistenceManager.close(in);
      }
   }

   //-------------------------------------------------< Utilities >---

   /**
    * Is the character a valid XML 1.0 unicode character.
    *
    * @param ch character.
    * @return true if a valid unicode character.
    */
   private static final boolean isXMLCharacter(int ch)
   {
      // This is the XML 1.0 Char production. Other control characters, surrogates and
      // U+FFFE/U+FFFF are rejected.
      return ch == '\t' ||
             ch == '\n' ||
             ch == '\r' ||
             ch >= 0x20 && ch <= 0xD7FF ||
             ch >= 0xE000 && ch <= 0xFFFD ||
             ch >= 0x10000 && ch <= 0x10FFFF;
   }

   /**
    * Is a set of characters represented as character data a valid XML 1.0
    * unicode string.
    *
    * @param s string.
    * @return true if valid.
    */
   private static final boolean isXMLCharacters(String s)
   {
      assert(s != null);

      boolean b = true;
      int i = 0;
      while ( b && i < s.length() )
      {
         // Code points are read, not chars, so a valid surrogate pair counts as one supplementary
         // character. A lone surrogate falls in 0xD800-0xDFFF and fails the check.
         int ch = s.codePointAt(i);
         b = isXMLCharacter(ch);
         i += Character.charCount(ch);
      }
      return b;
   }

   //--------------------------------------< Node Name Escaping >---

   /**
    * Escape whitespace in a string according to JCR 1.0 Spec.
    * 
    * @param s string.
    * @return the escaped string.
    */
   public static final String escapeJCRWhitespace(String s)
   {
      assert(s != null);
      // This is only an initial capacity; the buffer grows as needed.
      StringBuffer sb = new StringBuffer(s.length() * 4/3);
      int i = 0;
      while ( i < s.length() )
      {
         char ch = s.charAt(i);
         switch ( ch )
         {
            case '\t' :
               sb.append("_x0009_");
               break;
            case '\r' :
               sb.append("_x000d_");
               break;
            case '\n' :
               sb.append("_x000a_");
               break;
            case ' ' :
               sb.append("_x0020_");
               break;
            case '_' :
               // An underscore starting "_x" plus four hex digits is escaped as _x005f_, so
               // unescaping cannot mistake literal text for an escape. E.g. "_x0041_" becomes
               // "_x005f_x0041_". The closing underscore is not required for this.
               if ( i + 5 < s.length() &&
                    s.charAt(i + 1) == 'x' &&
                    isHexDigit(s.charAt(i + 2)) &&
                    isHexDigit(s.charAt(i + 3)) &&
                    isHexDigit(s.charAt(i + 4)) &&
                    isHexDigit(s.charAt(i + 5)) )
               {
                  sb.append("_x005f_");
               }
               else
               {
                  sb.append(ch);
               }
               break;
            default :
               sb.append(ch);
         }
         i++;
      }
      return sb.toString();
   }

   /**
    * Unescape whitespace in a string according to JCR 1.0 Spec.
    *
    * @param s string.
    * @return the unescaped string.
    */
   public static final String unescapeJCRWhitespace(String s)
   {
      assert s != null;
      // Every _xHHHH_ sequence is decoded, in any case of hex digits, including ones that do not
      // stand for whitespace.
      Matcher matcher = s_UnescapeJCRNamePattern.matcher(s);
      StringBuffer sb = new StringBuffer();
      while ( matcher.find() )
      {
         s = matcher.group(1);
         // Four hex digits are at most 0xFFFF, so the value always fits in one char.
         char ch = (char)Integer.parseInt(s, 16);
         // quoteReplacement is needed because a decoded '$' or '\' would otherwise be read as a
         // group reference or escape.
         matcher.appendReplacement(sb, Matcher.quoteReplacement(Character.toString(ch)));
      }
      matcher.appendTail(sb);

      return sb.toString();
   }

   /**
    * Escape JCR name according to JCR 1.0 Spec.
    *
    * @param qname name.
    * @return the fully qualified name.
    */
   public static final QName escapeJCRName(QName qname)
   {
      assert(qname != null);

      String uri = qname.getNamespaceURI();
      String localPart = qname.getLocalPart();

      StringBuffer sb = new StringBuffer(localPart.length() * 4/3);
      int i = 0;
      while ( i < localPart.length() )
      {
         char ch = localPart.charAt(i);

         // The first character must meet the stricter XML name-start rule; later ones only the
         // name-character rule.
         boolean valid = (i == 0) ?
            XMLUtil.isFirstNameChar(ch) : 
            XMLUtil.isNameChar(ch);

         // The escape-prefix check comes before validity, so a valid underscore starting "_xHHHH"
         // is still escaped.
         if ( ch == '_' &&
              i + 5 < localPart.length() &&
              localPart.charAt(i + 1) == 'x' &&
              isHexDigit(localPart.charAt(i + 2)) &&
              isHexDigit(localPart.charAt(i + 3)) &&
              isHexDigit(localPart.charAt(i + 4)) &&
              isHexDigit(localPart.charAt(i + 5)) )
         {
            sb.append("_x005f_");
         }
         else if ( valid )
         {
            sb.append(ch);
         }
         else
         {
            // The char is written as four lowercase hex digits, zero padded: char 0x20 gives
            // "000020", whose last four are "0020", so "_x0020_".
            String t = "0000" + Integer.toString(ch, 16);
            sb.append("_x");
            sb.append(t.substring(t.length() - 4));
            sb.append("_");
         }
         i++;
      }
      // Only the local part is escaped; the namespace URI is kept as given.
      return new QName(uri, sb.toString());
   }

   /**
    * Unescape JCR name according to JCR 1.0 Spec.
    *
    * @param qname name.
    * @return the fully qualified name.
    */
   public static final QName unescapeJCRName(QName qname)
   {
      assert(qname != null);

      String uri = qname.getNamespaceURI();
      String localPart = qname.getLocalPart();

      // The same _xHHHH_ decoder is used for names and for whitespace in values.
      return new QName(uri, unescapeJCRWhitespace(localPart));
   }

   /**
    * Is hex digit.
    *
    * @param ch character.
    * @return true if a hex character.
    */
   private static final boolean isHexDigit(char ch)
   {
      return ("01234567890abcdefABCDEF").indexOf(ch) != -1;
   }
}
