package oracle.jcr;

import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;

/**
 * Represents a repository's {@link NamespaceRegistry namespace registry}. 
 */
public interface OracleNamespaceRegistry extends NamespaceRegistry
{
	/**
	 * Refreshes the namespace registry.
	 *
	 * @throws RepositoryException if an unspecified error occurs.
	 */
	void refresh() throws RepositoryException;
}
