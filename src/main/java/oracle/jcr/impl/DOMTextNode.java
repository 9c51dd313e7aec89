package oracle.jcr.impl;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import oracle.jcr.spi.Resource;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * JCR jcr:xmltext node backed by a DOM text node. It has no child nodes, and it adds a
 * jcr:xmlcharacters property to the inherited ones.
 */
public class DOMTextNode extends OracleNode {
  private Resource m_Resource;
  private byte m_DOMType;
  private Text m_DOMText;

  /**
   * Create a new <code>DOMTextNode</code> instance.
   *
   * @param resource The JSR 170 Resource containing this
   *        <code>DOMTextNode</code>.  Cannot be Null.
   * @param domType The type of DOM API that this
   *        <code>DOMTextNode</code> handle represents.
   * @param text The text node this <code>DOMTextNode</code>
   *        represents.  Cannot be Null.
   */
  protected DOMTextNode(Resource resource, byte domType, Text text) {
    super(resource.getSession(), resource.getUUID());
    assert(resource != null);
    assert(text != null);
    m_Resource = resource;
    m_DOMType = domType;
    m_DOMText = text;
  }

  public Node getParent() throws ItemNotFoundException, AccessDeniedException, RepositoryException {
    verifyValid();
    // NOTE: m_Resource might not be in sync with m_DOMText,
    // so use getResource() to get the m_Resource (which it will
    // update if necessary)
    Resource resource = getResource();
    // The cast assumes the text node's parent is an Element.
    Element element = (Element)getDOMText().getParentNode();

    return OracleItem.createDOMNode(resource, m_DOMType, element);
  }

  public boolean isSame(Item otherItem) throws RepositoryException {
    verifyValid();
    // All text nodes share the name jcr:xmltext, so identity is the parent plus the position among
    // text siblings.
    return (otherItem != null &&
      (otherItem instanceof DOMTextNode) &&
      otherItem.getParent().isSame(this.getParent()) &&
      ((DOMTextNode)otherItem).getIndex() == getIndex());
  }

  public String toString() {
    return new StringBuffer().append("DOMTextNode-").append(getOracleSession().getSessionID()).append(":").append(getResourceUUID()).append(":").append(m_DOMText.toString()).toString();
  }

  protected void verifyValid() throws InvalidItemStateException {
    super.verifyValid();
    try {
      // Use getDOMText() since it will handle the case when the
      // resource is deleted or updated elsewhere
      getDOMText();
    } catch (InvalidItemStateException e) {
      throw e;
    } catch (RepositoryException e) {
      throw ExceptionFactory.invalidItemState(e);
    }
  }


  protected Path getItemPath() throws RepositoryException {
    return Path.createAbsolutePath(((OracleNode)getParent()).getItemPath(), QName.QNAME_JCRXMLTEXT, getIndex());
  }

  public QName getQName() throws RepositoryException {
    return QName.QNAME_JCRXMLTEXT;
  }

  public javax.jcr.NodeIterator getNodes() throws javax.jcr.RepositoryException {
    verifyValid();
    // A text node never has child nodes.
    return new oracle.jcr.impl.OracleNodeIterator(java.util.Collections.EMPTY_LIST);
  }

  public javax.jcr.PropertyIterator getProperties() throws javax.jcr.RepositoryException {
    verifyValid();
    // The cast assumes the inherited iterator is an OraclePropertyIterator. jcr:xmlcharacters is
    // appended after the inherited properties.
    OraclePropertyIterator result = (OraclePropertyIterator)super.getProperties();
    // Add the jcr:xmlcharacters property backed by the text
    result.add(java.util.Collections.singletonList(OracleItem.createDOMTextProperty(getResource(), m_DOMType, this)));
    return result;
  }


  public int getIndex() throws RepositoryException {
    verifyValid();
    return getJCRIndex(getDOMText());
  }

  public boolean hasNodes() throws RepositoryException {
    // No nodes
    verifyValid();
    return false;
  }

  // Returns the node type for QName.QNAME_OJCRXMLTEXT
  public javax.jcr.nodetype.NodeType getPrimaryNodeType() throws javax.jcr.RepositoryException {
    verifyValid();
    return getOracleSession().getOracleWorkspace().getOracleNodeTypeManager().getNodeType(QName.QNAME_OJCRXMLTEXT);
  }

