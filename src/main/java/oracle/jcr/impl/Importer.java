/*
 * Imports repository content from JCR system view or document view XML, delivered as SAX events,
 * beneath a given parent node. getContentHandler builds an Importer and hands out its
 * DispatchingHandler, which receives every SAX callback, keeps a stack of the document's prefix
 * mappings and, on the first start tag, installs a SystemViewHandler (root is sv:node) or a
 * DocumentViewHandler to which it forwards every later event. Both handlers keep a linked stack of
 * Context frames, one per node being read, which collect the node name and pending PropertyContext
 * entries. A node is created lazily by createNodeIfNotAlreadyCreated when a child, text or its end
 * tag arrives, so that jcr:primaryType and all other properties are known first. On each node end,
 * autoSave may save the session when importing directly to the workspace, and any namespace found
 * is registered persistently or mapped for the session.
 */
package oracle.jcr.impl;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.jcr.AccessDeniedException;
import javax.jcr.ImportUUIDBehavior;
import javax.jcr.NamespaceException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import oracle.jcr.impl.nodetype.OracleNodeDefinition;
import oracle.jcr.impl.nodetype.OracleNodeType;
import oracle.jcr.impl.nodetype.OraclePropertyDefinition;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//---------------------------------------------------------------------
// Importer
//=====================================================================
/**
 * Importer for document view and system view XML, as defined by
 * the Content Repository for Java Technology 1.0 specification.
 * Importer does not implement either of these SAX content handler
 * interfaces directly.  Instead, it creates a content handler
 * that implements the appropriate interface.
 *
 **/
//---------------------------------------------------------------------
class Importer
{
  //-------------------------------------------------------------------
  // Constants
  //===================================================================
  /**
   * Unknown state of a SystemViewHandler.
   */
  private static final byte SVSTATE_UNKNOWN = 0;

  /**
   * SystemViewHandler state: the current element is a sv:node element; it
   * is acceptable to receive a sv:property start element.
   **/
  private static final byte SVSTATE_NODE = 1;

  /**
   * SystemViewHandler state: the current element if a sv:property
   * element; it is acceptable to receive a sv:value start element.
   * The sv:name and sv:type child attributes have already been read.
   **/
  private static final byte SVSTATE_PROPERTY = 2;

  /**
   * SystemViewHandler state: the current element is a sv:value element.
   **/
  private static final byte SVSTATE_VALUE = 3;

  /**
   * SystemViewHandler state: the sv:node element has been fully read.
   **/
  private static final byte SVSTATE_COMPLETE = 4;


  //-------------------------------------------------------------------
  // Class members
  //===================================================================
  private static final OracleLogger s_Logger = OracleLogger.getLogger(Importer.class);


  //-------------------------------------------------------------------
  // Member variables
  //===================================================================
  /**
   * Session used by importer to verify namespaces, get value factory,
   * and to auto-save (for autoSave nodes).
   */
  private final OracleSessionImpl m_Session;

  /**
   * Parent under which imported data is added.
   */
  private final OracleNode m_ParentNode;

  /**
   * If true, imported nodes are saved to the workspace as the
   * import proceeds.
   */
  private final boolean m_DirectToWorkspace;

  /**
   * Helper context, which stores information about what was read
   * until now, or null if nothing has been read yet.
   */
  private Context m_Context;

  /**
   * Content handler used to interpret XML input.  Initially points
   * to instance of {@link DispatchingHandler}, changing to an instance
   * of {@link SystemViewHandler} or {@link DocumentViewHandler}
   * when detected by {@link DispatchingHandler}.
   **/
  private ContentHandler m_ContentHandler;

  /**
   * Associations between XML prefixes and namespace URIs active
   * at the current parse point.  Pushed and popped from upon
   * {@link ContentHandler#startPrefixMapping}
   * and {@link ContentHandler#endPrefixMapping}.
   *
   * Elements are of type {@link PrefixMapping}.
   **/
  private Stack m_PrefixMappings;

  /**
   * If {@link #m_DirectToWorkspace} is true, this is the opaque value
   * returned by the transient layer's popResourceCache(), to be passed
   * to its pushResourceCache from within the {@link DispatchingHandler}
   * SAX callback methods.
   * Initialized to null to create an empty resource cache.
   **/
  private Object m_ResourceCache;


  //-------------------------------------------------------------------
  // Constructor
  //===================================================================
  /**
   * This class should not be used directly; rather, use the static
   * factory method {@link #getContentHandler}.
   **/
  private Importer(OracleNode parentNode, int uuidBehavior,
    boolean directToWorkspace) throws RepositoryException
  {
    assert parentNode != null;

    // Only IMPORT_UUID_CREATE_NEW is accepted. The three other standard behaviours end in an
    // unsupported-operation exception, and any other integer ends in an IllegalArgumentException,
    // so no Importer is ever built for them.
    if (uuidBehavior != ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW)
    {
      String s = null;
      switch (uuidBehavior)
      {
        case ImportUUIDBehavior.IMPORT_UUID_COLLISION_REMOVE_EXISTING:
          s = "IMPORT_UUID_COLLISION_REMOVE_EXISTING";
          break;
        case ImportUUIDBehavior.IMPORT_UUID_COLLISION_REPLACE_EXISTING:
          s = "IMPORT_UUID_COLLISION_REPLACE_EXISTING";
          break;
        case ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW:
          s = "IMPORT_UUID_COLLISION_THROW";
          break;

        default:
          throw new IllegalArgumentException("Invalid uuidBehavior: "
            + uuidBehavior);
      }

      // The switch only turns the constant into a readable name for the message, so reaching this
      // line always throws.
      throw ExceptionFactory.unsupportedRepositoryOperation(
        "Unsupported uuidBehavior: " + s);
    }

    m_Session = parentNode.getOracleSession();
    m_ParentNode = parentNode;
    m_DirectToWorkspace = directToWorkspace;
    m_Context = null;
    // The dispatcher is the initial handler and is swapped out on the first startElement;
    // createQName's namespace checks depend on which handler this field holds at the time.
    m_ContentHandler = new DispatchingHandler();
    m_PrefixMappings = new Stack();
    // A null cache makes the first pushResourceCache start from an empty cache when importing
    // directly to the workspace.
    m_ResourceCache = null;
  }

