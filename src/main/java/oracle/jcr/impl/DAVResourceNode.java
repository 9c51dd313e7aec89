/*
 * Presents a repository resource, identified by its UUID, as a JCR node. Its parent, save and
 * refresh go through the session's transient layer. Its path and name come from the resource's own
 * path. It reports exactly one child, the content node built from the same resource, and adds a
 * UUID property, plus a creation property when the resource has a creation date. Path lookups try
 * the superclass first, then the content child, then the UUID and predefined properties.
 * References come from the resource's folder links, and moves into a folder node go through the
 * transient layer's relink.
 */
package oracle.jcr.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Item;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyIterator;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.version.VersionException;

import oracle.jcr.spi.Link;
import oracle.jcr.spi.Resource;

public abstract class DAVResourceNode extends OracleNode 
{
    /**
     * Only the session and UUID are kept; the methods below call getResource() each time instead
     * of holding a Resource field.
     */
    protected DAVResourceNode(OracleSessionImpl session, String resourceUUID)
    {
        super(session, resourceUUID);
    }

    public Node getParent()
        throws ItemNotFoundException, AccessDeniedException, RepositoryException
    {
        verifyValid();

        Resource  resource = getResource();
        // The parent is looked up by the transient layer rather than derived from the resource
        // path, and is then wrapped by createHierarchyNode.
        Resource  parentResource = getOracleSession().getTransientLayer()
            .getParentResource(resource);

        return createHierarchyNode(parentResource);
    }

    public boolean isSame(Item otherItem) throws RepositoryException
    {
        verifyValid();
        // Sameness rests only on the resource UUID and the DAVResourceNode type, so the content
        // node of the same resource is never the same item as this node.
        return (otherItem != null) &&
            (otherItem instanceof DAVResourceNode) &&
            ((DAVResourceNode) otherItem).getResourceUUID()
            .equals(getResourceUUID());
    }

    public void save()
        throws AccessDeniedException, ItemExistsException, ConstraintViolationException, 
        InvalidItemStateException, ReferentialIntegrityException, VersionException, 
        LockException, NoSuchNodeTypeException, RepositoryException
    {
        verifyValid();
        // Only this node's resource is passed to the transient layer's save.
        getOracleSession().getTransientLayer().save(getResource());
    }

    public void refresh(boolean keepChanges)
        throws InvalidItemStateException, RepositoryException
    {
        verifyValid();
        getOracleSession().getTransientLayer()
            .refresh(getResource(), keepChanges);
    }

    /**
     * The path is taken straight from the resource, so it needs no walk up through parents.
     */
    protected Path getItemPath() throws RepositoryException
    {
        Resource resource = getResource();
        return resource.getPath();
    }
    
    public QName getQName() throws RepositoryException
    {
        Resource resource = getResource();
        Path resourcePath = resource.getPath();
        // The name is the last segment of the resource path, read without a verifyValid check.
        return resourcePath.lastSegmentQName();
    }

    public NodeIterator getNodes() throws RepositoryException
    {
        verifyValid();
        // The iterator always holds a single child, the content node, which is why hasNodes
        // returns true unconditionally.
        return new OracleNodeIterator(Collections.singletonList(
                createContentNode(getResource())));
    }

