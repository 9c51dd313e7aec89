package oracle.jcr.impl;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import oracle.jcr.impl.nodetype.OraclePropertyDefinition;
import oracle.jcr.spi.Resource;

import org.w3c.dom.Attr;

/**
 * JCR property handle backed by a DOM attribute in a resource's XML. It keeps the Resource the
 * attribute was read from, and finds the attribute again when the session hands out a different
 * Resource.
 */
public class DOMProperty extends OracleProperty {
  private Resource m_Resource;
  private byte m_DOMType;
  private Attr m_DOMAttr;

  /**
   * Create a new <code>DOMProperty</code> instance.
   *
   * @param resource The JSR 170 Resource containing this
   *        <code>DOMProperty</code>.  Cannot be Null.
   * @param domType The type of DOM API that this
   *        <code>DOMProperty</code> handle represents.
   * @param att The attribute this <code>DOMProperty</code>
   *        represents.  Cannot be Null.
   */
  protected DOMProperty(Resource resource, byte domType, Attr att) {
    super(resource.getSession(), resource.getUUID());
    assert(resource != null);
    assert(att != null);
    m_Resource = resource;
    m_DOMType = domType;
    m_DOMAttr = att;
  }

  public Node getParent() throws ItemNotFoundException, AccessDeniedException, RepositoryException {
    verifyValid();

    // NOTE: m_Resource might not be in sync with m_DOMAttr,
    // so use getResource() to get the m_Resource (which it will
    // update if necessary)
    Resource resource = getResource();
    Attr attr = getDOMAttr();

    // The parent is the attribute's owner element, wrapped with the same DOM type, so it is found
    // again by the same rules as this property.
    return OracleItem.createDOMNode(resource, m_DOMType, attr.getOwnerElement());
  }

  public boolean isSame(Item otherItem) throws RepositoryException {
    verifyValid();
    // Two handles match only when both are DOMProperty and share the resource, the qualified name
    // and the parent. The parent check tells apart same-named attributes on different elements.
    return (otherItem != null &&
      (otherItem instanceof DOMProperty) &&
      ((DOMProperty)otherItem).getResourceUUID().equals(getResourceUUID()) &&
      ((DOMProperty)otherItem).getQName().equals(getQName()) &&
      otherItem.getParent().isSame(this.getParent()));
  }

  public String toString() {
    return new StringBuffer().append("DOMProperty-").append(getOracleSession().getSessionID()).append(":").append(getResourceUUID()).append(":").append(m_DOMAttr.toString()).toString();
  }

  protected void verifyValid() throws InvalidItemStateException {
    super.verifyValid();
    try {
      // Use getDOMAttr() since it will handle the case when the
      // resource is deleted or updated elsewhere
      getDOMAttr();
    } catch (InvalidItemStateException e) {
      // Rethrown unchanged to keep its message. Other repository failures are wrapped, so callers
      // only ever see InvalidItemStateException.
      throw e;
    } catch (RepositoryException e) {
      throw ExceptionFactory.invalidItemState(e);
    }
  }


  protected Path getItemPath() throws RepositoryException {
    verifyValid();
    Path parentPath = ((OracleNode)getParent()).getItemPath();
    Attr attr = getDOMAttr();
    // An element cannot repeat an attribute name, so the index is always 1.
    return Path.createAbsolutePath(parentPath, getJCRQName(attr), 1);
  }

  public QName getQName() throws RepositoryException {
    Attr attr = getDOMAttr();
    return getJCRQName(attr);
  }

  public javax.jcr.Value getValue() throws javax.jcr.ValueFormatException, javax.jcr.RepositoryException {
    verifyValid();
    OraclePropertyDefinition def = (OraclePropertyDefinition)getDefinition();
    if (def.isMultiple()) {
      throw ExceptionFactory.valueFormat("Property is multi-valued");
    } else {
      // Single-valued
      Attr attr = getDOMAttr();
      // The definition's XML Schema built-in type decides how the attribute's lexical text becomes
      // a Value.
      int builtInTypeID = def.getXMLSchemaBuiltInType();
      return getOracleSession().getOracleValueFactory().xmlSchemaStringToValue(attr.getValue(), builtInTypeID);
    }
  }

  public javax.jcr.Value[] getValues() throws javax.jcr.ValueFormatException, javax.jcr.RepositoryException {
    verifyValid();
    OraclePropertyDefinition def = (OraclePropertyDefinition)getDefinition();
    if (!def.isMultiple()) {
      throw ExceptionFactory.valueFormat("Property is not multi-valued");
    } else {
      // Multi-valued: the attribute holds a whitespace-separated list
      Attr attr = getDOMAttr();
      int builtInTypeID = def.getXMLSchemaBuiltInType();
      OracleValueFactory vf = getOracleSession().getOracleValueFactory();
      java.util.List valueList = new java.util.ArrayList();

      // Runs of separators yield no empty tokens, so "1  2" gives two values, and an empty or
      // all-whitespace attribute gives an empty array.
      java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(attr.getValue(), " \t\n\r");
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
        is.close();
      } catch (java.io.IOException ioe) {
        throw ExceptionFactory.otherwiseFailed("Unable to get length", ioe);
      }
    } else {
      // For non-binary values this is the number of UTF-16 chars in the string form, not a byte
      // count.
      length = value.getString().length();
    }
    return length;
  }

  public long[] getLengths() throws javax.jcr.ValueFormatException, javax.jcr.RepositoryException {
    verifyValid();
    javax.jcr.Value[] values = getValues();
    // One length per value, in the same order as getValues.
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
          is.close();
        } catch (java.io.IOException ioe) {
          throw ExceptionFactory.otherwiseFailed("Unable to get lengths", ioe);
        }
      } else {
        length = value.getString().length();
      }
      lengths[i] = length;
    }
    return lengths;
  }

  public int getType() throws RepositoryException {
    verifyValid();
    int type = getDefinition().getRequiredType();
    if (type == PropertyType.UNDEFINED) {
      // An undefined required type is reported as STRING
      type = PropertyType.STRING;
    }
    return type;
  }

  public Boolean isMultiple() throws RepositoryException {
    return null;
  }


  // Returns the backing attribute, re-locating it if the Resource
  // has changed, and verifies that it is still part of the DOM document
  protected Attr getDOMAttr() throws RepositoryException {
    // Get the correct, up-to-date Resource
    Resource resource = getResource();
    // Check if the Resource is the same as the stored one;
    // If not, then we need to find the new DOM node
    // that corresponds to the current node
    if (resource != m_Resource) {
      // The attribute's path is taken from the old DOM, then resolved against a fresh content node
      // built from the new Resource.
      Path attrPath = getJCRPath(m_DOMAttr);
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
      DOMProperty domProperty = null;
      try {
        domProperty = (DOMProperty)parentNode.getProperty(attrPath);
      } catch (PathNotFoundException e) {
        // The same path does not exist in the new Resource, so this handle is stale.
        throw ExceptionFactory.invalidItemState(Path.createAbsolutePath(parentNode.getItemPath(), attrPath).toString());
      }
      // m_Resource is updated only after the lookup succeeds. A failed lookup leaves the old pair
      // in place, and the next call tries again.
      m_DOMAttr = domProperty.m_DOMAttr;
      m_Resource = resource;
    }
    // An attribute detached from its element has been removed
    if (m_DOMAttr.getOwnerElement() == null) {
      throw ExceptionFactory.invalidItemState(new StringBuffer().append("Property was removed: ").append(getJCRQName(m_DOMAttr).getName(getOracleSession())).toString());
    } else {
      return m_DOMAttr;
    }
  }

  }
