/*
 * Exposes the oracle:links node under a resource's jcr:content, with one folder link node child
 * per entry in the resource's folder-link list. Nothing is cached: child listing, hasNodes and
 * path lookups each read that list from the resource again, so they follow its current contents
 * and order. Identity depends only on the resource UUID.
 */
package oracle.jcr.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import oracle.jcr.spi.Link;
import oracle.jcr.spi.Resource;

/**
 * The oracle:links child of a resource's jcr:content node. Its children are the
 * folder link nodes of the resource.
 */
public class LinksNode extends OracleNode
{

  /**
   * Construct a LinksNode for a specific parent resource.
   */
  protected LinksNode(OracleSessionImpl oracleSession, String resourceId)
  {
    super(oracleSession, resourceId);
  }

  /**
   * {@inheritDoc}
   */
  public Node getParent() throws ItemNotFoundException, AccessDeniedException, RepositoryException
  {
    verifyValid();
    // The parent is the jcr:content node of the same resource, matching the path built in
    // getItemPath.
    return createContentNode(getResource());
  }

  /**
   * {@inheritDoc}
   */
  public boolean isSame(Item otherItem) throws RepositoryException
  {
    verifyValid();
    // Only the resource UUID is compared because this node carries no other identifying state.
    return otherItem != null &&
          otherItem instanceof LinksNode &&
          ((LinksNode) otherItem).getResourceUUID().equals(getResourceUUID());
  }

  /**
   * {@inheritDoc}
   */
  public String toString()
  {
    return "LinksNode-" + getOracleSession().getSessionID() + ':' +  getResourceUUID();
  }


  /**
   * {@inheritDoc}
   */
  protected Path getItemPath() throws RepositoryException
  {
    return Path.createAbsolutePath(getResource().getPath(),
        new QName[] { QName.QNAME_JCRCONTENT, QName.QNAME_OJCRLINKS });
  }

  /**
   * {@inheritDoc}
   */
  public QName getQName() throws RepositoryException
  {
    return QName.QNAME_OJCRLINKS;
  }

  /**
   * Return oracle folder link nodes as children.
   */
  public NodeIterator getNodes() throws RepositoryException
  {
    verifyValid();
    ArrayList nodes = new ArrayList();
    Resource resource = getResource();
    // Children come out in list order, so the n-th child reports index n, since
    // FolderLinkNode.getIndex searches the same list.
    Iterator iter = (resource.getFolderLinks()).iterator();
    while (iter.hasNext())
    {
      Link link = (Link) iter.next();
      nodes.add(createFolderLinkNode(resource, link));
    }
    return new OracleNodeIterator(nodes);
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasNodes() throws RepositoryException
  {
    verifyValid();
    // True exactly when the list that getNodes walks is non-empty.
    return getResource().getFolderLinks().size() > 0;
  }

  /**
   * {@inheritDoc}
   */
  public NodeType getPrimaryNodeType() throws RepositoryException
  {
    verifyValid();
    return getOracleSession().getOracleWorkspace().getOracleNodeTypeManager()
        .getNodeType(QName.QNAME_OJCRLINKS);
  }

  /**
   * In addition to normal behavior, we accept folder link path queries of the form
   * "oracle:folderlink[#]".
   */
  protected OracleItem getDescendantItem(Path relPath, boolean propertyOnly)
      throws RepositoryException
  {
    Path.QNameSegment qnameSegment = (Path.QNameSegment) relPath.firstSegment();
    QName qname = qnameSegment.getQName();
    int index = qnameSegment.getIndex();

    OracleItem item = super.getDescendantItem(relPath, propertyOnly);
    // Skipped for a one-segment property-only lookup, because a folder link is a node. It still
    // runs when the superclass returned a property, so an in-range folder link replaces that
    // result.
    if ((item == null || item instanceof OracleProperty)
      && !(relPath.size() == 1 && propertyOnly))
    {
      Resource resource = getResource();
      if (qname.equals(QName.QNAME_OJCRFOLDERLINK))
      {
        List links = resource.getFolderLinks();
        // With three links, oracle:folderlink[2] maps to links.get(1). oracle:folderlink[4] is out
        // of range, so the superclass result is kept.
        if (index <= links.size())
        {
          Link link = (Link) links.get(index - 1); // index is 1-based
          // The remaining segments after the folder link segment are resolved from the new folder
          // link node, which is how paths reach its predefined properties.
          item = createFolderLinkNode(resource, link)
            .resolveItem(relPath.subPath(1), propertyOnly);
        }
      }
    }
    return item;
  }
}
