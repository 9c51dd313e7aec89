package oracle.jcr.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.jcr.AccessDeniedException;
import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.NamespaceException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import oracle.jcr.CredentialsProvider;
import oracle.jcr.OracleRepository;
import oracle.jcr.OracleRepositoryConfiguration;
import oracle.jcr.OracleRepositoryFactory;
import oracle.jcr.impl.nodetype.RepositoryNodeTypeManager;
import oracle.jcr.spi.PersistenceManager;
import oracle.jcr.spi.PersistenceManagerFactory;

/**
 * Framework implementation of JCR 1.0 <code>OracleRepository</code>.  This
 * implementation requires that the repository configuration specify a
 * <code>oracle.jcr.spi.PersistenceManagerFactory</code> implementation class in the
 * <code>oracle.jcr.persistenceManagerFactory</code> repository descriptor.
 *
 * @see oracle.jcr.spi.PersistenceManagerFactory
 * @see oracle.jcr.spi.PersistenceManager#registerXMLSchema(String, String)  PersistenceManager.registerXMLSchema
 */
public class OracleRepositoryImpl implements OracleRepository {
	//-----------------------------------------------------------------------
	// Public constants
	/**
	 * The repository descriptor key to configure the persistence manager factory:
	 * "oracle.jcr.persistenceManagerFactory"
	 */
	public static final String PERSISTENCE_MANAGER_FACTORY_DESC =
	  "oracle.jcr.persistenceManagerFactory";

	/**
	 * The repository descriptor key to configure the default credentials provider:
	 * "oracle.jcr.defaultCredentialsProvider"
	 */
	public static final String DEFAULT_CREDENTIALS_PROVIDER_DESC =
	  "oracle.jcr.defaultCredentialsProvider";

	//-----------------------------------------------------------------------
	// Private constants
	// Value to use for the framework version repository descriptor.  Logins require the
	// framework version descriptor to match this value exactly.
	private static final String FRAMEWORK_VERSION_VALUE =
	    OracleRepositoryImpl.class.getPackage( ).getImplementationVersion( );

	// Prefix to use when storing RefAddr instances from CredentialsProviders
  private static final String REFADDRTYPE_CREDENTIALSPROVIDER =
    "oracle.jcr.credentialsprovider.";

	//-----------------------------------------------------------------------
	// Private data
	private static final long serialVersionUID = 1001030200L;
	private static final OracleLogger s_Logger =
    OracleLogger.getLogger( OracleRepositoryImpl.class );
	private static long s_NextSessionID = 1;
	/**
	 * Guards s_NextSessionID only, so session IDs are unique across every repository instance in
	 * this class loader, not just within one.
	 */
	private static final Boolean s_Synchronizer = new Boolean( false );

	private final OracleRepositoryConfiguration m_RepositoryConfiguration;
	private CredentialsProvider m_CredentialsProvider;
	private boolean m_StrictSaveRefreshBehavior;
	/**
	 * Maps descriptor keys to String values. It holds the framework version plus every
	 * configuration descriptor, and is read under m_Synchronizer.
	 */
	private final HashMap m_Descriptors;
	private transient PersistenceManagerFactory m_PersistenceManagerFactory;
	private transient RepositoryNamespaceRegistry m_NamespaceRegistry;
	private transient RepositoryNodeTypeManager m_NodeTypeManager;
	private transient boolean m_RepositoryDescriptorsLogged = false;
	private final transient Boolean m_Synchronizer = new Boolean( false );

