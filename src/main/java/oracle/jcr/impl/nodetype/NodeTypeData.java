package oracle.jcr.impl.nodetype;

import java.util.ArrayList;
import java.util.HashMap;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;

import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleNode;
import oracle.jcr.impl.OracleProperty;
import oracle.jcr.impl.OracleRepositoryImpl;
import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.OracleValue;
import oracle.jcr.impl.QName;
import oracle.xml.parser.schema.XSDAttribute;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDNode;
import oracle.xml.parser.schema.XSDSimpleType;

public class NodeTypeData implements NodeType
{
  private final RepositoryNodeTypeManager m_NodeTypeManager;
  private final QName m_QName;
  private String m_SchemaLocation;
  private XSDNode m_XSDNode;

  private boolean m_Mixin;
  private boolean m_OrderableChildNodes;
  private QName m_PrimaryItemQName;

  private NodeTypeData[] m_DeclaredSupertypeDatas;
  private PropertyDefinitionData[] m_DeclaredPropertyDefinitionDatas;
  private NodeDefinitionData[] m_DeclaredNodeDefinitionDatas;

  public NodeTypeData(RepositoryNodeTypeManager nodeTypeManager,
                      QName qname)
  {
    assert nodeTypeManager != null;
    assert qname != null;

    m_NodeTypeManager = nodeTypeManager;
    m_QName = qname;
    m_SchemaLocation = null;
    m_XSDNode = null;
    m_Mixin = false;
    m_OrderableChildNodes = false;
    m_PrimaryItemQName = null;
    // Arrays start empty rather than null so the loops over them need no null checks. The setters
    // assert non-null values to keep it so.
    m_DeclaredSupertypeDatas = new NodeTypeData[0];
    m_DeclaredPropertyDefinitionDatas = new PropertyDefinitionData[0];
    m_DeclaredNodeDefinitionDatas = new NodeDefinitionData[0];
  }

  public OracleRepositoryImpl getRepository()
  {
    return m_NodeTypeManager.getRepository();
  }

  public QName getQName()
  {
    return m_QName;
  }

  public void setSchemaLocation(final String schemaLocation)
  {
    m_SchemaLocation = schemaLocation;
  }

  public String getSchemaLocation()
  {
    return m_SchemaLocation;
  }

  public void setXSDNode(XSDNode xsdNode)
  {
    // Only simple types, complex types, elements or null are accepted. The schema helpers below
    // treat anything other than a simple type as a non-list type with id 0.
    assert (xsdNode == null
            || xsdNode instanceof XSDSimpleType
            || xsdNode instanceof XSDComplexType
            || xsdNode instanceof XSDElement);

    m_XSDNode = xsdNode;
  }

  public XSDNode getXSDNode()
  {
    return m_XSDNode;
  }

  public void setMixin(final boolean mixin)
  {
    m_Mixin = mixin;
  }

  public void setOrderableChildNodes(final boolean orderable)
  {
    m_OrderableChildNodes = orderable;
  }

  public void setPrimaryItemQName(final QName qname)
  {
    m_PrimaryItemQName = qname;
  }

  public QName getPrimaryItemQName()
  {
    return m_PrimaryItemQName;
  }

  public void setDeclaredSupertypeDatas(NodeTypeData[] supertypeDatas)
  {
    assert supertypeDatas != null;
    m_DeclaredSupertypeDatas = supertypeDatas;
  }

  /**
   * True for this type's own name or for any name reachable through declared supertypes, searched
   * depth first. The loop stops at the first match.
   */
  public boolean isNodeType(QName nodeTypeQName)
  {
    assert nodeTypeQName != null;

    boolean result = nodeTypeQName.equals(m_QName);
    for (int i = 0; !result && i < m_DeclaredSupertypeDatas.length; i++)
    {
      NodeTypeData supertype = m_DeclaredSupertypeDatas[i];
      result = supertype.isNodeType(nodeTypeQName);
    }
    return result;
  }

  public void setDeclaredPropertyDefinitionDatas(PropertyDefinitionData[] propertyDefinitionDatas)
  {
    assert propertyDefinitionDatas != null;
    m_DeclaredPropertyDefinitionDatas = propertyDefinitionDatas;
  }

  public void setDeclaredNodeDefinitionDatas(NodeDefinitionData[] nodeDefinitionDatas)
  {
    assert nodeDefinitionDatas != null;
    m_DeclaredNodeDefinitionDatas = nodeDefinitionDatas;
  }

  /**
   * Returns the name of this node type.
   *
   * @return a String
   */
  public String getName()
  {
    return m_QName.getNameUnchecked(getRepository());
  }

