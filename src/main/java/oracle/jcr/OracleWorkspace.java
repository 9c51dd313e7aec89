package oracle.jcr;

import javax.jcr.RepositoryException;
import javax.jcr.Workspace;

/**
 * A framework-specific workspace-level view. Instances may be cast from
 * instances of type {@link javax.jcr.Workspace}.
 */
public interface OracleWorkspace extends Workspace
{
	/**
	 * Commits and saves any pending changes.
	 * 
	 * @throws RepositoryException if an unspecified error occurs.
	 */
    void commit()
            throws RepositoryException;

	/**
	 * Rolls back any pending changes.
	 * 
	 * @throws RepositoryException if an unspecified error occurs.
	 */
    void rollback()
            throws RepositoryException;
}