	//-----------------------------------------------------------------------
	// public constructors
	/**
	 * Creates an OracleRepositoryImpl based on provided repository configuration.
	 */
	public OracleRepositoryImpl(OracleRepositoryConfiguration repositoryConfiguration)
	  throws RepositoryException {
	  // m_Synchronizer is set by its field initializer before this body runs, so it can already be
	  // locked here. setCredentialsProvider re-enters the same lock.
	  synchronized( m_Synchronizer ) {
		  try {
			  assert repositoryConfiguration != null;
			  m_RepositoryConfiguration = repositoryConfiguration;
			  m_CredentialsProvider = null;
			  m_Descriptors = new HashMap( );
			  // Configuration descriptors are copied after this entry, so a configuration key
			  // "oracle.jcr.framework.version" replaces it. verifyCompatibleVersion then checks
			  // that value.
			  m_Descriptors.put(
			      "oracle.jcr.framework.version",
			      FRAMEWORK_VERSION_VALUE );
			  String[] keys = m_RepositoryConfiguration.getDescriptorKeys( );
			  // A null key array from the configuration is treated as empty.
			  int keyCount = keys == null ? 0 : keys.length;
			  for (int i = 0; i < keyCount; i++) {
			  	String key = keys[ i ];
			  	String value = m_RepositoryConfiguration.getDescriptor( key );
			  	m_Descriptors.put(
			  	    key,
			  	    value );
			  }
			  // The default provider class needs a public no-argument constructor. Any failure to
			  // load, instantiate or cast it is rethrown below as "Unable to create repository".
			  String s = getDescriptor( DEFAULT_CREDENTIALS_PROVIDER_DESC );
			  if (s != null) {
			  	Class cls = Class.forName( s );
			  	CredentialsProvider cp = (CredentialsProvider)cls.newInstance( );
			  	setCredentialsProvider( cp );
			  }
			  m_StrictSaveRefreshBehavior = true;
			  m_PersistenceManagerFactory = null;
			  m_NamespaceRegistry = null;
			  m_NodeTypeManager = null;
			  m_RepositoryDescriptorsLogged = false;
			  s_Logger.fine( "OracleRepository constructed" );
		  } catch (Exception e) {
			  	// Every checked or runtime failure during construction reaches the caller as a
			  	// single RepositoryException, after being logged as severe.
			  	RepositoryException e2 = ExceptionFactory.repository( "Unable to create repository", e );
			    s_Logger.severe( e2 );
			    throw e2;
		  }
	  }
	}

	//-----------------------------------------------------------------------
	// Public methods
	/**
	 * Returns the repository configuration this repository was created from.
	 *
	 * @return The repository configuration of this repository.
	 */
	public OracleRepositoryConfiguration getRepositoryConfiguration() {
		return m_RepositoryConfiguration;
	}

	/**
	 * Returns the current credentials provider of this repository.  Returns null if
	 * no credentials provider has been set.
	 *
	 * @return The current credentials provider of this repository.
	 *
	 * @see #setCredentialsProvider
	 */
	public CredentialsProvider getCredentialsProvider() {
		CredentialsProvider cp;
		synchronized( m_Synchronizer ) {
			cp = m_CredentialsProvider;
		}
		return cp;
	}

	/**
	 * Sets the credentials provider of the repository.  If provided credentials of
	 * login operations are null, the credentials provider will be called to generate
	 * those credentials.  The credentials provider set at the time
	 * {@link #getReference getReference()} is called becomes part of the reference.
	 *
	 * @param cp Credentials provider to be used to generate credentials.
	 *
	 * @see #getCredentialsProvider
	 */
	public void setCredentialsProvider(CredentialsProvider cp) {
		synchronized( m_Synchronizer ) {
			m_CredentialsProvider = cp;
		}
	}

	/**
	 * Returns the current value of the strict save/refresh behavior flag.  If true, this
	 * allows areas of the API that do not depend on explicit save and refresh operations
	 * to be used (such as {@link javax.jcr.Item#getAncestor(int) Item.getAncestor()}),
	 * but keeps those areas that do (such as {@link javax.jcr.Item#getParent()
	 * Item.getParent()})  as close to the JCR specification as possible.  If false,
	 * those areas of the API that would otherwise depend on explicit save/refresh
	 * operations will be allowed, arguably at the cost of correctness.  This flag,
	 * which defaults to true, is not part of the JCR specification.
	 *
	 * @return The current value of the strict save/refresh behavior flag.
	 *
	 * @see #setStrictSaveRefreshBehavior
	 * @see oracle.jcr.OracleSession
	 */
	public boolean isStrictSaveRefreshBehavior() {
		boolean strict;
		synchronized( m_Synchronizer ) {
			strict = m_StrictSaveRefreshBehavior;
		}
		return strict;
	}