  /**
   * Returns <code>false</code> if this node type is a primary node type.
   * <code>true</code> if is a mixin.
   *
   * @return a boolean
   */
  public boolean isMixin()
  {
    return m_Mixin;
  }

  /**
   * Returns <code>true</code> if this node has orderable child nodes.
   * Returns <code>false</code> otherwise.
   *
   * @return a boolean
   */
  public boolean hasOrderableChildNodes()
  {
    return m_OrderableChildNodes;
  }

  /**
   * Returns the name of the primary item designated by this node type. If this
   * node type does not have a primary item then <code>null</code> is
   * returned.
   *
   * @return the name of the primary item designated by this node type or
   * <code>null</code>.
   */
  public String getPrimaryItemName()
  {
    return m_PrimaryItemQName == null ? null : m_PrimaryItemQName.getNameUnchecked(getRepository());
  }

  /**
   * Returns all supertypes of this node type, direct and inherited, as an
   * array of <code>NodeType</code> objects. If this node type has no
   * supertypes, then an empty array is returned.
   *
   * @return an array containing all supertypes of this node type
   */
  public NodeType[] getSupertypes()
  {
    final HashMap supertypes = new HashMap();
    accumulateSupertypes(supertypes);
    // The array order follows the HashMap and is not defined.
    return (NodeType[]) supertypes.values().toArray(new NodeTypeData[] {});
  }

  /**
   * Returns the node types directly declared as supertypes of this
   * <code>NodeType</code>. If this node type has no declared
   * supertypes, then an empty array is returned.
   *
   * @return an array containing the node types directly declared as supertypes
   * of this node type.
   */
  public NodeType[] getDeclaredSupertypes()
  {
    // The stored array itself is returned, not a copy.
    return m_DeclaredSupertypeDatas;
  }

  /**
   * Returns <code>true</code> if this node type is the node type indicated
   * by <code>nodeTypeName</code> or a subtype of it; otherwise returns
   * <code>false</code>.
   *
   * @param nodeTypeName the name of a node type.
   * @return <code>true</code> if this node type is the node type indicated by
   * <code>nodeTypeName</code> or a subtype of it; otherwise
   * returns <code>false</code>.
   * @throws NullPointerException if <code>nodeTypeName</code> is <code>
   *                              null</code>.
   */
  public boolean isNodeType(String nodeTypeName)
  {
    // A name that cannot be parsed into a QName gives false rather than an exception.
    if (nodeTypeName == null) throw new NullPointerException("nodeTypeName");

    QName qname = null;
    try
    {
      qname = QName.valueOf(nodeTypeName, getRepository());
    }
    catch (RepositoryException re)
    {
    }

    return qname != null && isNodeType(qname);
  }

  /**
   * Returns all property definitions of this node type, that is, it
   * includes both inherited and local definitions. If this node type
   * has no property definitions, then an empty array is returned.
   *
   * @return an array containing all the property definitions of this node type.
   */
  public PropertyDefinition[] getPropertyDefinitions()
  {
    final HashMap propertyDefinitions = new HashMap();
    accumulatePropertyDefinitions(propertyDefinitions);
    return (PropertyDefinition[]) propertyDefinitions.values().toArray(new PropertyDefinitionData[] {});
  }

  /**
   * Returns the property definitions declared in this node type. If this
   * node type has no local property definitions, then an empty array is
   * returned.
   *
   * @return an array containing all the property definitions explicitly
   * declared in this node type or an empty array if no property
   * definitions are explicitly declared in this node type.
   */
  public PropertyDefinition[] getDeclaredPropertyDefinitions()
  {
    // The stored array itself is returned, not a copy.
    return m_DeclaredPropertyDefinitionDatas;
  }

  /**
   * Returns all child node definitions of this node type, that is, it
   * includes both inherited and local definitions. If this node type has no
   * child node definitions, then an empty array is returned.
   *
   * @return an array containing all child node definitions of this node type.
   */
  public NodeDefinition[] getChildNodeDefinitions()
  {
    final HashMap nodeDefinitions = new HashMap();
    accumulateNodeDefinitions(nodeDefinitions);
    return (NodeDefinition[]) nodeDefinitions.values().toArray(new NodeDefinitionData[] {});
  }

  /**
   * Returns the child node definitions declared in this node type. Returns
   * an empty array if no child node definitions are explicitly declared in
   * this node type.
   *
   * @return an array containing all the child node definitions
   * explicitly declared in this node type or an empty array if no
   * child node definitions are explicitly declared in this node type.
   */
  public NodeDefinition[] getDeclaredChildNodeDefinitions()
  {
    // The stored array itself is returned, not a copy.
    return m_DeclaredNodeDefinitionDatas;
  }

