/*
 * Creates a PersistenceManager for a repository from credentials; a failed login surfaces as
 * LoginException.
 */
package oracle.jcr.spi;

import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.RepositoryException;

import oracle.jcr.impl.OracleRepositoryImpl;

public abstract interface PersistenceManagerFactory
{

	   public abstract PersistenceManager createPersistenceManager(OracleRepositoryImpl repositoryimpl, Credentials credentials)
	         throws LoginException, RepositoryException;
}
