package oracle.jcr.impl;

import java.util.ArrayList;

import javax.jcr.NodeIterator;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import oracle.jcr.impl.nodetype.OracleNodeType;
import oracle.jcr.spi.Resource;

/**
 * A node backed by a folder resource.
 */
public class FolderNode extends DAVResourceNode
{

  /**
   * Construct a FolderNode.
   *
   * @param oracleSession the session object to which it belongs.
   * @param uuid the uuid of the folder resource.
   */
  protected FolderNode(OracleSessionImpl oracleSession, String uuid)
  {
    super(oracleSession, uuid);
  }

  /**
   * {@inheritDoc}
   */
  public boolean isModified()
  {
    verifyValidUnchecked();
    boolean b = false;
    try
    {
      Resource resource = getResource();
      TransientLayer tl = getOracleSession().getTransientLayer();
      // Membership changes are checked only for resources that already have a persistent path. A
      // resource with no persistent path skips that check.
      b = super.isModified()
        || (resource.getPersistentPath() != null && tl.folderMembersChanged(resource));
    }
    catch (Exception e)
    {
      // isModified cannot throw checked exceptions. Runtime exceptions pass through unchanged, and
      // any others are wrapped.
      if (e instanceof RuntimeException) throw (RuntimeException)e;
      else throw new RuntimeException(e);
    }
    return b;
  }

  /**
   * {@inheritDoc}
   */
  public String toString()
  {
    return "Folder-" + getOracleSession().getSessionID() + ':' + getResourceUUID();
  }

  /**
   * As a folder, we return transient resources created as children.
   */
  public NodeIterator getNodes() throws RepositoryException
  {
    verifyValid();
    OracleNodeIterator iter = (OracleNodeIterator) super.getNodes();
    // Child resources from the transient layer are appended after the superclass nodes.
    iter.add(new OracleNodeIterator(getOracleSession().getTransientLayer().getChildResources(getResource())));
    return iter;
  }

  /**
   * {@inheritDoc}
   */
  public PropertyIterator getReferences() throws RepositoryException
  {
    verifyValid();
    OracleSessionImpl session = getOracleSession();
    Resource resource = getResource();
    OraclePropertyIterator iter = (OraclePropertyIterator) super.getReferences();
    ArrayList properties = new ArrayList();
    ResourceIterator iter2 = session.getTransientLayer().getChildResources(resource);
    while (iter2.hasNext())
    {
      Resource child = iter2.nextResource();
      // Only file and folder children count. For each one, the reference is the oracle:linksource
      // property of a folder link whose target is the child, whose source is this folder, and
      // whose name is the child's last path segment. Other resource types add nothing.
      switch (child.getType())
      {
        case Resource.TYPE_FOLDER:
        case Resource.TYPE_FILE:
          OracleNode folderLink = createFolderLinkNode(session, child.getUUID(), getUUID(),
              child.getPath().lastSegmentQName().getName(session));
          properties.add(createPredefinedProperty(folderLink, PredefinedProperty.ID_OJCRLINKSOURCE));
          break;
        default:
          break;
      }
    }
    iter.add(properties);
    return iter;
  }

  /**
   * {@inheritDoc}
   */
  public NodeType getPrimaryNodeType() throws RepositoryException
  {
    verifyValid();
    return getOracleSession().getOracleWorkspace().getOracleNodeTypeManager()
        .getNodeType(QName.QNAME_NTFOLDER);
  }

  /**
   * In addition to normal behavior, resolves child resources of the folder.
   */
  protected OracleItem getDescendantItem(Path relPath, boolean propertyOnly)
      throws RepositoryException
  {
    Path.QNameSegment qnameSegment = (Path.QNameSegment) relPath.firstSegment();
    QName qname = qnameSegment.getQName();
    int index = qnameSegment.getIndex();

    OracleItem item = super.getDescendantItem(relPath, propertyOnly);
    // A resource lookup is tried when the superclass found nothing or found only a property. It is
    // skipped for a single-segment path where only a property is wanted.
    if ((item == null || item instanceof OracleProperty)
      && !(relPath.size() == 1 && propertyOnly))
    {
      // Resolve the leading resource segments through the transient layer.
      Path resourcePath = relPath.resourceSubPath();
      int resourcePathSize = resourcePath.size();
      // With no leading resource segments, the superclass result is kept.
      if (resourcePathSize > 0)
      {
        TransientLayer tl = getOracleSession().getTransientLayer();
        Resource resource = tl.getResourceByRelativePath(getResource(), resourcePath);
        // Segments after the resource path are resolved from the node of the resource found.
        item = createHierarchyNode(resource).resolveItem(relPath.subPath(resourcePathSize),
            propertyOnly);
      }
    }
    return item;
  }

  /**
   * Creates a child file, folder or symbolic link resource when the superclass
   * did not handle the request.
   *
   * @param context the update context describing the new node.
   * @return the new node, or null if it could not be created.
   */
  public OracleNode addChildNode(UpdateContext context) throws RepositoryException
  {
    OracleNode node = super.addChildNode(context);
    if (node == null)
    {
      OracleNodeType nodeType = (OracleNodeType) context.getNodeType();
      QName nodeTypeQName = nodeType.getQName();
      Resource parentResource = getResource();
      Resource child = null;
      // Only nt:file, nt:folder and oracle:symboliclink are created here. Any other type leaves
      // node null.
      if (nodeTypeQName.equals(QName.QNAME_NTFILE))
      {
        child = getOracleSession().getTransientLayer().createResource(Resource.TYPE_FILE,
            parentResource, context.getQName());
      }
      else if (nodeTypeQName.equals(QName.QNAME_NTFOLDER))
      {
        child = getOracleSession().getTransientLayer().createResource(Resource.TYPE_FOLDER,
            parentResource, context.getQName());
      }
      else if (nodeTypeQName.equals(QName.QNAME_OJCRSYMBOLICLINK))
      {
        child = getOracleSession().getTransientLayer().createResource(Resource.TYPE_SYMBOLICLINK,
            parentResource, context.getQName());
      }
      if (child != null) // otherwise we didn't know how to create it
      {
        node =  OracleItem.createHierarchyNode(child);
      }
    }
    return node;
  }

  /**
   * Delete a child from a folder.
   *
   * @param node the child node to remove.
   * @param context the update context.
   * @return true if the removal was handled.
   */
  protected boolean removeChildNode(OracleNode node, UpdateContext context) throws RepositoryException
  {
    boolean handled = super.removeChildNode(node, context);
    if (!handled)
    {
      OracleNodeType nodeType = (OracleNodeType) node.getPrimaryNodeType();
      QName nodeTypeQName = nodeType.getQName();
      // Removal of these three types unlinks the child's resource in the transient layer and
      // reports the request as handled.
      if (nodeTypeQName.equals(QName.QNAME_NTFILE)
      || nodeTypeQName.equals(QName.QNAME_NTFOLDER)
      || nodeTypeQName.equals(QName.QNAME_OJCRSYMBOLICLINK))
      {
        Resource resource = node.getResource();
        getOracleSession().getTransientLayer().unlinkResource(resource);
        handled = true;
      }
    }
    return handled;
  }

}