  /**
   * Tests whether the specified property can be set to the given value.
   * <p/>
   * If the value passed is <code>null</code>, this method returns the
   * result of <code>canRemoveItem(propertyName)</code>.
   *
   * @param propertyName the name of a property.
   * @param value        a value.
   * @return <code>true</code> if the property could be set,
   * <code>false</code> otherwise.
   * @throws NullPointerException if <code>propertyName</code> is <code>
   *                              null</code>.
   */
  public boolean canSetProperty(String propertyName, Value value)
  {
    if (propertyName == null) throw new NullPointerException("propertyName");

    boolean	result = false;

    // A null value is treated as removal. Errors from name parsing or verification become false.
    // No session is passed, so messages use repository names.
    if (value == null)
      result = canRemoveItem(propertyName);
    else
    {
      try
      {
        QName qname = QName.valueOf(propertyName, getRepository());
        Value[] values = { value };
        // UNDEFINED as the specified type means each value's own type is used for the first
        // coercion.
        verifyCanSetProperty(qname, values, false, PropertyType.UNDEFINED, null);
        result = true;
      }
      catch (RepositoryException re)
      {
      }
    }

    return result;
  }

  /**
   * Tests whether the specified multi-valued property can be set to the
   * given values.
   * <p/>
   * If the values passed are <code>null</code>, this method returns the
   * result of <code>canRemoveItem(propertyName)</code>.
   *
   * @param propertyName the name of a property.
   * @param values       an array of values.
   * @return <code>true</code> if the property could be set,
   * <code>false</code> otherwise.
   * @throws NullPointerException if <code>propertyName</code> is <code>
   *                              null</code>.
   */
  public boolean canSetProperty(String propertyName, Value[] values)
  {
    if (propertyName == null) throw new NullPointerException("propertyName");

    boolean	result = false;

    if (values == null)
      result = canRemoveItem(propertyName);
    else
    {
      try
      {
        QName	qname = QName.valueOf(propertyName, getRepository());
        verifyCanSetProperty(qname, values, true, PropertyType.UNDEFINED, null);
        result = true;
      }
      catch (RepositoryException re)
      {
      }
    }

    return result;
  }

  /**
   * Checks whether a child node can be added under the specified name using
   * the default primary type of the matching child node definition.
   *
   * @param childNodeName the name of a child node.
   * @return <code>true</code> if a child node by this name can be added;
   * <code>false</code> otherwise.
   * @throws NullPointerException if <code>childNodeName</code> is <code>
   *                              null</code>.
   */
  public boolean canAddChildNode(String childNodeName)
  {
    if (childNodeName == null) throw new NullPointerException("childNodeName");

    boolean	result = false;
    try
    {
      QName	childNodeQName = QName.valueOf(childNodeName, getRepository());
      // With no node type given, the definition's default primary type decides. No parent
      // definition is passed, so parent protection is not checked.
      verifyCanAddChildNode(childNodeQName, null, null, null);
      result = true;
    }
    catch (RepositoryException re)
    {
    }
    return result;
  }

  /**
   * Checks whether a child node of the specified name and the specified node
   * type can be added, that is, whether a matching child node definition
   * exists and the node type is a primary type meeting its required types.
   *
   * @param childNodeName the name of a child node.
   * @param nodeTypeName  the name of a node type.
   * @return <code>true</code> if a child node by this name and type can be
   * added; <code>false</code> otherwise.
   * @throws NullPointerException if <code>childNodeName</code> or <code>
   *                              nodeTypeName</code> is <code>null</code>.
   * @see javax.jcr.nodetype.NodeDefinition#getRequiredPrimaryTypes()
   */
  public boolean canAddChildNode(String childNodeName, String nodeTypeName)
  {
    if (childNodeName == null) throw new NullPointerException("childNodeName");
    if (nodeTypeName == null) throw new NullPointerException("nodeTypeName");

    boolean	result = false;
    try
    {
      QName	childNodeQName = QName.valueOf(childNodeName, getRepository());
      QName	nodeTypeQName = QName.valueOf(nodeTypeName, getRepository());
      verifyCanAddChildNode(childNodeQName, nodeTypeQName, null, null);
      result = true;
    }
    catch (RepositoryException re)
    {
    }
    return result;
  }

  /**
   * Tests whether the specified property or child node can be removed from a parent
   * node of this type, that is, whether it is defined and neither protected
   * nor mandatory.
   *
   * @param itemName a property or child node name.
   * @return a boolean
   * @throws NullPointerException if <code>itemName</code> is <code>null</code>.
   */
  public boolean canRemoveItem(String itemName)
  {
    if (itemName == null) throw new NullPointerException("itemName");

    QName qname = null;
    try
    {
      qname = QName.valueOf(itemName, getRepository());
    }
    catch (RepositoryException re)
    {
    }

    return qname != null && canRemoveItem(qname);
  }

