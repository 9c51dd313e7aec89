/*
 * Backs a JCR session with one JDBC connection: each read runs a named SQL statement or stored
 * call, taken as text from the factory, and turns the returned rows into XDBResource objects,
 * while writes such as copy and move run inside a savepoint. The constructor receives the
 * connection, but setSession must be called before any method that logs with, builds paths from or
 * reads configuration through the session. The user ID, root UUID, XSL processor and XQueryX
 * stylesheet are loaded on first use and then cached on the instance. Symbolic links get a
 * synthetic UUID, "SL-" plus their path, which getResourceByUUID turns back into a path lookup.
 * disconnect rolls back pending work, closes the connection only when it was bound by
 * configuration, and clears the connection so verifyConnected fails afterwards.
 */
package oracle.jcr.impl.xdb;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.lock.LockException;
import javax.jcr.query.InvalidQueryException;

import oracle.jcr.impl.DOMUtilities;
import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleLogger;
import oracle.jcr.impl.OracleRepositoryImpl;
import oracle.jcr.impl.OracleResourceIterator;
import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.OracleValueFactory;
import oracle.jcr.impl.Path;
import oracle.jcr.impl.QName;
import oracle.jcr.impl.ResourceIterator;
import oracle.jcr.impl.nodetype.JCRNodeTypeParser;
import oracle.jcr.impl.nodetype.NodeTypeData;
import oracle.jcr.impl.nodetype.RepositoryNodeTypeManager;
import oracle.jcr.impl.query.OracleQueryImpl;
import oracle.jcr.impl.sql.Connection;
import oracle.jcr.spi.PersistenceManager;
import oracle.jcr.spi.Resource;
import oracle.jcr.spi.ResourceNodePathIterator;
import oracle.jcr.spi.SaveOperation;
import oracle.jcr.xdb.XDBRepositoryConfiguration;
import oracle.jcr.xdb.XDBRepositoryConfigurationFactory;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLProcessor;
import oracle.xml.parser.v2.XSLStylesheet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>
 * Oracle XML DB persistence manager
 * </p>
 */