  protected OracleItem getDescendantItem(Path relPath, boolean propertyOnly) throws RepositoryException {
    // Assume relPath is valid
    QName qName;
    int index;
    Path.QNameSegment qNameSegment = (Path.QNameSegment)relPath.firstSegment();
    qName = qNameSegment.getQName();
    index = qNameSegment.getIndex();
    // The inherited lookup runs first. jcr:xmlcharacters is tried only when it finds nothing.
    OracleItem retval = super.getDescendantItem(relPath, propertyOnly);

    if (retval == null) {
      // Try to find the property
      if ((index == 1) && qName.equals(QName.QNAME_JCRXMLCHARACTERS)) {
        retval = OracleItem.createDOMTextProperty(getResource(), m_DOMType, this).resolveItem(relPath.subPath(1), propertyOnly);
      }
    }
    return retval;
  }

  protected boolean hasSameNameSiblings() throws RepositoryException {
    // Brings the Resource up to date before the DOM is read.
    getResource();
    Element parentElement = (Element)getDOMText().getParentNode();
    int count = 0;

    // Short circuit look, only need to determine if
    // there are at least two text nodes
    for (org.w3c.dom.Node sibling = parentElement.getFirstChild() ;
      sibling != null ;
      sibling = sibling.getNextSibling()) {
      switch (sibling.getNodeType()) {
        case org.w3c.dom.Node.TEXT_NODE:
        case org.w3c.dom.Node.CDATA_SECTION_NODE:
          ++count;
          if (count == 2) {
            return true;
          }
          break;
        default:
          // Ignore remaining
          break;
      }
    }
    // Reached only with zero or one text sibling, so this is false.
    return count > 1;
  }

  // Handles the jcr:xmlcharacters update by writing the value
  // into the backing DOM text
  protected OracleProperty setProperty(OracleProperty.UpdateContext context) throws RepositoryException {
    // The inherited handling goes first. A null result means it did not handle the name.
    OracleProperty retval = super.setProperty(context);
    // For text node, we only handle the
    // jcr:xmlcharacters update and nothing else

    if (retval == null) {
      QName qName = context.getQName();
      assert(qName.equals(QName.QNAME_JCRXMLCHARACTERS));

      Resource resource = getResource();
      Text textNode = getDOMText();
      // Writes the lexical form straight into the DOM text. The returned property reads from that
      // same text node.
      textNode.setNodeValue(context.getXMLSchemaLexicalValue());

      // Create a new property to return it
      retval = OracleItem.createDOMTextProperty(resource, m_DOMType, this);
    }
    return retval;
  }


  // Returns the backing text, re-locating it if the Resource
  // has changed, and verifies that it is still part of the DOM document
  protected Text getDOMText() throws RepositoryException {
    // Get the correct, up-to-date Resource
    Resource resource = getResource();
    // Check if the Resource is the same as the stored one;
    // If not, then we need to find the new DOM node
    // that corresponds to the current node
    if (resource != m_Resource) {
      // The text node's path is taken from the old DOM, then resolved against a fresh content node
      // built from the new Resource.
      Path textPath = getJCRPath(m_DOMText);
      OracleNode parentNode = null;
      switch (m_DOMType) {
        case DOMTYPE_CUSTOMPROPERTY:
          parentNode = OracleItem.createContentNode(resource);
          break;
        case DOMTYPE_XMLCONTENT:
          parentNode = OracleItem.createXMLContentNode(resource);
          break;
        default:
          throw new IllegalStateException("Unexpected DOM type: " + m_DOMType);
      }
      try {
        parentNode = parentNode.getNode(textPath);
      } catch (PathNotFoundException e) {
        // The same path does not exist in the new Resource, so this handle is stale.
        throw ExceptionFactory.invalidItemState(Path.createAbsolutePath(parentNode.getItemPath(), textPath).toString());
      }
      // m_Resource is updated only after the lookup succeeds, so a failed lookup can be retried.
      m_DOMText = ((DOMTextNode)parentNode).m_DOMText;
      m_Resource = resource;
    }
    // A text node without a parent has been removed
    if (m_DOMText.getParentNode() == null) {
      throw ExceptionFactory.invalidItemState(new StringBuffer().append("Node was removed: ").append(getJCRQName(m_DOMText).getName(getOracleSession())).toString());
    } else {
      return m_DOMText;
    }
  }

  }
