/*
 * Carries one save started by PersistenceManager.createSaveOperation. Create, update, relink and
 * unlink calls each name a resource, and completeSave or cancelSave ends the save.
 */
package oracle.jcr.spi;

import javax.jcr.RepositoryException;

public abstract interface SaveOperation
{

    public abstract void completeSave() throws RepositoryException;

    public abstract void cancelSave() throws RepositoryException;

    public abstract void updateResource(Resource resource) throws RepositoryException;

    public abstract void createResource(Resource resource) throws RepositoryException;

    public abstract void relinkResource(Resource resource) throws RepositoryException;

    public abstract void unlinkResource(Resource resource) throws RepositoryException;
}
