/*
 * Extends the JCR node type manager with a refresh call and with XML schema registration, which
 * takes a URI and a URL, while unregistration takes only the URI.
 */
package oracle.jcr.nodetype;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeTypeManager;

public abstract interface OracleNodeTypeManager extends NodeTypeManager
{

   public abstract void refresh() throws RepositoryException;

   public abstract void registerXMLSchema(String uri, String url) throws AccessDeniedException, RepositoryException;

   public abstract void unregisterXMLSchema(String uri) throws AccessDeniedException, RepositoryException;
}