  /**
   * Returns only the dispatcher, so callers reach the Importer's state solely through SAX
   * callbacks on it.
   */
  protected static ContentHandler getContentHandler(OracleNode parentNode,
    int uuidBehavior, boolean directToWorkspace) throws RepositoryException
  {
    assert parentNode != null;

    Importer importer = new Importer(parentNode, uuidBehavior,
      directToWorkspace);
    return importer.m_ContentHandler;
  }


  //-------------------------------------------------------------------
  // Private methods
  //===================================================================
  private QName createQName(String namespaceURI, String localPart,
    String candidateName) throws RepositoryException
  {
    assert namespaceURI != null;
    assert localPart != null;

    // An empty namespace URI with a qName that differs from the local part means the parser saw a
    // prefix it could not resolve. For example, qName "a:b" with local part "b" throws, while
    // qName "b" passes, and so does a null qName.
    if ("".equals(namespaceURI) && candidateName != null
      && !candidateName.equals(localPart))
    {
      throw ExceptionFactory.repository(
        "Undefined namespace prefix: " + candidateName);
    }

    // System view names must all lie in the system view namespace, and document view names must
    // lie outside it; while the dispatcher is still current, neither check applies.
    boolean sv = namespaceURI.equals("http://www.jcp.org/jcr/sv/1.0");
    if (m_ContentHandler instanceof SystemViewHandler)
    {
      if (!sv)
      {
        throw ExceptionFactory.repository("Invalid namespace in system view: "
          + namespaceURI);
      }
    }
    else if (m_ContentHandler instanceof DocumentViewHandler)
    {
      if (sv)
      {
        throw ExceptionFactory.repository("Invalid namespace in document view: "
          + namespaceURI);
      }
    }

    // The prefix written in the document is offered as the preferred prefix for registration, so
    // for "my:item" the candidate is "my"; an unprefixed name gives no candidate.
    String candidatePrefix = null;
    if (candidateName != null)
    {
      int pos = candidateName.indexOf(':');
      if (pos != -1)
      {
        candidatePrefix = candidateName.substring(0, pos);
      }
    }

    ensureNamespaceURIRegistered(namespaceURI, candidatePrefix);

    return new QName(namespaceURI, localPart);
  }

  /**
   * Parses a name written as text, such as an sv:name value, a jcr:primaryType value or an
   * xsi:type value, using the document's own prefix mappings at the current parse point rather
   * than the session's mappings.
   */
  private QName createQNameFromTextNodeValue(String s) throws RepositoryException
  {
    assert s != null;

    if (s.length() == 0)
    {
      // Zero-length names are not allowed.
      throw ExceptionFactory.repository("Zero-length name prohibited");
    }

    int pos = s.indexOf(":");
    // For "nt:file" the prefix is "nt" and the local part "file"; for "file" the prefix is "" and
    // the default mapping, or no namespace, applies.
    String namespacePrefix = (pos == -1 ? "" : s.substring(0, pos));
    String namespaceURI = getURIForMappedPrefix(namespacePrefix);

    // When no colon is found pos is -1, so substring(0) keeps the whole string as the local part.
    String localPart = s.substring(pos + 1);
    ensureNamespaceURIRegistered(namespaceURI, namespacePrefix);

    return new QName(namespaceURI, localPart);
  }

  private String getURIForMappedPrefix(String prefix)
    throws RepositoryException
  {
    assert prefix != null;

    String uri = null;
    // Scanning from the top of the stack makes the innermost, most recent mapping win, which
    // matches XML scoping when a prefix is redeclared on a nested element.
    for (int i = m_PrefixMappings.size() - 1; i >= 0; i--)
    {
      PrefixMapping pm = (PrefixMapping) m_PrefixMappings.get(i);
      if (pm.prefix.equals(prefix))
      {
        uri = pm.uri;
        break;
      }
    }

    if (uri == null)
    {
      // An unmapped empty prefix means no namespace and yields ""; any other unmapped prefix is an
      // error in the imported XML.
      if (prefix.length() == 0)
      {
        uri = "";
      }
      else
      {
        throw ExceptionFactory.repository(
          "Namespace prefix not defined in imported XML document: " + prefix);
      }
    }

    return uri;
  }

