/*
 * Implements a JCR session on top of a PersistenceManager and a TransientLayer that the session
 * creates for itself. Nearly every public method first calls verifyConnected, which only asks the
 * persistence manager; once logout disconnects it, those calls fail with IllegalStateException.
 * Path lookups go through getItem(Path): the resource part of the path is resolved through the
 * transient layer and wrapped as a hierarchy node, and any remaining segments are resolved inside
 * that node. Save, refresh, pending-change and namespace calls are passed to the transient layer.
 * Import parses XML into an Importer content handler, and export runs an Exporter into a caller's
 * handler or a UTF-8 serializer.
 */
package oracle.jcr.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.jcr.AccessDeniedException;
import javax.jcr.Credentials;
import javax.jcr.InvalidItemStateException;
import javax.jcr.InvalidSerializedDataException;
import javax.jcr.Item;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.LoginException;
import javax.jcr.NamespaceException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.ValueFactory;
import javax.jcr.Workspace;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.version.VersionException;

import oracle.jcr.OracleSession;
import oracle.jcr.spi.PersistenceManager;
import oracle.jcr.spi.Resource;
import oracle.xml.parser.v2.SAXParser;
import oracle.xml.parser.v2.XMLSAXSerializer;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * {@inheritDoc}
 * @see javax.jcr.Session
 */
public class OracleSessionImpl implements OracleSession
{
  /// SYSTEM FIELDS /////////////////////////////////////////////////////////////

  private static final OracleLogger s_Logger = OracleLogger.getLogger(OracleSessionImpl.class);

  /**
   * Process-unique identifier; toString and the logging prefix are built from it.
   */
  private final String              m_SessionID;

  /**
   * Computed once in the constructor, so it never changes for the life of the session.
   */
  private final String              m_LoggingPrefix;

  private final OracleRepositoryImpl         m_Repository;

  private final PersistenceManager  m_PersistenceManager;

  /**
   * One transient layer per session, created in the constructor; resource lookups, save, refresh
   * and namespace mappings all go through it.
   */
  private final TransientLayer      m_TransientLayer;

  /**
   * The caller's map is stored as given, not copied, and setAttribute writes into this same
   * instance.
   */
  private final HashMap             m_CredentialAttributes;

  private final OracleWorkspaceImpl          m_Workspace;

  private final OracleValueFactory           m_ValueFactory;

  /// CONSTRUCTORS AND FACTORIES ////////////////////////////////////////////////

  /**
   * Create the session instance.
   *
   * @param sessionID the process-unique identifier
   * @param repository the <code>OracleRepositoryImpl</code> instance
   * @param persistenceManager the active <code>PersistenceManager</code>
   *        belonging to this session
   * @param credentialAttributes the attributes belonging to the <code>Credentials</code>
   *    instance that was used to establish this connection
   */
  protected OracleSessionImpl(String sessionID, OracleRepositoryImpl repository, PersistenceManager persistenceManager,
          HashMap credentialAttributes)
  {
    // Assertions only; with assertions disabled a null argument is stored and fails later on first
    // use.
    assert sessionID != null;
    assert repository != null;
    assert persistenceManager != null;
    assert credentialAttributes != null;

    m_SessionID = sessionID;
    // toString reads m_SessionID, so that field must be assigned first; swapping these two lines
    // would make the prefix "Session-null: ".
    m_LoggingPrefix = toString() + ": ";

    m_Repository = repository;
    m_PersistenceManager = persistenceManager;
    // The TransientLayer receives this session while the constructor is still running, when
    // m_Workspace and m_ValueFactory are still null.
    m_TransientLayer = new TransientLayer(this);
    m_CredentialAttributes = credentialAttributes;

    m_Workspace = new OracleWorkspaceImpl(this);
    m_ValueFactory = new OracleValueFactory(this);
  }

  /// METHODS ///////////////////////////////////////////////////////////////////