	/**
	 * Sets the current value of the strict save/refresh behavior flag.  If true, this
	 * allows areas of the API that do not depend on explicit save and refresh operations
	 * to be used (such as {@link javax.jcr.Item#getAncestor(int) Item.getAncestor()}),
	 * but keeps those areas that do (such as {@link javax.jcr.Item#getParent()
	 * Item.getParent()})  as close to the JCR specification as possible.  If false,
	 * those areas of the API that would otherwise depend on explicit save/refresh
	 * operations will be allowed, arguably at the cost of correctness.
	 *
	 * @param strict New value of the strict save/refresh behavior flag.
	 *
	 * @see #isStrictSaveRefreshBehavior
	 * @see oracle.jcr.OracleSession
	 */
	public void setStrictSaveRefreshBehavior(boolean strict) {
		synchronized( m_Synchronizer ) {
			m_StrictSaveRefreshBehavior = strict;
		}
	}

  /**
   * Gets the keys of the descriptors of the repository.  Values of descriptor keys may
   * be obtained using {@link #getDescriptor getDescriptor()}.
   *
   * @return keys of descriptors of repository
   *
   * @see #getDescriptor
   */
	public String[] getDescriptorKeys() {
		String[] keys;
		synchronized( m_Synchronizer ) {
			keys = (String[])m_Descriptors.keySet( ).toArray( new String[ 0 ] );
		}
		return keys;
	}

	/**
	 * Gets the String value of specified repository descriptor, or null if not defined.
	 * Legal descriptor keys may be obtained using {@link #getDescriptorKeys
	 * getDescriptorKeys()}.
	 *
	 * @return String value of specified descriptor
	 *
	 * @see #getDescriptorKeys
	 */
	public String getDescriptor(String key) {
		String s;
		synchronized( m_Synchronizer ) {
			s = (String)m_Descriptors.get( key );
		}
		return s;
	}

