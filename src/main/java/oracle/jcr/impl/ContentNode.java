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
		super(session, resourceUUID);
	}

	public Node getParent() throws ItemNotFoundException, AccessDeniedException,
			RepositoryException
	{
		verifyValid();
		return createHierarchyNode(getResource());
	}

	public boolean isSame(Item otherItem) throws RepositoryException
	{
		verifyValid();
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
		final ArrayList nodes = new ArrayList();
		final Resource resource = getResource();
		for (Iterator iter =
			resource.getCustomPropertyNames().iterator(); iter.hasNext();)
		{
			final QName qname = (QName) iter.next();
			final org.w3c.dom.Element element =
				resource.getCustomProperty(qname)
					.getDocumentElement();
			nodes.add(OracleItem.createDOMNode(resource, (byte) 1,
					element));
		}
		nodes.add(createLinksNode(resource));

		return new OracleNodeIterator(nodes);
	}

	public PropertyIterator getProperties() throws RepositoryException
	{
		verifyValid();
		final Resource resource = getResource();
		final OraclePropertyIterator iter =
			(OraclePropertyIterator) super.getProperties();
		final ArrayList properties = new ArrayList();
		properties.add(createUUIDProperty(this));
		if (resource.getCharacterSet() != null)
			properties.add(createPredefinedProperty(resource, (byte) 2));
		properties.add(createPredefinedProperty(resource, (byte) 3));
		properties.add(createPredefinedProperty(resource, (byte) 4));
		if (resource.getLastModificationDate() != null)
			properties.add(createPredefinedProperty(resource, (byte) 5));
        if (resource.getOwner() != null) {
            properties.add(createPredefinedProperty(resource, (byte) 6));
        }
		if (resource.getCreator() != null) {
			properties.add(createPredefinedProperty(resource, (byte) 7));
        }
		if (resource.getLastModifier() != null)
			properties.add(createPredefinedProperty(resource, (byte) 8));
		if (resource.getAuthor() != null)
			properties.add(createPredefinedProperty(resource, (byte) 9));
		if (resource.getComment() != null)
			properties.add(createPredefinedProperty(resource, (byte) 10));
		if (resource.getDisplayName() != null)
			properties.add(createPredefinedProperty(resource, (byte) 11));
		if (resource.getContentLanguage() != null)
			properties.add(createPredefinedProperty(resource, (byte) 12));
		iter.add(properties);
		return iter;
	}

	public String getUUID() throws UnsupportedRepositoryOperationException,
			RepositoryException
	{
		verifyValid();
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
		return getOracleSession().getOracleWorkspace()
				.getOracleNodeTypeManager().getNodeType(
						QName.QNAME_NTRESOURCE);
	}

	protected OracleItem getDescendantItem(Path relPath, boolean propertyOnly)
			throws RepositoryException
	{
		final Path.QNameSegment qnameSegment =
			(Path.QNameSegment) relPath.firstSegment();
		final QName qname = qnameSegment.getQName();
		final int index = qnameSegment.getIndex();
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
					if (index == 1)
						item =
							OracleItem.createDOMNode(resource,
									(byte) 1,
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
		if (item == null && index == 1)
			if (qname.equals(QName.QNAME_JCRUUID))
				item =
					createUUIDProperty(this).resolveItem(relPath.subPath(1),
							propertyOnly);
			else
			{
				final Object obj =
					PredefinedProperty.PROPERTY_IDS_BY_QNAME.get(qname);
				if (obj != null)
				{
					final Resource resource = getResource();
					boolean valid = false;
					final byte id =
						((Byte) obj).byteValue();
					switch (id)
					{
					case 2:
						valid = resource.getCharacterSet() != null;
						break;
					case 12:
						valid = resource.getContentLanguage() != null;
						break;
					case 3:
					case 4:
						valid = true;
						break;
					case 5:
						valid = resource.getLastModificationDate() != null;
						break;
					case 6:
						valid = resource.getOwner() != null;
						break;
					case 7:
						valid = resource.getCreator() != null;
						break;
					case 8:
						valid = resource.getLastModifier() != null;
						break;
					case 9:
						valid = resource.getAuthor() != null;
						break;
					case 10:
						valid = resource.getComment() != null;
						break;
					case 11:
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
		OracleProperty property = super.setProperty(context);
		if (property == null)
		{
			final Object obj =
				PredefinedProperty.PROPERTY_IDS_BY_QNAME.get(context.getQName());
			if (obj != null)
			{
				final Resource resource = getResource();
				final OracleValue value =
					(OracleValue) context.getValues().get(0);
				boolean valid = true;
				final byte id =
					((Byte) obj).byteValue();
				switch (id)
				{
				case 4:
					resource.setContent(new BufferedInputStream(value
							.getStream()));
					break;
				case 3:
					resource.setContentType(value.getString());
					break;
				case 5:
					resource.setLastModificationDate(value.getDate());
					break;
				case 6:
					resource.setOwner(value.getString());
					break;
				case 2:
					resource.setCharacterSet(value.getString());
					break;
				case 12:
					resource.setContentLanguage(value.getString());
					break;
				case 9:
					resource.setAuthor(value.getString());
					break;
				case 10:
					resource.setComment(value.getString());
					break;
				case 11:
					resource.setDisplayName(value.getString());
					break;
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
		boolean handled = super.removeProperty(property, context);
		if (!handled)
		{
			final Object obj =
				PredefinedProperty.PROPERTY_IDS_BY_QNAME.get(context.getQName());
			if (obj != null)
			{
				final Resource resource = getResource();
				final byte id =
					((Byte) obj).byteValue();
				handled = true;
				switch (id)
				{
				case 2:
					resource.setCharacterSet(null);
					break;
				case 12:
					resource.setContentLanguage(null);
					break;
				case 6:
					resource.setOwner(null);
					break;
				case 9:
					resource.setAuthor(null);
					break;
				case 10:
					resource.setComment(null);
					break;
				case 11:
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
		OracleNode node = super.addChildNode(context);
		if (node == null)
		{
			QName qname = context.getQName();
			RepositoryNamespaceRegistry.verifyUnprotectedNamespace(qname
					.getNamespaceURI());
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
					(byte) 1, element);
		}
		return node;
	}

	protected boolean removeChildNode(final OracleNode node,
			OracleNode.UpdateContext context) throws RepositoryException
	{
		boolean handled = super.removeChildNode(node, context);
		if (!handled && node instanceof DOMNode)
		{
			org.w3c.dom.Element domNode = ((DOMNode) node).getDOMElement();
			org.w3c.dom.Node domParentNode = domNode.getParentNode();
			assert domParentNode instanceof org.w3c.dom.Document;
			domParentNode.removeChild(domNode);
			handled = true;
		}
		return handled;
	}
}
