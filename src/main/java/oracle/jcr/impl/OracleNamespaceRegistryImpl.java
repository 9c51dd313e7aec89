package oracle.jcr.impl;

import javax.jcr.AccessDeniedException;
import javax.jcr.NamespaceException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;

import oracle.jcr.OracleNamespaceRegistry;

/**
 * Represents the implementation of a mapping between namespace
 * prefixes (of the form <code>prefix</code>), and namespace
 * URIs (of the form <code>uri</code>). Namespaces are used to
 * organize node, property and node type names within a JCR
 * implementation, e.g. <code>{uri}name</code>.
 * <p>
 *
 * Registration, deregistration and refreshing are forwarded to
 * the repository of the associated session; lookups use the
 * repository's namespace registry.
 *
 * @see oracle.jcr.OracleNamespaceRegistry
 * 
 */
public class OracleNamespaceRegistryImpl implements OracleNamespaceRegistry
{
  /**
   * Initializes the namespace registry, associating it with the
   * given session.
   *
   * @param session the associated session for validation and
   * connectivity through the repository.
   */
  protected OracleNamespaceRegistryImpl(OracleSessionImpl session)
  {
    // The session is required, but this check runs only with assertions enabled. Otherwise a null
    // session fails at the first method call.
    assert session != null;
    m_Session = session;
  }

  /**
   * Registers a new namespace.
   *
   * @param prefix the namespace prefix. This is the shorthand notation
   * for the namespace URI on the prefix half of names from
   * <code>{uri}name</code>.
   *
   * @param uri the namespace URI. This is the fully qualified unique
   * URI on the prefix half of many names, i.e. for names from
   * <code>{uri}name</code>.
   *
   * @exception javax.jcr.NamespaceException if the specified prefix or
   * namespace violates any of the JCR prefix/URI restrictions.
   *
   * @exception javax.jcr.UnsupportedRepositoryOperationException if this
   * implementation does not support dynamic access to the global
   * namespace registry.
   *
   * @exception javax.jcr.AccessDeniedException if this session does not have
   * permission to register namespaces.
   *
   * @exception javax.jcr.RepositoryException if the registration
   * is unsuccessful for other reasons.
   * 
   * @see #getPrefixes()
   * @see #getURIs()
   * @see #unregisterNamespace(String)
   */
  public void registerNamespace(String prefix, String uri)
  throws NamespaceException,
         UnsupportedRepositoryOperationException,
         AccessDeniedException,
         RepositoryException
  {
    // The connection is verified before the argument checks, so a disconnected session gets a
    // RepositoryException even for null arguments.
    m_Session.verifyConnected();

    // Check for null pointers.
    if (prefix == null)
      throw new NullPointerException("prefix");
    if (uri == null)
      throw new NullPointerException("uri");

    // Forward the registration to the repository.
    OracleRepositoryImpl repos =
      m_Session.getOracleRepository();
    // No prefix or URI rules are checked here. The repository call receives this session along
    // with the request.
    repos.registerNamespace(m_Session, prefix, uri);
  }

  /**
   * Unregisters a namespace, indicated with a given prefix.
   *
   * @param prefix the namespace prefix.
   *
   * @exception javax.jcr.NamespaceException if the specified prefix violates any
   * of the JCR prefix/URI restrictions.
   *
   * @exception javax.jcr.UnsupportedRepositoryOperationException if this
   * implementation does not support dynamic access to the global
   * namespace registry.
   *
   * @exception javax.jcr.AccessDeniedException if this session does not have
   * permission to unregister namespaces.
   *
   * @exception javax.jcr.RepositoryException if the deregistration
   * is unsuccessful for other reasons.
   * 
   * @see #getPrefixes()
   * @see #getURIs()
   * @see #getPrefix(String)
   * @see #getURI(String)
   */
  public void unregisterNamespace(String prefix)
  throws NamespaceException,
         UnsupportedRepositoryOperationException,
         AccessDeniedException,
         RepositoryException
  {
    m_Session.verifyConnected();

    // Check for null pointers.
    if (prefix == null)
      throw new NullPointerException("prefix");

    // Forward the deregistration to the repository.
    OracleRepositoryImpl repos =
      m_Session.getOracleRepository();
    // Same order as registration: connection check, then null check, then forwarding with the
    // session.
    repos.unregisterNamespace(m_Session, prefix);
  }