	/**
	 * Returns a new <code>Session</code> object.  The provided implementation of this
	 * method verifies that the workspace name provided is null or the empty string, and a
	 * credential is provided (or a <code>CredentialsProvider</code> is set for this
	 * repository).  It then creates a new persistence manager for those credentials and
	 * returns a session associated with that persistence manager and those credentials.
	 *
   * @param credentials Credentials to be associated with this session.
   * @param workspaceName Workspace name for this session.
   *
	 * @see javax.jcr.Repository#login(Credentials, String) Repository.login
	 * @see javax.jcr.Repository#login(Credentials) Repository.login
	 * @see javax.jcr.Repository#login(String) Repository.login
	 * @see javax.jcr.Repository#login() Repository.login
	 */
	public Session login(Credentials credentials, String workspaceName)
		throws LoginException, NoSuchWorkspaceException, RepositoryException {
	    PersistenceManager persistenceManager;
		HashMap credentialAttributes;
		synchronized( m_Synchronizer )
		{
			// Descriptors are logged once per instance, on the first login rather than at
			// construction. getDescriptorKeys and getDescriptor re-enter the held lock.
			if (!m_RepositoryDescriptorsLogged) {
				String nl = System.getProperty( "line.separator" );
				StringBuffer sb = new StringBuffer( "JCR repository descriptors:" );
				String[] keys = getDescriptorKeys( );
				for (int i = 0; i < keys.length; i++) {
					String key = keys[ i ];
					String value = getDescriptor( key );
					// Suppress keys with "password" anywhere in their name
					if (key.toLowerCase( ).indexOf( "password" ) != -1) value = "<suppressed>";
					sb.append( nl + "  " + key + " = " + value );
				}
				s_Logger.info( sb.toString( ) );
				m_RepositoryDescriptorsLogged = true;
			}
			// The provider is consulted only when the caller passed no credentials. Any exception
			// it throws becomes a LoginException.
			if (credentials == null && m_CredentialsProvider != null) {
				try {
					credentials = m_CredentialsProvider.getCredentials( this, workspaceName );
				} catch (Exception e) {	throw ExceptionFactory.login( "Unable to generate credentials", e ); }
			}
			if (credentials == null ) throw ExceptionFactory.login( "Null credentials not supported" );
			// Only the default workspace is supported. A null or "" name is accepted, and any
			// other name fails, but only after credentials have been resolved.
			if (workspaceName != null && workspaceName.length( ) != 0) { throw ExceptionFactory.noSuchWorkspace( ); }
			// Checked on every login, not once, because createOracleRepository may have replaced
			// the version descriptor.
			verifyCompatibleVersion( );
			// The factory is created on the first login and reused after that. A missing
			// PERSISTENCE_MANAGER_FACTORY_DESC makes Class.forName fail, which is reported as
			// "Unable to create persistence manager factory".
			if (m_PersistenceManagerFactory == null)
			{
				try {
					String persistenceManagerFactoryClassName = (String)m_Descriptors.get( PERSISTENCE_MANAGER_FACTORY_DESC );
					Class persistenceManagerFactoryClass = Class.forName( persistenceManagerFactoryClassName );
					m_PersistenceManagerFactory = (PersistenceManagerFactory) persistenceManagerFactoryClass.newInstance( );
				} catch (Exception e) {
					RepositoryException e2 = ExceptionFactory.repository( "Unable to create persistence manager factory", e );
					s_Logger.severe( e2 );
					throw e2;
				}
			}
			try {
				persistenceManager = m_PersistenceManagerFactory.createPersistenceManager( this, credentials );
			} catch (LoginException e) {
				s_Logger.log( Level.INFO, "Login failure", e );
				throw e;
			}
			// The session gets its own map of credential attributes. Credentials other than
			// SimpleCredentials yield an empty map.
			credentialAttributes = new HashMap( );
			if (credentials instanceof SimpleCredentials) {
				SimpleCredentials sc = (SimpleCredentials)credentials;
				String[] attributeNames = sc.getAttributeNames( );
				int size = attributeNames == null ? 0 : attributeNames.length;
				for (int i = 0; i < size; i++) {
					credentialAttributes.put( attributeNames[ i ], sc.getAttribute( attributeNames[ i ] ) );
				}
			}
		}
		String sessionID;
		// The ID is taken outside m_Synchronizer. For example, the first login in the JVM gets "1"
		// and the next gets "2", whichever repository they use.
		synchronized( s_Synchronizer ) {
			sessionID = "" + s_NextSessionID++;
		}
		OracleSessionImpl session;
		synchronized( m_Synchronizer ) {
			session = new OracleSessionImpl(
			    sessionID,
			    this,
			    persistenceManager,
			    credentialAttributes );
			// The persistence manager must know its session before the refreshes below, which read
			// through session.getPersistenceManager().
			persistenceManager.setSession( session );
			s_Logger.info( "Session " + session + " connected for user id " + session.getUserID( ) );
			// The namespace registry and node type manager are loaded from the first session that
			// logs in. Later sessions reuse them until a register, unregister or explicit refresh
			// rebuilds them.
			if (m_NamespaceRegistry == null) refreshNamespaces( session );
			if (m_NodeTypeManager == null) refreshNodeTypes( session );
		}
		return session;
	}

  /**
	 * Equivalent to <code>login(Credentials, null)</code>.
	 *
	 * @see #login(Credentials, String)
	 */
	public Session login(Credentials credentials)
		throws LoginException, NoSuchWorkspaceException, RepositoryException {
		return login( credentials, null);
	}

	/**
	 * Equivalent to <code>login(null, workspaceName)</code>.
	 *
	 * @see #login(Credentials, String)
	 */
	public Session login(String workspaceName)
		throws LoginException, NoSuchWorkspaceException, RepositoryException {
		return login( null, workspaceName );
	}

	/**
	 * Equivalent to <code>login(null, null)</code>.
	 *
	 * @see #login(Credentials, String)
	 */
	public Session login()
		throws LoginException, NoSuchWorkspaceException, RepositoryException {
		return login( null, null );
	}

