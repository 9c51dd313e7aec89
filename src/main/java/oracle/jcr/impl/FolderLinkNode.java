/*
 * Exposes one folder link of a resource as a childless node at the resource's
 * jcr:content/oracle:links/oracle:folderlink[n]. The node is identified by three values: the
 * resource UUID held by the superclass, plus the link source UUID and link name kept here. The
 * Link itself is not stored. Each lookup scans the resource's folder-link list for an entry with a
 * matching source and name. The 1-based position of that entry becomes the same-name-sibling index
 * in the node's path, so the path follows the current list order. Property listing and path
 * resolution add four predefined link properties to what the superclass provides.
 */
package oracle.jcr.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import oracle.jcr.spi.Link;

/**
 * A folder link node: one oracle:folderlink child of a resource's oracle:links node,
 * identified by the link source and the link name.
 */
public class FolderLinkNode extends OracleNode
{

  /**
   * Uuid of the link source resource.
   */
  private String m_LinkSourceUUID;

  /**
   * Name of the folder link.
   */
  private String m_LinkName;

  /**
   * Construct a FolderLinkNode for a specific resource.
   */
  protected FolderLinkNode(OracleSessionImpl oracleSession, String resourceUUID, String linkSourceUUID, String linkName)
  {
    super(oracleSession, resourceUUID);
    // isSame calls equals on these fields directly, so both must be non-null.
    assert linkSourceUUID != null;
    assert linkName != null;
    m_LinkSourceUUID = linkSourceUUID;
    m_LinkName = linkName;
  }

  /**
   * {@inheritDoc}
   */
  public Node getParent() throws ItemNotFoundException, AccessDeniedException, RepositoryException
  {
    verifyValid();
    // The parent is the oracle:links node for the same resource, which matches the first part of
    // getItemPath.
    return createLinksNode(getResource());
  }

  /**
   * {@inheritDoc}
   */
  public boolean isSame(Item otherItem) throws RepositoryException
  {
    verifyValid();
    // Identity is the whole triple, so two links from the same source to this resource with
    // different names are different nodes.
    return otherItem != null &&
          otherItem instanceof FolderLinkNode &&
          ((FolderLinkNode) otherItem).getResourceUUID().equals(getResourceUUID()) &&
          ((FolderLinkNode) otherItem).m_LinkSourceUUID.equals(m_LinkSourceUUID) &&
          ((FolderLinkNode) otherItem).m_LinkName.equals(m_LinkName);
  }

  /**
   * {@inheritDoc}
   */
  public String toString()
  {
    return "FolderLinkNode-" + getOracleSession().getSessionID() + ':' +  getResourceUUID()
        + ':' + m_LinkSourceUUID + ':' + m_LinkName;
  }


  /**
   * {@inheritDoc}
   */
  protected Path getItemPath() throws RepositoryException
  {
    // Built in two steps: the resource path plus jcr:content/oracle:links, then an
    // oracle:folderlink segment with the index from getIndex. The second link in the list yields
    // .../jcr:content/oracle:links/oracle:folderlink[2].
    Path path = Path.createAbsolutePath(getResource().getPath(),
        new QName[] { QName.QNAME_JCRCONTENT, QName.QNAME_OJCRLINKS });
    return Path.createAbsolutePath(path, QName.QNAME_OJCRFOLDERLINK, getIndex());
  }

  /**
   * {@inheritDoc}
   */
  public QName getQName() throws RepositoryException
  {
    return QName.QNAME_OJCRFOLDERLINK;
  }

  /**
   * No children.
   */
  public NodeIterator getNodes() throws RepositoryException
  {
    verifyValid();
    return new OracleNodeIterator(Collections.EMPTY_LIST);
  }

  /**
   * Adds the four predefined folder link properties (ids 13 to 16).
   */
  public PropertyIterator getProperties() throws RepositoryException
  {
    verifyValid();
    // The inherited iterator is extended with the link properties instead of being replaced, so
    // superclass properties stay visible.
    OraclePropertyIterator iter = (OraclePropertyIterator) super.getProperties();
    ArrayList properties = new ArrayList(3);
    properties.add(createPredefinedProperty(this, PredefinedProperty.ID_OJCRLINKTYPE));
    properties.add(createPredefinedProperty(this, PredefinedProperty.ID_OJCRLINKSOURCE));
    properties.add(createPredefinedProperty(this, PredefinedProperty.ID_OJCRLINKTARGET));
    properties.add(createPredefinedProperty(this, PredefinedProperty.ID_OJCRLINKNAME));
    iter.add(properties);
    return iter;
  }

