/*
 * Models the jcr:content child of a resource. It is typed nt:resource, its properties are views
 * over the resource's own attributes, and its children are the resource's custom XML properties
 * plus a links node. Each lookup and update first defers to the inherited OracleNode logic and
 * falls back to resource-specific handling only when that returns null or false. Optional
 * attributes appear as properties only while the resource holds a non-null value, and removing one
 * sets the attribute to null. Identity comes from the resource UUID: getUUID is "CO-" plus that
 * id, and isSame compares resource ids.
 */
package oracle.jcr.impl;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.jcr.AccessDeniedException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.nodetype.NodeType;

import oracle.jcr.spi.Resource;

/**
 * A content (<code>jcr:content</code>) node.
 */
public abstract class ContentNode extends OracleNode
{
	/**
	 * A prefix for the {@link Node#getUUID() UUID} of a node corresponding to
	 * the resource's content.
	 */
	protected static final String CONTENT_UUID_PREFIX = "CO-";

	/**
	 * Creates a node instance.
	 * 
	 * @param session the session.
	 * @param resourceUUID the UUID of the resource below which this node
	 * exists.
	 */
	protected ContentNode(OracleSessionImpl session, String resourceUUID)
	{
		// The node is keyed by its owning resource's UUID and reaches the resource itself through
		// getResource.
		super(session, resourceUUID);
	}

	public Node getParent() throws ItemNotFoundException, AccessDeniedException,
			RepositoryException
	{
		verifyValid();
		// The parent is the hierarchy node built from the same resource, so the parent and this
		// node share one backing resource.
		return createHierarchyNode(getResource());
	}

	public boolean isSame(Item otherItem) throws RepositoryException
	{
		verifyValid();
		// Two content nodes are the same exactly when their resource UUIDs match; null or an item
		// of another class is never the same.
		return otherItem != null && otherItem instanceof ContentNode
				&& ((ContentNode) otherItem).getResourceUUID().equals(
						getResourceUUID());
	}

    /**
     * {@inheritDoc}
     * <p>
     * Returns the resource's path followed by <code>jcr:content</code>.
     */
	protected Path getItemPath() throws RepositoryException
	{
		// Appends jcr:content with index 1 to the resource's path; for example, a resource at
		// /docs/x yields /docs/x/jcr:content.
		return Path.createAbsolutePath(getResource().getPath(),
				QName.QNAME_JCRCONTENT, 1);
	}

	public QName getQName() throws RepositoryException
	{
		return QName.QNAME_JCRCONTENT;
	}

	public NodeIterator getNodes() throws RepositoryException
	{
		verifyValid();
		// Children come in order: one DOM node per custom property (the root element of its
		// document), then the links node last.
		final ArrayList nodes = new ArrayList();
		final Resource resource = getResource();
		for (Iterator iter =
			resource.getCustomPropertyNames().iterator(); iter.hasNext();)
		{
			final QName qname = (QName) iter.next();
			final org.w3c.dom.Element element =
				resource.getCustomProperty(qname)
					.getDocumentElement();
			nodes.add(OracleItem.createDOMNode(resource, OracleItem.DOMTYPE_CUSTOMPROPERTY,
					element));
		}
		// The links node is added unconditionally, so even a resource with no custom properties
		// has one child, which is why hasNodes always returns true.
		nodes.add(createLinksNode(resource));

		return new OracleNodeIterator(nodes);
	}