	/**
	 * Returns a reference to this <code>OracleRepository</code> object.
	 *
	 * @return a reference with <code>RefAddr</code> entries corresponding to both this
	 * object and its repository configuration.
	 *
	 * @see oracle.jcr.OracleRepository#getReference
	 */
	public Reference getReference( ) throws NamingException {
		// Reference classname is this class, and factory classname is OracleRepositoryFactory
		// RefAddr entries include those for the repository configuration and for the present
		// repository instance.  First, set up basic Reference.
		Reference reference = new Reference(
		    getClass( ).getName( ),
		    OracleRepositoryFactory.class.getName( ),
		    null );

		// Add framework version RefAddr for OracleRepository
		reference.add(
		    new StringRefAddr(
		        "oracle.jcr.framework.version",
		        getDescriptor( "oracle.jcr.framework.version" ) ) );

		// Add RefAddr entries from repository configuration Reference
		Reference rcReference = m_RepositoryConfiguration.getReference( );
		// These three header entries let createOracleRepository rebuild the configuration's
		// Reference. Its remaining RefAddrs are added after them unprefixed.
		reference.add(
		    new StringRefAddr(
		        "oracle.jcr.configuration.className",
		        rcReference.getClassName( ) ) );
		reference.add(
		    new StringRefAddr(
		        "oracle.jcr.configuration.factoryClassName",
		        rcReference.getFactoryClassName( ) ) );
		reference.add(
		    new StringRefAddr(
		        "oracle.jcr.configuration.factoryClassLocation",
		        rcReference.getFactoryClassLocation( ) ) );
		int size = rcReference.size( );
		for (int i = 0; i < size; i++) {
			reference.add( rcReference.get( i ) );
		}

		// Add RefAddr entries, with prefix, from credentials provider Reference
		CredentialsProvider cp = getCredentialsProvider( );
		// A provider is part of the reference only if one is set at this moment. Its entries all
		// carry REFADDRTYPE_CREDENTIALSPROVIDER, so they can be told apart from configuration
		// entries.
		if (cp != null) {
			Reference cpReference = cp.getReference( );
			// This literal equals REFADDRTYPE_CREDENTIALSPROVIDER + "reference.className", which
			// createOracleRepository relies on.
			reference.add(
			    new StringRefAddr(
			        "oracle.jcr.credentialsprovider.reference.className",
			        cpReference.getClassName( ) ) );
			reference.add(
			    new StringRefAddr(
			        REFADDRTYPE_CREDENTIALSPROVIDER + "reference.factoryClassName",
			        cpReference.getFactoryClassName( ) ) );
			reference.add(
			    new StringRefAddr(
			        REFADDRTYPE_CREDENTIALSPROVIDER + "reference.factoryClassLocation",
			        cpReference.getFactoryClassLocation( ) ) );
			size = cpReference.size( );
			for (int i = 0; i < size; i++) {
				RefAddr cpRefAddr = cpReference.get( i );
				// For example, a provider RefAddr of type "user" is stored as
				// "oracle.jcr.credentialsprovider.user".
				String type = REFADDRTYPE_CREDENTIALSPROVIDER + cpRefAddr.getType( );
				Object content = cpRefAddr.getContent( );
				// Binary addresses keep their byte content. Every other address is reduced to its
				// toString(), with null kept as null.
				if (cpRefAddr instanceof BinaryRefAddr) {
					reference.add(
					    new BinaryRefAddr(
					        type,
					        (byte[])content ) );
				} else {
					reference.add(
					    new StringRefAddr(
					        type,
					        content == null ? null : content.toString( ) ) );
				}
			}
		}

		return reference;
	}

