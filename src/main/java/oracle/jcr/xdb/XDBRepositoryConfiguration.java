package oracle.jcr.xdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.naming.BinaryRefAddr;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;
import javax.sql.DataSource;

import oracle.jcr.OracleRepositoryConfiguration;
import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.xdb.XDBRepositoryConfigurationState;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Implementation of OracleRepositoryConfiguration for the XML DB
 * repository.
 * <p>
 * The configuration holds the repository descriptors, the datasource,
 * the transaction mode and the transient configuration state, and can
 * be stored in and restored from JNDI as a <code>Reference</code>.
 */
public class XDBRepositoryConfiguration
  implements
    OracleRepositoryConfiguration
{
  /*---------------------------------------------------------------------------
    Types
    -------------------------------------------------------------------------*/

  /** Encodes the mode of the relationship between JCR transactions and
      underlying JDBC transactions. Unknown mode. */
  private static final byte TRANSACTIONMODE_UNKNOWN = 0;

  /**
   * Implicit mode causes both JCR and JDBC transactions to be
   * started and committed at the same time. This is the
   * default mode.
   */
  public static final byte TRANSACTIONMODE_IMPLICIT = 1;

  /**
   * Explicit mode causes the JCR transactions to
   * operate on the JDBC connnection without requiring that the JDBC
   * connection execute begin, commit and rollback operations.
   */
  public static final byte TRANSACTIONMODE_EXPLICIT = 2;

  /*---------------------------------------------------------------------------
    Constants
    -------------------------------------------------------------------------*/

  private static String REP_NAME_VALUE = "XML DB Content Connector";
  /**
   * The version is the implementation version from the package manifest of OracleRepositoryImpl,
   * and is null when the manifest has none. oracleRepositoryImplClass is declared below without an
   * initializer, so the class cached here is not reset when static initialization reaches that
   * declaration. If the class is missing, initialization of this class fails with
   * NoClassDefFoundError.
   */
  private static String REP_VERSION_VALUE = (XDBRepositoryConfiguration.oracleRepositoryImplClass == null
    ? (XDBRepositoryConfiguration.oracleRepositoryImplClass = loadClass("oracle.jcr.impl.OracleRepositoryImpl"))
    : XDBRepositoryConfiguration.oracleRepositoryImplClass).getPackage().getImplementationVersion();

  private static final long serialVersionUID = 1101000000L;

  /*---------------------------------------------------------------------------
    Data members
    -------------------------------------------------------------------------*/

  private static final String REFADDRTYPE_DESCRIPTOR =
    "oracle.jcr.xdb.descriptors.";

  /**
   * None of these prefixes may start with another one, because createXDBRepositoryConfiguration
   * routes each address to the first prefix it matches.
   */
  private static final String REFADDRTYPE_DATASOURCE =
    "oracle.jcr.xdb.datasource.";

  private static final String REFADDRTYPE_NAMESPACE =
    "oracle.jcr.xdb.namespace.";

  private static final String REFADDRTYPE_XMLSCHEMA =
    "oracle.jcr.xdb.xmlschema.";

  /** The constant content descriptors of the repository. */
  private final HashMap m_Descriptors;

  /** The datasource that this repository uses. */
  private DataSource m_DataSource;

  /** Indicates the mode of the relationship between JCR transactions and
      underlying JDBC transactions. */
  private byte m_TransactionMode;

  /** Transient state of the repository configuration. State that
      exists only in support of the content implementation (not
      to attempt portability). */
  private XDBRepositoryConfigurationState m_XDBRepositoryConfigurationState;

  /** For multi-thread synchronization purposes. */
  private final Boolean m_Synchronizer;

  /*---------------------------------------------------------------------------
    Constructors
    -------------------------------------------------------------------------*/

  /***
   * The default Constructor for class
   * {@link XDBRepositoryConfiguration}.
   *
   * The default Constructor uses a default OracleDataSource.
   *
   * @exception RepositoryException Something went wrong...
   */
  public XDBRepositoryConfiguration()
    throws RepositoryException
  {
    // A fresh Boolean instance is used rather than Boolean.FALSE. The lock then belongs to this
    // object alone and is not shared with other code that synchronizes on the cached constant.
    m_Synchronizer = new Boolean(false);
    // Fields are assigned under the same lock the accessors take, so a thread that later calls a
    // synchronized accessor sees them fully set.
    synchronized (m_Synchronizer)
    {
      try
      {
        // The specification and vendor values come from this package's manifest. When an entry is
        // absent, the value stored is null, and getDescriptor then returns null for that key.
        Package p = XDBRepositoryConfiguration.class.getPackage();
        m_Descriptors = new HashMap();

        m_Descriptors.put(
          "jcr.specification.version", p.getSpecificationVersion());
        m_Descriptors.put(
          "jcr.specification.name", p.getSpecificationTitle());
        m_Descriptors.put(
          "jcr.repository.vendor", p.getImplementationVendor());
        m_Descriptors.put(
          "jcr.repository.vendor.url", "http://www.oracle.com");
        m_Descriptors.put(
          "jcr.repository.name", REP_NAME_VALUE);
        m_Descriptors.put(
          "jcr.repository.version", REP_VERSION_VALUE);
                m_Descriptors.put(
                    "level.1.supported", "true");
                m_Descriptors.put(
                    "level.2.supported", "true");
        m_Descriptors.put(
          "option.transactions.supported", "false");
        m_Descriptors.put(
          "option.versioning.supported", "false");
        m_Descriptors.put(
          "option.observation.supported", "false");
        m_Descriptors.put(
          "option.locking.supported", "false");
        m_Descriptors.put(
          "option.query.sql.supported", "false");
        m_Descriptors.put(
          "query.xpath.pos.index", "true");
        m_Descriptors.put(
          "query.xpath.doc.order", "false");
        m_Descriptors.put(
            "oracle.jcr.persistenceManagerFactory",
          "oracle.jcr.impl.xdb.XDBPersistenceManagerFactory");

        // This default datasource has no connection settings. Callers normally replace it through
        // setDataSource, and a restore from JNDI always replaces it.
        m_DataSource = new OracleDataSource();

        // The constructor and setTransactionMode never leave the mode at TRANSACTIONMODE_UNKNOWN.
        // createXDBRepositoryConfiguration assigns the field directly and bypasses that check.
        m_TransactionMode = TRANSACTIONMODE_IMPLICIT;

        m_XDBRepositoryConfigurationState =
          new XDBRepositoryConfigurationState();
      }
      catch (final Exception e)
      {
        throw ExceptionFactory.repository(
          "Unable to construct XDBRepositoryConfiguration", e);
      }
    }
  }

  /*---------------------------------------------------------------------------
    Repository descriptors
    -------------------------------------------------------------------------*/

  public String[] getDescriptorKeys()
  {
    synchronized (m_Synchronizer)
    {
      // Each call returns a new array, so a caller changing it does not change the descriptors.
      return (String[]) m_Descriptors.keySet().toArray(new String[0]);
    }
  }

  public String getDescriptor(
    String key)
  {
    synchronized (m_Synchronizer)
    {
      return (String) m_Descriptors.get(key);
    }
  }

  public String toString()
  {
    return REP_NAME_VALUE;
  }

  /*---------------------------------------------------------------------------
    Public methods
    -------------------------------------------------------------------------*/

  /***
   * Accessor method for member <CODE>m_DataSource</CODE>.
   *
   * @return The datasource.
   */
  public DataSource getDataSource()
  {
    synchronized (m_Synchronizer)
    {
      return m_DataSource;
    }
  }

  /***
   * Mutator method for member <CODE>m_DataSource</CODE>.
   *
   * @param dataSource The datasource.
   *
   * @exception NullPointerException <CODE>dataSource</CODE> is null.
   */
  public void setDataSource(
    final DataSource dataSource)
  {
    synchronized (m_Synchronizer)
    {
      // The default set by the constructor and this check together keep m_DataSource non-null.
      if (dataSource == null)
      {
        throw new NullPointerException("dataSource");
      }
      m_DataSource = dataSource;
    }
  }

  /***
   * Accessor method for member <CODE>m_TransactionMode</CODE>.
   *
   * @return The transaction mode.
   */
  public byte getTransactionMode()
  {
    synchronized (m_Synchronizer)
    {
      return m_TransactionMode;
    }
  }

  /***
   * Mutator method for member <CODE>m_TransactionMode</CODE>.
   *
   * @param transactionMode The transaction mode.
   */
  public void setTransactionMode(
    final byte transactionMode)
  {
    synchronized (m_Synchronizer)
    {
      // Only 1 and 2 are accepted, so TRANSACTIONMODE_UNKNOWN (0) is rejected along with every
      // other value.
      if (transactionMode != TRANSACTIONMODE_IMPLICIT &&
          transactionMode != TRANSACTIONMODE_EXPLICIT)
      {
        throw new IllegalArgumentException(
          "Invalid mode: " + transactionMode);
      }
      m_TransactionMode = transactionMode;
    }
  }

  /***
   * Returns a Reference
   * for the XDBRepositoryConfigurationFactory such that this
   * XDBRepositoryConfiguration can be recreated later during a lookup
   * in JNDI.
   * <p>
   * The address types are strings prefixed with
   * REFADDRTYPE_DESCRIPTOR, REFADDRTYPE_DATASOURCE,
   * REFADDRTYPE_NAMESPACE or REFADDRTYPE_XMLSCHEMA.
   * The datasource must be referenceable
   * as per <code>javax.naming.Referenceable</code>.
   *
   * @return The Reference that can recreate this XDBRepositoryConfiguration.
   */
  public Reference getReference()
    throws NamingException
  {
    // The factory location is null, so XDBRepositoryConfigurationFactory has to be loadable where
    // the lookup runs.
    final Reference reference = new Reference(
      this.getClass().getName(),
      (xdbRepositoryConfigurationFactoryClass == null
       ? (xdbRepositoryConfigurationFactoryClass = loadClass("oracle.jcr.xdb.XDBRepositoryConfigurationFactory"))
       : xdbRepositoryConfigurationFactoryClass).getName(),
      null);
    Object content;
    String type;

    // repository configuration stores:
    //   the repository version descriptor
    type = REFADDRTYPE_DESCRIPTOR + "jcr.repository.version";
    // Only the version descriptor is written. The other descriptors are rebuilt by the constructor
    // when the Reference is restored.
    content = getDescriptor("jcr.repository.version");
    reference.add(new StringRefAddr(
      type, (content == null ? null : content.toString())));

    //   the transaction mode
    type = REFADDRTYPE_DESCRIPTOR + "transactionMode";
    // The mode is written as decimal text, for example "1" for implicit, which Byte.parseByte
    // reads back.
    content = new Byte(m_TransactionMode);
    reference.add(new StringRefAddr(type, content.toString()));

    //   the transient state
    final Iterator iter = m_XDBRepositoryConfigurationState.
      getNamespaceURIsByPrefix().entrySet().iterator();
    while (iter.hasNext())
    {
      final Map.Entry entry = (Map.Entry) iter.next();
      final String prefix = (String) entry.getKey();
      final String uri = (String) entry.getValue();
      // Entries with an empty prefix are not written to the Reference.
      if (prefix.length() != 0)
      {
        assert uri.length() != 0;
        // The prefix forms part of the address type, for example "oracle.jcr.xdb.namespace.foo"
        // for the prefix "foo".
        type = REFADDRTYPE_NAMESPACE + prefix;
        content = uri;
        reference.add(new StringRefAddr(type, content.toString()));
      }
    }
    final Iterator schemaIter = m_XDBRepositoryConfigurationState.
      getRegisteredXMLSchemas().entrySet().iterator();
    while (schemaIter.hasNext())
    {
      final Map.Entry entry = (Map.Entry) schemaIter.next();
      final String schemaLocation = (String) entry.getKey();
      final String jcrNodeTypeNamespace = (String) entry.getValue();
      // The schema location forms part of the address type. The namespace content may be null.
      type = REFADDRTYPE_XMLSCHEMA + schemaLocation;
      content = jcrNodeTypeNamespace;
      reference.add(new StringRefAddr(
        type, (content == null ? null : content.toString())));
    }

    //   the datasource as a reference
    if ( ! (m_DataSource instanceof Referenceable))
    {
      // A datasource that is not Referenceable fails the whole call, and no partial Reference is
      // returned.
      throw new NamingException(
        "XDBRepositoryConfiguration datasource not referenceable");
    }
    // The datasource's own Reference is flattened into this one. Its class, factory and factory
    // location become three addresses, and each of its addresses is copied with the datasource
    // prefix added.
    Reference dsReference =
      ((Referenceable) m_DataSource).getReference();
    // restored by createXDBRepositoryConfiguration
    reference.add(new StringRefAddr(
      REFADDRTYPE_DATASOURCE + "reference.className",
      dsReference.getClassName()));
    reference.add(new StringRefAddr(
      REFADDRTYPE_DATASOURCE + "reference.factoryClassName",
      dsReference.getFactoryClassName()));
    reference.add(new StringRefAddr(
      REFADDRTYPE_DATASOURCE + "reference.factoryClassLocation",
      dsReference.getFactoryClassLocation()));
    final int size = dsReference.size();
    for (int i = 0; i < size; i++)
    {
      final RefAddr dsRefAddr = dsReference.get(i);
      // For example, an address "url" becomes "oracle.jcr.xdb.datasource.url". An address named
      // reference.className, reference.factoryClassName or reference.factoryClassLocation would be
      // read back as class data instead of as an address.
      type = REFADDRTYPE_DATASOURCE + dsRefAddr.getType();
      content = dsRefAddr.getContent();
      // Binary addresses stay binary and all others become strings.
      // createXDBRepositoryConfiguration applies the same split.
      if (dsRefAddr instanceof BinaryRefAddr)
      {
        reference.add(new BinaryRefAddr(type, (byte[]) content));
      }
      else
      {
        reference.add(new StringRefAddr(
          type, (content == null ? null : content.toString())));
      }
    }

    return reference;
  }

  /***
   * Creates a XDBRepositoryConfiguration from the Object
   * returned from the lookup based on the arguments passed
   * to XDBRepositoryConfigurationFactory.getObjectInstance.
   *
   * @param object The Reference returned from a lookup.
   *
   * @param name Passed on to the datasource factory.
   *
   * @param nameCtx Passed on to the datasource factory.
   *
   * @param environment Passed on to the datasource factory.
   *
   * @return The created XDBRepositoryConfiguration;
   */
  protected static XDBRepositoryConfiguration createXDBRepositoryConfiguration(
    final Object object,
    final Name name,
    final Context nameCtx,
    final Hashtable environment)
    throws Exception
  {
    // Any object other than a Reference fails the cast below with ClassCastException.
    assert object != null;
    final Reference reference = (Reference) object;
    int size = reference.size();
    RefAddr refAddr;
    String type;
    Object content;
    // Restoring starts from a default configuration. Descriptors that are absent from the
    // Reference keep their defaults, and the default datasource is replaced at the end.
    final XDBRepositoryConfiguration repositoryConfiguration =
      new XDBRepositoryConfiguration();

    String dsReferenceClassName = null;
    String dsReferenceFactoryClassName = null;
    String dsReferenceFactoryClassLocation = null;
    final ArrayList dsRefAddrs = new ArrayList();
    for (int i = 0; i < size; i++)
    {
      refAddr = reference.get(i);
      type = refAddr.getType();
      content = refAddr.getContent();
      // Addresses with an unknown prefix, and descriptors other than the version and the
      // transaction mode, are ignored.
      if (type.startsWith(REFADDRTYPE_DESCRIPTOR))
      {
        type = type.substring(REFADDRTYPE_DESCRIPTOR.length());
        if (type.equals("jcr.repository.version"))
        {
          repositoryConfiguration.m_Descriptors.put(type, content);
        }
        else
        if (type.equals("transactionMode"))
        {
          // The value is set directly and not checked against the two modes. Text that is not a
          // number throws NumberFormatException.
          repositoryConfiguration.m_TransactionMode = Byte.parseByte(content.toString());
        }
      }
      else
      if (type.startsWith(REFADDRTYPE_NAMESPACE))
      {
        final String prefix = type.substring(REFADDRTYPE_NAMESPACE.length());
        final String uri = (String) content;
        repositoryConfiguration.m_XDBRepositoryConfigurationState.
          registerNamespace(prefix, uri);
      }
      else
      if (type.startsWith(REFADDRTYPE_XMLSCHEMA))
      {
        final String schemaLocation = type.substring(
          REFADDRTYPE_XMLSCHEMA.length());
        final String jcrNodeTypeNamespace =
          (content == null ? null : content.toString());
        repositoryConfiguration.m_XDBRepositoryConfigurationState.
          registerXMLSchema(schemaLocation, jcrNodeTypeNamespace);
      }
      else
      if (type.startsWith(REFADDRTYPE_DATASOURCE))
      {
        type = type.substring(REFADDRTYPE_DATASOURCE.length());
        if (type.equals("reference.className"))
        {
          dsReferenceClassName = (String) content;
        }
        else
        if (type.equals("reference.factoryClassName"))
        {
          dsReferenceFactoryClassName = (String) content;
        }
        else
        if (type.equals("reference.factoryClassLocation"))
        {
          dsReferenceFactoryClassLocation = (String) content;
        }
        else  if (refAddr instanceof BinaryRefAddr)
        {
          dsRefAddrs.add(new BinaryRefAddr(type, (byte[]) content));
        }
        else
        {
          dsRefAddrs.add(new StringRefAddr(
            type, (content == null ? null : content.toString())));
        }
      }
    }

    // construct the datasource
    final Reference dsReference = new Reference(
      dsReferenceClassName,
      dsReferenceFactoryClassName,
      dsReferenceFactoryClassLocation);
    size = dsRefAddrs.size();
    for (int i = 0; i < size; i++)
    {
      dsReference.add((RefAddr) dsRefAddrs.get(i));
    }
    // If the Reference held no datasource factory name, the name is null here and Class.forName
    // throws NullPointerException.
    final ObjectFactory dsFactory = (ObjectFactory)
      Class.forName(dsReferenceFactoryClassName).newInstance();
    // The datasource factory receives the same name, context and environment as this lookup.
    final DataSource ds = (DataSource)
      dsFactory.getObjectInstance(dsReference, name, nameCtx, environment);
    // setDataSource rejects null, so a factory that returns null fails the restore with
    // NullPointerException.
    repositoryConfiguration.setDataSource(ds);

    return repositoryConfiguration;
  }

  /***
   * Returns the transient configuration state.
   */
  protected Object getXDBRepositoryConfigurationState()
  {
    return m_XDBRepositoryConfigurationState;
  }

  /***
   * Cached class object for oracle.jcr.impl.OracleRepositoryImpl.
   */
  static Class oracleRepositoryImplClass;

  /***
   * Cached class object for XDBRepositoryConfigurationFactory.
   */
  static Class xdbRepositoryConfigurationFactoryClass;

  /***
   * Cached class object for XDBRepositoryConfiguration.
   */
  static Class xdbRepositoryConfigurationClass;

  /***
   * Loads the named class, reporting a missing class as
   * <code>NoClassDefFoundError</code>.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      // The checked ClassNotFoundException is turned into an error so this method can be called
      // from static field initializers. The original exception is kept as the cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }

}