  private void ensureNamespaceURIRegistered(String uri,
    String candidatePrefix) throws RepositoryException
  {
    assert uri != null;

    try
    {
      // If the session already knows a prefix for this URI, nothing changes; everything below runs
      // only for a URI the session cannot resolve.
      m_Session.getNamespacePrefix(uri);
    }
    catch (NamespaceException e)
    {
      // An empty prefix cannot be registered, so it is treated as if no candidate was given.
      if (candidatePrefix != null && candidatePrefix.length() == 0)
      {
        candidatePrefix = null;
      }

      if (candidatePrefix != null)
      {
        try
        {
          // Because the URI had no prefix, a candidate prefix that resolves in the session must
          // belong to another URI, so it is dropped rather than remapped.
          m_Session.getNamespaceURI(candidatePrefix);
          candidatePrefix = null;
        }
        catch (NamespaceException e2)
        {
          // Leave unchanged.
        }
      }


      boolean registered = false;
      if (candidatePrefix != null)
      {
        try
        {
          // Registration is persistent for the whole workspace. AccessDeniedException leaves
          // registered false, and the same candidate is then mapped for this session only.
          m_Session.getWorkspace().getNamespaceRegistry().registerNamespace(
            candidatePrefix, uri);

          assert m_Session.getNamespacePrefix(uri).equals(candidatePrefix);

          s_Logger.fine(m_Session, "Import: registered namespace "
            + uri + " to prefix " + candidatePrefix
            + " in persistent namespace registry");
          registered = true;
        }
        catch (AccessDeniedException e2)
        {
          // Leave prefix unchanged.
        }
      }

      if (candidatePrefix == null)
      {
        // Without a usable candidate, the first "ns" plus counter that the session does not yet
        // resolve is taken; if ns0 and ns1 are bound, ns2 is used.
        int i = 0;
        while (true)
        {
          String s = "ns" + i;
          try
          {
            m_Session.getNamespaceURI(s);
            i++;
          }
          catch (NamespaceException e3)
          {
            candidatePrefix = s;
            break;
          }
        }
      }

      assert candidatePrefix != null;
      if (!registered)
      {
        // This mapping lasts only for the session, which still lets the importer build names in
        // the new namespace.
        m_Session.setNamespacePrefix(candidatePrefix, uri);

        s_Logger.fine(m_Session, "Import: mapped namespace "
          + uri + " to prefix " + candidatePrefix
          + " for session duration");
      }
    }
  }


  //-------------------------------------------------------------------
  // Helper methods
  //===================================================================
  //-------------------------------------------------------------------
  // pushContext
  //===================================================================
  /**
   * Creates the context stack frame for a new node.
   **/
  private void pushContext()
  {
    // Each frame links to the enclosing one, so m_Context is the top of a linked stack; a frame
    // with a null parent is the import root, whose node goes under m_ParentNode.
    Context context = new Context();
    context.parentContext = m_Context;
    m_Context = context;
  }


  //-------------------------------------------------------------------
  // popContext
  //===================================================================
  /**
   * Pops the context stack frame for a node.
   **/
  private void popContext()
  {
    assert m_Context != null;
    // Callers run createNodeIfNotAlreadyCreated before popping, so every popped frame has either
    // created its node or decided to skip it.
    assert m_Context.created;

    m_Context = m_Context.parentContext;
  }


