/*
 * Provides the shared base for JCR nodes and properties whose state lives in a resource of the
 * session's transient layer, located by UUID. Static factories choose the concrete node or
 * property class from a resource type or a DOM node. Public Item methods first call verifyValid,
 * which checks the session connection and fetches the resource again. getItem, getNode and
 * getProperty all go through resolveItem, which walks dot, dot-dot and named segments. The DOM
 * helpers turn XML elements, attributes and text into JCR names, sibling indexes and paths by
 * recursing up through parent elements.
 */
package oracle.jcr.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Item;
import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.ItemVisitor;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.ReferentialIntegrityException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.version.VersionException;

import oracle.jcr.spi.Link;
import oracle.jcr.spi.Resource;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Subclasses supply getParent, isSame, accept, remove, toString and getItemPath, and the remaining
 * Item methods here are derived from the item path and the backing resource.
 */
public abstract class OracleItem implements Item {
	private static final OracleLogger s_Logger = OracleLogger.getLogger(OracleItem.class);

	/**
	 * Builds a folder, file or symbolic link node from the resource's type, and throws
	 * IllegalStateException for any other type instead of returning null. The node keeps only the
	 * session and UUID, not the Resource object.
	 */
	protected static OracleNode createHierarchyNode(Resource resource) {
		assert resource != null;

		OracleNode node;
		
		switch (resource.getType()) {
		case Resource.TYPE_FOLDER:
			node = new FolderNode(resource.getSession(), resource.getUUID());
			break;
		case Resource.TYPE_FILE:
			node = new FileNode(resource.getSession(), resource.getUUID());
			break;
		case Resource.TYPE_SYMBOLICLINK:
			node = new SymbolicLinkNode(resource.getSession(), resource.getUUID());
			break;
		default:
			throw new IllegalStateException("Unexpected resource type: " + resource.getType());
		}
		
		return node;
	}
	
	/**
	 * Only folder and file resources have content nodes, so a symbolic link resource reaches the
	 * default branch and throws.
	 */
	protected static OracleNode createContentNode(Resource resource) {
		assert resource != null;
		
		OracleNode node;
		
		switch (resource.getType()) {
		case Resource.TYPE_FOLDER:
			node = new FolderContentNode(resource.getSession(), resource.getUUID());
			break;
		case Resource.TYPE_FILE:
			node = new FileContentNode(resource.getSession(), resource.getUUID());
			break;
		default:
			throw new IllegalStateException("Unexpected resource type: " + resource.getType());
		}
		
		return node;
	}

	protected static OracleNode createXMLContentNode(Resource resource) {
		assert resource != null;
		
		return new XMLContentNode(resource.getSession(), resource.getUUID());
	}

	protected static OracleNode createLinksNode(Resource resource) {
		assert resource != null;

		return new LinksNode(resource.getSession(), resource.getUUID());
	}

	/**
	 * Takes the link source UUID and link name from the link and delegates to the four-argument
	 * overload.
	 */
	protected static OracleNode createFolderLinkNode(Resource resource, Link link) throws RepositoryException {
		assert resource != null;
		assert link != null;

		return createFolderLinkNode(resource.getSession(), resource.getUUID(), link.getLinkSourceUUID(), link.getLinkName());
	}
	
	protected static OracleNode createFolderLinkNode(OracleSessionImpl session, String resourceUUID,
		String linkSourceUUID, String linkName) throws RepositoryException {
		
		assert session != null;
		assert resourceUUID != null;
		assert linkSourceUUID != null;
		assert linkName != null;

		return new FolderLinkNode(session, resourceUUID, linkSourceUUID, linkName);
	}

	protected static OracleNode createDOMNode(Resource resource, byte domType, Element domElement) throws RepositoryException {
		assert resource != null;
		// Only the custom-property and XML-content DOM types are accepted, so DOMTYPE_UNKNOWN
		// fails this assertion when assertions are enabled.
		assert (domType == DOMTYPE_CUSTOMPROPERTY) || (domType == DOMTYPE_XMLCONTENT);
		assert domElement != null;

		return new DOMNode(resource, domType, domElement);
	}

	protected static OracleNode createDOMTextNode(Resource resource, byte domType, Text domText) throws RepositoryException {
		assert resource != null;
		assert (domType == DOMTYPE_CUSTOMPROPERTY) || (domType == DOMTYPE_XMLCONTENT);
		assert domText != null;

		return new DOMTextNode(resource, domType, domText);
	}