  public Repository getRepository() {
    // getOracleRepository checks the connection a second time; the repeated check is harmless.
    verifyConnected();
    return getOracleRepository();
  }

  public String getUserID()
  {
    verifyConnected();
    try {
      // Session.getUserID declares no checked exception, so a RepositoryException from the
      // persistence manager is rethrown as a RuntimeException.
      return m_PersistenceManager.getUserID();
    } catch (RepositoryException e) {
      throw new RuntimeException("Unable to get user ID", e);
    }
  }

  public Object getAttribute(String name)
  {
    verifyConnected();
    return m_CredentialAttributes.get(name);
  }

  public String[] getAttributeNames()
  {
    verifyConnected();
    // toArray returns a new array, so later setAttribute calls do not change an array already
    // returned; an empty map gives an empty array.
    return (String[]) m_CredentialAttributes.keySet().toArray(new String[0]);
  }

  public Workspace getWorkspace()
  {
    verifyConnected();
    return m_Workspace;
  }

  /**
   * {@inheritDoc}
   * Note: This method is not supported.
   * @see javax.jcr.Session#impersonate
   */
  public Session impersonate(Credentials credentials) throws LoginException, RepositoryException
  {
    verifyConnected();

    // The connection check runs first, so a logged-out session gets IllegalStateException rather
    // than LoginException.
    throw ExceptionFactory.login ("impersonate not supported");
  }

  public Node getRootNode() throws RepositoryException
  {
    verifyConnected();
    // The root is found through the ordinary string path lookup, so it gets the same parsing and
    // validation as any other path.
    return (Node) getItem("/");
  }

  public Node getNodeByUUID (String uuid) throws ItemNotFoundException, RepositoryException
  {
    verifyConnected();
    // Checked explicitly so that a null argument gives a NullPointerException naming the parameter
    // instead of failing inside startsWith.
    if (uuid == null) {
      throw new NullPointerException("uuid");
    }
    OracleNode node;

    // There are two identity schemes, one for hierarchy nodes and one for
    // content nodes.  The content nodes are just Resources (same as hierarchy
    // nodes) but have the "CO-" prefix prepended to the Resource UUID.

    if (uuid.startsWith("CO-")) {

      // content node identity scheme
      uuid = uuid.substring("CO-".length());
      // For example "CO-1234" becomes "1234"; the same resource is looked up as for a hierarchy
      // node but wrapped as a content node.
      Resource resource = m_TransientLayer.getResourceByUUID(uuid);
      node = OracleItem.createContentNode(resource);
    }
    else {

      // hierarchy node identity scheme
      Resource resource = m_TransientLayer.getResourceByUUID(uuid);
      // A UUID without the prefix is wrapped as a hierarchy node.
      node = OracleItem.createHierarchyNode(resource);
    }
    return node;
  }

  public Item getItem(String absPath) throws PathNotFoundException, RepositoryException
  {
    verifyConnected();
    if (absPath == null) {
      throw new NullPointerException("absPath");
    }

    // The string is parsed with this session as context, then validated before any lookup happens.
    Path path = Path.createAbsolutePath(absPath, this);
    path.validate();
    return getItem(path);
  }

  public boolean itemExists(String absPath) throws RepositoryException
  {
    verifyConnected();

    // Only PathNotFoundException means "absent"; getItem(Path) turns ItemNotFoundException into
    // PathNotFoundException as well, and any other RepositoryException propagates.
    boolean b = true;
    try {
      getItem(absPath);
    } catch (PathNotFoundException e) {
      b = false;
    }
    return b;
  }

