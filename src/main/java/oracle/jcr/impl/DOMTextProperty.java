package oracle.jcr.impl;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import oracle.jcr.impl.nodetype.OracleNodeType;
import oracle.jcr.spi.Resource;

import org.w3c.dom.Text;

/**
 * The jcr:xmlcharacters property of a text node. Its value is the DOM text's content, typed by the
 * node type of the element that holds the text.
 */
public class DOMTextProperty extends OracleProperty {
  private Resource m_Resource;
  private byte m_DOMType;
  private Text m_DOMText;

  /**
   * Create a new <code>DOMTextProperty</code> instance.
   *
   * @param resource The JSR 170 Resource containing this
   *        <code>DOMTextProperty</code>.  Cannot be Null.
   * @param domType The type of DOM API that this
   *        <code>DOMTextProperty</code> handle represents.
   * @param domText The text node backing this
   *        <code>DOMTextProperty</code>.  Cannot be Null.
   */
  protected DOMTextProperty(Resource resource, byte domType, Text domText) {
    super(resource.getSession(), resource.getUUID());
    assert(resource != null);
    assert(domText != null);
    m_Resource = resource;
    m_DOMType = domType;
    m_DOMText = domText;
  }

  public Node getParent() throws ItemNotFoundException, AccessDeniedException, RepositoryException {
    verifyValid();
    // NOTE: m_Resource might not be in sync with m_DOMText,
    // so use getResource() to get the m_Resource (which it will
    // update if necessary)
    Resource resource = getResource();
    Text text = getDOMText();

    // The parent is a text node handle built around the same DOM text.
    return OracleItem.createDOMTextNode(resource, m_DOMType, text);
  }

  public boolean isSame(Item otherItem) throws RepositoryException {
    verifyValid();
    // A text node has exactly one such property, so the same parent means the same property.
    return (otherItem != null &&
      (otherItem instanceof DOMTextProperty) &&
      otherItem.getParent().isSame(this.getParent()));
  }

  public String toString() {
    return new StringBuffer().append("DOMTextProperty-").append(getOracleSession().getSessionID()).append(":").append(getResourceUUID()).append(":").append(m_DOMText.toString()).toString();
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
    verifyValid();
    Path parentPath = ((OracleNode)getParent()).getItemPath();
    // jcr:xmlcharacters is single, so the index is always 1.
    return Path.createAbsolutePath(parentPath, QName.QNAME_JCRXMLCHARACTERS, 1);
  }

  public QName getQName() throws RepositoryException {
    return QName.QNAME_JCRXMLCHARACTERS;
  }

  public javax.jcr.Value getValue() throws javax.jcr.ValueFormatException, javax.jcr.RepositoryException {
    verifyValid();
    Boolean multiple = isMultiple();
    // A null answer counts as single-valued here.
    if ((multiple != null) && multiple.booleanValue()) {
      throw ExceptionFactory.valueFormat("Property is multi-valued");
    }
    // Single-valued
    Text text = getDOMText();
    // getParent() is the text node and its parent is the element. That element's node type gives
    // the XML Schema built-in type used for conversion.
    int builtInTypeID = ((OracleNodeType)getParent().getParent().getPrimaryNodeType()).getXMLSchemaBuiltInType();
    return getOracleSession().getOracleValueFactory().xmlSchemaStringToValue(text.getNodeValue(), builtInTypeID);
  }

  public javax.jcr.Value[] getValues() throws javax.jcr.ValueFormatException, javax.jcr.RepositoryException {
    verifyValid();
    Boolean multiple = isMultiple();
    // A null answer counts as not multi-valued.
    if ((multiple == null) || !multiple.booleanValue()) {
      throw ExceptionFactory.valueFormat("Property is not multi-valued");
    } else {
      // Multi-valued: the text holds a whitespace-separated list
      Text text = getDOMText();
      int builtInTypeID = ((OracleNodeType)getParent().getParent().getPrimaryNodeType()).getXMLSchemaBuiltInType();
      OracleValueFactory vf = getOracleSession().getOracleValueFactory();
      java.util.List valueList = new java.util.ArrayList();

      // Runs of separators yield no empty tokens, and empty or all-whitespace text gives an empty
      // array.
      java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(text.getNodeValue(), " \t\n\r");
      while (tokenizer.hasMoreTokens()) {
        valueList.add(vf.xmlSchemaStringToValue(tokenizer.nextToken(), builtInTypeID));
      }

      return (javax.jcr.Value[])valueList.toArray(new javax.jcr.Value[0]);
    }
  }

