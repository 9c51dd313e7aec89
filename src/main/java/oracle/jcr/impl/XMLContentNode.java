package oracle.jcr.impl;

import java.util.Collections;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import oracle.jcr.spi.Resource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the XML content node
 * 
 * 
 */
public class XMLContentNode extends OracleNode {

	/**
	 * Only the resource UUID is kept; the XML document is read through getResource on each call.
	 */
	protected XMLContentNode(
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
		// The parent is rebuilt as the content node of the same resource, not read from stored
		// state.
		return createContentNode(getResource());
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
		// Identity is the resource UUID alone, so each resource has one XML content node.
		return (otherItem != null
				&& otherItem instanceof XMLContentNode
				&& ((XMLContentNode)otherItem).getResourceUUID().equals(getResourceUUID())
				);
	}
	
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "XMLContentNode-"+getOracleSession().getSessionID()+":"+getResourceUUID();
    }

    /**
     * @see oracle.jcr.impl.OracleItem#getItemPath()
     */
	@Override
	protected Path getItemPath() throws RepositoryException {
		// Two segments are appended to the resource path: jcr:content, then this node's name.
		return Path.createAbsolutePath(getResource().getPath(), new QName[] { QName.QNAME_JCRCONTENT, QName.QNAME_OJCRXMLCONTENT });
	}

	@Override
	public QName getQName() throws RepositoryException {
		return QName.QNAME_OJCRXMLCONTENT;
	}

	/**
	 * Gets an iterator over all the nodes that are referenced by this node,
	 * that is, all nodes that have this node as their parent.
	 * 
	 * @return A <code>NodeIterator</code> over all <code>Nodes</code>
	 *         referenced by this <code>Node</code>.
	 * @throws RepositoryException
	 *             if an error occurs.
	 * @see Node#getNodes()
	 */
	@Override
	public NodeIterator getNodes() throws RepositoryException {
		verifyValid();
		Resource resource = getResource();
		// A DOM document has at most one document element, so this node has zero or one child.
		Element	element = resource.getXMLContent().getDocumentElement();
		List<Node> nodes;
		if ( element == null ) {
			nodes = Collections.emptyList();
		} else {
			Node node = createDOMNode(resource, DOMTYPE_XMLCONTENT, element);
			nodes = Collections.singletonList(node);
		}
		
		return new OracleNodeIterator(nodes);
	}

	/**
	 * Return true if this node has at least one child node. 
	 * @return false if there are no child node or if a document does not exist.
	 */
	@Override
	public boolean hasNodes() throws RepositoryException {
		verifyValid();
		// Must agree with getNodes, which is empty exactly when there is no document element.
		return getResource().getXMLContent().getDocumentElement() != null;
	}

	/**
	 * <p>
	 * Returns the node type of this node.
	 * 
	 * @return the NodeType assigned to this Node.
	 * @throws RepositoryException
	 *             if an error occurs.
	 * @see javax.jcr.Node#getPrimaryNodeType()
	 */
	@Override
	public NodeType getPrimaryNodeType() throws RepositoryException {
		verifyValid();
		// The type is fixed and does not depend on the document.
		return getOracleSession().getOracleWorkspace().getOracleNodeTypeManager().getNodeType(QName.QNAME_NTUNSTRUCTURED);
	}
    
    // ------------------------------------------------------------------------
    // Methods to get descendant items also allowing virtual items
    // ------------------------------------------------------------------------

	/**
	 * Get the descendant item of this node, falling back to the document
	 * element of the XML content.
	 * @param relPath path to the item from this node
	 * @param propertyOnly whether only a property is looked for
	 * @return the descendant item or null if it could not be found
	 * @throws RepositoryException
	 * @see Path
	 */
	@Override
	protected OracleItem getDescendantItem(Path relPath, boolean propertyOnly) throws RepositoryException {

		// Check the first path segment against the document element
		Path.QNameSegment	qnameSegment = (Path.QNameSegment) relPath.firstSegment();
		QName qname = qnameSegment.getQName();
		int	  index = qnameSegment.getIndex();

		OracleItem	item = super.getDescendantItem(relPath, propertyOnly);
		// Falls back to the document element when nothing was found or only a property was found,
		// unless the request is a single-segment, property-only lookup, where the property found
		// stands. Only index 1 can match the single document element.
		if ( ( item == null || item instanceof OracleProperty )
				&& ( relPath.size() != 1 || !propertyOnly )
				&& index == 1
				) {
			// Resolve against the node of the document element
			Resource resource = getResource();
			Element	element = resource.getXMLContent().getDocumentElement();
			// getJCRQName runs only for an existing element; with no element the name comparison
			// below is false.
			QName elementQName = element == null ? null : getJCRQName(element);
			if ( qname.equals(elementQName) ) {
				// This replaces any property the superclass found, so a matching element name
				// wins.
				item = createDOMNode(resource, DOMTYPE_XMLCONTENT, element).resolveItem(relPath.subPath(1), propertyOnly);
			}
		}
		return item;
	}

	@Override
	protected OracleNode addChildNode( OracleNode.UpdateContext context ) throws RepositoryException {
		OracleNode node = super.addChildNode(context);
        // The superclass handled nothing; the only other child allowed is a new document element.
        if ( node == null ) {
            Resource resource = getResource();
        	Document document = resource.getXMLContent();
        	// A document takes a single root element, so once one exists the node stays null and
        	// the add is not handled here.
        	if ( document.getDocumentElement() == null ) {
        		QName qname = context.getQName();
        		// The namespace is checked before the element is created, so a rejected name
        		// leaves the document unchanged.
        		RepositoryNamespaceRegistry.verifyUnprotectedNamespace(qname.getNamespaceURI());
        		Element	element = document.createElementNS(qname.getNamespaceURI(), qname.getName(getSession()));
        		document.appendChild(element);
        		// The node type is recorded only after the element has been attached to the
        		// document.
        		resource.setDOMElementNodeType(element, document, context.getNodeType(), context.getNodeDefinition());
        		node = createDOMNode(resource, DOMTYPE_XMLCONTENT, element);
        	}
        }
        return node;
	}

	/**
	 * Removes the document element if the node to remove is its DOM node and
	 * the superclass did not handle the removal.
	 * @param nodeToRemove the node to remove
	 * @param context the update context
	 * @return true if the removal was handled
	 * @throws RepositoryException
	 */
	@Override
	protected boolean removeChildNode(OracleNode nodeToRemove, OracleNode.UpdateContext context) throws RepositoryException {
		boolean handled = super.removeChildNode(nodeToRemove, context);
		// Only a DOM node can be removed here, and its element is taken to be the document
		// element, the only DOM child this node exposes.
		if ( !handled && nodeToRemove instanceof DOMNode ) {
    		Element element = ((DOMNode)nodeToRemove).getDOMElement();
    		org.w3c.dom.Node parent = element.getParentNode();
    		assert parent instanceof Document;
    		parent.removeChild(element);
    		handled = true;
        }
		return handled;
	}
}