  public void move(String srcAbsPath, String destAbsPath) throws ItemExistsException, PathNotFoundException, VersionException, ConstraintViolationException, LockException, RepositoryException
  {
    verifyConnected();

    // This method can only do simple re-linking.  Moving a node that is not
    // supported by this method results in ConstraintViolationException.

    if (srcAbsPath == null) {
      // Both paths are checked up front, before any lookup is made.
      throw new NullPointerException("srcAbsPath");
    }
    if (destAbsPath == null) {
      throw new NullPointerException("destAbsPath");
    }

    Path srcPath = Path.createAbsolutePath(srcAbsPath, this);
    srcPath.validate();
    // A missing source surfaces here as PathNotFoundException from getItem.
    Item srcItem = getItem(srcPath);

    if (srcItem instanceof OracleProperty) {
      throw ExceptionFactory.constraintViolation("Cannot move a property");
    }

    // Moving a node that was discovered by a path other than its canonical
    // path is not allowed.

    OracleNode srcNode = (OracleNode) srcItem;
    // If the node was reached through a path other than its canonical one, for example a different
    // parent, the requested source path differs from getItemPath and the move is refused.
    if (!srcNode.getItemPath().equals(srcPath)) {
      throw ExceptionFactory.constraintViolation("Unable to move node: " + srcAbsPath
              + " was previously discovered by path " + srcNode.getPath()
              + " (refresh session and re-try move)");
    }

    Path destPath = Path.createAbsolutePath(destAbsPath, this);
    destPath.validate();
    int size = destPath.size();
    // A zero-segment destination is the root "/", which has no parent to relink into.
    if (size == 0) {
      throw new IllegalArgumentException("Invalid path: " + destAbsPath
              + " (must have one or more segments)");
    }

    // Get the last segment and validate that it is an unindexed QName.  This
    // guarantees not more moves will be performed than has been specified.

    Path childPath = destPath.subPath(destPath.size() - 1);
    Path.Segment childSegment = childPath.firstSegment();
    // Rejects an explicit index such as "/a/b[2]" and any last segment that is not a QName, such
    // as "." or "..", so exactly one name is created under the parent.
    if (!(childSegment instanceof Path.QNameSegment) || ((Path.QNameSegment) childSegment).isExplicitIndex()) {
      throw ExceptionFactory.repository("Invalid path: " + destAbsPath
              + " (last segment must be a unindexed QName)");
    }
    QName destQName = ((Path.QNameSegment) childSegment).getQName();

    // Get the parent item, because it might not actually have been a parent.
    // So three results are possible: the result is a node, a property (throw
    // ConstraintViolation), or a PathNotFound exception.

    OracleItem destItem = (OracleItem) getItem(destPath.subPath(0, size - 1));
    if (destItem instanceof OracleProperty) {
      throw ExceptionFactory.constraintViolation("Unable to move node: "
              + destItem.getPath() + " is a property");
    }
    OracleNode destNode = (OracleNode) destItem;

    // relink reports false when this node type cannot be moved; that case is reported as a
    // constraint violation naming the primary node type.
    if (!srcNode.relink(destNode, destQName)) {
      throw ExceptionFactory.constraintViolation("Unable to move " + srcAbsPath + " to "
              + destAbsPath + " (moving " + srcNode.getPrimaryNodeType().getName()
              + " not supported)");
    }
  }

  /**
   * @see TransientLayer#save
   */
  public void save() throws AccessDeniedException, ItemExistsException, ConstraintViolationException, InvalidItemStateException, VersionException, LockException, NoSuchNodeTypeException, RepositoryException
  {
    verifyConnected();
    // Delegates with a null argument; all checks and persistence of pending changes happen inside
    // the transient layer.
    m_TransientLayer.save(null);
  }

  public void refresh(boolean keepChanges) throws RepositoryException
  {
    verifyConnected();
    // Same null first argument as save; keepChanges is passed through unchanged.
    m_TransientLayer.refresh(null, keepChanges);
  }

  public boolean hasPendingChanges() throws RepositoryException
  {
    verifyConnected();
    return m_TransientLayer.hasPendingChanges();
  }

  public ValueFactory getValueFactory() throws UnsupportedRepositoryOperationException, RepositoryException
  {
    verifyConnected();
    return m_ValueFactory;
  }

