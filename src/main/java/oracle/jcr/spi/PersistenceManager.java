/*
 * Storage interface behind an OracleSessionImpl. It finds resources by UUID, by absolute path or
 * by a path relative to a parent resource, and it lists a resource's children. It also handles
 * namespace, node type and XML schema registration, commit and rollback, copying and moving by
 * path, and parsing and running queries. Changes to resources go through a SaveOperation that this
 * interface hands out.
 */
package oracle.jcr.spi;

import java.util.Map;

import javax.jcr.AccessDeniedException;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.lock.LockException;
import javax.jcr.query.InvalidQueryException;

import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.Path;
import oracle.jcr.impl.ResourceIterator;
import oracle.jcr.impl.nodetype.RepositoryNodeTypeManager;
import oracle.jcr.impl.query.OracleQueryImpl;

public abstract interface PersistenceManager
{

   public abstract void setSession(OracleSessionImpl session);

   public abstract void disconnect();

   /**
    * IllegalStateException is unchecked, so callers can run this check before any other call
    * without a throws clause.
    */
   public abstract void verifyConnected()
         throws IllegalStateException;

   public abstract String getUserID()
         throws RepositoryException;

   /**
    * The Map is raw, so the compiler checks neither key nor value types; callers have to cast.
    */
   public abstract Map getNamespacePrefixesByURI()
         throws RepositoryException;

   public abstract void registerNamespace(String prefix, String uri)
         throws AccessDeniedException, RepositoryException;

   public abstract void unregisterNamespace(String prefix)
         throws AccessDeniedException, RepositoryException;

   public abstract String getXMLNameForJCRName(String jcrName);

   public abstract String getJCRNameForXMLName(String xmlName);

   public abstract void registerNodeTypes(RepositoryNodeTypeManager nodeTypeManager)
         throws RepositoryException;

   public abstract void registerXMLSchema(String uri, String url)
         throws AccessDeniedException, RepositoryException;

   public abstract void unregisterXMLSchema(String uri)
         throws AccessDeniedException, RepositoryException;

   public abstract void commit()
         throws RepositoryException;

   public abstract void rollback()
         throws RepositoryException;

   public abstract Resource getResourceByUUID(String uuid)
         throws ItemNotFoundException, RepositoryException;

   public abstract Resource getResourceByAbsolutePath(Path absolutePath)
         throws PathNotFoundException, RepositoryException;

   /**
    * Resolves relativePath against parentResource, not against the root; a path that does not
    * resolve gives PathNotFoundException.
    */
   public abstract Resource getResourceByRelativePath(Resource parentResource, Path relativePath)
         throws PathNotFoundException, RepositoryException;

   public abstract ResourceIterator getChildResources(Resource parentResource)
         throws RepositoryException;

   /**
    * The SaveOperation returned carries the create, update, relink and unlink calls for one save
    * until completeSave or cancelSave.
    */
   public abstract SaveOperation createSaveOperation()
         throws RepositoryException;

   public abstract void copyResource(Path srcPath, Path destPath)
         throws AccessDeniedException, PathNotFoundException, ItemExistsException, LockException, RepositoryException;

   public abstract void moveResource(Path srcPath, Path destPath)
         throws AccessDeniedException, PathNotFoundException, ItemExistsException, LockException, RepositoryException;

   /**
    * A bad query can be rejected here with InvalidQueryException before executeQuery is called
    * with the same OracleQueryImpl.
    */
   public abstract void parseQuery(OracleQueryImpl query)
         throws InvalidQueryException, RepositoryException;

   /**
    * The result pairs each hit's resource with a node path and a score, and has its own close.
    */
   public abstract ResourceNodePathIterator executeQuery(OracleQueryImpl query)
         throws RepositoryException;
}