  //-------------------------------------------------------------------
  // createNodeIfNotAlreadyCreated
  //===================================================================
  private void createNodeIfNotAlreadyCreated() throws RepositoryException
  {
    // Runs at most once per frame, guarded by the created flag. It resolves the parent node from
    // the enclosing frame, or m_ParentNode for the root, then creates or fetches the node and
    // applies the collected properties.
    if (!m_Context.created)
    {
      OracleNode parentNode = (m_Context.parentContext == null
        ? m_ParentNode : m_Context.parentContext.node);

      // A skipped ancestor leaves its frame's node null, so this node is skipped too but still
      // marked created; the whole subtree beneath a skipped node is therefore dropped.
      if (parentNode != null)
      {
        OracleNodeType parentNodeType
          = (OracleNodeType) parentNode.getPrimaryNodeType();

        // The definition is looked up by child name on the parent's primary type and may be null,
        // which is handled below as a node that must be added.
        OracleNodeDefinition nodeDef
          = parentNodeType.getNodeDefinition(m_Context.nodeName);

        // Skip protected nodes, and the XML content node of a parent
        // whose jcr:data property already holds data.
        if (nodeDef != null && nodeDef.isProtected())
        {
          if (s_Logger.isLoggable(Level.FINE))
          {
            s_Logger.fine(m_Session,
              "Import: not creating protected node "
              + parentNode.getPath() + "/"
              + m_Context.nodeName.getName(m_Session));
          }
        }

        else if (m_Context.nodeName.equals(QName.QNAME_OJCRXMLCONTENT)
          && m_Context.parentContext != null
          && m_Context.parentContext.node.hasProperty(
          QName.QNAME_JCRDATA.getName(m_Session))
          && m_Context.parentContext.node.getProperty(
          QName.QNAME_JCRDATA.getName(m_Session)).getLength() > 0)
        {
          // Do nothing: jcr:data property was already set by enclosing node,
          // so we skip these nodes to avoid losing data.
          if (s_Logger.isLoggable(Level.FINE))
          {
            s_Logger.fine(m_Session, "Import: skipping node "
              + parentNode.getPath() + "/"
              + m_Context.nodeName.getName(m_Session)
              + " (content already imported by jcr:data)");
          }
        }

        else
        {
          // Since && binds tighter than ||, a node is added when it has no definition, or when its
          // definition is not auto-created and the name is neither jcr:content nor the XML content
          // node name. Otherwise the existing child of that name is fetched instead of added.
          if (nodeDef == null || !nodeDef.isAutoCreated()
            && !m_Context.nodeName.equals(QName.QNAME_JCRCONTENT)
            && !m_Context.nodeName.equals(QName.QNAME_OJCRXMLCONTENT))
          {
            String nodeTypeName = null;

            // Only the first jcr:primaryType entry is used; without one, nodeTypeName stays null.
            Iterator iter = m_Context.propertyContexts.iterator();
            while (iter.hasNext())
            {
              PropertyContext pc = (PropertyContext) iter.next();

              if (pc.name.equals(QName.QNAME_JCRPRIMARYTYPE))
              {
                // In system view a jcr:primaryType with zero or several sv:value elements is
                // rejected here.
                if (pc.values.size() != 1)
                {
                  throw ExceptionFactory.repository(
                    "jcr:primaryType must have exactly one value");
                }

                String s = (String) pc.values.get(0);
                QName qname = createQNameFromTextNodeValue(s);
                // A primary type in the implementation's namespace whose local name starts with
                // "anonymousNodeType#" is not passed on, so addNode gets a null type name.
                if (qname.getNamespaceURI().equals(
                  "http://xmlns.oracle.com/jcr/1.0")
                  && qname.getLocalPart().startsWith("anonymousNodeType#"))
                {
                  nodeTypeName = null;
                }
                else
                {
                  nodeTypeName = qname.getName(m_Session);
                }

                break;
              }
            }

            assert m_Context.nodeName != null;

            // addNode receives a null type name when no usable jcr:primaryType was found.
            m_Context.node = (OracleNode) parentNode.addNode(
              m_Context.nodeName.getName(m_Session), nodeTypeName);

            if (s_Logger.isLoggable(Level.FINE))
            {
              s_Logger.fine(m_Session, "Import: created node "
                + m_Context.node.getPath()
                + " (" + m_Context.node.getPrimaryNodeType().getName() + ")");
            }
          }
          else
          {
            assert !nodeDef.allowsSameNameSiblings();
            // The child is fetched by name alone, which is why the assertion above requires a
            // definition that does not allow same-name siblings.
            m_Context.node = (OracleNode) parentNode.getNode(
              m_Context.nodeName.getName(m_Session));

            if (s_Logger.isLoggable(Level.FINE))
            {
              s_Logger.fine(m_Session, "Import: auto-created node "
                + m_Context.node.getPath()
                + " (" + m_Context.node.getPrimaryNodeType().getName() + ")");
            }
          }

          // Properties are applied only once the node exists, in the order they were read;
          // jcr:primaryType is among them and goes through the same protected check.
          Iterator iter = m_Context.propertyContexts.iterator();
          while (iter.hasNext())
          {
            PropertyContext pc = (PropertyContext) iter.next();

            assert pc.name != null;
            OracleNodeType nodeType
              = (OracleNodeType) m_Context.node.getPrimaryNodeType();
            // The multiple flag is true whenever the count is not exactly one, so zero or two
            // values look up a multi-valued definition and one value looks up a single-valued one.
            OraclePropertyDefinition propertyDef
              = nodeType.getPropertyDefinition(
                pc.name, pc.values.size() != 1, pc.values.size() != 1);

            // Skip property if protected, or if this is jcr:data on a
            // jcr:content node under an nt:folder.
            boolean protect = ((propertyDef != null && propertyDef.isProtected())
              || pc.name.equals(QName.QNAME_JCRDATA)
              && m_Context.node.getQName().equals(QName.QNAME_JCRCONTENT)
              && parentNodeType.getQName().equals(QName.QNAME_NTFOLDER));

            // A property is skipped when its definition is protected, or when it is jcr:data on a
            // jcr:content node whose parent's primary type is nt:folder; && binds tighter than ||,
            // so the second case needs all three conditions.
            if (protect)
            {
              if (s_Logger.isLoggable(Level.FINE))
              {
                s_Logger.fine(m_Session,
                  "Import: not setting protected property "
                  + m_Context.node.getPath()
                  + "/" + pc.name.getName(m_Session));
              }
            }
            else
            {
              OracleProperty property = null;

              // In document view, a multi-value property arrives as a single
              // attribute value; split it into space-separated tokens and
              // unescape JCR whitespace in each token.
              if (propertyDef != null && propertyDef.isMultiple()
                && m_ContentHandler instanceof DocumentViewHandler)
              {
                // Document view stores one attribute string per property, so exactly one value is
                // present before splitting.
                assert pc.values.size() == 1;
                assert pc.valuesBase64Encoded.size() == 1;

                String s = (String) pc.values.get(0);
                pc.values.clear();
                pc.valuesBase64Encoded.clear();

                // StringTokenizer drops empty tokens, so "a b  c" yields the three values a, b and
                // c; an attribute holding only spaces yields no values and a multi-valued property
                // with an empty array below.
                StringTokenizer st = new StringTokenizer(s, " ");
                while (st.hasMoreTokens())
                {
                  s = st.nextToken();
                  pc.values.add(Exporter.unescapeJCRWhitespace(s));
                  pc.valuesBase64Encoded.add(Boolean.FALSE);
                }
              }

              assert pc.values.size() == pc.valuesBase64Encoded.size();

              // Values are decoded as binary when the definition requires BINARY, or when it is
              // UNDEFINED and the sv:type attribute said Binary. With no definition, the string
              // path below is taken.
              if (propertyDef != null
                && (propertyDef.getRequiredType() == PropertyType.BINARY
                || propertyDef.getRequiredType() == PropertyType.UNDEFINED
                && pc.type == PropertyType.BINARY))
              {
                // Binary values are parsed as hex when the XML schema
                // built-in type is 15, otherwise as base64.
                boolean parseAsHex = false;
                // For a jcr:xmltext node the choice between hex and base64 comes from the parent
                // node's primary type rather than from this property's definition.
                if (m_Context.node.getQName().equals(QName.QNAME_JCRXMLTEXT))
                {
                  parseAsHex = ((OracleNodeType) m_Context.node.getParent(
                    ).getPrimaryNodeType()).getXMLSchemaBuiltInType() == 15;
                }
                else
                {
                  parseAsHex = (propertyDef.getXMLSchemaBuiltInType()
                    == 15);
                }

                Value[] values = new Value[pc.values.size()];
                for (int i = 0; i < values.length; i++)
                {
                  // Each value is decoded to bytes and wrapped as a stream-backed Value from the
                  // session's value factory.
                  byte[] bs = (parseAsHex
                    ? OracleValueFactory.parseHexString((String) pc.values.get(i))
                    : OracleValueFactory.parseBase64String((String) pc.values.get(i)));
                  values[i] = m_Session.getValueFactory().createValue(
                    new ByteArrayInputStream(bs));
                }

                // One value on a single-valued definition is set as a scalar; any other count, or
                // a multi-valued definition, sets an array.
                if (values.length == 1 && !propertyDef.isMultiple())
                {
                  property
                    = (OracleProperty) m_Context.node.setProperty(
                    pc.name.getName(m_Session), values[0]);
                }
                else
                {
                  property
                    = (OracleProperty) m_Context.node.setProperty(
                    pc.name.getName(m_Session), values);
                }
              }
              else
              {
                // Values marked base64 in system view, with xsi:type xsd:base64Binary, are decoded
                // and read back as UTF-8 text; the others are passed as written, and setProperty
                // receives strings in both cases.
                String[] values = (String[]) pc.values.toArray(new String[0]);
                for (int i = 0; i < values.length; i++)
                {
                  if (((Boolean) pc.valuesBase64Encoded.get(i)).booleanValue())
                  {
                    try
                    {
                      values[i] = new String(
                        OracleValueFactory.parseBase64String(values[i]),
                        "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                      throw ExceptionFactory.repository(e);
                    }
                  }
                }

                // Without a definition, a single value is set as a scalar; zero or several values
                // are set as an array.
                if (values.length == 1
                  && (propertyDef == null || !propertyDef.isMultiple()))
                {
                  property
                    = (OracleProperty) m_Context.node.setProperty(
                    pc.name.getName(m_Session), values[0]);
                }
                else
                {
                  property
                    = (OracleProperty) m_Context.node.setProperty(
                    pc.name.getName(m_Session), values);
                }
              }

              if (s_Logger.isLoggable(Level.FINE))
              {
                // Both branches above assign property, so it is non-null when logged.
                s_Logger.fine(m_Session, "Import: set property "
                  + property.getPath());
              }
            }
          }
        }
      }

      // Set even when the node was skipped, so later calls for this frame do nothing and
      // popContext's assertion holds.
      m_Context.created = true;
    }
  }


  //-------------------------------------------------------------------
  // autoSave
  //===================================================================
  private void autoSave() throws RepositoryException
  {
    // Saves happen only when importing directly to the workspace; otherwise the caller's session
    // keeps all changes transient.
    if (m_DirectToWorkspace)
    {
      // For a node of type nt:hierarchyNode, the frame and every enclosing frame whose node is
      // still new are recorded with their same-name-sibling indexes before saving.
      if (m_Context.node != null
        && m_Context.node.isNodeType(QName.QNAME_NTHIERARCHYNODE.getName(
        m_Session)))
      {
        ArrayList contexts = new ArrayList();
        ArrayList indexes = new ArrayList();

        Context context = m_Context;
        // The walk stops at the first frame whose node is already persisted, since that frame and
        // its ancestors need no refresh.
        while (context != null && context.node.isNew())
        {
          contexts.add(context);
          indexes.add(new Integer(context.node.getIndex()));
          context = context.parentContext;
        }

        m_Session.save();

        // Frames are re-resolved from the outermost to the innermost, because each lookup starts
        // from the parent node that was refreshed in the previous step.
        for (int i = contexts.size() - 1; i >= 0; i--)
        {
          context = (Context) contexts.get(i);

          OracleNode parentNode = (context.parentContext == null
            ? m_ParentNode : context.parentContext.node);

          // Re-resolve each saved node from its parent, at its index.
          context.node = parentNode.getNode(Path.createRelativePath(
            context.nodeName, ((Integer) indexes.get(i)).intValue(), m_Session));
        }

        s_Logger.fine(m_Session, "Auto-saved");
      }
      else if (m_Context.parentContext == null)
      {
        m_Session.save();
        s_Logger.fine(m_Session, "Auto-saved");
      }
    }
  }


  //-------------------------------------------------------------------
  // verifyName
  //===================================================================
  /**
   * If the given name does not equal the expected name, then throw an error.
   *
   * @param name the name found in the XML document
   * @param expectedName the expected name
   * @throws RepositoryException if the given name does not match the expected
   **/
  private void verifyName(QName name, QName expectedName)
    throws RepositoryException
  {
    assert name != null;
    assert expectedName != null;

    if (!name.equals(expectedName))
    {
      throw ExceptionFactory.repository(
        "Unexpected name " + name.getName(m_Session)
        + " (expected " + expectedName.getName(m_Session) + ")");
    }
  }


  //-------------------------------------------------------------------
  // Helper classes
  //===================================================================
  //-------------------------------------------------------------------
  // Context
  //===================================================================
  /**
   * Contains the state information required by the handler while processing
   * the node, including the state of element processsing.
   **/
  private class Context
  {
    //-----------------------------------------------------------------
    // Member variables
    //=================================================================
    private Context parentContext = null;
    /**
     * Starts at NODE because system view pushes a frame on each sv:node; document view never reads
     * this field.
     */
    private byte svState = SVSTATE_NODE;
    private boolean created = false;
    /**
     * Stays null until the node is created and remains null when the node was skipped, which makes
     * its children skip themselves.
     */
    private OracleNode node = null;
    private QName nodeName = null;
    /**
     * Holds PropertyContext entries in document order; in system view the last entry is the
     * property currently being read.
     */
    private ArrayList propertyContexts = new ArrayList();
  }


  //-------------------------------------------------------------------
  // PropertyContext
  //===================================================================
  /**
   * Contains state about the property element currently being read.
   **/
  private class PropertyContext
  {
    //-----------------------------------------------------------------
    // Member variables
    //=================================================================
    /**
     * Name of this property.
     **/
    private QName name = null;

    /**
     * Property type from the sv:type attribute.
     **/
    private int type = PropertyType.UNDEFINED;

    /**
     * Values stored for property.
     **/
    private ArrayList values = new ArrayList();

    /**
     * Whether each value should be interpreted as base-64 encoded xsd:binary.
     * Elements in this list will be Boolean true or Boolean false.  Entries
     * map directly to the corresponding entries in {@link #values}.
     **/
    private ArrayList valuesBase64Encoded = new ArrayList();
  }


  //-------------------------------------------------------------------
  // PrefixMapping
  //===================================================================
  /**
   * A mapping between a prefix and a namespace URI, as specified by
   * {@link ContentHandler#startPrefixMapping}.
   **/
  private class PrefixMapping
  {
    //-----------------------------------------------------------------
    // Member variables
    //=================================================================
    private String prefix;
    /**
     * Never empty, because startPrefixMapping rejects a zero-length URI before building a mapping.
     */
    private String uri;


    //-----------------------------------------------------------------
    // Constructor
    //=================================================================
    private PrefixMapping(String prefix, String uri)
    {
      assert prefix != null;
      assert uri != null;
      assert uri.length() != 0;

      this.prefix = prefix;
      this.uri = uri;
    }
  }


  //-------------------------------------------------------------------
  // DocumentViewHandler
  //===================================================================
  /**
   * Imports document view SAX events.
   **/
  private class DocumentViewHandler extends DefaultHandler
  {
    /**
     * Each element becomes a node and each attribute a pending single-valued property, so the node
     * itself is not created until a child, text or its end tag arrives.
     */
    public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException
    {
      try
      {
        // Create node (if parent not already created).
        if (m_Context != null)
        {
          // A child element needs an existing parent, so the enclosing node is created before the
          // new frame is pushed; the root element has no enclosing frame.
          createNodeIfNotAlreadyCreated();
        }
        // Pushing after the call above makes that call act on the parent's frame, not the new one.
        pushContext();

        // Set the name from the start-element tag
        m_Context.nodeName = Exporter.unescapeJCRName(
          createQName(namespaceURI, localName, qName));

        // Set properties from the element's attributes.
        for (int i = 0; i < atts.getLength(); i++)
        {
          // Skip namespace declarations and XML schema instance attributes.
          namespaceURI = atts.getURI(i);
          // Namespace declarations and XML schema instance attributes are not properties and are
          // skipped.
          if (namespaceURI.equals("http://www.w3.org/2000/xmlns/")
            || namespaceURI.equals("http://www.w3.org/2001/XMLSchema-instance"))
          {
            continue;
          }

          localName = atts.getLocalName(i);
          qName = atts.getQName(i);
          String value = atts.getValue(i);
          PropertyContext pc = new PropertyContext();
          m_Context.propertyContexts.add(pc);
          // Names are unescaped with Exporter's scheme, reversing the escaping that made names
          // with characters not allowed in XML into valid XML names.
          pc.name = Exporter.unescapeJCRName(
            createQName(namespaceURI, localName, qName));
          // The raw attribute text is kept; whether to split it into several values is decided
          // later from the property definition.
          pc.values.add(value);
          pc.valuesBase64Encoded.add(Boolean.FALSE);
        }
      }
      catch (RepositoryException e)
      {
        throw new SAXException(e);
      }
    }

    public void endElement(String namespaceURI, String localName,
      String qName) throws SAXException
    {
      try
      {
        // The end tag's name is unescaped the same way as the start tag's, so the comparison
        // against the frame's node name is like for like.
        QName name = Exporter.unescapeJCRName(
          createQName(namespaceURI, localName, qName));
        verifyName(name, m_Context.nodeName);

        // An element with no children and no text is created here; for any other element the node
        // already exists and this call does nothing.
        createNodeIfNotAlreadyCreated();

        autoSave();
        popContext();
      }
      catch (RepositoryException e)
      {
        throw new SAXException(e);
      }
    }

    /**
     * Each characters callback adds a separate jcr:xmltext child carrying jcr:xmlcharacters,
     * including whitespace. A parser that splits one run of text over several calls therefore
     * produces several children.
     */
    public void characters(char[] ch, int start, int length)
      throws SAXException
    {
      try
      {
        // node will already be created if it had child elements, but
        // otherwise will not be created, so create just in case and
        // then add a jcr:xmltext child node.
        createNodeIfNotAlreadyCreated();

        // Add jcr:xmltext, and set a jcr:xmlcharacters property on it.
        pushContext();
        // The jcr:xmltext frame is pushed, created and popped at once, so it never gathers
        // children and never triggers autoSave.
        m_Context.nodeName = QName.QNAME_JCRXMLTEXT;
        PropertyContext pc = new PropertyContext();
        m_Context.propertyContexts.add(pc);
        pc.name = QName.QNAME_JCRXMLCHARACTERS;
        pc.values.add(new String(ch, start, length));
        pc.valuesBase64Encoded.add(Boolean.FALSE);

        createNodeIfNotAlreadyCreated();
        popContext();
      }
      catch (RepositoryException e)
      {
        throw new SAXException(e);
      }
    }
  }


  //-------------------------------------------------------------------
  // SystemViewHandler
  //=====================================================================
  /**
   * Imports system view SAX events.
   *
   * The current node being parsed is always {@code m_Context.node}.
   **/
  private class SystemViewHandler extends DefaultHandler
  {
    /**
     * A state machine on the current frame's svState decides which elements may appear next:
     * sv:node or sv:property inside a node, and sv:value inside a property.
     */
    public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException
    {
      try
      {
        QName name = createQName(namespaceURI, localName, qName);

        // No frame means nothing has been read, and it is treated as a completed node so that the
        // first element has to be sv:node.
        byte svState = (m_Context == null ? SVSTATE_COMPLETE : m_Context.svState);
        switch (svState)
        {
          case SVSTATE_COMPLETE:
          case SVSTATE_NODE:
          {
            if (name.equals(QName.QNAME_SVNODE))
            {
              // The enclosing node is created before its child frame is pushed and marked
              // COMPLETE; from then on only sv:node passes in that frame, so a node's sv:property
              // elements must all precede its first child sv:node.
              if (m_Context != null)
              {
                createNodeIfNotAlreadyCreated();
                m_Context.svState = SVSTATE_COMPLETE;
              }
              pushContext();
              // sv:name is looked up by namespace URI and local part, and its value is resolved
              // with the document's prefix mappings.
              String s = atts.getValue(
                QName.QNAME_SVNAME.getNamespaceURI(),
                QName.QNAME_SVNAME.getLocalPart());
              if (s == null)
              {
                throw ExceptionFactory.repository(
                  "sv:node requires sv:name attribute");
              }
              m_Context.nodeName = createQNameFromTextNodeValue(s);
            }
            else
            {
              // In NODE state the only other element allowed is sv:property.
              verifyName(name, QName.QNAME_SVPROPERTY);

              if (svState == SVSTATE_COMPLETE)
              {
                verifyName(name, QName.QNAME_SVNODE);
              }

              m_Context.svState = SVSTATE_PROPERTY;

              PropertyContext pc = new PropertyContext();
              m_Context.propertyContexts.add(pc);
              String s = atts.getValue(
                QName.QNAME_SVNAME.getNamespaceURI(),
                QName.QNAME_SVNAME.getLocalPart());
              if (s == null)
              {
                throw ExceptionFactory.repository(
                  "sv:property requires sv:name attribute");
              }
              pc.name = createQNameFromTextNodeValue(s);

              s = atts.getValue(
                QName.QNAME_SVTYPE.getNamespaceURI(),
                QName.QNAME_SVTYPE.getLocalPart());
              if (s == null)
              {
                throw ExceptionFactory.repository(
                  "sv:property requires sv:type attribute");
              }
              // The sv:type text is mapped by name, so "String" becomes PropertyType.STRING and
              // "Binary" becomes PropertyType.BINARY.
              pc.type = PropertyType.valueFromName(s);
            }

            break;
          }

          case SVSTATE_PROPERTY:
          {
            // Inside sv:property only sv:value elements are allowed.
            verifyName(name, QName.QNAME_SVVALUE);

            m_Context.svState = SVSTATE_VALUE;

            PropertyContext pc = (PropertyContext)
              m_Context.propertyContexts.get(
              m_Context.propertyContexts.size() - 1);
            // Every sv:value adds an empty string that characters() appends to, so an empty
            // sv:value element gives the value "".
            pc.values.add("");

            String s = atts.getValue(
              QName.QNAME_XSITYPE.getNamespaceURI(),
              QName.QNAME_XSITYPE.getLocalPart());
            // Only an xsi:type that resolves to xsd:base64Binary marks the value for decoding; an
            // absent xsi:type or any other type leaves it as plain text.
            pc.valuesBase64Encoded.add(s != null
              && createQNameFromTextNodeValue(s).equals(
              QName.QNAME_XSDBASE64BINARY));

            break;
          }

          default:
          {
            // Reached in VALUE state, since sv:value may not contain any element.
            throw ExceptionFactory.repository(
              "Unexpected element: " + name.getName(m_Session));
          }
        }
      }
      catch (RepositoryException e)
      {
        throw new SAXException(e);
      }
    }

    public void endElement(String namespaceURI, String localName,
      String qName) throws SAXException
    {
      try
      {
        QName name = createQName(namespaceURI, localName, qName);

        // Each end tag moves one level up: VALUE goes back to PROPERTY, PROPERTY goes back to
        // NODE, and the end of a node creates it, saves and pops its frame.
        switch (m_Context.svState)
        {
          case SVSTATE_NODE:
          case SVSTATE_COMPLETE:
          {
            verifyName(name, QName.QNAME_SVNODE);
            m_Context.svState = SVSTATE_COMPLETE;
            // A node without child nodes is created here; one with children was already created
            // when its first child started.
            createNodeIfNotAlreadyCreated();
            autoSave();
            popContext();
            break;
          }

          case SVSTATE_PROPERTY:
          {
            verifyName(name, QName.QNAME_SVPROPERTY);
            m_Context.svState = SVSTATE_NODE;
            break;
          }

          case SVSTATE_VALUE:
          {
            verifyName(name, QName.QNAME_SVVALUE);
            m_Context.svState = SVSTATE_PROPERTY;
            break;
          }

          default:
          {
        // Should never happen unless we forget to add a case.
          throw new IllegalStateException(
              "Invalid system view state: "
            + m_Context.svState
            + " ("
            + name.getName(m_Session)
            + ")");
          }
        }
      }
      catch (RepositoryException e)
      {
        throw new SAXException(e);
      }
    }

    public void characters(char[] ch, int start, int length)
      throws SAXException
    {
      try
      {
        String s = new String(ch, start, length);
        // Text arriving outside an sv:value is accepted only when it is all whitespace, as between
        // indented elements.
        if (m_Context.svState != SVSTATE_VALUE)
        {
          if (s.trim().length() == 0)
          {
            // Whitespace between elements, as in indented XML.
            return;
          }
          throw ExceptionFactory.repository(
            "Unexpected text outside sv:value element: " + s);
        }

        PropertyContext pc = (PropertyContext)
          m_Context.propertyContexts.get(
          m_Context.propertyContexts.size() - 1);
        int i = pc.values.size() - 1;
        // Text is appended to the last value of the last property, so chunks "ab" then "c" give
        // "abc".
        pc.values.set(i, pc.values.get(i) + s);
      }
      catch (RepositoryException e)
      {
        throw new SAXException(e);
      }
    }
  }


  //-------------------------------------------------------------------
  // DispatchingHandler
  //===================================================================
  /**
   * Dispatches SAX events to either a system view or document view handler,
   * depending on whether the first open-tag encountered is sv:node.
   *
   * Prefix mappings are tracked by this handler itself.
   **/
  private class DispatchingHandler extends DefaultHandler
  {
    public void startPrefixMapping(String prefix, String uri)
      throws SAXException
    {
      // Every callback is bracketed by pushing and popping the transient layer's resource cache,
      // so the cache carries over between callbacks; the finally block pops it even when the
      // callback throws.
      preContentHandlerMethod();
      try
      {
        // An empty prefix is allowed and maps the default namespace; only null is rejected.
        if (prefix == null)
        {
          throw new NullPointerException("prefix");
        }

        if (uri == null)
        {
          throw new NullPointerException("uri");
        }

        if (uri.length() == 0)
        {
          throw new IllegalArgumentException(
            "Zero-length URI prohibited");
        }

        if (s_Logger.isLoggable(Level.FINER))
        {
          s_Logger.finer(m_Session, "Import: startPrefixMapping: "
            + prefix + " to " + uri);
        }

        // Mappings stack up, so an inner redeclaration hides an outer one until its
        // endPrefixMapping.
        m_PrefixMappings.push(new PrefixMapping(prefix, uri));
      }
      finally
      {
        postContentHandlerMethod();
      }
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
      preContentHandlerMethod();
      try
      {
        if (prefix == null)
        {
          throw new NullPointerException("prefix");
        }

        if (s_Logger.isLoggable(Level.FINER))
        {
          s_Logger.finer(m_Session, "Import: endPrefixMapping: " + prefix);
        }

        try
        {
          // Remove the most recent mapping for this prefix.
          boolean found = false;
          // Only the most recent mapping for the prefix is removed, which restores any outer
          // mapping of the same prefix.
          for (int i = m_PrefixMappings.size() - 1; i >= 0; i--)
          {
            PrefixMapping pm = (PrefixMapping) m_PrefixMappings.get(i);
            if (pm.prefix.equals(prefix))
            {
              m_PrefixMappings.remove(i);
              found = true;
              break;
            }
          }

          if (!found)
          {
            throw ExceptionFactory.repository(
              "endPrefixMapping for unknown prefix: " + prefix);
          }
        }
        catch (RepositoryException e)
        {
          throw new SAXException(e);
        }
      }
      finally
      {
        postContentHandlerMethod();
      }
    }

    public void startElement(String namespaceURI, String localName,
      String qName, Attributes atts) throws SAXException
    {
      preContentHandlerMethod();
      try
      {
        if (namespaceURI == null)
        {
          throw new NullPointerException("namespaceURI");
        }

        if (localName == null)
        {
          throw new NullPointerException("localName");
        }

        if (qName == null)
        {
          throw new NullPointerException("qName");
        }

        if (atts == null)
        {
          throw new NullPointerException("atts");
        }

        if (s_Logger.isLoggable(Level.FINER))
        {
          s_Logger.finer(m_Session, "Import: startElement: " + qName);
        }

        try
        {
          // The view is chosen once, on the first start tag: sv:node selects system view and any
          // other root selects document view. This first name passes no view check, but the chosen
          // handler builds it again and checks it.
          if (m_ContentHandler == this)
          {
            QName name = createQName(namespaceURI, localName, qName);

            if (name.equals(QName.QNAME_SVNODE))
            {
              m_ContentHandler = new SystemViewHandler();
            }
            else
            {
              m_ContentHandler = new DocumentViewHandler();
            }
          }

          // The first element is forwarded as well, so the new handler opens the root frame
          // itself.
          m_ContentHandler.startElement(
            namespaceURI, localName, qName, atts);
        }
        catch (RepositoryException e)
        {
          throw new SAXException(e);
        }
      }
      finally
      {
        postContentHandlerMethod();
      }
    }

    public void endElement(String namespaceURI, String localName,
      String qName) throws SAXException
    {
      preContentHandlerMethod();
      try
      {
        if (namespaceURI == null)
        {
          throw new NullPointerException("namespaceURI");
        }

        if (localName == null)
        {
          throw new NullPointerException("localName");
        }

        if (qName == null)
        {
          throw new NullPointerException("qName");
        }

        if (s_Logger.isLoggable(Level.FINER))
        {
          s_Logger.finer(m_Session, "Import: endElement: " + qName);
        }

        try
        {
          // An end tag with no open frame, before the root or after the root has been popped, is
          // rejected.
          if (m_Context == null)
          {
            throw ExceptionFactory.repository(
              "Unexpected end-tag: " + qName);
          }

          m_ContentHandler.endElement(namespaceURI, localName, qName);
        }
        catch (RepositoryException e)
        {
          throw new SAXException(e);
        }
      }
      finally
      {
        postContentHandlerMethod();
      }
    }

    public void characters(char[] ch, int start, int length)
      throws SAXException
    {
      preContentHandlerMethod();
      try
      {
        if (ch == null)
        {
          throw new NullPointerException("ch");
        }

        if (s_Logger.isLoggable(Level.FINER))
        {
          s_Logger.finer(m_Session, "Import: characters: "
            + new String(ch, start, length));
        }

        try
        {
          // Any characters reported while no frame is open, before the root or after it ends, are
          // rejected.
          if (m_Context == null)
          {
            throw ExceptionFactory.repository(
              "Unexpected characters: " + new String(ch, start, length));
          }

          m_ContentHandler.characters(ch, start, length);
        }
        catch (RepositoryException e)
        {
          throw new SAXException(e);
        }
      }
      finally
      {
        postContentHandlerMethod();
      }
    }

    private void preContentHandlerMethod()
    {
      if (m_DirectToWorkspace)
      {
        // Restores the cache saved by the previous callback, or an empty one on the first call.
        m_Session.getTransientLayer().pushResourceCache(m_ResourceCache);
      }
    }

    private void postContentHandlerMethod()
    {
      if (m_DirectToWorkspace)
      {
        // The popped cache is kept in m_ResourceCache so the next callback can push it back.
        m_ResourceCache = m_Session.getTransientLayer().popResourceCache();
      }
    }
  }
}