	/**
	 * Creates an OracleRepository based on a reference.  The reference must have specific
	 * <code>RefAddr</code> entries that pertain to this repository and its configuration.
	 *
	 * @see oracle.jcr.OracleRepository#getReference
	 */
	public static OracleRepositoryImpl createOracleRepository(
	    Object obj,
	    Name name,
	    Context nameCtx,
	    Hashtable environment)
	  throws Exception {

		// Extract framework version, repository configuration, and credentials provider from
		// reference.  RefAddr entries for repository configuration have no prefix, while
		// RefAddr entries for credentials provider have a CREDENTIALSPROVIDER prefix.
		assert obj != null;
		Reference reference = (Reference)obj;
		int size = reference.size( );
		String frameworkVersionValue = null;
		String rcReferenceClassName = null;
		String rcReferenceFactoryClassName = null;
		String rcReferenceFactoryClassLocation = null;
		ArrayList rcRefAddrs = new ArrayList( );
		String cpReferenceClassName = null;
		String cpReferenceFactoryClassName = null;
		String cpReferenceFactoryClassLocation = null;
		ArrayList cpRefAddrs = new ArrayList( );
		// Dispatch is by type. The four reserved names are taken first, then prefixed provider
		// entries. Everything else belongs to the configuration, so configuration RefAddr types
		// must avoid the reserved names and the prefix.
		for (int i = 0; i < size; i++) {
			RefAddr refAddr = reference.get( i );
			String type = refAddr.getType( );
			Object content = refAddr.getContent( );
			if (type.equals( "oracle.jcr.framework.version" )) {
				frameworkVersionValue = (String)content;
			} else if (type.equals( "oracle.jcr.configuration.className" )) {
				rcReferenceClassName = (String)content;
			} else if (type.equals( "oracle.jcr.configuration.factoryClassName" )) {
				rcReferenceFactoryClassName = (String)content;
			} else if (type.equals( "oracle.jcr.configuration.factoryClassLocation" )) {
				rcReferenceFactoryClassLocation = (String)content;
			} else if (type.startsWith( REFADDRTYPE_CREDENTIALSPROVIDER )) {
				// The prefix is stripped, so "oracle.jcr.credentialsprovider.user" becomes "user"
				// again in the provider's Reference.
				type = type.substring( REFADDRTYPE_CREDENTIALSPROVIDER.length( ) );
				if (type.equals( "reference.className" )) {
					cpReferenceClassName = (String)content;
				} else if (type.equals( "reference.factoryClassName" )) {
					cpReferenceFactoryClassName = (String)content;
				} else if (type.equals( "reference.factoryClassLocation" )) {
					cpReferenceFactoryClassLocation = (String)content;
				} else {
					if (refAddr instanceof BinaryRefAddr) {
						cpRefAddrs.add(
						    new BinaryRefAddr(
						        type,
						        (byte[])content ) );
					} else {
						cpRefAddrs.add(
						    new StringRefAddr(
						        type,
						        content == null ? null : content.toString( )  ) );
					}
				}
			} else {
				// Within each group, entries keep their order from the incoming reference.
				rcRefAddrs.add( refAddr );
			}
		}

		// Construct and create repository configuration from extracted information
		Reference rcReference = new Reference(
	    rcReferenceClassName,
	    rcReferenceFactoryClassName,
	    rcReferenceFactoryClassLocation );
		size = rcRefAddrs.size( );
		for (int i = 0; i < size; i++) {
			rcReference.add( (RefAddr)rcRefAddrs.get( i ) );
		}
		// The configuration factory class must have a public no-argument constructor and implement
		// ObjectFactory.
		ObjectFactory rcFactory = (ObjectFactory)Class.forName( rcReferenceFactoryClassName ).newInstance( );
		OracleRepositoryConfiguration repositoryConfiguration =
		  (OracleRepositoryConfiguration)rcFactory.getObjectInstance( rcReference, name, nameCtx, environment );

		// Create repository
		OracleRepositoryImpl repository = new OracleRepositoryImpl( repositoryConfiguration );
		// This overrides the version set by the constructor with the one stored in the reference.
		// A missing or different value makes every later login fail in verifyCompatibleVersion.
		repository.m_Descriptors.put(
		    "oracle.jcr.framework.version",
		    frameworkVersionValue );

		// Create credentials provider, if there was one originally
		if (cpReferenceClassName != null) {
			Reference cpReference = new Reference(
		    cpReferenceClassName,
		    cpReferenceFactoryClassName,
		    cpReferenceFactoryClassLocation );
			size = cpRefAddrs.size( );
			for (int i = 0; i < size; i++) {
				cpReference.add( (RefAddr)cpRefAddrs.get( i ) );
			}
			ObjectFactory cpFactory = (ObjectFactory)Class.forName( cpReferenceFactoryClassName ).newInstance( );
			CredentialsProvider cp = (CredentialsProvider)
			  cpFactory.getObjectInstance( cpReference, name, nameCtx, environment );
			repository.setCredentialsProvider( cp );
		}
		return repository;
	}

	/**
	 * Returns a string representation of this OracleRepository, which is the string
	 * representation of its repository configuration.
	 *
	 * @return A string representation of this OracleRepository.
	 */
	public String toString( ) {
		return m_RepositoryConfiguration.toString( );
	}

