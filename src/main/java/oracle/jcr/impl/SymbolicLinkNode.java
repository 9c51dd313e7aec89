package oracle.jcr.impl;

import java.util.Collections;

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
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.VersionException;

import oracle.jcr.spi.Resource;

/**
 * Implementation of a symbolic link node
 * 
 * 
 */
public class SymbolicLinkNode extends OracleNode {

	/**
	 * Only the resource UUID is kept; the resource is looked up again through getResource on each
	 * call.
	 */
	protected SymbolicLinkNode(
			OracleSessionImpl session,
			String resourceUUID
			) {
		super(session, resourceUUID);
	}

	/**
	 * Return the parent item of this item. If called on the root node (/), this
	 * method should throw an ItemNotFoundException.
	 * 
	 * @return the parent item of this item.
	 * @throws ItemNotFoundException
	 *             if this <code>Item</code> is the root node and therefore
	 *             has no parent.
	 * @throws AccessDeniedException
	 *             if the current session does not have read access to the
	 *             parent.
	 * @throws RepositoryException
	 *             if another error occurs.
	 * @see Item#getParent()
	 */

	@Override
	public Node getParent() throws ItemNotFoundException, AccessDeniedException, RepositoryException {
		verifyValid();
		Resource resource = getResource();
		// The parent is resolved through the session's transient layer instead of being read from
		// the resource.
		Resource parentResource = getOracleSession().getTransientLayer().getParentResource(resource);
		return createHierarchyNode(parentResource);
	}
	
	/**
	 * Returns true if the node referred to by otherItem is the same as this and
	 * thus an item can be expected to have at most one representation within a
	 * workspace.
	 * 
	 * @param otherItem
	 *            the <code>Item</code> to be checked.
	 * @return true if this <code>Item</code> object and the one supplied
	 *         represent the same actual repository item, false otherwise.
	 * @throws RepositoryException
	 *             if an error occurs.
	 * @see Item#isSame(Item)
	 */
	@Override
	public boolean isSame(Item	otherItem) throws RepositoryException {
		verifyValid();
		// Identity is the parent plus the last path name, not the UUID, so two links match only
		// when both parents match and the names are equal. Both getParent calls can throw.
		return (otherItem != null
				&& otherItem instanceof SymbolicLinkNode
				&& otherItem.getParent().isSame(getParent())
				&& ((OracleItem)otherItem).getQName().equals(getQName())
				);
	}
	
	/**
	 * Validates all modifications on this Item (or its descendants) and persists
	 * all changes.
	 * 
	 * @throws javax.jcr.AccessDeniedException
	 *             if any of the changes to be persisted would violate the
	 *             access privileges of the <code>Session</code> instance.
	 *             Please note that this can also result from changes that were
	 *             made via {@link javax.jcr.Workspace} methods or methods of
	 *             {@link javax.jcr.version.Version Version} objects.
	 * @throws javax.jcr.ItemExistsException
	 *             if any of the changes to be persisted would result in the
	 *             creation of a same-name node in an illegal location.
	 * @throws javax.jcr.nodetype.ConstraintViolationException
	 *             if any of the changes to be persisted would violate a node
	 *             type constraint.
	 * @throws javax.jcr.InvalidItemStateException
	 *             if any of the changes to be persisted conflict with changes
	 *             made (and persisted) since this session was started or the
	 *             last refresh whichever later.
	 * @throws javax.jcr.ReferentialIntegrityException
	 *             if any of the changes to be persisted would cause a
	 *             remaining <code>REFERENCE</code> to point to a non-existent
	 *             node.
	 * @throws VersionException
	 *             if any of the changes to be persisted would violate a
	 *             versioning constraint.
	 * @throws LockException
	 *             if any of the changes to be persisted would change a locked
	 *             node.
	 * @throws javax.jcr.nodetype.NoSuchNodeTypeException
	 *             if any of the changes to be persisted would add or change a
	 *             node so that its node type does not exist, or would change
	 *             the definition of the node type of a node so as to conflict
	 *             with an existing node.
	 * @throws RepositoryException
	 *             if another error occurs.
	 * @see javax.jcr.Item#save()
	 */
	@Override
	public void save() throws AccessDeniedException, ItemExistsException,
	ConstraintViolationException, InvalidItemStateException,
	ReferentialIntegrityException, VersionException, LockException,
	NoSuchNodeTypeException, RepositoryException {
		verifyValid();
		// Only this link's resource is passed to the transient layer for saving.
		getOracleSession().getTransientLayer().save(getResource());
	}

