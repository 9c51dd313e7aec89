package oracle.jcr;

import java.io.Serializable;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.naming.Referenceable;

/**
 * An interface that defines a mechanism for supplying or obtaining the
 * {@link javax.jcr.Credentials} with which a {@link Session session} is
 * created.
 */
public interface CredentialsProvider extends Serializable, Referenceable
{
	/**
	 * Returns authentication credentials for the given repository and
	 * workspace.
	 * 
	 * @param repository the repository.
	 * @param workspaceName the name of the workspace.
	 * @return the authentication credentials.
	 * @throws Exception if an unspecified error occurs.
	 */
	Credentials getCredentials(Repository repository, String workspaceName)
			throws Exception;
}