	//-----------------------------------------------------------------------
	// Namespace and node type methods
	protected RepositoryNamespaceRegistry getNamespaceRegistry( ) {
		RepositoryNamespaceRegistry namespaceRegistry;
		synchronized( m_Synchronizer ) {
			// Set only after the first successful login. Calling this earlier trips the assertion,
			// or returns null when assertions are off.
			assert m_NamespaceRegistry != null;
			namespaceRegistry = m_NamespaceRegistry;
		}
		return namespaceRegistry;
	}

	protected void registerNamespace(OracleSessionImpl session, String prefix, String uri)
	  throws NamespaceException, AccessDeniedException, RepositoryException {

		synchronized( m_Synchronizer ) {
			assert session != null;
			assert prefix != null;
			assert uri != null;
			RepositoryNamespaceRegistry rnr = m_NamespaceRegistry;
			assert rnr != null;
			// Built-in URIs and the empty URI may never be mapped to a new prefix.
			if (uri.equals( "http://www.jcp.org/jcr/1.0" ) ||
			    uri.equals( "http://www.jcp.org/jcr/nt/1.0" ) ||
			    uri.equals( "http://www.jcp.org/jcr/mix/1.0" ) ||
			    uri.equals( "http://www.jcp.org/jcr/sv/1.0" ) ||
			    uri.equals( "http://www.w3.org/XML/1998/namespace" ) ||
			    uri.equals( "" ))
			{
				throw ExceptionFactory.namespace(
				    "Unable to reassign built-in namespace " + uri );
			}
			// These checks use the cached registry, so a prefix currently bound to a built-in URI
			// cannot be taken over.
			if (prefix.equals( rnr.getNamespacePrefix( "http://www.jcp.org/jcr/1.0" ) ) ||
			    prefix.equals( rnr.getNamespacePrefix( "http://www.jcp.org/jcr/nt/1.0" ) ) ||
			    prefix.equals( rnr.getNamespacePrefix( "http://www.jcp.org/jcr/mix/1.0" ) ) ||
			    prefix.equals( rnr.getNamespacePrefix( "http://www.jcp.org/jcr/sv/1.0" ) ) ||
			    prefix.equals( rnr.getNamespacePrefix( "http://www.w3.org/XML/1998/namespace" ) ) ||
			    prefix.equals( rnr.getNamespacePrefix( "" )))
			{
				throw ExceptionFactory.namespace(
				    "Unable to reassign built-in namespace " + prefix );
			}
			// The check ignores case, so "Xmlfoo" and "XML" are both rejected.
			if (prefix.toLowerCase( ).startsWith( "xml" )) {
				throw ExceptionFactory.namespace(
				    "Namespace prefixes may not start with 'XML'" );
			}
			// The lock is held across the persistence call and the refresh, so namespace changes
			// on one repository are serialized.
			session.getPersistenceManager( ).registerNamespace( prefix, uri );
			s_Logger.config(
			    session,
			    "Registered namespace prefix " + prefix + " for " + uri );
			// The registry is rebuilt from the persistence manager rather than patched, so it
			// reflects what was actually stored.
			refreshNamespaces( session );
		}
	}

	protected void unregisterNamespace(OracleSessionImpl session, String prefix)
	  throws NamespaceException, AccessDeniedException, RepositoryException {
		synchronized( m_Synchronizer ) {
			assert session != null;
			assert prefix != null;
			RepositoryNamespaceRegistry rnr = m_NamespaceRegistry;
			assert rnr != null;
			if (prefix.equals( rnr.getNamespacePrefix( "http://www.jcp.org/jcr/1.0" ) ) ||
			    prefix.equals( rnr.getNamespacePrefix( "http://www.jcp.org/jcr/nt/1.0" ) ) ||
			    prefix.equals( rnr.getNamespacePrefix( "http://www.jcp.org/jcr/mix/1.0" ) ) ||
			    prefix.equals( rnr.getNamespacePrefix( "http://www.jcp.org/jcr/sv/1.0" ) ) ||
			    prefix.equals( rnr.getNamespacePrefix( "http://www.w3.org/XML/1998/namespace" ) ) ||
			    prefix.equals( rnr.getNamespacePrefix( "" )))
			{
				throw ExceptionFactory.namespace(
				    "Unable to unregister built-in namespace " + prefix );
			}
			// Unregistering an unknown prefix is an error, not a no-op.
			if (!rnr.isRegisteredNamespacePrefix( prefix )) {
				throw ExceptionFactory.namespace(
				    "Prefix " + prefix + " is not registered" );
			}
			session.getPersistenceManager( ).unregisterNamespace( prefix );
			s_Logger.config(
			    session,
			    "Unregistered namespace prefix " + prefix );
			refreshNamespaces( session );
		}
	}

