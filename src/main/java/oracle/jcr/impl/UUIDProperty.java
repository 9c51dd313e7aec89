package oracle.jcr.impl;

import javax.jcr.AccessDeniedException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;

/**
 * Implementation of a single valued UUID property
 * 
 * 
 */
public class UUIDProperty extends OracleProperty {
	/**
	 * The owning node; the parent, path and value are all taken from it.
	 */
	private final OracleNode m_Node;

	/**
	 * Construct the jcr:uuid property of the given node.
	 * 
	 * @param node the node owning this property, must be non-null
	 */
	protected UUIDProperty(OracleNode node) {
		// Shares the session and resource UUID of the owning node.
		super(node.getOracleSession(), node.getResourceUUID());
		m_Node = node;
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
		return m_Node;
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
	public boolean isSame(Item otherItem) throws RepositoryException {
		verifyValid();
		// Two UUID properties are the same exactly when their owning nodes are the same.
		return (otherItem != null
				&& otherItem instanceof UUIDProperty
				&& ((UUIDProperty) otherItem).m_Node.isSame(m_Node));
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return "UUIDProperty-"+m_Node.toString();
	}

	/**
     * @see oracle.jcr.impl.OracleItem#getItemPath()
     */
	@Override
   	protected Path getItemPath() throws RepositoryException {
		verifyValid();
		// The path is the node's path plus jcr:uuid at index 1, e.g. /a/b becomes /a/b/jcr:uuid.
		return Path.createAbsolutePath(m_Node.getItemPath(), QName.QNAME_JCRUUID, 1);
    }

	@Override
    public QName getQName() throws RepositoryException {
	    	return QName.QNAME_JCRUUID;
	    }
	
	@Override
	public Value getValue() throws ValueFormatException, RepositoryException {
		verifyValid();
		// A new value is created from the node's current UUID on every call.
		return getOracleSession().getValueFactory().createValue(m_Node.getUUID());
	}

	@Override
	public String getString() throws ValueFormatException, RepositoryException {
		verifyValid();
		return m_Node.getUUID();
	}

	/**
	 * @see javax.jcr.Property#getLength()
	 */
	@Override
	public long getLength() throws ValueFormatException, RepositoryException {
		verifyValid();
		// The length is the character count of the UUID string.
		return m_Node.getUUID().length();
	}

	@Override
	public int getType() throws RepositoryException {
		verifyValid();
		// Reported as STRING, not REFERENCE.
		return PropertyType.STRING;
	}

	/**
	 * Always returns false, representing the fact that this is a single value
	 * property.
	 * 
	 * @see javax.jcr.Property#isMultiple()
	 */
	@Override
	public Boolean isMultiple() throws RepositoryException {
		// Always FALSE; this property holds exactly one value.
		return Boolean.FALSE;
	}
}