  public void checkPermission(String absPath, String actions)
          throws AccessControlException, RepositoryException
  {
    verifyConnected();
    if (absPath == null) {
      throw new NullPointerException("absPath");
    }
    if (actions == null) {
      throw new NullPointerException("actions");
    }
    Path path = Path.createAbsolutePath(absPath, this);
    path.validate();
    // "." and ".." are refused because the resource/residual split below works by counting
    // segments.
    if (path.hasNonQNameSegments()) {
      throw ExceptionFactory.repository("absPath must not contain . and .. segments");
    }
    // The path splits into leading segments that name resources and the residual rest inside the
    // last resource; for "/a/b/c", if "/a/b" are resources, resourcePath has 2 segments and
    // residualPath is "c".
    Path resourcePath = path.resourceSubPath();
    Path residualPath = path.subPath(resourcePath.size());
    boolean hasPermission = true;
    // Whitespace and commas both separate actions, so "read,set_property" and "read set_property"
    // each yield two tokens. The loop stops at the first denied action.
    StringTokenizer st = new StringTokenizer(actions, " \t\n\r\f,");

    while (hasPermission && st.hasMoreTokens()) {
      String saction = st.nextToken();
      // Map the JCR action name to the resource permission action code.
      byte action = Resource.ACTION_UNKNOWN;
      if (saction.equals("read")) {
        action = Resource.ACTION_READ;
      }
      else if (saction.equals("add_node")) {
        // With no residual part the target is a resource itself, so adding it means creating a
        // resource; otherwise it is a node inside a resource.
        if (residualPath.size() == 0) {
          action = Resource.ACTION_CREATERESOURCE;
        }
        else {
          action = Resource.ACTION_ADDNODE;
        }
      }
      else if (saction.equals("set_property")) {
        action = Resource.ACTION_SETPROPERTY;
      }
      else if (saction.equals("remove")) {
        if (residualPath.size() == 0) {
          // Likewise, removing a whole resource maps to unlinking it, while removing something
          // inside a resource maps to item removal.
          action = Resource.ACTION_UNLINKRESOURCE;
        }
        else {
          action = Resource.ACTION_REMOVEITEM;
        }
      }
      else {
        // An unknown token fails the whole call with RepositoryException, even when earlier tokens
        // were already granted.
        throw ExceptionFactory.repository("Invalid action: " + saction);
      }

      // When we are checking the top-level node we must check a subtly different
      // permission in a few cases.

      Path targetResourcePath = resourcePath;
      Path targetResidualPath = residualPath;
      // Creating a resource or setting a property at resource level is checked on the parent
      // resource; for "/a/b" the target becomes "/a" with residual "b".
      if (residualPath.size() == 0) {
        if (action == Resource.ACTION_CREATERESOURCE || action == Resource.ACTION_SETPROPERTY) {

          // The permission is checked on the parent resource, with the last
          // segment as the residual path; the root node has no parent.

          if (resourcePath.size() == 0) {
            // The root has no parent, so these actions on "/" are always denied.
            hasPermission = false;
            break;
          }
          targetResourcePath = resourcePath.subPath(0, resourcePath.size() - 1);
          // This uses the one-segment subPath overload, taking everything from the last index,
          // which leaves just the final segment.
          targetResidualPath = resourcePath.subPath(resourcePath.size() - 1);
        }
      }

      Resource targetResource;
      try {
        // A target path that does not resolve counts as denied, so the caller sees
        // AccessControlException instead of PathNotFoundException.
        OracleNode targetNode = (OracleNode) getItem(targetResourcePath);
        assert targetNode instanceof DAVResourceNode;
        targetResource = targetNode.getResource();
      }
      catch (PathNotFoundException e) {
        hasPermission = false;
        break;
      }

      // Reading an existing resource itself is always permitted.

      if (action == Resource.ACTION_READ && targetResidualPath.size() == 0) {
        // continue skips the resource check and leaves hasPermission true from the previous pass.
        continue;
      }
      // A false result ends the loop at the next condition test, so later tokens are neither
      // checked nor validated.
      hasPermission = targetResource.hasPermission(action, targetResidualPath);
    }
    if (!hasPermission) {
      // The message echoes the whole action string as given, not just the action that failed.
      throw new AccessControlException(actions + " for " + absPath);
    }
  }