  /**
   * {@inheritDoc}
   */
  public int getIndex() throws RepositoryException
  {
    verifyValid();
    // Zero means not found, because valid positions start at 1.
    int index = 0;
    List links = getResource().getFolderLinks();
    for (int i = 0; i < links.size(); i++)
    {
      Link link = (Link) links.get(i);
      // Every folder link listed for this resource must have it as target, so matching only needs
      // the source UUID and the name.
      assert link.getLinkTargetUUID().equals(getResourceUUID());
      if (link.getLinkSourceUUID().equals(m_LinkSourceUUID)
          && link.getLinkName().equals(m_LinkName))
      {
        index = i + 1; // JCR indices are 1-based
        break;
      }
    }
    // No match means the resource's current folder links no longer contain this source and name.
    // That is reported as an unchecked IllegalStateException, not a RepositoryException.
    if (index == 0)
    {
      throw new IllegalStateException("Unable to determine index");
    }
    return index;
  }

  /**
   * {@inheritDoc}
   */
  public boolean hasNodes() throws RepositoryException
  {
    verifyValid();
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public NodeType getPrimaryNodeType() throws RepositoryException
  {
    verifyValid();
    return getOracleSession().getOracleWorkspace().getOracleNodeTypeManager()
        .getNodeType(QName.QNAME_OJCRLINKPROPERTIES);
  }

  /**
   * In addition to normal behavior, resolves the predefined folder link properties.
   */
  protected OracleItem getDescendantItem(Path relPath, boolean propertyOnly)
      throws RepositoryException
  {
    Path.QNameSegment qnameSegment = (Path.QNameSegment) relPath.firstSegment();
    QName qname = qnameSegment.getQName();
    int index = qnameSegment.getIndex();

    // The superclass is tried first. The predefined link properties are only a fallback when it
    // returns null.
    OracleItem item = super.getDescendantItem(relPath, propertyOnly);
    if (item == null)
    {
      // Only index 1 is accepted because each predefined property occurs once; a segment with
      // index 2 leaves the result null.
      if (index == 1)
      {
        Object obj = PredefinedProperty.PROPERTY_IDS_BY_QNAME.get(qname);
        if (obj != null)
        {
          byte id = ((Byte) obj).byteValue();
          switch (id)
          {
            // folder link properties
            case PredefinedProperty.ID_OJCRLINKTYPE:
            case PredefinedProperty.ID_OJCRLINKSOURCE:
            case PredefinedProperty.ID_OJCRLINKTARGET:
            case PredefinedProperty.ID_OJCRLINKNAME:
              // The first segment selects the property, and the remaining segments, subPath(1),
              // are resolved from that property.
              item = createPredefinedProperty(this, id).resolveItem(relPath.subPath(1), propertyOnly);
              break;
            // Other predefined ids do not belong to a folder link and leave the result null.
            default:
              break;
          }
        }
      }
    }
    return item;
  }

  /**
   * {@inheritDoc}
   */
  protected boolean hasSameNameSiblings() throws RepositoryException
  {
    // Every folder link of the resource shares the name oracle:folderlink, so two or more links
    // make them same-name siblings.
    return getResource().getFolderLinks().size() > 1;
  }

  /**
   * Get the link.
   *
   * @return the link (never null).
   */
  protected Link getLink() throws RepositoryException
  {
    // Uses the same scan as getIndex but returns the matching Link instead of its position.
    Link link = null;
    List links = getResource().getFolderLinks();
    for (int i = 0; i < links.size(); i++)
    {
      Link testLink = (Link) links.get(i);
      assert testLink.getLinkTargetUUID().equals(getResourceUUID());
      if (testLink.getLinkSourceUUID().equals(m_LinkSourceUUID)
          && testLink.getLinkName().equals(m_LinkName))
      {
        link = testLink;
        break;
      }
    }
    // As in getIndex, a missing link surfaces as IllegalStateException, which is why the result is
    // never null.
    if (link == null)
    {
      throw new IllegalStateException("Unable to determine link");
    }
    return link;
  }

}
