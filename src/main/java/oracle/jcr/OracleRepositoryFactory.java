package oracle.jcr;

import java.util.Hashtable;

import javax.jcr.RepositoryException;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleRepositoryImpl;

/**
 * A factory for {@link OracleRepository repository} instances.
 */
public class OracleRepositoryFactory implements ObjectFactory
{
	/**
	 * Creates and returns a default {@link OracleRepository repository}
	 * instance.
	 * <p>
	 * The repository instance is constructed using the class named in the
	 * "oracle.jcr.OracleRepositoryConfiguration" system property.
	 * 
	 * @return a default repository instance.
	 * @throws RepositoryException if the repository can't be created.
	 */
	public static OracleRepository createOracleRepository()
			throws RepositoryException
	{
		try
		{
			// get a configuration
			final String repositoryConfigurationClassName =
				System.getProperty("oracle.jcr.OracleRepositoryConfiguration");
			// The repository exception thrown here is caught below and wrapped again, so callers
			// see the outer "Unable to create default repository" failure with this one as its
			// cause.
			if (repositoryConfigurationClassName == null)
				throw ExceptionFactory
						.repository("Unable to determine default"
								+ " repository configuration"
								+ " (no oracle.jcr.OracleRepositoryConfiguration"
								+ " system property)");
			// The named class must be loadable, have a public no-argument constructor and
			// implement OracleRepositoryConfiguration; any failure among these is wrapped below as
			// well.
			final Class repositoryConfigurationClass =
				Class.forName(repositoryConfigurationClassName);
			final OracleRepositoryConfiguration
				repositoryConfiguration =
					(OracleRepositoryConfiguration)
						repositoryConfigurationClass.newInstance();
			// get a repository
			return createOracleRepository(repositoryConfiguration);
		}
		catch(Exception e)
		{
			throw ExceptionFactory.otherwiseFailed(
					"Unable to create default repository", e);
		}
	}

	/**
	 * Creates and returns a {@link OracleRepository repository} instance.
	 * 
	 * @param repositoryConfiguration the configuration.
	 * @return the repository instance.
	 * @throws RepositoryException if a repository exception occurs.
	 */
	public static OracleRepository createOracleRepository(
			OracleRepositoryConfiguration repositoryConfiguration)
			throws RepositoryException
	{
		// A null configuration is rejected directly rather than reported as a repository
		// exception.
		if (repositoryConfiguration == null)
			throw new NullPointerException("repositoryConfiguration");
		return new OracleRepositoryImpl(repositoryConfiguration);
	}

	/**
	 * This method is an implementation of
	 * {@link ObjectFactory#getObjectInstance(Object, Name, Context, Hashtable)}
	 * that delegates to
	 * {@link OracleRepositoryImpl#createOracleRepository(Object, Name, Context, Hashtable)}.
	 */
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable environment) throws Exception
	{
		// JNDI lookups go through here; OracleRepositoryImpl interprets the reference object.
		return OracleRepositoryImpl
				.createOracleRepository(obj, name, nameCtx, environment);
	}
}