  public ContentHandler getImportContentHandler(String parentAbsPath, int uuidBehavior)
          throws PathNotFoundException, ConstraintViolationException, VersionException,
          LockException, RepositoryException
  {
    verifyConnected();
    if (parentAbsPath == null) {
      throw new NullPointerException("parentAbsPath");
    }

    // getItem(String) parses and validates the path; a property at that path is reported as
    // path-not-found, since only nodes can be import parents.
    Item item = getItem(parentAbsPath);
    if (!(item instanceof Node)) {
      throw ExceptionFactory.pathNotFound(parentAbsPath);
    }
    return Importer.getContentHandler((OracleNode) item, uuidBehavior, false);
  }

  public void importXML(String parentAbsPath, InputStream in, int uuidBehavior)
          throws IOException, PathNotFoundException, ItemExistsException, ConstraintViolationException,
          VersionException, InvalidSerializedDataException, LockException, RepositoryException
  {
    verifyConnected();
    if (parentAbsPath == null) {
      throw new NullPointerException("parentAbsPath");
    }

    // Get the parent node.  Throw an exception if the path refers to a property.

    Item item = getItem(parentAbsPath);
    if (!(item instanceof Node)) {
      throw ExceptionFactory.pathNotFound(parentAbsPath);
    }

    // Parse the stream using the import content handler.

    SAXParser parser = new SAXParser();
    // Whitespace-only text between elements is dropped rather than passed to the importer.
    parser.setPreserveWhitespace(false);
    parser.setContentHandler(Importer.getContentHandler((OracleNode) item, uuidBehavior, false));
    try {
      parser.parse(in);
    } catch (SAXException e) {

      // Unwrap the exception if possible, otherwise return a nondescript
      // repository exception.

      Exception e2 = e.getException();
      if (e2 instanceof RepositoryException) {
        throw (RepositoryException) e2;
      } else if (e2 instanceof IOException) {
        throw (IOException) e2;
      } else {
        // Any other embedded cause, or none at all, is wrapped with the SAXException as its cause.
        throw ExceptionFactory.repository(e);
      }
    }
  }

  public void exportSystemView(String absPath, ContentHandler contentHandler, boolean skipBinary, boolean noRecurse)
          throws PathNotFoundException, SAXException, RepositoryException
  {
    verifyConnected();
    if (absPath == null) {
      throw new NullPointerException("absPath");
    }
    if (contentHandler == null) {
      throw new NullPointerException("contentHandler");
    }

    // As with import, a path that names a property is reported as path-not-found.
    Item item = getItem(absPath);
    if (!(item instanceof Node)) {
      throw ExceptionFactory.pathNotFound(absPath);
    }
    Exporter exporter = new Exporter((OracleNode) item, contentHandler, skipBinary, noRecurse);
    exporter.exportSystemView();
  }

  public void exportSystemView(String absPath, OutputStream out, boolean skipBinary, boolean noRecurse)
          throws IOException, PathNotFoundException, RepositoryException
  {
    // Only out is checked here; the connection, absPath and item checks run in the ContentHandler
    // overload called below.
    if (out == null) {
      throw new NullPointerException("out");
    }

    try {
      XMLSAXSerializer handler = new XMLSAXSerializer(out);

      // Output is UTF-8, indented, and begins with an XML declaration.
      handler.setProperty("oracle.xml.parser.v2.XMLSAXSerializer.encoding", "UTF-8");
      handler.setProperty("oracle.xml.parser.v2.XMLSAXSerializer.indent", Boolean.TRUE);
      handler.setProperty("oracle.xml.parser.v2.XMLSAXSerializer.omit-xml-decl", Boolean.FALSE);

      exportSystemView(absPath, handler, skipBinary, noRecurse);
      // Flushed only after the export succeeds; a SAXException from setting properties or from the
      // export is rethrown as RepositoryException.
      handler.flush();
    } catch (SAXException e) {
      throw ExceptionFactory.repository("Unable to export " + absPath, e);
    }
  }