	protected static OracleProperty createPrimaryTypeProperty(OracleNode parentNode) {
		assert parentNode != null;
		
		return new PrimaryTypeProperty(parentNode);
	}
	
	protected static OracleProperty createUUIDProperty(OracleNode parentNode) {
		assert parentNode != null;
		
		return new UUIDProperty(parentNode);
	}
	
	/**
	 * This overload builds the property from the resource's session and UUID alone, whereas the
	 * overload below keeps a reference to its parent node.
	 */
	protected static OracleProperty createPredefinedProperty(Resource resource, byte propertyId) {
		assert resource != null;

		return new PredefinedProperty(resource.getSession(), resource.getUUID(), propertyId);
	}
	
	protected static OracleProperty createPredefinedProperty(OracleNode parentNode, byte propertyId) {
		assert parentNode != null;
		
		return new PredefinedPropertyWithParentNode(parentNode, propertyId);
	}
	
	protected static OracleProperty createDOMProperty(Resource resource, byte domType, Attr domAttr) throws RepositoryException {
		assert resource != null;
		assert (domType == DOMTYPE_CUSTOMPROPERTY) || (domType == DOMTYPE_XMLCONTENT);
		assert domAttr != null;

		return new DOMProperty(resource, domType, domAttr);
	}
	
	protected static OracleProperty createDOMTextProperty(Resource resource, byte domType, DOMTextNode domTextNode) throws RepositoryException {
		assert resource != null;
		assert (domType == DOMTYPE_CUSTOMPROPERTY) || (domType == DOMTYPE_XMLCONTENT);
		assert domTextNode != null;

		// Passes the DOM Text held by the text node, so the property and the node read the same
		// text object.
		return new DOMTextProperty(resource, domType, domTextNode.getDOMText());
	}
	
	private final OracleSessionImpl m_Session;
	/**
	 * Holds the holder rather than the UUID string, so getResourceUUID returns whatever value the
	 * holder currently has.
	 */
	private final UUIDHolder m_ResourceUUID;	// can never be null
	
	protected OracleItem(OracleSessionImpl session, String resourceUUID) {
		assert session != null;
		assert resourceUUID != null;
		
		m_Session = session;
		// The holder comes from the session's transient layer, so a UUID change made through it is
		// picked up by every later getResource call on this item.
		m_ResourceUUID = session.getTransientLayer().getUUIDHolder(resourceUUID);
	}
	
	public String getPath() throws RepositoryException {
		verifyValid();

		// The path is serialized again from getItemPath on every call.
		return getItemPath().toString(); // TODO consider caching the serialized path
	}

	public String getName() throws RepositoryException {
		verifyValid();

		QName qname = getQName();	// may be null
		// When the last path segment has no qualified name, the result is the empty string.
		return (getQName() == null? "": qname.getName(m_Session));
	}

	/**
	 * Valid depths run from 0 to the path size inclusive. For an item at depth 3, getAncestor(3)
	 * resolves the item's own path, and getAncestor(4) or getAncestor(-1) throws
	 * ItemNotFoundException.
	 */
	public Item getAncestor(int depth) throws ItemNotFoundException, AccessDeniedException, RepositoryException {
		verifyValid();
		
		Path path = getItemPath();
		int size = path.size();
		if ((depth < 0) || (depth > size)) {
			throw ExceptionFactory.itemNotFound("Invalid depth: " + depth);
		}
		
		// Keeps the first depth segments, and the session resolves that path to a node or
		// property.
		path = path.subPath(0, depth);

		return m_Session.getItem(path);
	}
	
	public abstract Node getParent() throws ItemNotFoundException, AccessDeniedException, RepositoryException;

	public int getDepth() throws RepositoryException {
		verifyValid();

		// The depth is the segment count of the item path, which is the same bound that
		// getAncestor accepts.
		return getItemPath().size();
	}

	public Session getSession() throws RepositoryException {
    	verifyValid();

    	return m_Session;
	}
	
	public boolean isNode() {
    	// Uses the unchecked check because isNode declares no checked exception, so an invalid
    	// item surfaces as IllegalStateException.
    	verifyValidUnchecked();

		return (this instanceof OracleNode);
	}