  public long getLength() throws javax.jcr.ValueFormatException, javax.jcr.RepositoryException {
    verifyValid();
    javax.jcr.Value value = getValue();
    long length = 0;

    if (value.getType() == javax.jcr.PropertyType.BINARY) {
      java.io.InputStream is = value.getStream();
      try {
        // First attempt to use skip() as a more efficient method of
        // getting the length
        length = is.skip(Long.MAX_VALUE);
        // The next check verifies that skip() skipped everything
        while (is.read() != -1) {
          ++length;
        }
      } catch (java.io.IOException ioe) {
        throw ExceptionFactory.otherwiseFailed("Unable to get length", ioe);
      } finally {
        // Runs on both success and failure, so the stream is released even when reading throws.
        oracle.jcr.impl.xdb.XDBPersistenceManager.close(is);
      }
    } else {
      length = value.getString().length();
    }
    return length;
  }

  public long[] getLengths() throws javax.jcr.ValueFormatException, javax.jcr.RepositoryException {
    verifyValid();
    javax.jcr.Value[] values = getValues();
    long[] lengths = new long[values.length];

    for (int i = 0 ; i < values.length ; ++i) {
      javax.jcr.Value value = values[i];
      long length = 0;

      if (value.getType() == javax.jcr.PropertyType.BINARY) {
        java.io.InputStream is = value.getStream();
        try {
          // First attempt to use skip() as a more efficient method of
          // getting the length
          length = is.skip(Long.MAX_VALUE);
          // The next check verifies that skip() skipped everything
          while (is.read() != -1) {
            ++length;
          }
        } catch (java.io.IOException ioe) {
          throw ExceptionFactory.otherwiseFailed("Unable to get lengths", ioe);
        } finally {
          oracle.jcr.impl.xdb.XDBPersistenceManager.close(is);
        }
      } else {
        // For non-binary values this is the number of UTF-16 chars, not a byte count.
        length = value.getString().length();
      }
      lengths[i] = length;
    }
    return lengths;
  }

  public int getType() throws RepositoryException {
    verifyValid();
    // Maps the element's XML Schema built-in type to a JCR property type.
    return DOMUtilities.getPropertyTypeForBuiltInType(((OracleNodeType)getParent().getParent().getPrimaryNodeType()).getXMLSchemaBuiltInType());
  }

  public Boolean isMultiple() throws RepositoryException {
    // Multi-valued when the owning element's type is an XML Schema list type
    return new Boolean(((OracleNodeType)getParent().getParent().getPrimaryNodeType()).isXMLSchemaListType());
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
      // The text node's path gets one more segment, jcr:xmlcharacters[1], so the lookup returns
      // this property rather than the text node.
      Path textPath = Path.createRelativePath(getJCRPath(m_DOMText), QName.QNAME_JCRXMLCHARACTERS, 1);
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
      DOMTextProperty domProperty = null;
      try {
        domProperty = (DOMTextProperty)parentNode.getProperty(textPath);
      } catch (PathNotFoundException e) {
        // The same path does not exist in the new Resource, so this handle is stale.
        throw ExceptionFactory.invalidItemState(Path.createAbsolutePath(parentNode.getItemPath(), textPath).toString());
      }
      // m_Resource is updated only after the lookup succeeds, so a failed lookup can be retried.
      m_DOMText = domProperty.m_DOMText;
      m_Resource = resource;
    }
    // A text node without a parent has been removed
    if (m_DOMText.getParentNode() == null) {
      throw ExceptionFactory.invalidItemState(new StringBuffer().append("Property was removed: ").append(getJCRQName(m_DOMText).getName(getOracleSession())).toString());
    } else {
      return m_DOMText;
    }
  }

  }