  public void exportDocumentView(String absPath, ContentHandler contentHandler, boolean skipBinary, boolean noRecurse)
          throws PathNotFoundException, SAXException, RepositoryException
  {
    verifyConnected();
    if (absPath == null) {
      throw new NullPointerException("absPath");
    }
    if (contentHandler == null) {
      throw new NullPointerException("contentHandler");
    }

    Item item = getItem(absPath);
    if (!(item instanceof Node)) {
      throw ExceptionFactory.pathNotFound(absPath);
    }
    Exporter exporter = new Exporter((OracleNode) item, contentHandler, skipBinary, noRecurse);
    // Same steps as the system view export; only the Exporter call differs.
    exporter.exportDocumentView();
  }

  public void exportDocumentView(String absPath, OutputStream out, boolean skipBinary, boolean noRecurse)
          throws IOException, PathNotFoundException, RepositoryException
  {
    if (out == null) {
      throw new NullPointerException("out");
    }

    try {
      XMLSAXSerializer handler = new XMLSAXSerializer(out);

      handler.setProperty("oracle.xml.parser.v2.XMLSAXSerializer.encoding", "UTF-8");
      handler.setProperty("oracle.xml.parser.v2.XMLSAXSerializer.indent", Boolean.TRUE);
      handler.setProperty("oracle.xml.parser.v2.XMLSAXSerializer.omit-xml-decl", Boolean.FALSE);

      // Same serializer settings and error wrapping as the system view overload.
      exportDocumentView(absPath, handler, skipBinary, noRecurse);
      handler.flush();
    } catch (SAXException e) {
      throw ExceptionFactory.repository("Unable to export " + absPath, e);
    }
  }

  public void setNamespacePrefix(String prefix, String uri) throws NamespaceException, RepositoryException
  {
    verifyConnected();
    if (prefix == null) {
      throw new NullPointerException("prefix");
    }
    if (uri == null) {
      throw new NullPointerException("uri");
    }
    // Both arguments are checked here; mapping rules and any NamespaceException come from the
    // transient layer.
    m_TransientLayer.setNamespacePrefix(prefix, uri);
  }

  public String[] getNamespacePrefixes() throws RepositoryException
  {
    verifyConnected();
    return m_TransientLayer.getNamespacePrefixes();
  }

  public String getNamespaceURI(String prefix) throws NamespaceException, RepositoryException
  {
    verifyConnected();
    if (prefix == null) {
      throw new NullPointerException("prefix");
    }
    return m_TransientLayer.getNamespaceURI(prefix);
  }

  public String getNamespacePrefix(String uri) throws NamespaceException, RepositoryException
  {
    verifyConnected();
    if (uri == null) {
      throw new NullPointerException("uri");
    }
    return m_TransientLayer.getNamespacePrefix(uri);
  }

  public void logout()
  {
    // Logged on every call, including repeated logouts after the session is already disconnected.
    s_Logger.info(this, "logout");

    // NOTE: We allow users to logout as many times as they desire.  Once
    // logged out the PersistenceManager is disconnected.

    if (isLive()) {
      // Disconnecting only while live makes repeated logout calls a no-op apart from the log
      // entry.
      m_PersistenceManager.disconnect();
    }
  }

  public boolean isLive()
  {
    boolean b = true;
    try {
      // Liveness is whether verifyConnected throws IllegalStateException; any other runtime
      // exception from it propagates out of isLive.
      verifyConnected();
    } catch (IllegalStateException e) {
      b = false;
    }
    return b;
  }

  public void addLockToken(String lt)
  {
    // The connection check runs first, so a logged-out session reports IllegalStateException
    // rather than UnsupportedOperationException.
    verifyConnected();

    // Lock tokens are not supported.
    throw new UnsupportedOperationException();
  }

