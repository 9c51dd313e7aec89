/*
 * Presents one element of a resource's DOM document as a JCR node. Child elements and text or
 * CDATA children become child nodes, and attributes become properties. The DOM type byte decides
 * whether the top element hangs under the content node or the XML-content node. Each node caches
 * the resource and element it was built from. getDOMElement compares the cached resource with the
 * current getResource() and, when they differ, finds the element again by its JCR path under a
 * fresh top node; it also rejects elements that have been detached. setProperty, removeProperty,
 * addChildNode and removeChildNode first offer the change to the superclass and touch the DOM only
 * when the superclass leaves it unhandled.
 */
package oracle.jcr.impl;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyIterator;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;

import oracle.jcr.spi.Resource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DOMNode extends OracleNode
{
    /**
     * This is the resource the cached element belongs to; getDOMElement compares it by identity
     * with the current resource to notice a reload.
     */
    private Resource  m_Resource;
    /**
     * DOMTYPE_CUSTOMPROPERTY makes the content node the top parent and DOMTYPE_XMLCONTENT the
     * XML-content node. Any other value raises IllegalStateException in getParent and
     * getDOMElement. It is passed unchanged to every child node and property created here.
     */
    private byte      m_DOMType;
    /**
     * getDOMElement may replace this element after a reload, so the other methods read it through
     * that method; toString is the only direct reader.
     */
    private Element   m_DOMElement;

    /**
     * domType is not checked here; a bad value only surfaces when getParent or getDOMElement
     * switches on it.
     */
    protected DOMNode(Resource resource, byte domType, Element domElement)
    {
        super(resource.getSession(), resource.getUUID());
        assert resource != null;
        assert domElement != null;

        m_Resource = resource;
        m_DOMType = domType;
        m_DOMElement = domElement;
    }

    public Node getParent()
        throws ItemNotFoundException, AccessDeniedException, RepositoryException
    {
        verifyValid();

        Resource resource = getResource();
        Element domElement = getDOMElement();
        org.w3c.dom.Node domParentNode = domElement.getParentNode();

        Node parent;
        // An element parent becomes another DOMNode of the same type. Any other parent, such as
        // the document, marks this element as the top one, whose JCR parent is the content or
        // XML-content node.
        if (domParentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
        {
            parent = createDOMNode(resource, m_DOMType, (Element) domParentNode);
        }
        else
        {
            switch (m_DOMType)
            {
            case DOMTYPE_CUSTOMPROPERTY:
                parent = createContentNode(resource);
                break;

            case DOMTYPE_XMLCONTENT:
                parent = createXMLContentNode(resource);
                break;

            default:
                throw new IllegalStateException("Unexpected DOM type: "
                                                + m_DOMType);
            }
        }

        return parent;
    }

    public boolean isSame(Item otherItem) throws RepositoryException
    {
        verifyValid();
        // The final clause compares parents recursively, so the check walks both chains up to
        // their top nodes and also requires equal names and indexes at every level.
        return
            otherItem != null &&
            otherItem instanceof DOMNode &&
            ((DOMNode) otherItem).getResourceUUID().equals(getResourceUUID()) && 
            ((DOMNode) otherItem).getQName().equals(getQName()) &&
            ((DOMNode) otherItem).getIndex() == getIndex() &&
            otherItem.getParent().isSame(getParent());
    }

    public String toString()
    {
        return
            "DOMNode-" + getOracleSession().getSessionID() + ":" +
            getResourceUUID() + ":" + m_DOMElement.toString();
    }

    /**
     * Besides the superclass check, the element is resolved again so that a stale or removed
     * element makes the node invalid.
     */
    protected void verifyValid()
        throws InvalidItemStateException
    {
        super.verifyValid();
        try
        {
            getDOMElement();
        }
        catch (InvalidItemStateException e)
        {
            // InvalidItemStateException is a RepositoryException, so it is caught first and
            // rethrown as is; only other repository errors are wrapped.
            throw e;
        }
        catch (RepositoryException e)
        {
            throw ExceptionFactory.invalidItemState(e);
        }
    }

    protected Path getItemPath() throws RepositoryException
    {
        // The path is the parent's path plus one segment made of this element's JCR name and
        // same-name index, built recursively up to the top node.
        Path path = ((OracleNode) getParent()).getItemPath();
        Element domElement = getDOMElement();
        return Path.createAbsolutePath(path,
                                       getJCRQName(domElement),
                                       getIndex());
    }
    
    public QName getQName() throws RepositoryException
    {
        Element domElement = getDOMElement();
        return getJCRQName(domElement);
    }

    public NodeIterator getNodes() throws RepositoryException
    {
        verifyValid();

        Resource resource = getResource();
        // Comments, processing instructions and other DOM node kinds are skipped, so the list can
        // be shorter than count.
        NodeList domNodes = getDOMElement().getChildNodes();
        int count = domNodes.getLength();
        List nodes = new ArrayList(count);
        for (int i = 0; i < count; i++)
        {
            /* Elements, text and CDATA sections are returned as
               child nodes. */

            org.w3c.dom.Node domNode = domNodes.item(i);
            short domNodeType = domNode.getNodeType();
            if (domNodeType == org.w3c.dom.Node.ELEMENT_NODE)
                nodes.add(createDOMNode(resource, m_DOMType, (Element) domNode));
            else if (domNodeType == org.w3c.dom.Node.TEXT_NODE ||
                     domNodeType == org.w3c.dom.Node.CDATA_SECTION_NODE)
                nodes.add(createDOMTextNode(resource, m_DOMType,
                                            (Text) domNode));
        }

        return new OracleNodeIterator(nodes);
    }

    public PropertyIterator getProperties() throws RepositoryException
    {
        verifyValid();

        Resource resource = getResource();
        NamedNodeMap domAttrs = getDOMElement().getAttributes();
        int count = domAttrs.getLength();
        List properties = new ArrayList();

        for (int i = 0; i < count; i++)
        {
            Attr domAttr = (Attr) domAttrs.item(i);
            String namespaceURI = domAttr.getNamespaceURI();
            if ("http://www.w3.org/2000/xmlns/".equals(namespaceURI) ||
                "http://www.w3.org/2001/XMLSchema-instance".equals(namespaceURI))
                continue;	// Attributes in these namespaces are not exposed as DOM properties
            properties.add(createDOMProperty(resource, m_DOMType, domAttr));
        }

        // Attribute properties are appended after whatever the superclass returns.
        OraclePropertyIterator iter = (OraclePropertyIterator) super.getProperties();
        iter.add(properties);

        return iter;
    }

    public int getIndex() throws RepositoryException
    {
        verifyValid();
        // The index is computed from the element's place in the DOM by getJCRIndex, not stored.
        return getJCRIndex(getDOMElement());
    }

    public boolean hasNodes() throws RepositoryException
    {
        verifyValid();
        Element domElement = getDOMElement();
        boolean found = false;
        // This tests the same three child kinds getNodes returns, so hasNodes is true exactly when
        // getNodes would be non-empty.
        for (org.w3c.dom.Node node = domElement.getFirstChild();
             node != null; node = node.getNextSibling())
        {
            int nodeType = node.getNodeType();
            if (nodeType == org.w3c.dom.Node.ELEMENT_NODE ||
                nodeType == org.w3c.dom.Node.TEXT_NODE ||
                nodeType == org.w3c.dom.Node.CDATA_SECTION_NODE)
            {
                found = true;
                break;
            }
        }
        return found;
    }

    public NodeType getPrimaryNodeType()
        throws RepositoryException
    {
        verifyValid();

        Resource resource = getResource();
        Element element = getDOMElement();
        NodeDefinition nodeDefinition = null;
        // If no definition can be found, null is passed and the resource picks the node type
        // without it.
        try
        {
            nodeDefinition = getDefinition();
        }
        catch (ConstraintViolationException e)
        {
            
        }

        return resource.getDOMElementNodeType(element, nodeDefinition);
    }

    protected OracleItem getDescendantItem(Path relPath,
                                           boolean propertyOnly)
        throws RepositoryException
    {
        Path.QNameSegment qnameSegment =
	    (Path.QNameSegment) relPath.firstSegment();
        QName qname = qnameSegment.getQName();
        int index = qnameSegment.getIndex();

        Resource resource = getResource();
        Element domElement = getDOMElement();

        // The superclass resolves its own items first; the DOM fallbacks below use the same
        // conditions as in the resource node, i.e. nothing or only a property found, unless a
        // single-segment property lookup is wanted.
        OracleItem item = super.getDescendantItem(relPath, propertyOnly);

        if ((item == null || item instanceof OracleProperty) && 
            (relPath.size() != 1 || !propertyOnly))
        {
            /* Look for a text node child */

            if (qname.equals(QName.QNAME_JCRXMLTEXT))
            {
                // Text and CDATA children are counted from 1 while elements in between are
                // ignored. So jcr:xmltext[2] is the second text-like child, and an index past the
                // last one leaves item null.
                int pos = 0;
                for (org.w3c.dom.Node node = domElement.getFirstChild();
                     node != null; node = node.getNextSibling())
                {
                    if (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE ||
                        node.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
                    {
                        pos++;
                        if (pos == index)
                        {
                            OracleNode textNode =
                                createDOMTextNode(resource, m_DOMType,
                                                  (Text) node);
                            item =
                                textNode.resolveItem(relPath.subPath(1),
                                                     propertyOnly);
                            break;
                        }
                    }
                }
            }

            /* Look for an element child */
        
            else
            {
                // Matching children share the namespace and mapped XML local name. The 1-based
                // index maps to list position index-1: with three such elements, [3] takes get(2)
                // and [4] finds nothing.
                List domNodes =
                    getChildElements(domElement, qname.getNamespaceURI(),
                                     getXMLNameForJCRName(qname.getLocalPart()));
                if (index <= domNodes.size())
                {
                    OracleNode childNode =
                        createDOMNode(resource, m_DOMType,
                                      (Element) domNodes.get(index - 1));
                    item =
                        childNode.resolveItem(relPath.subPath(1),
                                              propertyOnly);
                }
            }
        }

        // Because this runs only when no child matched, a child element shadows an attribute of
        // the same name.
        if (item == null && index == 1)
        {
            /* Look for an attribute
             * getAttributeNodeNS returns null when the attribute is not specified
             * getAttributeNodeNS only returns attributes specified in the document
             */
            
            Attr attr =
                domElement.getAttributeNodeNS(qname.getNamespaceURI(),
                                              getXMLNameForJCRName(qname.getLocalPart()));
            if (attr != null)
            {
                OracleProperty property =
                    createDOMProperty(resource, m_DOMType, attr);
                item =
                    property.resolveItem(relPath.subPath(1),
                                         propertyOnly);
            }
        }

        return item;
    }

    protected boolean hasSameNameSiblings() throws RepositoryException
    {
        org.w3c.dom.Node domParentNode = getDOMElement().getParentNode();
        boolean hasSiblings;
        // A top element, whose parent is not an element, is treated as having no siblings.
        // Otherwise the same-named elements under the parent are counted, and more than one means
        // siblings exist.
        if (domParentNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
        {
            QName qname = getQName();
            List nodes =
                getChildElements((Element) domParentNode, qname.getNamespaceURI(),
                                 getXMLNameForJCRName(qname.getLocalPart()));
            hasSiblings = nodes.size() > 1;
        }
        else
        {
            hasSiblings = false;
        }
        return hasSiblings;
    }

    protected OracleProperty setProperty(OracleProperty.UpdateContext context)
        throws RepositoryException
    {
        OracleProperty property = super.setProperty(context);
        if (property == null)
        {
            QName qname = context.getQName();
            // A protected namespace is refused before the DOM is touched.
            RepositoryNamespaceRegistry.verifyUnprotectedNamespace(qname.getNamespaceURI());
    
            Resource resource = getResource();
            Element domElement = getDOMElement();

            Attr domAttr =
                domElement.getAttributeNodeNS(qname.getNamespaceURI(),
                                              getXMLNameForJCRName(qname.getLocalPart()));
            // An existing attribute is reused; otherwise one is created under the mapped XML name
            // and attached before its value is set.
            if (domAttr == null)
            {
                Document domDocument = domElement.getOwnerDocument();
                QName xmlQName = new QName(qname.getNamespaceURI(),
                                           getXMLNameForJCRName(qname.getLocalPart()));
                domAttr = domDocument.createAttributeNS(xmlQName.getNamespaceURI(),
                                                        xmlQName.getName(getSession()));
                domElement.setAttributeNode(domAttr);
            }
            // The value is stored in its XML Schema lexical form, which is the only form an
            // attribute holds.
            domAttr.setValue(context.getXMLSchemaLexicalValue());
            property = createDOMProperty(resource, m_DOMType, domAttr);
        }
        return property;
    }

    protected boolean removeProperty(OracleProperty property,
                                     OracleProperty.UpdateContext context)
        throws RepositoryException
    {
        boolean handled = super.removeProperty(property, context);
        if (!handled)
        {
            QName qname = context.getQName();
            RepositoryNamespaceRegistry.verifyUnprotectedNamespace(qname.getNamespaceURI());
    
            Element domElement = getDOMElement();
            // Per the DOM API, removing an attribute that isn't present has no effect, so a
            // missing attribute still counts as handled.
            domElement.removeAttributeNS(qname.getNamespaceURI(),
                                         getXMLNameForJCRName(qname.getLocalPart()));
            handled = true;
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

            Resource resource = getResource();
            Element domParentElement = getDOMElement();
            Document domDocument = domParentElement.getOwnerDocument();

            // A jcr:xmltext child is an empty text node appended at the end, and unlike elements
            // it gets no namespace check.
            if (qname.equals(QName.QNAME_JCRXMLTEXT))
            {
                Text domText = domDocument.createTextNode("");
                domParentElement.appendChild(domText);
                node = createDOMTextNode(resource, m_DOMType, domText);
            }
            else
            {
                RepositoryNamespaceRegistry.verifyUnprotectedNamespace(qname.getNamespaceURI());

                QName xmlQName = new QName(qname.getNamespaceURI(),
                                          getXMLNameForJCRName(qname.getLocalPart()));

                Element domElement =
                    domDocument.createElementNS(xmlQName.getNamespaceURI(),
                                                xmlQName.getName(getSession()));
                // The element is appended before its node type is set. If setDOMElementNodeType
                // throws, the finally block detaches it again, so a failed add leaves the DOM as
                // it was.
                domParentElement.appendChild(domElement);
                boolean ok = false;
                try
                {
                    resource.setDOMElementNodeType(domElement,
                                                   domParentElement,
                                                   context.getNodeType(),
                                                   context.getNodeDefinition());
                    ok = true;
                }
                finally
                {
                    if (!ok)
                        domParentElement.removeChild(domElement);
                }

                node = createDOMNode(resource, m_DOMType, domElement);
            }
        }
        return node;
    }

    protected boolean removeChildNode(OracleNode node,
                                      OracleNode.UpdateContext context)
        throws RepositoryException
    {
        boolean handled = super.removeChildNode(node, context);
        if (!handled)
        {
            getResource();
            Element domParentNode = getDOMElement();

            // Only text and element nodes are removed here; any other kind leaves handled false.
            if (node instanceof DOMTextNode)
            {
                Text domNode = ((DOMTextNode) node).getDOMText();
                domParentNode.removeChild(domNode);
                handled = true;
            }
            else if (node instanceof DOMNode)
            {
                Element domNode = ((DOMNode) node).getDOMElement();
                domParentNode.removeChild(domNode);
                handled = true;
            }
        }
        return handled;
    }

    protected void reorderChildNode(OracleNode src, OracleNode dest)
        throws UnsupportedRepositoryOperationException, RepositoryException
    {
        assert src != null;
        assert src.getParent().equals(this);
        assert dest == null || dest.getParent().equals(this);

        getResource();

        org.w3c.dom.Node srcDOMNode = null;
        if (src instanceof DOMNode)
            srcDOMNode = ((DOMNode) src).getDOMElement();
        else if (src instanceof DOMTextNode)
            srcDOMNode = ((DOMTextNode) src).getDOMText();
        else
            assert false;

        org.w3c.dom.Node destDOMNode = null;
        if (dest == null)
            destDOMNode = null;
        else if (dest instanceof DOMNode)
            destDOMNode = ((DOMNode) dest).getDOMElement();
        else if (dest instanceof DOMTextNode)
            destDOMNode = ((DOMTextNode) dest).getDOMText();
        else
            assert false;

        Element parentDOMNode = getDOMElement();
        // insertBefore moves srcDOMNode from its current place. A null destination appends it, so
        // reordering with dest null moves src to the end of the children.
        parentDOMNode.insertBefore(srcDOMNode, destDOMNode);
    }

    protected Element getDOMElement() throws RepositoryException
    {
        // A different resource instance means the resource was reloaded and the cached element
        // belongs to the old DOM.
        Resource resource = getResource();
        if (resource != m_Resource)
        {
            /* The cached resource instance is stale. Look up the
               reloaded DOM element again through its path in the
               current resource. */

            Path path = getJCRPath(m_DOMElement);
            OracleNode node = null;
            switch (m_DOMType)
            {
            case DOMTYPE_CUSTOMPROPERTY:
                node = createContentNode(resource);
                break;

            case DOMTYPE_XMLCONTENT:
                node = createXMLContentNode(resource);
                break;

            default:
                throw new IllegalStateException("Unexpected DOM type: "
                                                + m_DOMType);
            }
            try
            {
                node = node.getNode(path);
            }
            catch (PathNotFoundException e)
            {
                // If the element no longer exists in the reloaded resource, the node is reported
                // invalid with the full path it would have had.
                throw ExceptionFactory.invalidItemState
                    (Path.createAbsolutePath(node.getItemPath(), path).toString());
            }

            /* Update the cached element together with the resource */

            m_DOMElement = ((DOMNode) node).m_DOMElement;
            m_Resource = resource;
        }

        // A detached element, for example after removeChildNode, makes every later access fail
        // even when no reload happened.
        if (m_DOMElement.getParentNode() == null)
            throw ExceptionFactory
                .invalidItemState("Node was removed: " + getJCRQName(m_DOMElement)
                                  .getName(getOracleSession()));

        return m_DOMElement;
    }
}