public class
XDBPersistenceManager
implements PersistenceManager
{
  // ---------------------------------------------------------------------------------------------
  // Shared constants

  /** Location of JCR node type definitions */
  public static final String JCRNODETYPES_PATH =
    "oracle/jcr/impl/admin/resource/JCRNodeTypes.def";

  /* UUID prefix for symbolic links */
  protected static final String SYMBOLICLINK_UUID_PREFIX = "SL-";

  // ---------------------------------------------------------------------------------------------
  // Constants

  /** Logger */
  private static final OracleLogger s_Logger = OracleLogger.getLogger(XDBPersistenceManager.class);

  /** Location of the XQXToXPath stylesheet */
  private static final String XQXTOXPATH_PATH =
    "oracle/jcr/impl/admin/resource/XQXToXPath.xslt";

  // ---------------------------------------------------------------------------------------------
  // Data members

  /** Persistence manager factory */
  private final XDBPersistenceManagerFactory m_PersistenceManagerFactory;

  /** JDBC connection */
  private Connection m_Connection;

  /** Whether underlying connection object should be closed on disconnect() call */
  private boolean m_CloseConnectionOnDisconnect;

  /** JCR session */
  private OracleSessionImpl m_Session;

  /** User ID */
  private String m_UserID;

  /** UUID of root */
  private String m_RootUUID;

  /** Next temporary UUID value for newly added resources */
  private long m_NextTemporaryUUID;

  /** Next DOM node ID */
  private long m_NextDOMNodeID;

  /** XSL processor (cached) */
  private XSLProcessor m_XSLProcessor;

  /** XQXToXPath stylesheet (cached) */
  private XSLStylesheet m_XQXToXPathStylesheet;

  // ---------------------------------------------------------------------------------------------
  // Constructor

  /**
   * <p>
   * Default constructor
   * </p>
   * @param persistenceManagerFactory persistence manager factory [cannot be null]
   * @param connection JDBC connection [cannot be null]
   * @param closeConnectionOnDisconnect close underlying connection object on disconnect()?
   * (<b>true</b> if connection bound by configuration, <b>false</b> otherwise)
   */
  protected XDBPersistenceManager
  (final XDBPersistenceManagerFactory persistenceManagerFactory,
   final Connection connection,
   final boolean closeConnectionOnDisconnect)
  {
    //
    // Preconditions
    //

    assert (persistenceManagerFactory != null);
    assert (connection != null);

    //
    // Initialize
    //

    m_PersistenceManagerFactory = persistenceManagerFactory;
    // The connection stays set until disconnect clears it; every statement helper below prepares
    // its statements on it, so it must be non-null for any database access.
    m_Connection = connection;
    m_CloseConnectionOnDisconnect = closeConnectionOnDisconnect;
    // Stays null until setSession; getResourceByUUID, getXDBRepositoryConfigurationState,
    // implicitCommit and toString all read the session, so they need it set first.
    m_Session = null;
    // These two caches start empty, are filled by the first getUserID or getRootUUID call, and are
    // reset to null by disconnect.
    m_UserID = null;
    m_RootUUID = null;
    // Counters start at 1, so the first temporary UUID handed out is "TMP1" and the first DOM node
    // ID is 1; neither is ever reset for the life of this instance.
    m_NextTemporaryUUID = 1;
    m_NextDOMNodeID = 1;
    // Both are built on first use by getXSLProcessor and getXPathForXQueryX and then reused for
    // every later XQueryX conversion.
    m_XSLProcessor = null;
    m_XQXToXPathStylesheet = null;

    return;
  }

  // ---------------------------------------------------------------------------------------------
  // PersistenceManager SPI implementation

  public void
  setSession(final OracleSessionImpl session)
  {
    //
    // Preconditions
    //

    assert (session != null);

    //
    // Set
    //

    m_Session = session;

    return;
  }

  public void
  disconnect()
  {
    // Teardown order matters: rollback must run while the connection is still referenced, and the
    // finally block clears the fields even when the rollback throws.
    s_Logger.fine(m_Session, "Disconnecting persistence manager");

    //
    // Rollback active transaction if any
    //

    try
    {
      // Discards any uncommitted work before the connection is released; the static rollback skips
      // a null connection, so a second disconnect does no database work.
      rollback(m_Connection);
    }
    finally
    {
      //
      // Close JDBC conection (bound by configuration)
      //

      if (m_CloseConnectionOnDisconnect == true)
      {
        // Only a connection bound by configuration is closed here; otherwise the flag is false and
        // the connection is left open for its owner.
        s_Logger.fine(m_Session, "Closing bound JDBC connection");
        close(m_Connection);
      }

      //
      // Close cross-references to JDBC connection
      //

      m_Session = null;
      // After this, verifyConnected throws and commit or rollback on this instance become no-ops,
      // since the static helpers skip a null connection.
      m_Connection = null;

      //
      // Clear values
      //

      m_UserID = null;
      m_RootUUID = null;
    }

    return;
  }

  public void
  verifyConnected()
  throws IllegalStateException
  {
    // Checks only that disconnect has not cleared the reference; it does not test whether the JDBC
    // connection itself is still open.
    if (m_Connection == null)
    {
      throw new IllegalStateException("Not connected");
    }

    return;
  }

  public String
  getUserID()
  throws RepositoryException
  {
    // Returns the cached value when present; otherwise runs the "getUserID" statement once and
    // keeps the first column of its first row.
    String userID = m_UserID;
    if (userID == null)
    {
      s_Logger.fine(m_Session, "Loading user ID");
      try
      {
        final PreparedStatement stmt = getPreparedStatement("getUserID");
        ResultSet rset = null;
        try
        {
          rset = stmt.executeQuery();
          // The result of next() is not checked; with no row the following getString fails and the
          // catch below turns that into a RepositoryException.
          rset.next();
          userID = rset.getString(1);
          // The cache is written only after a successful read, so a failed attempt leaves m_UserID
          // null and the next call queries again.
          m_UserID = userID;
        }
        finally
        {
          close(rset);
          close(stmt);
        }
      }
      catch (Exception e)
      {
        // Every failure, SQL or otherwise, is wrapped, logged with the session and rethrown, so
        // callers see only RepositoryException.
        final RepositoryException e2 = ExceptionFactory.repository("Unable to get user ID", e);
        s_Logger.warning(m_Session, e2);
        throw e2;
      }
    }
    return (userID);
  }

  public Map
  /* <String> */
  getNamespacePrefixesByURI()
  throws RepositoryException
  {
    //
    // Load existing namespaces from configuration
    //

    try
    {
      // Inverts the configuration's prefix-to-URI map into a fresh URI-to-prefix map on every
      // call; nothing is cached here.
      s_Logger.fine(m_Session, "Loading namespace registry cache");
      final HashMap /* <String,String> */ namespacePrefixesByURI = new HashMap /* <String,String> */ ();
      final Iterator i = getXDBRepositoryConfigurationState().
        getNamespaceURIsByPrefix().entrySet().iterator();
      while (i.hasNext() == true)
      {
        final Map.Entry entry = (Map.Entry)i.next(); // <String prefix, String uri>
        final String prefix = (String)entry.getKey();
        final String uri = (String)entry.getValue();
        s_Logger.finer(m_Session, "Namespace " + prefix + "=" + uri);
        // put returns the prefix already stored for this URI, so two prefixes sharing one URI,
        // such as "a" and "b" both mapped to "urn:x", fail on the second entry; the catch below
        // converts that IllegalStateException into a RepositoryException.
        if (namespacePrefixesByURI.put(uri, prefix) != null)
        {
          throw new IllegalStateException
            ("Multiple namespace registrations with URI " + uri);
        }
      }
      return (namespacePrefixesByURI);
    }
    catch (Exception e)
    {
      throw ExceptionFactory.repository("Unable to load namespace registry cache", e);
    }
  }

  /**
   * Registration and unregistration only delegate to the shared configuration state, which
   * getNamespacePrefixesByURI then reads back.
   */
  public void
  registerNamespace(final String prefix, final String uri)
  throws AccessDeniedException, RepositoryException
  {
    //
    // Preconditions
    //

    assert (prefix != null);
    assert (uri != null);

    //
    // Register
    //

    getXDBRepositoryConfigurationState().registerNamespace(prefix, uri);

    return;
  }

  public void
  unregisterNamespace(final String prefix)
  throws AccessDeniedException, RepositoryException
  {
    //
    // Preconditions
    //

    assert (prefix != null);

    //
    // Unregister
    //

    getXDBRepositoryConfigurationState().unregisterNamespace(prefix);

    return;
  }

  /**
   * Both name translations return their argument unchanged, so JCR and XML local names are
   * identical and round-trip exactly.
   */
  public String
  getXMLNameForJCRName(final String localPart)
  {
    //
    // Preconditions
    //

    assert (localPart != null);

    //
    // Translate
    //

    // Nothing required yet
    return (localPart);
  }

  public String
  getJCRNameForXMLName(final String localPart)
  {
    //
    // Preconditions
    //

    assert (localPart != null);

    //
    // Translate
    //

    // Nothing required yet
    return (localPart);
  }

  /**
   * Registers node types in three phases: the built-in JCR definitions from a classpath resource,
   * then node types derived from each registered XML Schema, then a schema-location-to-namespace
   * map built from everything registered so far.
   */
  public void
  registerNodeTypes(final RepositoryNodeTypeManager nodeTypeManager)
  throws RepositoryException
  {
    //
    // Preconditions
    //

    assert (nodeTypeManager != null);

    //
    // Load definitions
    //

    try
    {
      //
      // Load JCR built-ins
      //

      s_Logger.fine(m_Session, "Loading JCR node type definitions");
      // The definition file is read through this class's loader as UTF-8; if the resource is
      // absent, getResourceAsStream returns null, the reader constructor fails, and the outer
      // catch reports it as a load failure.
      final ClassLoader cl = XDBPersistenceManager.class.getClassLoader();
      // The same variable is reused for each schema reader in the loop below, and every reader is
      // closed in its own finally block.
      Reader in = null;
      try
      {
        in = new InputStreamReader
          (cl.getResourceAsStream(JCRNODETYPES_PATH),
           "UTF-8");
        // The parser returns the definitions keyed in a map; only the values are used, each handed
        // to the node type manager in iteration order.
        final HashMap nodeTypes =
           JCRNodeTypeParser.parse(nodeTypeManager, in);
        final Iterator iter = /* <NodeTypeData> */ nodeTypes.values().iterator();
        while (iter.hasNext() == true)
        {
          final NodeTypeData nodeType = (NodeTypeData)iter.next();
          nodeTypeManager.registerNodeType(nodeType);
        }
      }
      finally
      {
        close(in);
      }

      //
      // Load XML Schemas for all global nodes registered withe Oracle XML DB
      //

      s_Logger.fine(m_Session, "Loading XML Schema node type definitions");
      // Per the inline note, keys are schema locations and values the JCR node type namespace
      // configured for each; the keys drive the loop and the whole map feeds the namespace
      // resolver.
      final HashMap /* <String,String> */ registeredSchemas =
        getXDBRepositoryConfigurationState().
          getRegisteredXMLSchemas();  // Map<SchemaLocation,JCRNodeTypeNamespace>
      // Both resolvers are created once and shared across all schemas: the entity resolver lets
      // one schema pull in another registered schema by location, and the namespace resolver
      // chooses each schema's node type namespace.
      final EntityResolver entityResolver = new XDBEntityResolver();
      final JCRNodeTypeNamespaceResolver nsResolver =
        new JCRNodeTypeNamespaceResolver(registeredSchemas);
      final Iterator iter = registeredSchemas.keySet().iterator(); // SchemaLocation
      while (iter.hasNext() == true)
      {
        final String schemaLocation = (String)iter.next();
        in = getXMLSchema(schemaLocation);
        if (in == null)
        {
          s_Logger.warning(m_Session, schemaLocation + " is not a global XML Schema");
        }
        else
        {
          try
          {
            final HashMap nodeTypes =
              XMLSchemaNodeTypeParser.parse
                (nodeTypeManager, in, schemaLocation, entityResolver, nsResolver);
            final Iterator iter2 = /* <NodeTypeData> */ nodeTypes.values().iterator();
            while (iter2.hasNext() == true)
            {
              final NodeTypeData nodeType = (NodeTypeData)iter2.next();
              nodeTypeManager.registerNodeType(nodeType);
            }
          }
          catch (RepositoryException e)
          {
            // A RepositoryException from one schema is only logged, so the remaining schemas still
            // load; any other exception escapes to the outer catch and aborts the whole
            // registration.
            s_Logger.warning(e);
          }
          finally
          {
            close(in);
          }
        }
      }
      // Scans every registered node type, built-ins included, and records the namespace of each
      // type that carries a schema location; types with a null location add nothing.
      final HashMap /* <String,String> */ map = new HashMap /* <String,String> */ ();
      final Iterator iter1 = /* <NodeTypeData> */ nodeTypeManager.getNodeTypes().iterator();
      while (iter1.hasNext() == true)
      {
        final NodeTypeData nodeType = (NodeTypeData)iter1.next();
        final String schemaLocation = nodeType.getSchemaLocation();
        if (schemaLocation != null)
        {
          final String namespaceURI = nodeType.getQName().getNamespaceURI();
          // put returns the earlier namespace for the same location; if it differs, the later one
          // replaces it and a warning is logged, so for types "a:T" then "b:U" from one location
          // the map ends with namespace b.
          final Object previousNamespaceURI = map.put(schemaLocation, namespaceURI);
          if (previousNamespaceURI != null && !previousNamespaceURI.equals(namespaceURI))
          {
            s_Logger.warning
              ("Schema location maps to multiple JCR node type namespaces: " +
                 namespaceURI + " " + previousNamespaceURI);
          }
        }
      }
      // The map is handed over only after all phases finish, so it reflects built-in and
      // schema-derived types together.
      nodeTypeManager.setNodeTypeNamespacesBySchemaLocation(map);
      // The dump is built only when FINE logging is on, one indented "location -> namespace" line
      // per entry.
      if (s_Logger.isLoggable(Level.FINE) == true)
      {
        final StringBuffer sb = new StringBuffer
          ("Schema location to JCR node type namespace mappings:");
        final String nl = System.getProperty("line.separator");
        final Iterator iter2 = map.entrySet().iterator();
        while (iter2.hasNext() == true)
        {
          final Map.Entry entry = (Map.Entry)iter2.next();
          sb.append(nl);
          sb.append("  ");
          sb.append((String)entry.getKey());
          sb.append(" -> ");
          sb.append((String)entry.getValue());
        }
        s_Logger.fine(sb.toString());
      }
    }
    catch (Exception e)
    {
      // Any failure outside the per-schema catch, including a missing definitions file or a parse
      // error in it, surfaces as a single RepositoryException.
      throw ExceptionFactory.repository("Unable to load node type definitions", e);
    }

    return;
  }

  /**
   * Like the namespace methods, schema registration is delegated to the shared configuration
   * state; that state is what registerNodeTypes reads when it loads schema node types.
   */
  public void
  registerXMLSchema(final String schemaLocation, final String jcrNodeTypeNamespace)
  throws AccessDeniedException, RepositoryException
  {
    //
    // Preconditions
    //

    assert (schemaLocation != null);

    //
    // Register
    //

    getXDBRepositoryConfigurationState().registerXMLSchema(schemaLocation, jcrNodeTypeNamespace);

    return;
  }

  public void
  unregisterXMLSchema(final String schemaLocation)
  throws AccessDeniedException, RepositoryException
  {
    //
    // Preconditions
    //

    assert (schemaLocation != null);

    //
    // Unregister
    //

    getXDBRepositoryConfigurationState().unregisterXMLSchema(schemaLocation);

    return;
  }

  public void
  commit()
  throws RepositoryException
  {
    // Commits the whole connection transaction; after disconnect the connection is null and the
    // static helper does nothing, though the message is still logged.
    commit(m_Connection);
    s_Logger.fine(m_Session, "Committed");

    return;
  }

  public void
  rollback()
  throws RepositoryException
  {
    // Rolls back all uncommitted work on the connection, including copy and move steps that were
    // not committed implicitly.
    rollback(m_Connection);
    s_Logger.fine(m_Session, "Rolled back");

    return;
  }

  public Resource
  getResourceByUUID(final String uuid)
  throws ItemNotFoundException, RepositoryException
  {
    try
    {
      assert (uuid != null);
      s_Logger.fine(m_Session, "Loading resource for UUID " + uuid);

      // LOAD RESOURCE FOR UUID
      // @param  uuid  resource UUID
      Resource resource;
      // A UUID of the form "SL-" plus a path comes from getResourceUUID for a symbolic link;
      // "SL-/a/b" strips to "/a/b" and is resolved again by absolute path.
      if (uuid.startsWith(SYMBOLICLINK_UUID_PREFIX) == true)
      {
        // Symbolic link
        final String spath = uuid.substring(SYMBOLICLINK_UUID_PREFIX.length());
        final Path path = Path.createAbsolutePath(spath, m_Session);
        resource = getResourceByAbsolutePath(path);
      }
      else if (uuid.equals(getRootUUID()) == true)
      {
        // JCR Root
        final Path path = Path.createAbsolutePath("/", m_Session);
        // The root is synthesized in memory rather than read from a row: a folder with null owner,
        // creator and dates, its modification date set to the current time on each call.
        final byte type = Resource.TYPE_FOLDER; // folder
        final String owner = null;
        final String creator = null;
        final Calendar creationDate = null;
        final String lastModifier = null;
        final Calendar lastModificationDate = Calendar.getInstance();
        final String author = null;
        final String comment = null;
        final String displayName = null;
        // The root carries a fixed generic binary content type and no target.
        final String contentType = "application/octet-stream";
        final String characterSet = null;
        final String contentLanguage = null;
        final String target = null;
        resource = new XDBResource
          (uuid,
           type,
           path,
           owner,
           creator,
           creationDate,
           lastModifier,
           lastModificationDate,
           author,
           comment,
           displayName,
           contentType,
           characterSet,
           contentLanguage,
           target);
      }
      else
      {
        // OTHER
        final PreparedStatement stmt = getPreparedStatement("getResourceByUUID");
        // Every other UUID is looked up by the "getResourceByUUID" statement with the UUID as its
        // single bind.
        ResultSet rset = null;
        try
        {
          int bindIndex = 1;
          stmt.setString(bindIndex++, uuid);
          rset = stmt.executeQuery();
          // No matching row raises item-not-found, which passes through the outer catch like any
          // other failure.
          if (rset.next() == false)
          {
            throw ExceptionFactory.itemNotFound(uuid);
          }

          // Columns are read strictly by position: path, link type, collection flag, owner,
          // creator, creation time, last modifier, modification time, author, comment, display
          // name, content type, character set, language and the link name; this order must match
          // the statement text.
          int colIndex = 1;
          final String spath = rset.getString(colIndex++);
          final Path path = Path.createAbsolutePath(spath, m_Session);
          // Java evaluates arguments left to right, so the link type column is read before the
          // collection flag; the flag counts as true only for the exact string "true", and a null
          // flag fails the call.
          final byte type = getResourceType(rset.getString(colIndex++), rset.getString(colIndex++).equals("true") ? true : false);
          final String owner = rset.getString(colIndex++);
          final String creator = rset.getString(colIndex++);
          final java.util.Calendar creationDate = java.util.Calendar.getInstance();
          // Each timestamp is copied into a fresh Calendar, so the resource never shares the JDBC
          // Timestamp object.
          creationDate.setTime(rset.getTimestamp(colIndex++));
          final String lastModifier = rset.getString(colIndex++);
          final java.util.Calendar lastModificationDate = java.util.Calendar.getInstance();
          lastModificationDate.setTime(rset.getTimestamp(colIndex++));
          final String author = rset.getString(colIndex++);
          final String comment = rset.getString(colIndex++);
          final String displayName = rset.getString(colIndex++);
          final String contentType = rset.getString(colIndex++);
          final String characterSet = rset.getString(colIndex++);
          final String contentLanguage = rset.getString(colIndex++);
          // The last column becomes the target only for symbolic links; for folders and files it
          // is read and discarded.
          final String target = getResourceTarget(type, rset.getString(colIndex++));
          resource = new XDBResource
            (uuid,
             type,
             path,
             owner,
             creator,
             creationDate,
             lastModifier,
             lastModificationDate,
             author,
             comment,
             displayName,
             contentType,
             characterSet,
             contentLanguage,
             target);
        }
        finally
        {
          close(rset);
          close(stmt);
        }
      }

      return (resource);
    }
    catch (Exception e)
    {
      throw ExceptionFactory.otherwiseFailed("Unable to get resource by UUID", e);
    }
  }

  public Resource
  getResourceByAbsolutePath(final Path path)
  throws PathNotFoundException, RepositoryException
  {
    try
    {
      assert (path != null);

      // LOAD RESOURCE FOR PATH
      // @param  path  path

      Resource resource;
      // An empty path means the root, which is delegated to getResourceByUUID so the same
      // synthetic root is returned either way.
      if (path.size() == 0)
      {
        // JCR Root
        resource = getResourceByUUID(getRootUUID());
      }
      else
      {
        // OTHER
        final String spath = path.toString();
        s_Logger.fine(m_Session, "Loading resource for absolute path " + spath);
        final PreparedStatement stmt = getPreparedStatement("getResourceByAbsolutePath");
        ResultSet rset = null;
        try
        {
          int bindIndex = 1;
          // The full absolute path string is the only bind; the first column returned is the
          // stored resource ID rather than a path.
          stmt.setString(bindIndex++, spath);
          rset = stmt.executeQuery();
          if (rset.next() == false)
          {
            throw ExceptionFactory.pathNotFound();
          }

          int colIndex = 1;
          final String resid = rset.getString(colIndex++);
          final byte type = getResourceType(rset.getString(colIndex++), rset.getString(colIndex++).equals("true") ? true : false);
          // For a symbolic link the stored ID is replaced by "SL-" plus this path, so the UUID
          // later routes back through a path lookup; files and folders keep their ID.
          final String uuid = getResourceUUID(type, resid, path);
          final String owner = rset.getString(colIndex++);
          final String creator = rset.getString(colIndex++);
          final java.util.Calendar creationDate = java.util.Calendar.getInstance();
          creationDate.setTime(rset.getTimestamp(colIndex++));
          final String lastModifier = rset.getString(colIndex++);
          final java.util.Calendar lastModificationDate = java.util.Calendar.getInstance();
          lastModificationDate.setTime(rset.getTimestamp(colIndex++));
          final String author = rset.getString(colIndex++);
          final String comment = rset.getString(colIndex++);
          final String displayName = rset.getString(colIndex++);
          final String contentType = rset.getString(colIndex++);
          final String characterSet = rset.getString(colIndex++);
          final String contentLanguage = rset.getString(colIndex++);
          final String target = getResourceTarget(type, rset.getString(colIndex++));
          resource = new XDBResource
            (uuid,
             type,
             path,
             owner,
             creator,
             creationDate,
             lastModifier,
             lastModificationDate,
             author,
             comment,
             displayName,
             contentType,
             characterSet,
             contentLanguage,
             target);
        }
        finally
        {
          close(rset);
          close(stmt);
        }
      }

      return (resource);
    }
    catch (Exception e)
    {
      throw ExceptionFactory.otherwiseFailed("Unable to get resource by path", e);
    }
  }

  public Resource
  getResourceByRelativePath(Resource resource, Path path)
  throws PathNotFoundException, RepositoryException
  {
    try
    {
      assert (resource != null);
      assert (path != null);
      assert (resource.getPersistentPath() != null);
      assert (resource.getType() != Resource.TYPE_SYMBOLICLINK);

      // LOAD RESOURCE FOR PATH
      // @param  resource  parent node (must exist; cannot be symbolic link)
      // @param  path      path relative to parent
      if (path.size() != 0)
      {
        // An empty relative path skips everything and returns the parent unchanged; under the
        // root, a relative path equals the absolute one, so the simpler absolute lookup is used.
        if (resource.getPath().size() == 0)
        {
          // JCR Root
          resource = getResourceByAbsolutePath(path);
        }
        else
        {
          // OTHER
          final String resourceUUID = resource.getUUID();
          final String spath = path.toString();
          if (s_Logger.isLoggable(Level.FINE) == true)
          {
            s_Logger.fine
              (m_Session,
               "Loading resource for path " + spath + " relative to " +
                 resourceUUID + " (" + resource.getPath() + ")");
          }
          // The stored call takes the relative path, then the parent UUID, and returns its rows
          // through a cursor registered as the third parameter.
          final CallableStatement stmt = getCallableStatement("getResourceByRelativePath");
          ResultSet rset = null;
          try
          {
            int bindIndex = 1;
            stmt.setString(bindIndex++, spath);
            stmt.setString(bindIndex++, resourceUUID);
            stmt.registerOutParameter(bindIndex++, oracle.jdbc.OracleTypes.CURSOR);
            stmt.executeQuery();
            // Index 3 must match the bind position registered just above; the cursor is read as an
            // ordinary result set.
            rset = (ResultSet)stmt.getObject(3);
            if (rset.next() == false)
            {
              throw ExceptionFactory.pathNotFound();
            }

            int colIndex = 1;
            final String resid = rset.getString(colIndex++);
            // The absolute path is built before the UUID because a symbolic link's UUID is derived
            // from its full path, not from the relative one.
            path = Path.createAbsolutePath(resource.getPath(), path);
            final byte type = getResourceType(rset.getString(colIndex++), rset.getString(colIndex++).equals("true") ? true : false);
            final String uuid = getResourceUUID(type, resid, path);
            final String owner = rset.getString(colIndex++);
            final String creator = rset.getString(colIndex++);
            final java.util.Calendar creationDate = java.util.Calendar.getInstance();
            creationDate.setTime(rset.getTimestamp(colIndex++));
            final String lastModifier = rset.getString(colIndex++);
            final java.util.Calendar lastModificationDate = java.util.Calendar.getInstance();
            lastModificationDate.setTime(rset.getTimestamp(colIndex++));
            final String author = rset.getString(colIndex++);
            final String comment = rset.getString(colIndex++);
            final String displayName = rset.getString(colIndex++);
            final String contentType = rset.getString(colIndex++);
            final String characterSet = rset.getString(colIndex++);
            final String contentLanguage = rset.getString(colIndex++);
            final String target = getResourceTarget(type, rset.getString(colIndex++));
            resource = new XDBResource
              (uuid,
               type,
               path,
               owner,
               creator,
               creationDate,
               lastModifier,
               lastModificationDate,
               author,
               comment,
               displayName,
               contentType,
               characterSet,
               contentLanguage,
               target);
          }
          finally
          {
            close(rset);
            close(stmt);
          }
        }
      }

      return (resource);
    }
    catch (Exception e)
    {
      throw ExceptionFactory.otherwiseFailed("Unable to get resource by path", e);
    }
  }

  /**
   * Loads every child of a resource in one pass and returns them in an iterator, using a
   * parameterless statement for the root and a stored call with a cursor for any other parent.
   */
  public ResourceIterator
  getChildResources(final Resource resource)
  throws RepositoryException
  {
    try
    {
      assert (resource != null);
      assert (resource.getPersistentPath() != null);
      assert (resource.getType() != Resource.TYPE_SYMBOLICLINK);
      final String resourceUUID = resource.getUUID();
      final Path resourcePath = resource.getPath();

      // LOAD CHILDREN OF RESOURCE
      // @param  parentResource  parent node (must exist; cannot be symbolic link)
      final ArrayList resources = new ArrayList();
      PreparedStatement stmt = null;
      ResultSet rset = null;
      try
      {
        if (resourcePath.size() == 0)
        {
          // JCR Root
          stmt = getPreparedStatement("getChildResourcesOfRoot");
          rset = stmt.executeQuery();
        }
        else
        {
          // OTHER
          final CallableStatement cstmt = getCallableStatement("getChildResources");
          // The call is held in the common variable so the single finally block closes whichever
          // statement was used.
          stmt = cstmt;
          int bindIndex = 1;
          cstmt.setString(bindIndex++, resourceUUID);
          cstmt.registerOutParameter(bindIndex++, oracle.jdbc.OracleTypes.CURSOR);
          cstmt.execute();
          // The cursor is the second parameter, after the parent UUID bind.
          rset = (ResultSet)cstmt.getObject(2);
        }
        int count = 0;
        while (rset.next() == true)
        {
          int colIndex = 1;
          final String resid = rset.getString(colIndex++);
          final String name = rset.getString(colIndex++); // child name
          // Each child path is the parent path plus the row's name with index 1, and the name has
          // no namespace.
          final Path path = Path.createAbsolutePath(resourcePath, new QName(null, name), 1);
          final byte type = getResourceType(rset.getString(colIndex++), rset.getString(colIndex++).equals("true") ? true : false);
          final String uuid = getResourceUUID(type, resid, path);
          final String owner = rset.getString(colIndex++);
          final String creator = rset.getString(colIndex++);
          final java.util.Calendar creationDate = java.util.Calendar.getInstance();
          creationDate.setTime(rset.getTimestamp(colIndex++));
          final String lastModifier = rset.getString(colIndex++);
          final java.util.Calendar lastModificationDate = java.util.Calendar.getInstance();
          lastModificationDate.setTime(rset.getTimestamp(colIndex++));
          final String author = rset.getString(colIndex++);
          final String comment = rset.getString(colIndex++);
          final String displayName = rset.getString(colIndex++);
          final String contentType = rset.getString(colIndex++);
          final String characterSet = rset.getString(colIndex++);
          final String contentLanguage = rset.getString(colIndex++);
          final String target = getResourceTarget(type, rset.getString(colIndex++));
          final Resource childResource = new XDBResource
            (uuid,
             type,
             path,
             owner,
             creator,
             creationDate,
             lastModifier,
             lastModificationDate,
             author,
             comment,
             displayName,
             contentType,
             characterSet,
             contentLanguage,
             target);
          if (s_Logger.isLoggable(Level.FINER) == true)
          {
            s_Logger.finer
              (m_Session,
               "Loaded child resource of " + resourceUUID + ": " + name + " (" +
                 uuid + ")");
          }
          resources.add(childResource);
          count++;
        }
        if (s_Logger.isLoggable(Level.FINE) == true)
        {
          s_Logger.fine
            (m_Session,
             "Loaded " + count + " child resources of " + resourceUUID +
               " (" + resourcePath + ")");
        }
      }
      finally
      {
        close(rset);
        close(stmt);
      }
      // All rows are copied into the list before the finally closes the cursor, so the iterator
      // never depends on an open result set.
      return (new OracleResourceIterator(m_Session, resources));
    }
    catch (Exception e)
    {
      throw ExceptionFactory.otherwiseFailed("Unable to get child resources", e);
    }
  }

  /**
   * Each call returns a new save operation bound to this manager, which it uses for connection and
   * statement access.
   */
  public SaveOperation
  createSaveOperation()
  throws RepositoryException
  {
    //
    // Create
    //

    return (new XDBSaveOperation(this));
  }

  public void
  copyResource(Path srcAbsPath, Path dstAbsPath)
  throws AccessDeniedException, PathNotFoundException, ItemExistsException, LockException, RepositoryException
  {
    //
    // Preconditions
    //

    assert (srcAbsPath != null);
    assert (dstAbsPath != null);
    final String src = srcAbsPath.toString();
    final String dst = dstAbsPath.toString();

    //
    // Copy resource
    //

    boolean ok = false;
    // The savepoint is taken before the stored call so a failure undoes only this copy, not
    // earlier uncommitted work in the transaction.
    final Savepoint savepoint = setSavepoint();
    try
    {
      final CallableStatement stmt = getCallableStatement("copyResource");
      try
      {
        int bindIndex = 1;
        // The destination is bound first and the source second, matching the parameter order of
        // the "copyResource" call.
        stmt.setString(bindIndex++, dst);
        stmt.setString(bindIndex++, src);
        final int resultCount = stmt.executeUpdate();
        // An update count of zero is read as a missing source; any positive count counts as
        // success.
        if (resultCount == 0)
        {
          throw ExceptionFactory.pathNotFound(src);
        }
        ok = true;
      }
      finally
      {
        close(stmt);
      }
    }
    catch (Exception e)
    {
      // Known SQL error codes are turned into specific JCR exceptions here; for any other failure
      // the method returns and the generic copy failure is thrown instead.
      handleSQLException(e, dst);
      throw ExceptionFactory.otherwiseFailed("Unable to copy", e);
    }
    finally
    {
      // This finally runs after the catch has thrown, so on failure the rollback to the savepoint
      // happens before the exception reaches the caller, and on success commit depends on the
      // transaction mode.
      if (ok == true)
      {
        implicitCommit(savepoint);
      }
      else
      {
        rollback(savepoint);
      }
    }

    return;
  }

  public void
  moveResource(Path srcAbsPath, Path dstAbsPath)
  throws AccessDeniedException, PathNotFoundException, ItemExistsException, LockException, RepositoryException
  {
    //
    // Preconditions
    //

    assert (srcAbsPath != null);
    assert (dstAbsPath != null);
    final String src = srcAbsPath.toString();
    final String dst = dstAbsPath.toString();

    //
    // Move resource
    //

    boolean ok = false;
    final Savepoint savepoint = setSavepoint();
    try
    {
      final CallableStatement stmt = getCallableStatement("moveResource");
      try
      {
        int bindIndex = 1;
        stmt.setString(bindIndex++, dst);
        stmt.setString(bindIndex++, src);
        // Move is stricter than copy: exactly one updated row is required, so a count of 0 or 2
        // both report the source as not found and roll back.
        if (stmt.executeUpdate() != 1)
        {
          throw ExceptionFactory.pathNotFound(src);
        }
        ok = true;
      }
      finally
      {
        close(stmt);
      }
    }
    catch (Exception e)
    {
      handleSQLException(e, dst);
      throw ExceptionFactory.otherwiseFailed("Unable to move", e);
    }
    finally
    {
      if (ok == true)
      {
        implicitCommit(savepoint);
      }
      else
      {
        rollback(savepoint);
      }
    }

    return;
  }

  public void
  parseQuery(final OracleQueryImpl query)
  throws InvalidQueryException, RepositoryException
  {
    //
    // Preconditions
    //

    assert (query != null);

    //
    // Parse
    //

    final JCRXPathQuery jcrXPathQuery = new JCRXPathQuery(query);
    // Parsing happens when JCRXPathQuery is constructed, so a malformed statement fails here and
    // nothing is stored on the query.
    query.setParsedQuery(jcrXPathQuery);

    return;
  }

  public ResourceNodePathIterator
  executeQuery(final OracleQueryImpl query)
  throws RepositoryException
  {
    //
    // Preconditions
    //

    assert (query != null);

    //
    // Execute
    //

    final JCRXPathQuery jcrXPathQuery = (JCRXPathQuery)query.getParsedQuery();

    // Requires that parseQuery ran earlier on this same query, since the stored parsed object is
    // cast to JCRXPathQuery.
    return (jcrXPathQuery.executeQuery());
  }

  public String
  toString()
  {
    // Reads the session ID, so it needs setSession to have run and disconnect not yet to have
    // cleared the session.
    return ("XDBPersistenceManager-" + m_Session.getSessionID());
  }

  // ---------------------------------------------------------------------------------------------
  // XDBResource support

  // INTERNAL: GET CUSTOM PROPERTIES
  // @param  resource  resource [cannot be null]; cannot be symbolic link
  protected HashMap /* <QName, CustomProperty> */
  getCustomProperties(final XDBResource resource)
  throws RepositoryException
  {
    try
    {
      assert (resource != null);
      assert (resource.getPersistentPath() != null);
      assert (resource.getType() != Resource.TYPE_SYMBOLICLINK);
      // Each row holds one property as an XML document in a CLOB; rows are parsed one by one and
      // collected keyed by property name.
      final HashMap properties = new HashMap ();
      final DOMParser parser = DOMUtilities.getParser();
      final PreparedStatement stmt = getPreparedStatement("getCustomProperties");
      ResultSet rset = null;
      try
      {
        int bindIndex = 1;
        stmt.setString(bindIndex++, resource.getUUID());
        rset = stmt.executeQuery();
        while (rset.next() == true)
        {
          int colIndex = 1;
          // The shared parser is reset before every row so each property document is parsed on its
          // own.
          parser.reset();
          parser.parse(new BufferedReader(rset.getClob(colIndex++).getCharacterStream()));
          final Document propertyDocument = parser.getDocument();
          final XDBResource.CustomProperty property =
            resource.constructCustomProperty(propertyDocument, XDBResource.CustomProperty.STATE_CLEAN);
          final QName qname = property.getQName();
          // Properties are keyed by QName, so a later row with the same name replaces an earlier
          // one.
          properties.put(qname, property);
          if (s_Logger.isLoggable(Level.FINER) == true)
          {
            s_Logger.finer
              (m_Session,
               "Loaded custom DAV property of " + resource.getUUID() + ": " +
                 qname.getName(m_Session));
          }
        }
        if (s_Logger.isLoggable(Level.FINE) == true)
        {
          s_Logger.fine
            (m_Session,
             "Loaded " + properties.size() + " custom DAV properties of " +
               resource.getUUID());
        }
      }
      finally
      {
        close(rset);
        close(stmt);
      }
      return (properties);
    }
    catch (Exception e)
    {
      throw ExceptionFactory.otherwiseFailed("Unable to get custom DAV properties", e);
    }
  }

  // INTERNAL: GET RESOURCE CONTENT
  // @param  resource  resource [cannot be null]; cannot be symbolic link
  protected BufferedInputStream
  getContent(final Resource resource)
  throws RepositoryException
  {
    try
    {
      assert (resource != null);
      assert (resource.getPersistentPath() != null);
      assert (resource.getType() != Resource.TYPE_SYMBOLICLINK);
      BufferedInputStream in;
      // Folders have no content in storage, so they get an empty stream without a database call.
      if (resource.getType() == Resource.TYPE_FOLDER)
      {
        // Folder: no content
        in = new BufferedInputStream(new ByteArrayInputStream(new byte[0]));
      }
      else
      {
        // FILE
        final String uuid = resource.getUUID();
        s_Logger.fine(m_Session, "Getting content of resource " + uuid);
        final PreparedStatement stmt = getPreparedStatement("getResourceContent");
        ResultSet rset = null;
        try
        {
          int bindIndex = 1;
          stmt.setString(bindIndex++, uuid);
          rset = stmt.executeQuery();
          if (rset.next() == false)
          {
            throw ExceptionFactory.itemNotFound(uuid);
          }
          int colIndex = 1;
          // A null BLOB column is treated as empty content rather than as an error.
          final Blob blob = rset.getBlob(colIndex++);
          in = (blob == null)
          ? new BufferedInputStream(new ByteArrayInputStream(new byte[0]))
          : new BufferedInputStream(blob.getBinaryStream());
        }
        finally
        {
          close(rset);
          close(stmt);
        }
      }
      return (in);
    }
    catch (Exception e)
    {
      throw ExceptionFactory.otherwiseFailed("Unable to get resource content", e);
    }
  }

  // INTERNAL: GET RESOURCE CONTENT SIZE
  // @param  resource  resource [cannot be null]; cannot be symbolic link
  protected long
  getContentSize(final Resource resource)
  throws RepositoryException
  {
    long size = 0;
    try
    {
      assert (resource != null);
      assert (resource.getPersistentPath() != null);
      assert (resource.getType() != Resource.TYPE_SYMBOLICLINK);
      // Folders report size 0 without querying; files read the size from the first column of the
      // "getResourceContentSize" row.
      if (resource.getType() != Resource.TYPE_FOLDER)
      {
        // FILE
        final String uuid = resource.getUUID();
        s_Logger.fine(m_Session, "Getting content size of resource " + uuid);
        final PreparedStatement stmt = getPreparedStatement("getResourceContentSize");
        ResultSet rset = null;
        try
        {
          int bindIndex = 1;
          stmt.setString(bindIndex++, uuid);
          rset = stmt.executeQuery();
          if (rset.next() == false)
          {
            // A missing row raises item-not-found, so a file whose row is gone fails instead of
            // reporting 0.
            throw ExceptionFactory.itemNotFound(uuid);
          }
          int colIndex = 1;
          size = rset.getLong(colIndex++);
        }
        finally
        {
          close(rset);
          close(stmt);
        }
      }
      return (size);
    }
    catch (Exception e)
    {
      throw ExceptionFactory.otherwiseFailed("Unable to get resource content size", e);
    }
  }

  // INTERNAL: ACCEPT TEMPORARY BINARY CONTENT FROM JCR
  // @param  in  binary stream (never externally copied and will be closed by this method)
  protected BLOB
  acceptBinaryStream(final BufferedInputStream in)
  throws RepositoryException
  {
    //
    // Preconditions
    //

    assert (in != null);

    //
    // Accept
    //

    BLOB blob = null;
    try
    {
      OutputStream out = null;
      try
      {
        // Copies the input stream into a new temporary BLOB; the caller owns the returned BLOB and
        // is responsible for freeing it.
        blob = m_Connection.createTemporaryBLOB();
        blob.open(1); // read-write
        out = blob.setBinaryStream(0L);

        // The copy buffer matches the BLOB's own buffer size, and each read is written out in full
        // up to the returned length until read reports end of stream.
        byte[] buffer = new byte[blob.getBufferSize()];
        while (true)
        {
          final int len = in.read(buffer);
          if (len == -1)
          {
            break;
          }
          out.write(buffer, 0, len);
        }

        // The stream and BLOB are closed explicitly on success; the close calls in the finally
        // then have nothing left to do, since close(BLOB) skips a BLOB that is no longer open.
        out.flush();
        out.close();
        blob.close();
      }
      finally
      {
        // The input stream is closed on every path, success or failure, as the method contract
        // states.
        close(in);
        close(out);
        close(blob);
      }
    }
    catch (Exception e)
    {
      // On failure the temporary BLOB is released before rethrowing; if creation itself failed the
      // BLOB is still null and freeTemporaryBLOB skips it.
      freeTemporaryBLOB(blob);
      throw ExceptionFactory.otherwiseFailed("Unable to accept binary content", e);
    }

    return (blob);
  }

  // INTERNAL: GET FOLDER LINKS
  // @param  resource  resource [cannot be null]; cannot be symbolic link
  protected List /* <Link> */
  getFolderLinks(final Resource resource)
  throws RepositoryException
  {
    try
    {
      assert (resource != null);
      assert (resource.getPersistentPath() != null);
      assert (resource.getType() != Resource.TYPE_SYMBOLICLINK);
      // Collects one link per row of the "getFolderLinks" query: link type, the parent ID as a
      // base64 string, and the binding name under that parent.
      final ArrayList /* <Link> */ links = new ArrayList /* <Link> */ ();
      final PreparedStatement stmt = getPreparedStatement("getFolderLinks");
      ResultSet rset = null;
      try
      {
        final String uuid = resource.getUUID();
        int bindIndex = 1;
        stmt.setString(bindIndex++, uuid);
        rset = stmt.executeQuery();
        while (rset.next() == true)
        {
          int colIndex = 1;
          final String linkType = rset.getString(colIndex++);
          // The parent ID arrives base64-encoded and is decoded to bytes, then rendered as
          // hexadecimal text for the link.
          final String parentUUID =
            OracleValueFactory.toHexString
              (new ByteArrayInputStream(OracleValueFactory.parseBase64String(rset.getString(colIndex++))));
          final String bindingName = rset.getString(colIndex++);
          final XDBLink link =
            new XDBLink(linkType, parentUUID, uuid, bindingName);
          links.add(link);
          if (s_Logger.isLoggable(Level.FINER) == true)
          {
            s_Logger.finer
              (m_Session,
               "Loaded folder link to " + uuid + ": " + parentUUID + ":" +
                 bindingName);
          }
        }
        if (s_Logger.isLoggable(Level.FINE) == true)
        {
          s_Logger.fine
            (m_Session,
             "Loaded " + links.size() + " folder links to " + uuid);
        }
      }
      finally
      {
        close(rset);
        close(stmt);
      }
      return (links);
    }
    catch (Exception e)
    {
      throw ExceptionFactory.otherwiseFailed("Unable to get folder links", e);
    }
  }

  //INTERNAL: CHECK PRIVILEGES ON RESOURCE
  // @param  resource  resource [cannot be null]; cannot be symbolic link
  // @param  privileges  privileges [cannot be null or contain null, i.e.,
  // composite privileges must be already resolved into nonaggregate privileges]
  protected boolean
  checkPrivileges(final Resource resource, final String[] privileges)
  throws RepositoryException
  {
    // Each privilege name becomes an empty XML element, so {"read", "write"} yields
    // "<read/><write/>"; this string is passed as a statement parameter into the SQL text, not as
    // a bind value.
    boolean hasPrivileges = false;
    try
    {
      assert (resource != null);
      assert (privileges != null);
      assert (resource.getPersistentPath() != null);
      final StringBuffer sb = new StringBuffer();
      for (int i = 0; i < privileges.length; i++)
      {
        sb.append("<" + privileges[i] + "/>");
      }
      final String[] params = new String[] {sb.toString()};
      // The root has its own call: it takes no UUID, so its cursor is parameter 1, while other
      // resources bind the UUID first and read the cursor from parameter 2.
      final boolean root = (resource.getPath().size() == 0);
      final CallableStatement stmt = root
        ? getCallableStatement("checkPrivilegesOnRoot", params)
        : getCallableStatement("checkPrivileges", params);
      ResultSet rset = null;
      try
      {
        if (root == true)
        {
          int bindIndex = 1;
          stmt.registerOutParameter(bindIndex++, oracle.jdbc.OracleTypes.CURSOR);
          stmt.executeQuery();
          rset = (ResultSet)stmt.getObject(1);
        }
        else
        {
          int bindIndex = 1;
          stmt.setString(bindIndex++, resource.getUUID());
          stmt.registerOutParameter(bindIndex++, oracle.jdbc.OracleTypes.CURSOR);
          stmt.executeQuery();
          rset = (ResultSet)stmt.getObject(2);
        }

        // The answer is the boolean in the first column of the first cursor row.
        rset.next();
        int colIndex = 1;
        hasPrivileges = rset.getBoolean(colIndex++);
      }
      finally
      {
        close(rset);
        close(stmt);
      }
      return (hasPrivileges);
    }
    catch (Exception e)
    {
      throw ExceptionFactory.otherwiseFailed("Unable to check privileges", e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Support

  protected String
  getTemporaryUUID()
  {
    // Yields "TMP1", "TMP2" and so on, unique only within this manager instance.
    return ("TMP" + m_NextTemporaryUUID++);
  }

  // INTERNAL: GET NEXT DOM NODE ID
  protected Long
  getNextDOMNodeID()
  {
    // Post-increment returns the current value and then advances, so the first call returns 1.
    return (new Long(m_NextDOMNodeID++));
  }

  protected Connection
  getConnection()
  {
    return (m_Connection);
  }

  protected String
  getSQLStatement(final String name, final String[] params)
  throws RepositoryException
  {
    // The SQL text is looked up by name through the factory, passing this connection and optional
    // parameters, null when none are given.
    return (m_PersistenceManagerFactory.getSQLStatement(m_Connection, name, params));
  }

  protected PreparedStatement
  getPreparedStatement(final String name)
  throws SQLException, RepositoryException
  {
    return (getPreparedStatement(name, null));
  }

  protected PreparedStatement
  getPreparedStatement(final String name, final String[] params)
  throws SQLException, RepositoryException
  {
    // A new statement is prepared on every call; each caller closes it in its own finally block.
    return (m_Connection.prepareStatement(getSQLStatement(name, params)));
  }

  protected CallableStatement
  getCallableStatement(final String name)
  throws SQLException, RepositoryException
  {
    return (getCallableStatement(name, null));
  }

  protected CallableStatement
  getCallableStatement(final String name, final String[] params)
  throws SQLException, RepositoryException
  {
    return (m_Connection.prepareCall(getSQLStatement(name, params)));
  }

  protected Savepoint
  setSavepoint()
  {
    Savepoint savepoint = null;
    try
    {
      // A failure to set a savepoint is logged and rethrown unchecked, so the calling copy or move
      // never starts its statement.
      savepoint = m_Connection.setSavepoint();
    }
    catch (Exception e)
    {
      final RuntimeException e2 = new RuntimeException("Unable to set savepoint", e);
      s_Logger.warning(e2);
      throw e2;
    }

    return (savepoint);
  }

  protected void
  rollback(final Savepoint savepoint)
  {
    //
    // Preconditions
    //

    assert (savepoint != null);

    //
    // Rollback
    //

    try
    {
      // Undoes only the work done after the savepoint; earlier uncommitted changes stay pending.
      m_Connection.rollback(savepoint);
    }
    catch (Exception e)
    {
      final RuntimeException e2 = new RuntimeException("Unable to rollback to savepoint", e);
      s_Logger.warning(e2);
      throw e2;
    }

    return;
  }

  /**
   * The savepoint is only checked for null; in implicit mode the whole connection transaction is
   * committed, including work done before the savepoint.
   */
  protected void
  implicitCommit(final Savepoint savepoint)
  {
    //
    // Preconditions
    //

    assert (savepoint != null);

    //
    // Implicit commit (if configured)
    //

    final OracleRepositoryImpl repository = (OracleRepositoryImpl)m_Session.getRepository();
    final XDBRepositoryConfiguration repositoryConfiguration =
      (XDBRepositoryConfiguration)repository.getRepositoryConfiguration();
    final byte transactionMode = repositoryConfiguration.getTransactionMode();

    // Explicit mode leaves the changes pending for a later commit or rollback, and any other mode
    // value throws.
    if (transactionMode == XDBRepositoryConfiguration.TRANSACTIONMODE_IMPLICIT)
    {
      commit(m_Connection);
    }
    else if (transactionMode == XDBRepositoryConfiguration.TRANSACTIONMODE_EXPLICIT)
    {
      // Nothing to do
    }
    else
    {
      throw new IllegalStateException("Unexpected transaction mode: " + transactionMode);
    }

    return;
  }

  // ---------------------------------------------------------------------------------------------
  // Static support

  public static void
  close(final InputStream in)
  {
    // These close helpers accept null and only log a failed close, so calling them in finally
    // blocks never hides the exception that is already propagating.
    if (in != null)
    {
      try
      {
        in.close();
      }
      catch (Exception e)
      {
        s_Logger.warning("Unable to close InputStream", e);
      }
    }

    return;
  }

  public static void
  close(final OutputStream out)
  {
    if (out != null)
    {
      try
      {
        out.close();
      }
      catch (Exception e)
      {
        s_Logger.warning("Unable to close OutputStream", e);
      }
    }

    return;
  }

  public static void
  close(final Reader in)
  {
    if (in != null)
    {
      try
      {
        in.close();
      }
      catch (Exception e)
      {
        s_Logger.warning("Unable to close Reader", e);
      }
    }

    return;
  }

  public static void
  close(final Writer out)
  {
    if (out != null)
    {
      try
      {
        out.close();
      }
      catch (Exception e)
      {
        s_Logger.warning("Unable to close Writer", e);
      }
    }

    return;
  }

  public static void
  close(final ResultSet rset)
  {
    if (rset != null)
    {
      try
      {
        rset.close();
      }
      catch (Exception e)
      {
        s_Logger.warning("Unable to close result set", e);
      }
    }

    return;
  }

  public static void
  close(final Statement stmt)
  {
    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (Exception e)
      {
        s_Logger.warning("Unable to close statement", e);
      }
    }

    return;
  }

  public static void
  close(final java.sql.Connection connection)
  {
    if (connection != null)
    {
      try
      {
        connection.close();
      }
      catch (Exception e)
      {
        s_Logger.warning("Unable to close connection", e);
      }
    }

    return;
  }

  public static void
  close(final BLOB blob)
  {
    try
    {
      // BLOB and CLOB are closed only when still open, which lets success paths close them early
      // and finally blocks call close again without error.
      if (blob != null && blob.isOpen() == true)
      {
        blob.close();
      }
    }
    catch (Exception e)
    {
      s_Logger.warning("Unable to close BLOB", e);
    }

    return;
  }

  public static void
  close(final CLOB clob)
  {
    try
    {
      if (clob != null && clob.isOpen() == true)
      {
        clob.close();
      }
    }
    catch (Exception e)
    {
      s_Logger.warning("Unable to close CLOB", e);
    }

    return;
  }

  public static void
  freeTemporaryBLOB(final BLOB blob)
  {
    if (blob != null)
    {
      try
      {
        // Releases the temporary LOB's storage; like the close helpers, failures are only logged.
        blob.freeTemporary();
      }
      catch (Exception e)
      {
        s_Logger.warning("Unable to free temporary BLOB", e);
      }
    }

    return;
  }

  public static void
  freeTemporaryCLOB(final CLOB clob)
  {
    if (clob != null)
    {
      try
      {
        clob.freeTemporary();
      }
      catch (Exception e)
      {
        s_Logger.warning("Unable to free temporary CLOB", e);
      }
    }

    return;
  }

  public static void
  commit(final java.sql.Connection connection)
  {
    if (connection != null)
    {
      try
      {
        // Unlike the close helpers, commit and rollback failures are logged and rethrown
        // unchecked, because losing them would hide an unfinished transaction.
        connection.commit();
      }
      catch (Exception e)
      {
        final RuntimeException e2 = new RuntimeException("Unable to commit", e);
        s_Logger.warning(e2);
        throw e2;
      }
    }

    return;
  }

  public static void
  rollback(final java.sql.Connection connection)
  {
    if (connection != null)
    {
      try
      {
        connection.rollback();
      }
      catch (Exception e)
      {
        final RuntimeException e2 = new RuntimeException("Unable to rollback", e);
        s_Logger.warning(e2);
        throw e2;
      }
    }

    return;
  }

  protected OracleSessionImpl
  getSession()
  {
    return (m_Session);
  }

  // ---------------------------------------------------------------------------------------------
  // Private support

  // INTERNAL: GET ROOT UUD
  private String
  getRootUUID()
  throws ItemNotFoundException, RepositoryException
  {
    try
    {
      // The root UUID is queried once and cached; the result of next() is not checked, so an empty
      // result fails in getString and is wrapped below.
      if (m_RootUUID == null)
      {
        s_Logger.fine(m_Session, "Loading root UUID");
        final PreparedStatement stmt = getPreparedStatement("getRootUUID");
        ResultSet rset = null;
        try
        {
          rset = stmt.executeQuery();
          rset.next();
          m_RootUUID = rset.getString(1);
        }
        finally
        {
          close(rset);
          close(stmt);
        }
      }
    }
    catch (Exception e)
    {
      final RepositoryException e2 = ExceptionFactory.repository("Unable to get root UUID", e);
      s_Logger.warning(m_Session, e2);
      throw e2;
    }
    return (m_RootUUID);
  }

  // INTERNAL: GET XML SCHEMA FOR AN XML SCHEMA LOCATION URI
  // @return schema Clob reader or null if the schema isn't registered as a global XML Schema schema
  private Reader
  getXMLSchema(final String schemaLocation)
  throws RepositoryException
  {
    // Unlike the other stored calls, this one registers the cursor as parameter 1 and binds the
    // schema location as parameter 2.
    Reader in = null;

    try
    {
      assert (schemaLocation != null);
      final CallableStatement stmt = getCallableStatement("getXMLSchema");
      ResultSet rset = null;
      try
      {
        int bindIndex = 1;

        stmt.registerOutParameter(bindIndex++, oracle.jdbc.OracleTypes.CURSOR);
        stmt.setString(bindIndex++, schemaLocation);
        stmt.execute();

        rset = (ResultSet)stmt.getObject(1);

        // No row means the location is not a registered global schema, and the method returns null
        // for callers to test.
        if (rset.next() == true)
        {
          int colIndex = 1;
          final Clob clob = rset.getClob(colIndex++);
          in = clob.getCharacterStream();
        }
      }
      finally
      {
        close(rset);
        close(stmt);
      }
    }
    catch (Exception e)
    {
      throw ExceptionFactory.otherwiseFailed
        ("Unable to get XML Schema for schema location " + schemaLocation, e);
    }

    return (in);
  }

  // INTERNAL: INSPECT A GENERAL SQL EXCEPTION FOR A SPECIFIC SQL EXCPETION
  protected void
  handleSQLException(final Exception e, final XDBResource resource)
  throws RepositoryException
  {
    // A null resource gives a null path, which the string overload replaces with an empty string.
    final String path = (resource == null) ? null : resource.getPath().toString();
    handleSQLException(e, path);
  }

  // INTERNAL: INSPECT A GENERAL SQL EXCEPTION FOR A SPECIFIC SQL EXCPETION
  protected void
  handleSQLException(final Exception e, String path)
  throws RepositoryException
  {
    // Throws a specific JCR exception for each recognised SQL error code and returns normally for
    // any other code or any non-SQL exception, so callers must throw their own fallback
    // afterwards.
    assert (e != null);
    if (e instanceof SQLException)
    {
      if (path == null)
      {
        path = "";
      }
      final int errorCode = ((SQLException)e).getErrorCode();
      switch (errorCode)
      {
        case 1403:
          throw ExceptionFactory.itemNotFound(path, e);
        case 20000:
          throw ExceptionFactory.unsupportedRepositoryOperation("Not supported for symbolic links", e);
        case 20001:
          // Code 20001 reports an empty path whatever path was supplied, while 31001 reports the
          // caller's path.
          throw ExceptionFactory.pathNotFound("", e);
        case 31001:
          throw ExceptionFactory.pathNotFound(path, e);
        case 31002:
          // For a constraint violation the database message itself becomes the JCR message.
          throw ExceptionFactory.constraintViolation(e.getMessage(), e);
        case 31003:
          throw ExceptionFactory.itemExists(path, e);
        case 31050:
          throw ExceptionFactory.accessDenied(path, e);
        default:
          break;
      }
    }
    return;
  }

  // INTERNAL: RETURN RESOURCE TYPE
  // @param   linkType     link type (Link, ...)
  // @param   collection   whether this is a collection
  protected byte
  getResourceType(final String linkType, final boolean collection)
  throws RepositoryException
  {
    assert (linkType != null);
    byte type;
    // The "Symbolic" link type wins over the collection flag, so ("Symbolic", true) is a symbolic
    // link, ("Link", true) a folder and ("Link", false) a file.
    if (linkType.equals("Symbolic"))
    {
      type = Resource.TYPE_SYMBOLICLINK; // symbolic link
    }
    else if (collection == true)
    {
      type = Resource.TYPE_FOLDER; // folder
    }
    else
    {
      type = Resource.TYPE_FILE; // file
    }
    return (type);
  }

  // INTERNAL: RETURN RESOURCE UUID
  protected String
  getResourceUUID(final byte type, final String resid, final Path path)
  {
    String uuid = resid;
    // Only symbolic links get a path-based UUID: type symbolic link with path "/a/b" gives
    // "SL-/a/b", while any other type returns resid unchanged.
    if (type == Resource.TYPE_SYMBOLICLINK)
    {
      uuid = SYMBOLICLINK_UUID_PREFIX + path.toString();
    }
    return (uuid);
  }

  // INTERNAL: RETURN RESOURCE TARGET
  protected String
  getResourceTarget(final byte type, final String name)
  {
    String target = null;
    // Only symbolic links have a target, taken from the name column; other types get null.
    if (type == Resource.TYPE_SYMBOLICLINK)
    {
      target = name;
    }
    return (target);
  }

  // INTERNAL: GET XSL PROCESSOR
  protected XSLProcessor
  getXSLProcessor()
  {
    // The processor is created once per manager with warnings enabled and reused for every
    // stylesheet run.
    if (m_XSLProcessor == null)
    {
      m_XSLProcessor = new XSLProcessor();
      m_XSLProcessor.showWarnings(true);
    }

    return (m_XSLProcessor);
  }

  // INTERNAL: GET XPATH FOR XQUERYX
  // @param   xqueryx   subtree containing a "subpart of XQuery" of XQueryX
  protected String
  getXPathForXQueryX(final Element xqueryx)
  throws RepositoryException
  {
    try
    {
      assert (xqueryx != null);
      final XSLProcessor xslProcessor = getXSLProcessor();
      // The stylesheet is parsed from the classpath and compiled on the first conversion, then
      // reused; the parser keeps whitespace text nodes while reading it.
      if (m_XQXToXPathStylesheet == null)
      {
        final DOMParser parser = DOMUtilities.getParser();
        parser.setPreserveWhitespace(true);
        final ClassLoader cl = XDBPersistenceManager.class.getClassLoader();
        InputStream in = null;
        try
        {
          in = cl.getResourceAsStream(XQXTOXPATH_PATH);
          parser.parse(in);
        }
        finally
        {
          close(in);
        }
        m_XQXToXPathStylesheet = xslProcessor.newXSLStylesheet(parser.getDocument());
      }
      final StringWriter sw = new StringWriter();
      final PrintWriter pw = new PrintWriter(sw);
      // The element must be the parser library's XMLElement for this cast to succeed; the
      // transform's text output is written into the string writer.
      xslProcessor.processXSL
        (m_XQXToXPathStylesheet,
         (XMLElement)xqueryx,
         pw);
      // Closing the print writer flushes it, so the string read next holds the complete rendered
      // XPath.
      pw.close();
      return (sw.toString());
    }
    catch (Exception e)
    {
      final RepositoryException e2 = ExceptionFactory.repository("Unable to render XPath", e);
      s_Logger.warning(m_Session, e2);
      throw e2;
    }
  }

  // INTERNAL: GET XML DB REPOSITORY CONFIGURATION STATE OF THE SESSION REPOSITORY
  private XDBRepositoryConfigurationState
  getXDBRepositoryConfigurationState()
  {
    // Reaches the configuration state through the session's repository, so it needs setSession
    // first.
    final OracleRepositoryImpl repository = m_Session.getOracleRepository();
    final XDBRepositoryConfiguration rc =
      (XDBRepositoryConfiguration)repository.getRepositoryConfiguration();
    return ((XDBRepositoryConfigurationState)XDBRepositoryConfigurationFactory.getXDBRepositoryConfigurationState(rc));
  }

  // ---------------------------------------------------------------------------------------------
  // Inner classes

  // Resolves an XML Schema location to the schema registered with Oracle XML DB
  private class
  XDBEntityResolver
  implements EntityResolver
  {
    // INTERNAL: IMPLEMENT ENTITY RESOLVER
    public InputSource
    resolveEntity(final String publicID, final String systemID)
    throws SAXException, IOException
    {
      // Looks up the system ID as a registered schema location; returning null when it is not
      // registered lets the parser fall back to its default resolution.
      InputSource is = null;
      try
      {
        final Reader in = getXMLSchema(systemID);
        if (in != null)
        {
          is = new InputSource(in);
          is.setPublicId(publicID);
          is.setSystemId(systemID);
        }
      }
      catch (Exception e)
      {
        // Lookup failures are wrapped in SAXException so they pass through the resolver interface.
        throw new SAXException(e);
      }
      return (is);
    }
  }

  // Resolves a JCR node type namespace on behalf of the XML Schema parser
  private class
  JCRNodeTypeNamespaceResolver
  implements XMLSchemaNodeTypeParser.JCRNodeTypeNamespaceResolver
  {
    // Private data members
    private HashMap /* <String,String> */ m_RegisteredSchemas; // Map<schemaLocation,JCRNodeTypeNamespace>

    // INTERNAL: CONSTRUCTOR
    private
    JCRNodeTypeNamespaceResolver(final HashMap /* <String,String> */ registeredSchemas)
    {
      // The map is shared with registerNodeTypes, not copied; later changes to it are visible
      // here.
      assert (registeredSchemas != null);
      m_RegisteredSchemas = registeredSchemas;
    }

    // INTERNAL: IMPLEMENT XML SCHEMA NODE TYPE NAMESPACE RESOLVER
    // Returns the JCR node type namespace registered for a schema location, or the target namespace
    // @param   schemaLocation  the XML Schema location URI
    // @param   targetNS        the XML Schema target namespace
    public String
    getJCRNodeTypeNamespace(final String schemaLocation, final String targetNS)
    throws RepositoryException
    {
      assert (schemaLocation != null);

      // Map the target namespace to itself when the schema location is not registered
      String ns = (String)m_RegisteredSchemas.get(schemaLocation);
      // A location that is unregistered, or registered with a null namespace, uses the schema's
      // target namespace instead.
      if (ns == null)
      {
        ns = targetNS;
      }

      return (ns);
    }
  }
}