  public String[] getLockTokens()
  {
    verifyConnected();

    // Lock tokens are not supported.
    throw new UnsupportedOperationException();
  }

  public void removeLockToken(String lt)
  {
    verifyConnected();

    // Lock tokens are not supported.
    throw new UnsupportedOperationException();
  }


/// OVERRIDDEN OBJECT METHODS /////////////////////////////////////////////////

  public String toString()
  {
    // Depends only on m_SessionID, which is why the constructor can call it before the other
    // fields are set.
    return "Session-" + m_SessionID;
  }


/// IMPLEMENTATION METHODS ////////////////////////////////////////////////////

  public OracleRepositoryImpl getOracleRepository()
  {
    verifyConnected();
    return m_Repository;
  }

  public OracleWorkspaceImpl getOracleWorkspace()
  {
    verifyConnected();
    return m_Workspace;
  }

  public OracleValueFactory getOracleValueFactory()
  {
    verifyConnected();
    return m_ValueFactory;
  }

  public PersistenceManager getPersistenceManager()
  {
    // Unlike most accessors this skips verifyConnected, so it still works after logout; logout
    // itself relies on it.
    return m_PersistenceManager;
  }

  public TransientLayer getTransientLayer()
  {
    // No connection check; OracleResourceIterator.next uses this to resolve UUID strings into
    // resources.
    return m_TransientLayer;
  }

  public String getSessionID()
  {
    return m_SessionID;
  }

  public void setAttribute(String name, Object value)
  {
    verifyConnected();
    if (name == null) {
      throw new NullPointerException("name");
    }
    // A null value deletes the entry; since put with a null value is never called, getAttribute
    // returning null always means the name is absent.
    if (value == null) {

      // A null value removes the attribute with the given name.

      m_CredentialAttributes.remove(name);
    }
    else {
      m_CredentialAttributes.put(name, value);
    }
  }


/// HELPER METHODS ////////////////////////////////////////////////////////////

  protected String getLoggingPrefix()
  {
    return m_LoggingPrefix;
  }

  /**
   * Verify that this session is still connected to the underlying persistence.
   */
  public void verifyConnected() throws IllegalStateException
  {
    // The session keeps no connected flag of its own; connection state lives entirely in the
    // persistence manager.
    m_PersistenceManager.verifyConnected();
  }

  /**
   * Get the Item associated with the target Path.  Converts not-found
   * exceptions into a PathNotFoundException.
   */
  protected Item getItem(Path path) throws PathNotFoundException, RepositoryException
  {
    assert path != null;
    assert path.isAbsolute();

    try {

      // 1) resolve the resource part of the path relative to the root resource

      Path resourcePath = path.resourceSubPath();
      // A null starting resource means the path is resolved from the root resource.
      Resource resource = m_TransientLayer.getResourceByRelativePath(null, resourcePath);

      // 2) resource to corresponding JSR-NodeType-Impl

      OracleItem item = OracleItem.createHierarchyNode(resource);

      // 3) if the path spans more than the resource we have to resolve the
      // rest of the path

      int resourcePathSize = resourcePath.size();
      // For "/a/b/c" with a two-segment resource path, the remaining "c" is resolved by the node
      // at "/a/b"; when the sizes are equal the hierarchy node itself is returned.
      if (resourcePathSize != path.size()) {
        Path remainingPath = path.subPath(resourcePathSize);
        item = ((OracleNode) item).resolveItem(remainingPath, false);
      }
      return item;

    }
    catch (RepositoryException e) {
      // Both not-found kinds become PathNotFoundException carrying the full requested path and the
      // original cause; any other RepositoryException is rethrown unchanged.
      if (e instanceof PathNotFoundException || e instanceof ItemNotFoundException) {
        throw ExceptionFactory.pathNotFound(path.toString(), e);
      }
      else {
        throw e;
      }
    }
  }

}