	public boolean isNew() {
		verifyValidUnchecked();
		
		try {
			Resource resource = getResource();	// let checked exceptions be unchecked
			// True only when the resource has no persistent path yet but is linked into the
			// hierarchy, that is, created in the transient layer and not yet saved.
			return (resource.getPersistentPath() == null) && (resource.getLinkState() == Resource.LINKSTATE_LINKED); 
		} catch (Exception e) {
			// Runtime exceptions are rethrown unchanged, and checked exceptions are wrapped
			// because the method signature cannot declare them.
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}
		
	public boolean isModified() {
		verifyValidUnchecked();

		try {	
			Resource resource = getResource();	// let checked exceptions be unchecked
			// A resource with no persistent path is never reported as modified, even if its state
			// is not clean, so isNew and isModified are never both true.
			return (resource.getPersistentPath() != null) && (resource.getResourceState() != Resource.RESOURCESTATE_CLEAN);
		} catch (Exception e) {
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}
		
	public abstract boolean isSame(Item otherItem) throws RepositoryException;
		
	public abstract void accept(ItemVisitor visitor) throws RepositoryException;
	
	public void save() throws AccessDeniedException, ItemExistsException, ConstraintViolationException,
							  InvalidItemStateException, ReferentialIntegrityException,
							  VersionException, LockException, NoSuchNodeTypeException, RepositoryException {
		verifyValid();
		
		// In strict save and refresh mode, item-level save is rejected with
		// ConstraintViolationException. Otherwise the transient layer saves the backing resource.
		if (getOracleSession().getOracleRepository().isStrictSaveRefreshBehavior()) {
			throw ExceptionFactory.constraintViolation("save unsupported on non-hierarchy nodes");
		}
		
		getOracleSession().getTransientLayer().save(getResource());
	}
	
	public void refresh(boolean keepChanges) throws InvalidItemStateException, RepositoryException {
		verifyValid();
		
		// Same strict-mode gate as save. Otherwise the transient layer refreshes the backing
		// resource, keeping or discarding pending changes as keepChanges says.
		if (getOracleSession().getOracleRepository().isStrictSaveRefreshBehavior()) {
			throw ExceptionFactory.constraintViolation("refresh unsupported on non-hierarchy nodes");
		}
		
		getOracleSession().getTransientLayer().refresh(getResource(), keepChanges);
	}
	
	public abstract void remove() throws VersionException, LockException, ConstraintViolationException, RepositoryException;
	
	public boolean equals(Object obj) {
		try {
			// Two items are equal only when they belong to equal sessions and isSame holds. A
			// RepositoryException is wrapped because equals cannot throw checked exceptions.
			return (obj != null) && (obj instanceof OracleItem) && (((OracleItem) obj).m_Session.equals(m_Session)) && ((OracleItem) obj).isSame(this); 
		} catch (RepositoryException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The hash comes from toString, so items that are equal must produce equal strings for
	 * hash-based collections to work.
	 */
	public int hashCode() {
		// TODO more efficient implementation
		return toString().hashCode();
	}
	
	public abstract String toString();
	
	protected void verifyValid() throws InvalidItemStateException {
    	// Checks the connection before looking up the resource, so a disconnected session fails
    	// here before the transient layer is queried.
    	m_Session.verifyConnected();
    	
    	try {
    		// verify item and its parents have not been deleted by another session
    		getResource();
    	} catch (InvalidItemStateException e) {
    		// An InvalidItemStateException from the lookup passes through unchanged, and any other
    		// RepositoryException is converted to InvalidItemStateException.
    		throw e;
    	} catch (RepositoryException e) {
    		throw ExceptionFactory.invalidItemState(e);
    	}
	}
	
	// use this instead of verifyValid when no checked exception can be thrown,
	// such as isNode and isNew
	protected final void verifyValidUnchecked() throws IllegalStateException {
		try {
			verifyValid();
		} catch (InvalidItemStateException e) {
			// The exception is created without a message, so the original failure is attached only
			// as the cause.
			IllegalStateException e2 = new IllegalStateException();
			e2.initCause(e);
			throw e2;
		}
	}
	
	protected OracleSessionImpl getOracleSession() {
		return m_Session;
	}
		
	protected String getResourceUUID() {
		return m_ResourceUUID.getUUID();
	}
	
	/**
	 * Looks up the resource by the holder's current UUID on every call, with no caching in the
	 * item.
	 */
	protected Resource getResource() throws RepositoryException {
		// TODO override by DOM item implementations?
		return m_Session.getTransientLayer().getResourceByUUID(getResourceUUID());
	}
	
	protected abstract Path getItemPath() throws RepositoryException;
	
	public QName getQName() throws RepositoryException {
		// The name is the qualified name of the last segment of this item's path.
		return getItemPath().lastSegmentQName();
	}
	
	protected OracleItem getItem(Path relPath) throws PathNotFoundException, RepositoryException {
		assert relPath != null;

		OracleItem item;
		
		try {
			item = resolveItem(relPath, false);	// resolve a node or a property
		} catch (RepositoryException e) {
			// Both not-found exceptions become PathNotFoundException carrying the relative path
			// text, and other repository errors propagate unchanged.
			if ((e instanceof PathNotFoundException) || (e instanceof ItemNotFoundException)) {
				throw ExceptionFactory.pathNotFound(relPath.toString(), e);
			}

			throw e;
		}
		
		return item;
	}
	
	protected OracleNode getNode(Path relPath) throws PathNotFoundException, RepositoryException {
		assert relPath != null;

		OracleItem item;

		try {
			item = resolveItem(relPath, false);	// resolve a node or a property
		} catch (RepositoryException e) {
			if ((e instanceof PathNotFoundException) || (e instanceof ItemNotFoundException)) {
				throw ExceptionFactory.pathNotFound(relPath.toString(), e);
			}

			throw e;
		}
		
		// Resolution with propertyOnly false can return a property, which is reported as path not
		// found here.
		if (!(item instanceof Node)) {
			throw ExceptionFactory.pathNotFound(relPath.toString());
		}
		
		// TODO merge different path resolution implementations into one generic algorithm
		
		return (OracleNode) item;
	}

	protected OracleProperty getProperty(Path relPath) throws PathNotFoundException, RepositoryException {
		assert relPath != null;

		OracleItem item;
		
		try {
			// Passing true makes a zero-length path fail on a node, and the cast below relies on
			// getDescendantItem returning only properties in this mode.
			item = resolveItem(relPath, true);	// resolve a property or a property of a child node
		} catch (RepositoryException e) {
			if ((e instanceof PathNotFoundException) || (e instanceof ItemNotFoundException)) {
				throw ExceptionFactory.pathNotFound(relPath.toString(), e);
			}

			throw e;
		}

		// TODO more efficient implementation
		
		assert item instanceof OracleProperty;
		
		return (OracleProperty) item;
	}
	
	// TODO add static method to Path that breaks down a path into segments?
	// TODO merge different path resolution implementations into one generic algorithm
	protected final OracleItem resolveItem(Path relPath, boolean propertyOnly) throws PathNotFoundException, RepositoryException {
		OracleItem item = null;
		
		assert relPath != null;
		
		int relPathSize = relPath.size();
		
		// An empty remaining path resolves to this item, which is also where every dot and dot-dot
		// recursion ends.
		if (relPathSize == 0) {
			// zero-length name
			
			if (propertyOnly && (this instanceof OracleNode)) {
				// a node cannot be returned when only a property is wanted
				throw ExceptionFactory.pathNotFound();
			}

			item = this;
		} else {
			// non-zero-length name
			
			if (s_Logger.isLoggable(Level.FINER)) {
				// The guard keeps getPath, which itself validates the item, from running unless
				// FINER logging is on.
				s_Logger.finer(getOracleSession(), "Resolving path " + relPath + " relative to " + getPath());
			}
	
			Path.Segment firstSegment = relPath.firstSegment();
			
			// A dot segment is dropped and the rest is resolved against this same item. A dot-dot
			// segment resolves the rest against the parent, which is cast to OracleNode.
			if (firstSegment instanceof Path.DotSegment) {
				// e.g. . or ./foo
				
				item = resolveItem(relPath.subPath(1), propertyOnly);
			} else if (firstSegment instanceof Path.DotDotSegment) {
				// e.g. .. or ../foo
				item = ((OracleNode) getParent()).resolveItem(relPath.subPath(1), propertyOnly);
			} else {
				// e.g. foo or foo/baz
				
				if (this instanceof OracleProperty) {
					// properties don't have descendants
					throw ExceptionFactory.pathNotFound();
				}
				
				// The whole remaining path, not just its first segment, goes to getDescendantItem,
				// and a null result becomes PathNotFoundException.
				item = ((OracleNode) this).getDescendantItem(relPath, propertyOnly);
				
				if (item == null) {
					throw ExceptionFactory.pathNotFound();
				}
			}
		}
		
		assert item != null;
		
		return item;
	}

	protected String getXMLNameForJCRName(String jcrName) throws RepositoryException {
		assert jcrName != null;

		// The XML-to-JCR name mapping is delegated to the session's persistence manager in both
		// directions.
		return m_Session.getPersistenceManager().getXMLNameForJCRName(jcrName);
	}
	
	protected String getJCRNameForXMLName(String xmlName) {
		assert xmlName != null;
		
		return m_Session.getPersistenceManager().getJCRNameForXMLName(xmlName);
	}
	
	protected QName getJCRQName(org.w3c.dom.Node domNode) {
		assert domNode != null;	// element, property, text, or CDATA
		
		// Keeps the DOM namespace URI as it is and translates only the local name into a JCR name.
		return new QName(domNode.getNamespaceURI(), getJCRNameForXMLName(domNode.getLocalName()));
	}
	
	/**
	 * Returns the child elements (not all descendants, as getElementsByTagNameNS
	 * does) of an element with a namespace URI ("" or null for none) and local name.
	 */
	protected static List getChildElements(Element parent, String namespaceURI, String localName) {
		// A null namespace and an empty namespace are treated as the same. For parent a with
		// children b, c (which contains b) and b, asking for b returns the two direct b elements
		// and skips the nested one.
		String uri = namespaceURI == null ? "" : namespaceURI;
		List elements = new ArrayList();
		for (org.w3c.dom.Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && localName.equals(child.getLocalName())
					&& uri.equals(child.getNamespaceURI() == null ? "" : child.getNamespaceURI())) {
				elements.add(child);
			}
		}
		return elements;
	}

	/**
	 * Returns the 1-based position of the DOM node among its parent's children of the same kind,
	 * and this becomes the same-name sibling index in JCR paths.
	 */
	protected int getJCRIndex(org.w3c.dom.Node domNode) throws RepositoryException {
		assert domNode != null;	// element, property, text, or CDATA
		
		short domNodeType = domNode.getNodeType();
		assert (domNodeType == org.w3c.dom.Node.ELEMENT_NODE) || (domNodeType == org.w3c.dom.Node.TEXT_NODE) ||
			(domNodeType == org.w3c.dom.Node.CDATA_SECTION_NODE) || (domNodeType == org.w3c.dom.Node.ATTRIBUTE_NODE);

		int index = 0;

		if (domNodeType == org.w3c.dom.Node.ATTRIBUTE_NODE) {
			// An attribute with no owner element has been detached from its node, so the item is
			// reported as invalid rather than given an index.
			if (((Attr) domNode).getOwnerElement() == null) {
				// property has already been removed from a node and needs to be reacquired
				throw ExceptionFactory.invalidItemState("Property must be reacquired: " + getJCRQName(domNode).getName(getOracleSession()));
			}

			// Attributes never have same-name siblings, so their index is fixed at 1.
			index = 1;	// top index always for properties
		} else {
			org.w3c.dom.Node domParentNode = domNode.getParentNode();
			
			if (domParentNode == null) {
				// node has already been removed from a node and needs to be reacquired
				throw ExceptionFactory.invalidItemState("Node must be reacquired: " + getJCRQName(domNode).getName(getOracleSession()));
			}
			
			// A node whose parent is not an element, such as the document itself, always gets
			// index 1.
			if (domParentNode.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
				index = 1;	// top index always when the parent is not an element
			} else {
				// Counts only elements with the same namespace and local name. In p containing b,
				// x and b, the second b gets index 2 because x is skipped.
				if (domNodeType == org.w3c.dom.Node.ELEMENT_NODE) {
					
					// get element children and count position
					// this approach is somewhat inefficient but is simple and reliable
					
					List domNodes = getChildElements((Element) domParentNode,
							domNode.getNamespaceURI(), domNode.getLocalName());
					
					for (int i = 0, count = domNodes.size(); i < count; ++i) {
						if (domNodes.get(i).equals(domNode)) {
							index = i + 1;
							break;
						}
					}
				} else {
					assert (domNode.getNodeType() == org.w3c.dom.Node.TEXT_NODE) ||
						(domNode.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE);
					
					// get text and cdata children and count position
					// this approach is somewhat inefficient but is simple and reliable
					
					int pos = 0;
					
					// Text and CDATA children share a single count. For children text, element e
					// and CDATA, the CDATA section gets index 2.
					for (org.w3c.dom.Node domTestNode = domParentNode.getFirstChild();
						domTestNode != null; domTestNode = domTestNode.getNextSibling()) {
						
						if ((domTestNode.getNodeType() == org.w3c.dom.Node.TEXT_NODE) || (domTestNode.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)) {
							++pos;
							
							if (domTestNode.equals(domNode)) {
								index = pos;
								break;
							}
						}
					}
				}
			}
		}

		// An index still at 0 means the node was not found among its parent's matching children.
		if (index == 0) {
			throw new IllegalStateException("Unable to determine index");
		}
		
		return index;
	}
	
	/**
	 * Builds the path by recursing through parent elements until it reaches one whose parent is
	 * not an element, appending one named and indexed segment per level.
	 */
	protected Path getJCRPath(org.w3c.dom.Node domNode) throws RepositoryException {
		assert domNode != null;	// element, property, text, or CDATA
		
		short domNodeType = domNode.getNodeType();
		assert (domNodeType == org.w3c.dom.Node.ELEMENT_NODE) || (domNodeType == org.w3c.dom.Node.TEXT_NODE) ||
			(domNodeType == org.w3c.dom.Node.CDATA_SECTION_NODE) || (domNodeType == org.w3c.dom.Node.ATTRIBUTE_NODE);

		Path path;
		
		if (domNodeType == org.w3c.dom.Node.ATTRIBUTE_NODE) {
			QName qname = getJCRQName(domNode);
			
			// build path from parent element
			org.w3c.dom.Node domParentNode = ((Attr) domNode).getOwnerElement();
			
			if (domParentNode == null) {
				// property has already been removed from a node and needs to be reacquired
				throw ExceptionFactory.invalidItemState("Property must be reacquired: " + qname.getName(getOracleSession()));
			}
			
			try {
				// An attribute path is its owner element's path plus the attribute name at index
				// 1.
				path = Path.createRelativePath(getJCRPath(domParentNode), qname, 1);
			} catch (InvalidItemStateException e) {
				throw ExceptionFactory.invalidItemState("Property must be reacquired: " + qname.getName(getOracleSession()));
			}
		} else {
			// Text and CDATA nodes have no DOM name, so they all get the fixed JCR XML text name.
			QName qname = (domNodeType == org.w3c.dom.Node.ELEMENT_NODE? getJCRQName(domNode): QName.QNAME_JCRXMLTEXT);
			
			// build path from parent element
			org.w3c.dom.Node domParentNode = domNode.getParentNode();
			
			if (domParentNode == null) {
				// node has already been removed from a node and needs to be reacquired
				throw ExceptionFactory.invalidItemState("Node must be reacquired: " + qname.getName(getOracleSession()));
			}
			
			if (domParentNode.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
				// The recursion stops here, and the topmost element becomes a single-segment
				// relative path with index 1.
				path = Path.createRelativePath(qname, 1, getOracleSession());
			} else {
				try {
					// For the second b element under element a, whose parent is the document, this
					// gives segments a with index 1, then b with index 2.
					path = Path.createRelativePath(getJCRPath(domParentNode), qname, getJCRIndex(domNode));
				} catch (InvalidItemStateException e) {
					throw ExceptionFactory.invalidItemState("Node must be reacquired: " + qname.getName(getOracleSession()));
				}
			}
		}
		
		return path;
	}
	
	// mutable holder for a resource UUID
	static class UUIDHolder {
		private String m_UUID;	// can never be null
		
		protected UUIDHolder(String UUID) {
			setUUID(UUID);
		}
		
		protected String getUUID() {
			return m_UUID;
		}
		
		protected void setUUID(String UUID) {
			assert UUID != null;

			m_UUID = UUID;
		}
	}
	
	/**
	 * The DOM factories assert that the type is 1 or 2, so 0 is never passed to them.
	 */
	protected static final byte DOMTYPE_UNKNOWN			=	0;
	protected static final byte DOMTYPE_CUSTOMPROPERTY	=	1;
	protected static final byte DOMTYPE_XMLCONTENT		=	2;
}