	protected void refreshNamespaces(OracleSessionImpl session) throws RepositoryException {
		synchronized( m_Synchronizer ) {
			assert session != null;
			try {
				s_Logger.config( session, "Refreshing namespaces" );
				// The registry is replaced wholesale. If reading the prefixes fails, the previous
				// registry stays in place.
				m_NamespaceRegistry = new RepositoryNamespaceRegistry(
				    session.getPersistenceManager( ).getNamespacePrefixesByURI( ) );
			} catch (Exception e) {
			  RepositoryException e2 = ExceptionFactory.repository( "Unable to refresh namespace registry", e );
			  s_Logger.warning( e2 );
			  throw e2;
			}
		}		
	}

	public RepositoryNodeTypeManager getNodeTypeManager( ) {
		RepositoryNodeTypeManager nodeTypeManager;
		synchronized( m_Synchronizer ) {
			// Set only after the first successful login. Calling this earlier trips the assertion,
			// or returns null when assertions are off.
			assert m_NodeTypeManager != null;
			nodeTypeManager = m_NodeTypeManager;
		}
		return nodeTypeManager;
	}

	public void registerXMLSchema(OracleSessionImpl session, String schemaLocation, String jcrNodeTypeNamespace)
	  throws AccessDeniedException, RepositoryException {
		synchronized( m_Synchronizer ) {
			assert session != null;
			assert schemaLocation != null;
			session.getPersistenceManager( ).registerXMLSchema( schemaLocation, jcrNodeTypeNamespace );
			String s;
			// The log text distinguishes a null namespace, meaning the schema's target namespace,
			// from "", meaning no namespace.
			if (jcrNodeTypeNamespace == null) {
				s = "target namespace of schema";
			} else if (jcrNodeTypeNamespace.length( ) == 0) {
				s = "no-namespace namespace";
			} else {
			  s = "namespace " + jcrNodeTypeNamespace;
			}
			s_Logger.config(
			    session,
			    "Registered XML Schema " + schemaLocation + " (JCR node types created in " + s + ")" );
			refreshNodeTypes( session );
		}
	}

	public void unregisterXMLSchema(OracleSessionImpl session, String schemaLocation)
	  throws AccessDeniedException, RepositoryException {
		synchronized( m_Synchronizer ) {
			assert session != null;
			assert schemaLocation != null;
			session.getPersistenceManager( ).unregisterXMLSchema( schemaLocation );
			s_Logger.config(
			    session,
			    "Unregistered XML Schema " + schemaLocation );
			refreshNodeTypes( session );
		}
	}

	public void refreshNodeTypes(OracleSessionImpl session) throws RepositoryException {
		synchronized( m_Synchronizer ) {
			assert session != null;
			try {
				s_Logger.config( session, "Refreshing node type definitions" );
				// The new manager is published only after registerNodeTypes succeeds. On failure,
				// sessions keep using the previous definitions.
				RepositoryNodeTypeManager nodeTypeManager = new RepositoryNodeTypeManager( this );
				session.getPersistenceManager( ).registerNodeTypes( nodeTypeManager );
				m_NodeTypeManager = nodeTypeManager;
			} catch (Exception e) {
			   RepositoryException e2 = ExceptionFactory.repository( "Unable to refresh node type definitions", e );
			   s_Logger.warning( e2 );
			   throw e2;
			}
		}
	}

	//-----------------------------------------------------------------------
	// Private methods
	private void verifyCompatibleVersion() throws RepositoryException {
		String version = getDescriptor( "oracle.jcr.framework.version" );
		// A null version never matches, and the comparison is exact string equality, so any
		// differing value blocks login.
		if (version == null || !version.equals( FRAMEWORK_VERSION_VALUE )) {
			RepositoryException e = ExceptionFactory.
			  repository("Incompatible JCR framework version " + version + " (must be " + FRAMEWORK_VERSION_VALUE + ")");
			s_Logger.warning( e );
			throw e;
		}
	}
}
