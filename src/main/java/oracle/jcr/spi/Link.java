/*
 * Describes a link by its type, its name and the UUIDs of its source and target resources; every
 * getter can throw RepositoryException.
 */
package oracle.jcr.spi;

import javax.jcr.RepositoryException;

public abstract interface Link
{

    public abstract String getLinkType()  throws RepositoryException;

    public abstract String getLinkSourceUUID()  throws RepositoryException;

    public abstract String getLinkTargetUUID()  throws RepositoryException;

    public abstract String getLinkName()  throws RepositoryException;
}