  /**
   * Returns a description of this node type.
   *
   * @return "NodeType-" followed by the QName of this node type.
   */
  public String toString()
  {
    return new StringBuffer("NodeType-").append(m_QName.toString()).toString();
  }

  public int hashCode()
  {
    return m_QName.hashCode();
  }

  /**
   * Returns true if the specified object is a node type with the same QName.
   *
   * @param obj the object to test for equality.
   * @return true if this object is the same as obj, false otherwise.
   */
  public boolean equals(Object obj)
  {
    // Equality and the hash depend only on the QName, so two instances with the same name are
    // interchangeable as map keys, whatever their definitions.
    return (obj != null && obj instanceof NodeTypeData)
      ? ((NodeTypeData) obj).m_QName.equals(m_QName)
      : false;
  }

  /**
   * The map is keyed by the type itself, and equals and hashCode use only the QName. A supertype
   * reached along two inheritance paths is therefore stored once.
   */
  private void accumulateSupertypes(HashMap supertypes)
  {
    assert supertypes != null;

    for (int i = 0; i < m_DeclaredSupertypeDatas.length; i++)
    {
      NodeTypeData supertype = m_DeclaredSupertypeDatas[i];
      supertypes.put(supertype, supertype);
      supertype.accumulateSupertypes(supertypes);
    }
  }

  /**
   * Supertypes contribute in array order, so for one key a later supertype replaces an earlier
   * one, and this type's own definitions replace both. Within this type's own array, a later entry
   * with the same key also wins.
   */
  public void accumulatePropertyDefinitions(HashMap propertyDefinitions)
  {
    assert propertyDefinitions != null;

    // Supertype definitions are collected first so that definitions declared
    // in this node type replace inherited ones with the same key.
    for (int i = 0; i < m_DeclaredSupertypeDatas.length; i++)
    {
      NodeTypeData supertype = m_DeclaredSupertypeDatas[i];
      supertype.accumulatePropertyDefinitions(propertyDefinitions);
    }

    for (int i = 0; i < m_DeclaredPropertyDefinitionDatas.length; i++)
    {
      PropertyDefinitionData propertyDefinition = m_DeclaredPropertyDefinitionDatas[i];
      final Object key = getAccumulatedPropertyDefinitionsKey(propertyDefinition.getQName(),
                                                              propertyDefinition.isMultiple());
      propertyDefinitions.put(key, propertyDefinition);
    }
  }

  public Object getAccumulatedPropertyDefinitionsKey(QName qname,
                                                     boolean multiple)
  {
    // The key is the name's string form, or "null" for a residual definition, followed by ":" and
    // the multiplicity. A single-valued residual definition gets "null:false", so a single-valued
    // and a multi-valued definition of one name are stored side by side.
    return new StringBuffer().append(qname == null ? "null" : qname.toString())
      .append(":").append(multiple).toString();
  }

  /**
   * Lookup order: exact name with the requested multiplicity, then exact name with the other
   * multiplicity, then the residual (null name) definition with the requested multiplicity, then
   * the residual one with the other. A named definition thus wins over a residual one even when
   * its multiplicity differs. With matchMultiple true, only the requested multiplicity is
   * accepted.
   */
  protected PropertyDefinitionData getPropertyDefinition(QName qname,
                                                         boolean matchMultiple,
                                                         boolean multiple)
  {
    assert qname != null;

    final HashMap propertyDefinitions = new HashMap();
    accumulatePropertyDefinitions(propertyDefinitions);

    PropertyDefinitionData matchingPropertyDefinition = (PropertyDefinitionData)
      propertyDefinitions.get(getAccumulatedPropertyDefinitionsKey(qname, multiple));

    if (matchingPropertyDefinition == null && !matchMultiple)
    {
      matchingPropertyDefinition = (PropertyDefinitionData)
        propertyDefinitions.get(getAccumulatedPropertyDefinitionsKey(qname, !multiple));
    }

    if (matchingPropertyDefinition == null)
    {
      matchingPropertyDefinition = (PropertyDefinitionData)
        propertyDefinitions.get(getAccumulatedPropertyDefinitionsKey(null, multiple));
    }

    if (matchingPropertyDefinition == null && !matchMultiple)
    {
      matchingPropertyDefinition = (PropertyDefinitionData)
        propertyDefinitions.get(getAccumulatedPropertyDefinitionsKey(null, !multiple));
    }

    return matchingPropertyDefinition;
  }