	/**
	 * Restores this node to the last state this node saw when a successful save
	 * occurred. The only difference is that a refresh unconditionally reverts
	 * the node; an undo merges with existing updates, keeping the latter if no
	 * conflict occurs.
	 * 
	 * @param keepChanges
	 *            - if true then modifications made to this <code>Node</code>
	 *            or any of its descendants are preserved; otherwise they are
	 *            discarded
	 * @throws InvalidItemStateException
	 *             if this session is closed.
	 * @throws RepositoryException
	 *             if another error occurs.
	 * 
	 * @see Item#refresh(boolean)
	 */
	@Override
	public void refresh(boolean keepChanges) throws InvalidItemStateException,
	RepositoryException {
		verifyValid();
		// keepChanges is handed through unchanged; the transient layer decides what is reverted.
		getOracleSession().getTransientLayer().refresh(getResource(), keepChanges);
		
	}
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Includes the session ID, so the same link seen from two sessions prints differently.
        return "SymbolicLinkNode-"+getOracleSession().getSessionID()+":"+getResourceUUID();
    }
    /**
     * @see oracle.jcr.impl.OracleItem#getItemPath()
     */
   	protected Path getItemPath() throws RepositoryException {
	    	return getResource().getPath();
	    }
	
	@Override
	public QName getQName() throws RepositoryException {
		// The name is the last segment of the resource path, e.g. "b" for /a/b.
		return getResource().getPath().lastSegmentQName();
	}

	/**
	 * Gets an iterator over the child nodes of this node.
	 * 
	 * @return A <code>NodeIterator</code> over all child <code>Nodes</code>
	 *         of this node.
	 * @throws RepositoryException
	 *             if an error occurs.
	 * @see javax.jcr.Node#getNodes()
	 */
	@Override
	public NodeIterator getNodes() throws RepositoryException {
		verifyValid();
		// A link never has child nodes; this matches hasNodes always returning false.
		return new OracleNodeIterator(Collections.<Node>emptyList());
	}
	
	/**
	 * Gets an iterator over all child properties of this node, including the
	 * link target property if a target is set.
	 * 
	 * @return a <code>PropertyIterator</code>.
	 * @throws RepositoryException
	 *             if an error occurs.
	 * @see Node#getProperties()
	 */	
	@Override
	public PropertyIterator getProperties() throws RepositoryException {
		verifyValid();
		Resource resource = getResource();
		// The cast requires the superclass to return an OraclePropertyIterator so that extra
		// entries can be appended.
		OraclePropertyIterator iter = (OraclePropertyIterator) super.getProperties();
		// jcr:content is listed as a predefined property only while a target is set; without a
		// target only the ordinary properties appear.
		if ( resource.getTarget() != null ) {
			iter.add(Collections.singletonList(createPredefinedProperty(resource, PredefinedProperty.ID_JCRCONTENT)));
		}
		return iter;
	}

	/**
	 * Since a symbolic link cannot have children, always returns false.
	 * 
	 * @see Node#hasNodes()
	 * @return false; never true.
	 */
	@Override
	public boolean hasNodes() throws RepositoryException {
		verifyValid();
		return false;
	}

	/**
	 * <p>
	 * Returns the node type of this node.
	 * 
	 * @return an OracleNodeType
	 * @throws RepositoryException
	 *             if an error occurs.
	 * @see javax.jcr.Node#getPrimaryNodeType()
	 */
	@Override
	public NodeType getPrimaryNodeType() throws RepositoryException {
		verifyValid();
		// The type is fixed and does not depend on the resource.
		return getOracleSession().getOracleWorkspace().getOracleNodeTypeManager().getNodeType(QName.QNAME_OJCRSYMBOLICLINK);
	}

    // ------------------------------------------------------------------------
    // Methods to get descendant items also allowing virtual items
    // ------------------------------------------------------------------------

	/**
	 * Get the descendant item of this node, falling back to the link target
	 * property for jcr:content.
	 * @param relPath path to the item from this node
	 * @param propertyOnly whether only a property is looked for
	 * @return the descendant item or null if it could not be found
	 * @throws RepositoryException
	 * @see Path
	 */
	@Override
	protected OracleItem getDescendantItem(Path relPath, boolean propertyOnly) throws RepositoryException {

		// See if this is the jcr:content or a property we don't have
		Path.QNameSegment	qnameSegment = (Path.QNameSegment) relPath.firstSegment();
		// The cast requires the first segment to be a name segment; any other kind of segment
		// throws ClassCastException.
		QName qname = qnameSegment.getQName();
		// Index 1 means jcr:content and jcr:content[1] both reach the target, but jcr:content[2]
		// does not.
		int	  index = qnameSegment.getIndex();

		// The regular lookup runs first, so an item it finds takes precedence over the link
		// target.
		OracleItem	item = super.getDescendantItem(relPath, propertyOnly);
		if ( item == null
				&& index == 1
				&& qname.equals(QName.QNAME_JCRCONTENT)
				&& getResource().getTarget() != null
				) {
			// Return a property for the link target
			item =  createPredefinedProperty(getResource(), PredefinedProperty.ID_JCRCONTENT).resolveItem(relPath.subPath(1), propertyOnly);
		}
		return item;
	}

	@Override
	protected OracleProperty setProperty( OracleProperty.UpdateContext context ) throws RepositoryException {
		// A null result means the superclass did not handle this property name.
		OracleProperty	property = super.setProperty(context);
        if ( property == null ) {
			QName	qname = context.getQName();
	    	if ( qname.equals(QName.QNAME_JCRCONTENT)) {
	    		Resource resource = getResource();
	    		// Only the first value is used: extra values are dropped, and an empty list throws
	    		// IndexOutOfBoundsException.
	    		OracleValue value = (OracleValue) context.getValues().get(0);
	    		// The target is stored as the value's string form, so the value must be
	    		// convertible to STRING.
	    		resource.setTarget(value.getString());
	    		property = createPredefinedProperty(resource, PredefinedProperty.ID_JCRCONTENT);
	    	}
        }
    	// Null when the name is neither handled by the superclass nor jcr:content.
    	return property;
	}
}