    public PropertyIterator getProperties() throws RepositoryException
    {
        verifyValid();

        Resource resource = getResource();
        // Superclass properties come first, and the UUID and creation properties are appended to
        // the same iterator after them.
        OraclePropertyIterator iter = (OraclePropertyIterator) super.getProperties();
        List properties = new ArrayList();

        properties.add(createUUIDProperty(this));

        /**
         * Hard coded property
         */

        if (resource.getCreationDate() != null)
        {
            // getDescendantItem applies the same creation-date test, so listing and path lookup
            // agree on whether this property exists.
            properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_JCRCREATED));
        }

        iter.add(properties);

        return iter;
    }

    public String getUUID()
        throws UnsupportedRepositoryOperationException, RepositoryException
    {
        verifyValid();
        return getResourceUUID();
    }

    public PropertyIterator getReferences() throws RepositoryException
    {
        verifyValid();

        // Each folder link of the resource yields one property, read from a folder-link node built
        // for that link; a resource with no links gives an empty iterator.
        List properties = new ArrayList();

        Resource resource = getResource();
        for (Iterator iter = resource.getFolderLinks().iterator(); iter.hasNext();) {
            Link folderLink = (Link)iter.next();
            OracleNode folderLinkNode = createFolderLinkNode(resource, folderLink);
            properties.add(createPredefinedProperty(folderLinkNode, PredefinedProperty.ID_OJCRLINKTARGET));
        }
        
        return new OraclePropertyIterator(properties);
    }

    public boolean hasNodes() throws RepositoryException
    {
        verifyValid();
        return true;
    }

    protected OracleItem getDescendantItem(Path relPath,
                                           boolean propertyOnly)
        throws RepositoryException
    {
        // The first segment is cast to a name segment, so a path starting with any other segment
        // kind raises ClassCastException.
        Path.QNameSegment qnameSegment =
	    (Path.QNameSegment) relPath.firstSegment();
        QName qname = qnameSegment.getQName();
        int index = qnameSegment.getIndex();

        OracleItem item = super.getDescendantItem(relPath, propertyOnly);

        // The fallbacks run when nothing, or only a property, was found, unless the path is a
        // single segment and only a property is wanted. For example, "jcr:content/x" (size 2) goes
        // on to resolve "x" under the content node.
        if ((item == null || item instanceof OracleProperty) && 
            (relPath.size() != 1 || !propertyOnly))
        {
            // Only index 1 counts, so jcr:content[2] falls through and stays null.
            if (qname.equals(QName.QNAME_JCRCONTENT) && index == 1)
            {
                OracleNode contentNode = createContentNode(getResource());
                item = contentNode.resolveItem(relPath.subPath(1),
                                               propertyOnly);
            }
        }

        // Properties have no same-name siblings, so only index 1 can name one.
        if (item == null && index == 1)
        {
            if (qname.equals(QName.QNAME_JCRUUID))
            {
                item = createUUIDProperty(this).resolveItem(relPath.subPath(1),
                                                            propertyOnly);
            }
            else
            {
                Object predefinedPropID = PredefinedProperty
                    .PROPERTY_IDS_BY_QNAME.get(qname);
                if (predefinedPropID != null)
                {
                    Resource resource = getResource();
                    boolean exists = false;
                    // Only ID_JCRCREATED is handled; any other predefined ID leaves exists false
                    // and the item null.
                    switch (((Byte) predefinedPropID).byteValue())
                    {

                    case PredefinedProperty.ID_JCRCREATED:
                        exists = resource.getCreationDate() != null; 
                        break;
                    }
                
                    if (exists)
                    {
                        OracleProperty property = createPredefinedProperty
                            (resource, ((Byte) predefinedPropID).byteValue());
                        
                        item = property.resolveItem(relPath.subPath(1),
                                                    propertyOnly);
                    }
                }
            }
        }

        return item;
    }

    protected boolean relink(OracleNode destNode, QName destBindingName) 
        throws RepositoryException 
    {
        // The superclass gets the first chance; only an unhandled move is checked for a folder
        // destination and then handed to the transient layer under destBindingName.
        boolean handled = super.relink(destNode, destBindingName);
        if (!handled) {
            if (!(destNode instanceof FolderNode)) {
                throw ExceptionFactory.constraintViolation(
                    "Unable to move node: " + destNode.getPath() + " not an nt:folder");
            }
            Resource srcResource = getResource();
            Resource destResource = destNode.getResource();
            getOracleSession().getTransientLayer().relinkResource(srcResource, destResource, destBindingName);
            handled = true;
        }
        return handled;
    }
}
