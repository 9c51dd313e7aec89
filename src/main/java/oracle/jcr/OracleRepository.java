package oracle.jcr;

import java.io.Serializable;

import javax.jcr.Repository;
import javax.naming.Referenceable;

/**
 * A repository. Instances may be either retrieved from the JNDI store, or
 * explicitly created by the application.
 */
public interface OracleRepository extends Repository, Serializable,
		Referenceable
{
	/**
	 * Descriptor specifying the framework version.
	 */
	public static final String FRAMEWORK_VERSION_DESC = "oracle.jcr.framework.version";

	/**
	 * Returns the repository configuration.
	 *
	 * @return the repository configuration.
	 */
	OracleRepositoryConfiguration getRepositoryConfiguration();

	/**
	 * Returns the credentials provider used by this repository.
	 *
	 * @return the credentials provider.
	 */
	CredentialsProvider getCredentialsProvider();

	/**
	 * Sets the credentials provider used by this repository.
	 *
	 * @param credentialsProvider the credentials provider.
	 */
	void setCredentialsProvider(CredentialsProvider credentialsProvider);

	/**
	 * Determines whether strict save and refresh behavior is enabled as
	 * described by the JCR specification.
	 * 
	 * @return <code>true</code> if strict save and refresh behavior is
	 * enabled; <code>false</code> otherwise.
	 */
	boolean isStrictSaveRefreshBehavior();

	/**
	 * Specifies whether strict save and refresh behavior will be enabled as
	 * described by the JCR specification.
	 * 
	 * @param strict <code>true</code> if strict save and refresh behavior is
	 * enabled; <code>false</code> otherwise.
	 */
	void setStrictSaveRefreshBehavior(boolean strict);	
}
