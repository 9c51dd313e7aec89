package oracle.jcr.impl;

import java.util.Collection;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import oracle.jcr.spi.Resource;
import oracle.jcr.spi.ResourceNodePath;
import oracle.jcr.spi.ResourceNodePathIterator;

/**
 * Provides an iterator over nodes. Resources and resource node paths
 * reached in the iteration are turned into their associated nodes.
 *
 * @see 	javax.jcr.NodeIterator
 * 
 */
public class OracleNodeIterator extends OracleRangeIterator
  implements NodeIterator
{
  /**
  * Creates an implementation of a node iterator.
  *
  * @param collection the collection iterated by the iterator.
  */
  public OracleNodeIterator(Collection collection)
  { super(collection); }

  /**
   * Creates an implementation of a node iterator.
   *
   * @param riter the resource iterator.
   */
  protected OracleNodeIterator(ResourceIterator riter)
  { super(riter); }

  /**
   * Creates an implementation of a node iterator.
   *
   * @param rpiter the resource node path iterator.
   */
  public OracleNodeIterator(ResourceNodePathIterator rpiter)
  { super(rpiter); }

  /**
   * Obtains the next object in the iteration.
   *
   * @return the object.
   * @see java.util.Iterator#next()
   */
  public Object next() { 
    // Elements that are neither Resource nor ResourceNodePath, such as nodes from a plain
    // collection, are returned unchanged.
    Object next = super.next();
    // Construct the associated node interface.
    if (next instanceof Resource) {
      Resource resource = (Resource)next;
      next = OracleItem.createHierarchyNode(resource);
    }
    // Construct the associated node interface,
    // possibly through the transient layer for
    // session-specific requests.
    else if (next instanceof ResourceNodePath) { 
      ResourceNodePath resourceNodePath =
        (ResourceNodePath)next;

      OracleSessionImpl session =
        resourceNodePath.getNodePath().getSession();

      try {
        // The session comes from the node path itself, not from this iterator, so each path
        // resolves through its own session's transient layer.
        next = session.getTransientLayer().getNode(resourceNodePath);
      }
      catch (RepositoryException re) {
        // Iterator.next cannot declare checked exceptions, so the RepositoryException is wrapped.
        // The caller sees a RuntimeException whose cause is the original.
        throw new RuntimeException(re);
      }
    }

    return next;
  }

  /**
  * Obtains the next node in the iteration.
  *
  * @return the node.
  * @see javax.jcr.NodeIterator#nextNode()
  */
  public Node nextNode()
  { return (Node)next(); }
}