	public PropertyIterator getProperties() throws RepositoryException
	{
		verifyValid();
		final Resource resource = getResource();
		// Starts from the inherited properties and appends the predefined ones; the cast requires
		// super to return an OraclePropertyIterator.
		final OraclePropertyIterator iter =
			(OraclePropertyIterator) super.getProperties();
		final ArrayList properties = new ArrayList();
		// Order: jcr:uuid, encoding if set, mimeType and data always, then each optional attribute
		// only when non-null. For example, a resource with no character set but with a
		// modification date lists uuid, mimeType, data and lastModified, plus any others that are
		// set.
		properties.add(createUUIDProperty(this));
		if (resource.getCharacterSet() != null)
			properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_JCRENCODING));
		properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_JCRMIMETYPE));
		properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_JCRDATA));
		if (resource.getLastModificationDate() != null)
			properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_JCRLASTMODIFIED));
        if (resource.getOwner() != null) {
            properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_OJCROWNER));
        }
		if (resource.getCreator() != null) {
			properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_OJCRCREATOR));
        }
		if (resource.getLastModifier() != null)
			properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_OJCRLASTMODIFIER));
		if (resource.getAuthor() != null)
			properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_OJCRAUTHOR));
		if (resource.getComment() != null)
			properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_OJCRCOMMENT));
		if (resource.getDisplayName() != null)
			properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_OJCRDISPLAYNAME));
		if (resource.getContentLanguage() != null)
			properties.add(createPredefinedProperty(resource, PredefinedProperty.ID_OJCRLANGUAGE));
		iter.add(properties);
		return iter;
	}

	public String getUUID() throws UnsupportedRepositoryOperationException,
			RepositoryException
	{
		verifyValid();
		// For example, resource UUID "ABC" gives "CO-ABC"; the prefix keeps this id distinct from
		// the bare resource UUID.
		return CONTENT_UUID_PREFIX + getResourceUUID();
	}

	public boolean hasNodes() throws RepositoryException
	{
		verifyValid();
		return true;
	}

	public NodeType getPrimaryNodeType() throws RepositoryException
	{
		verifyValid();
		// The type is always nt:resource, whatever the resource holds.
		return getOracleSession().getOracleWorkspace()
				.getOracleNodeTypeManager().getNodeType(
						QName.QNAME_NTRESOURCE);
	}

	protected OracleItem getDescendantItem(Path relPath, boolean propertyOnly)
			throws RepositoryException
	{
		// The cast requires the first segment to be a name segment with an index.
		final Path.QNameSegment qnameSegment =
			(Path.QNameSegment) relPath.firstSegment();
		final QName qname = qnameSegment.getQName();
		final int index = qnameSegment.getIndex();
		// Inherited lookup first; if it finds nothing or only a property, a matching custom
		// property or links node below replaces that result.
		OracleItem item = super.getDescendantItem(relPath, propertyOnly);
		if (item == null || item instanceof OracleProperty)
		{
			// a single-segment property lookup keeps the inherited result
			if (relPath.size() != 1 || !propertyOnly)
			{
				final Resource resource = getResource();
				final org.w3c.dom.Document document =
					resource.getCustomProperty(qname);
				if (document != null)
				{
					// Only index 1 resolves, because one name maps to one document; for example,
					// foo[2] falls through to null. The rest of the path, subPath(1), is resolved
					// inside the DOM node.
					if (index == 1)
						item =
							OracleItem.createDOMNode(resource,
									OracleItem.DOMTYPE_CUSTOMPROPERTY,
									document.getDocumentElement())
									.resolveItem(relPath.subPath(1),
											propertyOnly);
				}
				else if (qname.equals(QName.QNAME_OJCRLINKS) && index == 1)
					item =
						createLinksNode(resource).resolveItem(
								relPath.subPath(1), propertyOnly);
			}
		}
		// The predefined-property fallback runs only for index 1 and only when every lookup above
		// found nothing.
		if (item == null && index == 1)
			if (qname.equals(QName.QNAME_JCRUUID))
				item =
					createUUIDProperty(this).resolveItem(relPath.subPath(1),
							propertyOnly);
			else
			{
				final Object predefinedPropID =
					PredefinedProperty.PROPERTY_IDS_BY_QNAME.get(qname);
				// Names missing from PROPERTY_IDS_BY_QNAME leave item null.
				if (predefinedPropID != null)
				{
					final Resource resource = getResource();
					boolean valid = false;
					final byte id =
						((Byte) predefinedPropID).byteValue();
					// Each case repeats the presence test used in getProperties, so a path lookup
					// finds exactly the properties listed there; mimeType and data always exist,
					// and ids without a case stay invalid.
					switch (id)
					{
					case PredefinedProperty.ID_JCRENCODING:
						valid = resource.getCharacterSet() != null;
						break;
					case PredefinedProperty.ID_OJCRLANGUAGE:
						valid = resource.getContentLanguage() != null;
						break;
					case PredefinedProperty.ID_JCRMIMETYPE:
					case PredefinedProperty.ID_JCRDATA:
						valid = true;
						break;
					case PredefinedProperty.ID_JCRLASTMODIFIED:
						valid = resource.getLastModificationDate() != null;
						break;
					case PredefinedProperty.ID_OJCROWNER:
						valid = resource.getOwner() != null;
						break;
					case PredefinedProperty.ID_OJCRCREATOR:
						valid = resource.getCreator() != null;
						break;
					case PredefinedProperty.ID_OJCRLASTMODIFIER:
						valid = resource.getLastModifier() != null;
						break;
					case PredefinedProperty.ID_OJCRAUTHOR:
						valid = resource.getAuthor() != null;
						break;
					case PredefinedProperty.ID_OJCRCOMMENT:
						valid = resource.getComment() != null;
						break;
					case PredefinedProperty.ID_OJCRDISPLAYNAME:
						valid = resource.getDisplayName() != null;
						break;
					}
					if (valid)
						item =
							createPredefinedProperty(resource, id)
									.resolveItem(relPath.subPath(1),
											propertyOnly);
				}
			}
		return item;
	}

	protected OracleProperty setProperty(OracleProperty.UpdateContext context)
			throws RepositoryException
	{
		// Inherited setter first; only a null result is treated as a possible predefined property.
		OracleProperty property = super.setProperty(context);
		if (property == null)
		{
			final Object predefinedPropID =
				PredefinedProperty.PROPERTY_IDS_BY_QNAME.get(context.getQName());
			if (predefinedPropID != null)
			{
				final Resource resource = getResource();
				// Only the first value is used, so the value list must be non-empty and any
				// further values are ignored.
				final OracleValue value =
					(OracleValue) context.getValues().get(0);
				boolean valid = true;
				final byte id =
					((Byte) predefinedPropID).byteValue();
				switch (id)
				{
				case PredefinedProperty.ID_JCRDATA:
					// The data stream is wrapped in a BufferedInputStream before it is given to
					// the resource.
					resource.setContent(new BufferedInputStream(value
							.getStream()));
					break;
				case PredefinedProperty.ID_JCRMIMETYPE:
					resource.setContentType(value.getString());
					break;
				case PredefinedProperty.ID_JCRLASTMODIFIED:
					resource.setLastModificationDate(value.getDate());
					break;
				case PredefinedProperty.ID_OJCROWNER:
					resource.setOwner(value.getString());
					break;
				case PredefinedProperty.ID_JCRENCODING:
					resource.setCharacterSet(value.getString());
					break;
				case PredefinedProperty.ID_OJCRLANGUAGE:
					resource.setContentLanguage(value.getString());
					break;
				case PredefinedProperty.ID_OJCRAUTHOR:
					resource.setAuthor(value.getString());
					break;
				case PredefinedProperty.ID_OJCRCOMMENT:
					resource.setComment(value.getString());
					break;
				case PredefinedProperty.ID_OJCRDISPLAYNAME:
					resource.setDisplayName(value.getString());
					break;
				// Ids with no case, such as creator and last modifier, leave the property null, so
				// they are not set here.
				default:
					valid = false;
				}
				if (valid)
					property = createPredefinedProperty(resource, id);
			}
		}
		return property;
	}

	protected boolean removeProperty(final OracleProperty property,
			OracleProperty.UpdateContext context)
			throws RepositoryException
	{
		// Inherited removal first; only unhandled removals are tried as predefined properties.
		boolean handled = super.removeProperty(property, context);
		if (!handled)
		{
			final Object predefinedPropID =
				PredefinedProperty.PROPERTY_IDS_BY_QNAME.get(context.getQName());
			if (predefinedPropID != null)
			{
				final Resource resource = getResource();
				final byte id =
					((Byte) predefinedPropID).byteValue();
				// Only the optional text attributes below can be cleared; after setting one to
				// null, getProperties omits it. Data, mimeType, lastModified, creator and last
				// modifier reach default and remain unhandled.
				handled = true;
				switch (id)
				{
				case PredefinedProperty.ID_JCRENCODING:
					resource.setCharacterSet(null);
					break;
				case PredefinedProperty.ID_OJCRLANGUAGE:
					resource.setContentLanguage(null);
					break;
				case PredefinedProperty.ID_OJCROWNER:
					resource.setOwner(null);
					break;
				case PredefinedProperty.ID_OJCRAUTHOR:
					resource.setAuthor(null);
					break;
				case PredefinedProperty.ID_OJCRCOMMENT:
					resource.setComment(null);
					break;
				case PredefinedProperty.ID_OJCRDISPLAYNAME:
					resource.setDisplayName(null);
					break;
				default:
					handled = false;
				}
			}
		}
		return handled;
	}

	protected OracleNode addChildNode(OracleNode.UpdateContext context)
			throws RepositoryException
	{
		// If the inherited logic adds nothing, the new child becomes a custom property of the
		// resource.
		OracleNode node = super.addChildNode(context);
		if (node == null)
		{
			QName qname = context.getQName();
			// Rejects a protected namespace before any document is built.
			RepositoryNamespaceRegistry.verifyUnprotectedNamespace(qname
					.getNamespaceURI());
			// Builds a new XML document whose root element carries the node's qualified name
			// (prefix taken from the session), records the node type and definition on it, and
			// stores it as a custom property, so getNodes lists it afterwards.
			org.w3c.dom.Document document = DOMUtilities.createDocument();
			org.w3c.dom.Element element =
				document.createElementNS(qname.getNamespaceURI(), qname
						.getName(getSession()));
			document.appendChild(element);
			Resource resource = getResource();
			resource.setDOMElementNodeType(element, document, context
					.getNodeType(), context.getNodeDefinition());
			resource.addCustomProperty(document);
			node = OracleItem.createDOMNode(resource,
					OracleItem.DOMTYPE_CUSTOMPROPERTY, element);
		}
		return node;
	}

	protected boolean removeChildNode(final OracleNode node,
			OracleNode.UpdateContext context) throws RepositoryException
	{
		boolean handled = super.removeChildNode(node, context);
		// The fallback applies only to DOM nodes; other unhandled nodes return false.
		if (!handled && node instanceof DOMNode)
		{
			org.w3c.dom.Element domNode = ((DOMNode) node).getDOMElement();
			org.w3c.dom.Node domParentNode = domNode.getParentNode();
			// The element must be a document root, as created by addChildNode; removal detaches it
			// from that document.
			assert domParentNode instanceof org.w3c.dom.Document;
			domParentNode.removeChild(domNode);
			handled = true;
		}
		return handled;
	}
}
