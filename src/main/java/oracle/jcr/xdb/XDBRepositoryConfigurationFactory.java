package oracle.jcr.xdb;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * Factory for creating XDBRepositoryConfiguration's
 * from JNDI References.
 * <p>
 * The JNDI representation of the XDBRepositoryConfiguration is 
 * deterministically mapped to strings of the form:
 * <ul>
 *   <li>Descriptors prefixed with <code>oracle.jcr.xdb.descriptors.</code>.</li>
 *   <li>Transaction mode as <code>oracle.jcr.xdb.descriptors.transactionMode</code>.</li>
 *   <li>DataSource properties prefixed with <code>oracle.jcr.xdb.datasource.</code>.</li>
 *   <li>Namespaces prefixed with <code>oracle.jcr.xdb.namespace.</code>.</li>
 *   <li>XML Schemas prefixed with <code>oracle.jcr.xdb.xmlschema.</code>.</li>
 * </ul>
 *
 */
public class XDBRepositoryConfigurationFactory
  implements
    ObjectFactory
{
  /*---------------------------------------------------------------------------
    Public methods
    -------------------------------------------------------------------------*/

  /***
   * Creates and returns a XDBRepositoryConfiguration
   * for the supplied Reference.
   *
   * @param object   The Reference describing the configuration.
   *
   * @param name     If non-null, the name in nameCtx of the object.
   *
   * @param nameCtx  If non-null, the context the name is relative to.
   *
   * @param environment Environment properties for the context.
   *
   * @return The XML DB repository configuration.
   */
  public Object getObjectInstance(
    final Object object,
    final Name name,
    final Context nameCtx,
    final Hashtable environment)
    throws Exception
  {
    // Any exception from the restore, including a failure to build the datasource, propagates
    // unchanged to the caller.
    return XDBRepositoryConfiguration.createXDBRepositoryConfiguration(
      object, name, nameCtx, environment);
  }

  /**
   * Returns the transient state of the given configuration, or null if
   * the configuration is null.
   */
  public static Object getXDBRepositoryConfigurationState(
    final XDBRepositoryConfiguration repositoryConfiguration)
  {
    // This gives code outside the package access to the protected state accessor. A null
    // configuration yields null and does not throw.
    return (
      repositoryConfiguration == null
      ? null
      : repositoryConfiguration.getXDBRepositoryConfigurationState());
  }

}