  /**
   * Uses the same override order as property definitions, but keyed by name only. There is at most
   * one definition per name, plus one residual definition under "null".
   */
  public void accumulateNodeDefinitions(HashMap nodeDefinitions)
  {
    assert nodeDefinitions != null;

    for (int i = 0; i < m_DeclaredSupertypeDatas.length; i++)
    {
      NodeTypeData supertype = m_DeclaredSupertypeDatas[i];
      supertype.accumulateNodeDefinitions(nodeDefinitions);
    }

    for (int i = 0; i < m_DeclaredNodeDefinitionDatas.length; i++)
    {
      NodeDefinitionData nodeDefinition = m_DeclaredNodeDefinitionDatas[i];
      final Object key = getAccumulatedNodeDefinitionsKey(nodeDefinition.getQName());
      nodeDefinitions.put(key, nodeDefinition);
    }
  }

  public Object getAccumulatedNodeDefinitionsKey(QName qname)
  {
    return qname == null ? "null" : qname.toString();
  }

  /**
   * Tries the exact name first, then the residual definition; returns null if neither exists.
   */
  protected NodeDefinitionData getNodeDefinition(QName qname)
  {
    assert qname != null;

    final HashMap nodeDefinitions = new HashMap();
    accumulateNodeDefinitions(nodeDefinitions);

    NodeDefinitionData matchingNodeDefinition = (NodeDefinitionData)
      nodeDefinitions.get(getAccumulatedNodeDefinitionsKey(qname));

    if (matchingNodeDefinition == null)
      matchingNodeDefinition = (NodeDefinitionData) nodeDefinitions.get(getAccumulatedNodeDefinitionsKey(null));

    return matchingNodeDefinition;
  }