  /**
   * Obtains all of the current prefixes in no particular order.
   *
   * @return an array of prefixes.
   *
   * @exception javax.jcr.RepositoryException if the arrangement
   * namespaces has been lost, or the session is no longer connected.
   * 
   * @see #getURIs()
   * @see #getPrefix(String)
   * @see #getURI(String)
   * @see #registerNamespace(String, String)
   */
  public String[] getPrefixes()
  throws RepositoryException {
    m_Session.verifyConnected();
    // Lookups go straight to the repository's registry object, and unlike registration, no session
    // is passed.
    RepositoryNamespaceRegistry rnr =
      m_Session.getOracleRepository().getNamespaceRegistry();
    return rnr.getNamespacePrefixes();
  }

  /**
   * Obtains all of the current URIs in no particular order.
   *
   * @return an array of URIs.
   *
   * @exception javax.jcr.RepositoryException if the arrangement
   * namespaces has been lost, or the session is no longer connected.
   * 
   * @see #getPrefixes()
   * @see #getPrefix(String)
   * @see #getURI(String)
   * @see #registerNamespace(String, String)
   */
  public String[] getURIs()
  throws RepositoryException {
    m_Session.verifyConnected();
    RepositoryNamespaceRegistry rnr =
      m_Session.getOracleRepository().getNamespaceRegistry();
    return rnr.getNamespaceURIs();
  }

  /**
   * Obtains the associated namespace URI for a given prefix.
   *
   * @param prefix the namespace prefix.
   *
   * @return the associated URI.
   *
   * @exception javax.jcr.NamespaceException if <code>prefix</code> is not
   * registered.
   *
   * @exception javax.jcr.RepositoryException if the session is no longer
   * connected.
   * 
   * @see #getPrefixes()
   * @see #getURIs()
   * @see #getPrefix(String)
   * @see #registerNamespace(String, String)
   */
  public String getURI(String prefix)
  throws NamespaceException, RepositoryException {
    m_Session.verifyConnected();
    // The null check follows the connection check, as in the other methods.
    if (prefix == null)
      throw new NullPointerException("prefix");

    RepositoryNamespaceRegistry rnr =
      m_Session.getOracleRepository().getNamespaceRegistry();

    return rnr.getNamespaceURI(prefix);
  }

  /**
   * Obtains the associated namespace prefix for a given URI.
   *
   * @param uri the namespace URI.
   *
   * @return the associated prefix.
   *
   * @exception javax.jcr.NamespaceException if <code>uri</code> is not
   * registered.
   *
   * @exception javax.jcr.RepositoryException if the session is no longer
   * connected.
   * 
   * @see #getPrefixes()
   * @see #getURIs()
   * @see #getURI(String)
   * @see #registerNamespace(String, String)
   */
  public String getPrefix(String uri)
  throws NamespaceException, RepositoryException {
    m_Session.verifyConnected();
    if (uri == null)
      throw new NullPointerException("uri");

    RepositoryNamespaceRegistry rnr =
      m_Session.getOracleRepository().getNamespaceRegistry();

    return rnr.getNamespacePrefix(uri);
  }

  /**
   * Refreshes the namespace registry through the repository. This is
   * needed in the event that other sessions have registered prefixes
   * since the registry was loaded by this session.
   *
   * @exception javax.jcr.RepositoryException if the arrangement
   * namespaces has been lost, or the session is no longer connected.
   * 
   * @see #registerNamespace(String, String)
   */
  public void refresh()
  throws RepositoryException {
    m_Session.verifyConnected();
    OracleRepositoryImpl repos =
      m_Session.getOracleRepository();
    // Only this session is passed along, and the reload is left to the repository.
    repos.refreshNamespaces(m_Session);
  }
    
  /**
   * Obtains the string (English) representation of this namespace registry.
   *
   * @return the string representation.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // Yields "NamespaceRegistry-" followed by the session ID. m_Session is final and set once in
    // the constructor, so the text stays the same for this object.
    return sb.append("NamespaceRegistry-")
             .append(m_Session.getSessionID())
             .toString();
  }
        
  /**
   * The associated session, providing information about the namespace
   * domains and repository access.
   */
  private final OracleSessionImpl m_Session;
}