  /**
   * Checks a property write against the effective definition. It returns the coerced values, the
   * chosen definition and the XML Schema lexical form. Checks run in order: undefined name,
   * multiplicity, protection, value types, schema validation. A null session means names in
   * messages are resolved through the repository.
   */
  protected OracleProperty.UpdateContext verifyCanSetProperty(QName propertyName,
                                                              Value[] values,
                                                              boolean multiple,
                                                              int specifiedType,
                                                              OracleSessionImpl session)
    throws RepositoryException
  {
    assert propertyName != null;
    assert values != null;

    // matchMultiple is false, so a definition of the other multiplicity is still found. The
    // multiplicity test below then reports it as a value format error rather than as an undefined
    // name.
    PropertyDefinitionData property = getPropertyDefinition(propertyName, false, multiple);
    if (property == null)
      // Property name not defined in node type.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer( "Unable to set property ")
                                                   .append(session == null
                                                           ? propertyName.getName(getRepository())
                                                           : propertyName.getName(session))
                                                   .append(": property name undefined for ")
                                                   .append(session == null
                                                           ? getQName().getName(getRepository())
                                                           : getQName().getName(session))
                                                   .toString());
    else if (multiple != property.isMultiple())
      // Property violates single-value/multiple-value declaration.
      if (multiple)
        throw ExceptionFactory.valueFormat(
                                           new StringBuffer( "Unable to set property ")
                                             .append(session == null
                                                     ? propertyName.getName(getRepository())
                                                     : propertyName.getName(session))
                                             .append(": property is singly valued")
                                             .toString());
      else
        throw ExceptionFactory.valueFormat(
                                           new StringBuffer( "Unable to set property ")
                                             .append(session == null
                                                     ? propertyName.getName(getRepository())
                                                     : propertyName.getName(session))
                                             .append(": property is multiply valued")
                                             .toString());
    else if (property.isProtected())
      // Property is protected.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer( "Unable to set property ")
                                                   .append(session == null
                                                           ? propertyName.getName(getRepository())
                                                           : propertyName.getName(session))
                                                   .append(": property is protected")
                                                   .toString());

    int requiredType = property.getRequiredType();
    int valuesType = PropertyType.UNDEFINED;
    ArrayList coercedValues = new ArrayList();
    XSDNode xsdNode = property.getXSDNode();
    XSDSimpleType xsdType = null;
    int xsdBuiltInType = property.getXMLSchemaBuiltInType();
    String xmlSchemaLexicalValue = null;
    boolean computeXMLSchemaLexicalValue = !propertyName.equals(QName.QNAME_JCRDATA);	// no lexical value for jcr:data
    StringBuffer sb = null;

    // Only attribute-based definitions get a simple type to validate against. For any other XSD
    // node, xsdType stays null and the validation below is skipped.
    if (xsdNode instanceof XSDAttribute)
    {
      xsdNode = ((XSDAttribute) xsdNode).getType();
      assert xsdNode instanceof XSDSimpleType;
      xsdType = (XSDSimpleType) xsdNode;
    }

    for (int i = 0; i < values.length; i++)
    {
      OracleValue value = (OracleValue) values[i];

      // Null elements are skipped and add nothing to the coerced list or the lexical string.
      if (value != null)
      {
        // The first non-null value fixes the type that every other element must have. When no type
        // was specified, it also becomes the target of the first coercion.
        if (valuesType == PropertyType.UNDEFINED)
        {
          valuesType = value.getType();
          if (specifiedType == PropertyType.UNDEFINED)
            specifiedType = valuesType;
        }
        else if (value.getType() != valuesType)
          throw ExceptionFactory.valueFormat(
                                             new StringBuffer( "Unable to set property ")
                                               .append(session == null
                                                       ? propertyName.getName(getRepository())
                                                       : propertyName.getName(session))
                                               .append(": values elements have multiple property types")
                                               .toString());

        // Each value is coerced first to the specified type, then to the definition's required
        // type unless that is UNDEFINED.
        OracleValue coercedValue = value.coerceType(specifiedType);
        if (requiredType != PropertyType.UNDEFINED)
          coercedValue = coercedValue.coerceType(requiredType);

        coercedValues.add(coercedValue);

        // The lexical form is the items' XML Schema strings joined by single spaces. For the
        // values 1, 2 and 3 it becomes "1 2 3".
        if (computeXMLSchemaLexicalValue)
        {
          if (sb == null)
            sb = new StringBuffer();
          else
            sb.append(' ');

          sb.append(coercedValue.getXMLSchemaString(xsdBuiltInType));
        }
      }
    }

    // With no non-null value the lexical value is the empty string; for jcr:data it stays null.
    if (computeXMLSchemaLexicalValue)
      xmlSchemaLexicalValue = sb == null ? "" : sb.toString();

    // Any exception from the schema validator is reported as a constraint violation that carries
    // the rejected lexical value.
    if (xsdType != null)
      try
      {
        xsdType.validateValue(xmlSchemaLexicalValue);
      }
      catch (Exception e)
      {
        throw ExceptionFactory.constraintViolation(
                                                   new StringBuffer("Unable to set property ")
                                                     .append(session == null
                                                             ? propertyName.getName(getRepository())
                                                             : propertyName.getName(session))
                                                     .append(": invalid value ")
                                                     .append(xmlSchemaLexicalValue)
                                                     .toString());
      }

    OracleProperty.UpdateContext context = new OracleProperty.UpdateContext();
    context.setQName(propertyName);
    context.setValues(coercedValues);
    context.setMultiple(multiple);
    context.setPropertyDefinition(property);
    context.setXMLSchemaLexicalValue(xmlSchemaLexicalValue);
    return context;
  }

  /**
   * Checks run in order: undefined name, protected property, protected parent, mandatory. Only the
   * name and the definition are placed in the returned context.
   */
  protected OracleProperty.UpdateContext verifyCanRemoveProperty(QName propertyName,
                                                                 NodeDefinition parentDefinition,
                                                                 OracleSessionImpl session)
    throws RepositoryException
  {
    assert propertyName != null;

    // The lookup asks for single-valued with matchMultiple false, so a definition of either
    // multiplicity is found.
    PropertyDefinitionData property = getPropertyDefinition(propertyName, false, false);
    if (property == null)
      // Property name not defined in node type.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer("Unable to remove property ")
                                                   .append(session == null
                                                           ? propertyName.getName(getRepository())
                                                           : propertyName.getName(session))
                                                   .append(": property name undefined for ")
                                                   .append(session == null
                                                           ? getQName().getName(getRepository())
                                                           : getQName().getName(session))
                                                   .toString());
    if (property.isProtected())
      // Property is protected.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer("Unable to remove property ")
                                                   .append(session == null
                                                           ? propertyName.getName(getRepository())
                                                           : propertyName.getName(session))
                                                   .append(": property is protected")
                                                   .toString());

    if (parentDefinition != null && parentDefinition.isProtected())
      // Parent is protected.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer( "Unable to remove node ")
                                                   .append(session == null
                                                           ? propertyName.getName(getRepository())
                                                           : propertyName.getName(session))
                                                   .append(": parent node is protected")
                                                   .toString());
    if (property.isMandatory())
      // Property is mandatory.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer("Unable to remove property ")
                                                   .append(session == null
                                                           ? propertyName.getName(getRepository())
                                                           : propertyName.getName(session))
                                                   .append(": property is mandatory")
                                                   .toString());

    OracleProperty.UpdateContext context = new OracleProperty.UpdateContext();
    context.setQName(propertyName);
    context.setPropertyDefinition(property);
    return context;
  }

  /**
   * Checks run in order: nt:base is rejected first, then the definition is looked up, then the
   * child type is chosen and tested against the required types. Parent protection is checked last,
   * so any definition error is reported before it.
   */
  protected OracleNode.UpdateContext verifyCanAddChildNode(QName childNodeName,
                                                           QName childNodeTypeName,
                                                           NodeDefinition parentDefinition,
                                                           OracleSessionImpl session)
    throws RepositoryException
  {
    assert childNodeName != null;

    if (childNodeTypeName != null
        && childNodeTypeName.equals(QName.QNAME_NTBASE))
      // nt:base is not allowed.
      throw ExceptionFactory.constraintViolation("nt:base is abstract");

    // Find compatible node definition.
    NodeDefinitionData node = getNodeDefinition(childNodeName);
    if (node == null)
      // Child node name not defined in node type.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer("Unable to add node ")
                                                   .append(session == null
                                                           ? childNodeName.getName(getRepository())
                                                           : childNodeName.getName(session))
                                                   .append(": node name undefined for ")
                                                   .append(session == null
                                                           ? getQName().getName(getRepository())
                                                           : getQName().getName(session))
                                                   .toString());

    // Find compatible child primary node type.
    NodeTypeData childNodeType = null;
    // An explicitly named type must be primary. When none is named, the definition's default
    // primary type is used, and a missing default is an error.
    if (childNodeTypeName != null)
    {
      childNodeType = getRepository().getNodeTypeManager().getNodeType(childNodeTypeName);
      if (childNodeType.isMixin())
        // Node type must be a primary type.
        throw ExceptionFactory.constraintViolation(
                                                   new StringBuffer( "Unable to add node ")
                                                     .append(session == null
                                                             ? childNodeName.getName(getRepository())
                                                             : childNodeName.getName(session))
                                                     .append(": ")
                                                     .append(session == null
                                                             ? childNodeTypeName.getName(getRepository())
                                                             : childNodeTypeName.getName(session))
                                                     .append(" is not a primary node type")
                                                     .toString());
    }
    if (childNodeType == null)
    {
      // Select default node type.
      childNodeType = (NodeTypeData) node.getDefaultPrimaryType();
      if (childNodeType == null)
        // No default node type.
        throw ExceptionFactory.constraintViolation(
                                                   new StringBuffer("Unable to add node ")
                                                     .append(session == null
                                                             ? childNodeName.getName(getRepository())
                                                             : childNodeName.getName(session))
                                                     .append(": no default node type")
                                                     .toString());
    }

    // Check if child primary node type meets node definition constraints.
    NodeType[] requiredNodeTypes = node.getRequiredPrimaryTypes();
    // The child type must be each required type or a subtype of it through its declared
    // supertypes. Every required type must match, not just one.
    for (int i = 0; i < requiredNodeTypes.length; i++)
    {
      NodeTypeData requiredNodeType = (NodeTypeData) requiredNodeTypes[i];
      if (!childNodeType.isNodeType(requiredNodeType.getQName()))
        // Child node type does not meet node definition constraints.
        throw ExceptionFactory.constraintViolation(
                                                   new StringBuffer( "Unable to add node ")
                                                     .append(session == null
                                                             ? childNodeName.getName(getRepository())
                                                             : childNodeName.getName(session))
                                                     .append(": ")
                                                     .append(session == null
                                                             ? childNodeType.getQName().getName(getRepository())
                                                             : childNodeType.getQName().getName(session))
                                                     .append(" is not a ")
                                                     .append(session == null
                                                             ? requiredNodeType.getQName().getName(getRepository())
                                                             : requiredNodeType.getQName().getName(session))
                                                     .toString());
    }

    if (parentDefinition != null && parentDefinition.isProtected())
      // Parent is protected.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer("Unable to add node ")
                                                   .append(session == null
                                                           ? childNodeName.getName(getRepository())
                                                           : childNodeName.getName(session))
                                                   .append(": parent node is protected")
                                                   .toString());

    OracleNode.UpdateContext context = new OracleNode.UpdateContext();
    context.setQName(childNodeName);
    context.setNodeDefinition(node);
    context.setNodeType(childNodeType);

    return context;
  }

  /**
   * Checks run in order: undefined name, protected node, protected parent, mandatory. Unlike the
   * add case, the returned context has no node type set.
   */
  protected OracleNode.UpdateContext verifyCanRemoveChildNode(QName childNodeName,
                                                              NodeDefinition parentDefinition,
                                                              OracleSessionImpl session)
    throws RepositoryException
  {
    assert childNodeName != null;

    NodeDefinitionData node = getNodeDefinition(childNodeName);
    if (node == null)
      // Child node name not defined in node type.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer("Unable to remove node ")
                                                   .append(session == null
                                                           ? childNodeName.getName(getRepository())
                                                           : childNodeName.getName(session))
                                                   .append(": node name undefined for ")
                                                   .append(session == null
                                                           ? getQName().getName(getRepository())
                                                           : getQName().getName(session))
                                                   .toString());

    if (node.isProtected())
      // Node is protected.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer( "Unable to remove node ")
                                                   .append(session == null
                                                           ? childNodeName.getName(getRepository())
                                                           : childNodeName.getName(session))
                                                   .append(": node is protected")
                                                   .toString());

    if (parentDefinition != null && parentDefinition.isProtected())
      // Parent is protected.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer( "Unable to remove node ")
                                                   .append(session == null
                                                           ? childNodeName.getName(getRepository())
                                                           : childNodeName.getName(session))
                                                   .append(": parent node is protected")
                                                   .toString());

    // A mandatory definition blocks removal only when it does not allow same-name siblings. When
    // siblings are allowed, this check passes.
    if (node.isMandatory() && !node.allowsSameNameSiblings())
      // Node is mandatory.
      throw ExceptionFactory.constraintViolation(
                                                 new StringBuffer( "Unable to remove node ")
                                                   .append(session == null
                                                           ? childNodeName.getName(getRepository())
                                                           : childNodeName.getName(session))
                                                   .append(": node is mandatory")
                                                   .toString());

    OracleNode.UpdateContext context = new OracleNode.UpdateContext();
    context.setQName(childNodeName);
    context.setNodeDefinition(node);

    return context;
  }

  /**
   * Decides whether node or property rules apply to a name. The node path is taken when the node
   * definition is named, when no property definition exists, or when the property definition is
   * also residual. A named property definition therefore beats a residual node definition, and
   * when both are residual the node rules apply. No parent definition is passed, so parent
   * protection is not checked here, and any verification failure yields false.
   */
  public boolean canRemoveItem(QName itemName)
  {
    assert itemName != null;

    boolean result = false;

    NodeDefinitionData node = getNodeDefinition(itemName);
    PropertyDefinitionData property = getPropertyDefinition(itemName, false, false);

    if (node != null
        && (node.getQName() != null
            || property == null
            || property.getQName() == null))
    {
      try
      {
        verifyCanRemoveChildNode(itemName, null, null);
        result = true;
      }
      catch (RepositoryException e)
      {
      }
    }
    else if (property != null)
    {
      try
      {
        verifyCanRemoveProperty(itemName, null, null);
        result = true;
      }
      catch (RepositoryException e)
      {
      }
    }

    return result;
  }

  /**
   * Types in the XML Schema namespace count as lists only for the three built-in list types. Other
   * types count only when their XSD node is a simple type of list variety, so complex types and
   * elements give false.
   */
  protected boolean isXMLSchemaListType()
  {
    QName qname = getQName();
    boolean result;

    if (qname.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))
    {
      String localPart = qname.getLocalPart();
      result = localPart.equals("NMTOKENS")
          || localPart.equals("IDREFS")
          || localPart.equals("ENTITIES");
    }
    else
      result = m_XSDNode != null && m_XSDNode instanceof XSDSimpleType
          ? ((XSDSimpleType) m_XSDNode).getVariety().equals("list")
          : false;

    return result;
  }

  /**
   * Returns the parser's built-in type id for this type, or 0 when its XSD node is absent or is
   * not a simple type.
   */
  protected int getXMLSchemaBuiltInType()
  {
    QName qname = getQName();
    int type;

    if (qname.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema"))
    {
      final String localPart = qname.getLocalPart();
      try
      {
        // An unknown local name, or an entry that is not a simple type, ends in the catch and is
        // rethrown as an IllegalStateException.
        type = ((XSDSimpleType) XSDSimpleType.getBuiltInDatatypes().get(localPart)).getBuiltInId();

        // The list types NMTOKENS/IDREFS/ENTITIES are mapped to the built-in
        // type of their item type (NMTOKEN/IDREF/ENTITY).
        switch (type)
        {
        case 44:
          type = 39;
          break;

        case 45:
          type = 41;
          break;

        case 46:
          type = 40;
          break;
        }
      }
      catch (Exception ignore)
      {
        throw new IllegalStateException("Not an XML Schema simple type: " + getName());
      }
    }
    else
    {
      if (m_XSDNode != null && m_XSDNode instanceof XSDSimpleType)
      {
        XSDSimpleType simpleType = (XSDSimpleType) m_XSDNode;
        // A user list type reports the built-in id of its item type, matching the mapping applied
        // to the built-in list types above.
        if (simpleType.getVariety().equals("list"))
          simpleType = simpleType.getItemType();

        type = simpleType.getBuiltInId();
      }
      else
        type = 0;
    }

    return type;
  }
}
