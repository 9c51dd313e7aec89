/*
 * Holds the settable fields of one property definition in a node type. It starts as not
 * auto-created, not mandatory, IGNORE on parent version, unprotected, UNDEFINED type and
 * single-valued, with no constraints, default values or XSD node. Setters fill it in after
 * construction, while the declaring node type and QName stay fixed. equivalent compares two
 * definitions by content, and getXMLSchemaBuiltInType derives a schema built-in type id from an
 * attached XSD attribute or else from the required property type.
 */
package oracle.jcr.impl.nodetype;

import javax.jcr.PropertyType;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.version.OnParentVersionAction;

import oracle.jcr.impl.QName;
import oracle.xml.parser.schema.XSDAny;
import oracle.xml.parser.schema.XSDAttribute;
import oracle.xml.parser.schema.XSDNode;
import oracle.xml.parser.schema.XSDSimpleType;

/**
 * A class to store NodeType property definition.
 */
public class PropertyDefinitionData implements PropertyDefinition
{
  //
  // Attributes
  //

  private final NodeTypeData m_NodeTypeData;
  /**
   * Null for a residual definition; getName and toString then show "*".
   */
  private final QName m_QName;
  private XSDNode m_XSDNode;
  private boolean m_AutoCreate;
  private boolean m_Mandatory;
  private int m_OnParentVersion;
  private boolean m_Protected;
  private int m_RequiredType;
  private String[] m_ValueConstraints;
  private Value[] m_DefaultValues;
  private boolean m_Multiple;

  //
  // Constructors
  //

  /**
   * Constructs a <code>PropertyDefinitionData</code> instance.
   * @param qname null for residual property definition
   */
  public PropertyDefinitionData(NodeTypeData nodeTypeData,
                                QName qname)
  {
    assert nodeTypeData != null;
    m_NodeTypeData = nodeTypeData;
    m_QName = qname;
    m_XSDNode = null;
    m_AutoCreate = false;
    m_Mandatory = false;
    m_OnParentVersion = OnParentVersionAction.IGNORE;
    m_Protected = false;
    m_RequiredType = PropertyType.UNDEFINED;
    m_ValueConstraints = null;
    m_DefaultValues = null;
    m_Multiple = false;
  }

  //
  // Class methods
  //

  public QName getQName()
  {
    return m_QName;
  }
  
  public void setXSDNode(XSDNode xsdNode)
  {
    // An XSDAny is accepted here but supplies no schema type, so getXMLSchemaBuiltInType falls
    // back on the required type for it.
    assert xsdNode == null || xsdNode instanceof XSDAttribute || xsdNode instanceof XSDAny;
    m_XSDNode = xsdNode;
  }
  
  public XSDNode getXSDNode()
  {
    return m_XSDNode;
  }
  
  public void setAutoCreate(boolean autoCreate)
  {
    m_AutoCreate = autoCreate;
  }

  public void setMandatory(boolean mandatory)
  {
    m_Mandatory = mandatory;
  }

  public void setOnParentVersion(int onParentVersion)
  {
    m_OnParentVersion = onParentVersion;
  }

  public void setProtected(boolean protect)
  {
    m_Protected = protect;
  }

  public void setRequiredType(int type)
  {
    m_RequiredType = type;
  }

  public void setValueConstraints(String[] valueConstraints)
  {
    m_ValueConstraints = valueConstraints;
  }

  public void setDefaultValues(Value[] defaultValues)
  {
    m_DefaultValues = defaultValues;
  }

  public void setMultiple(boolean multiple)
  {
    m_Multiple = multiple;
  }

  public NodeType getDeclaringNodeType()
  {
    return m_NodeTypeData;
  }

  public String getName()
  {
    // Unlike the session view, this resolves the name through the declaring node type's
    // repository.
    return m_QName == null ? "*" : m_QName.getNameUnchecked(m_NodeTypeData.getRepository());
  }

  public boolean isAutoCreated()
  {
    return m_AutoCreate;
  }
  
  public boolean isMandatory()
  {
    return m_Mandatory;
  }

  public int getOnParentVersion()
  {
    return m_OnParentVersion;
  }
  
  public boolean isProtected()
  {
    return m_Protected;
  }

  public int getRequiredType()
  {
    return m_RequiredType;
  }

  public String[] getValueConstraints()
  {
    return m_ValueConstraints;
  }

  public Value[] getDefaultValues()
  {
    return m_DefaultValues;
  }

  public boolean isMultiple()
  {
    return m_Multiple;
  }

  /**
   * Compares both property definitions ignoring the declaring node type
   * and the XSD node.
   */
  public boolean equivalent(PropertyDefinitionData propertyDefinition)
  {
    // Two null QNames match, and a non-null QName is compared with equals. The boolean fields and
    // the two ints must then be equal, and the arrays are checked only while b is still true.
    assert propertyDefinition != null;

    // Compare field by field
    boolean b = m_QName == null && m_QName == propertyDefinition.m_QName ||
                m_QName != null && m_QName.equals(propertyDefinition.m_QName);
    b = b && m_AutoCreate==propertyDefinition.m_AutoCreate;
    b = b && m_Mandatory==propertyDefinition.m_Mandatory;
    b = b && m_OnParentVersion == propertyDefinition.m_OnParentVersion;
    b = b && m_Protected==propertyDefinition.m_Protected;
    b = b && m_RequiredType==propertyDefinition.m_RequiredType;
    b = b && m_Multiple==propertyDefinition.m_Multiple;

    if (b)
    {
      // Compare value constraints
      String[] vcs1 = m_ValueConstraints;
      String[] vcs2 = propertyDefinition.m_ValueConstraints;
      // Using -1 for a null array keeps null and empty apart: a null array against a zero-length
      // one gives -1 against 0, so the definitions are not equivalent.
      int size1 = vcs1 == null ? -1 : vcs1.length;
      int size2 = vcs2 == null ? -1 : vcs2.length;
      b = size1 == size2;
      if (b)
      {
        for (int i=0 ; i<size1 ; i++)
        {
          // Elements are compared null-safely and in order, so the same constraints listed in a
          // different order do not match.
          b = vcs1[i] == null && vcs2[i] == null ||
              vcs1[i] != null && vcs1[i].equals(vcs2[i]);
          if (!b)
          {
            break;
          }
        }
      }
    }

    if (b)
    {
      // Compare default values
      Value[] dvs1 = m_DefaultValues;
      Value[] dvs2 = propertyDefinition.m_DefaultValues;
      int size1 = dvs1 == null ? -1 : dvs1.length;
      int size2 = dvs2 == null ? -1 : dvs2.length;
      b = size1 == size2;
      if (b)
      {
        for (int i=0 ; i<size1 ; i++)
        {
          // Default values are compared with Value.equals, element by element in order, under the
          // same null rules as the constraints.
          b = dvs1[i] == null && dvs2[i] == null ||
              dvs1[i] != null && dvs1[i].equals(dvs2[i]);
          if (!b)
          {
            break;
          }
        }
      }
    }

    return b;
  }

  /**
   * Returns the type id corresponding to the XML schema built-in type.
   * @see oracle.xml.parser.schema.XSDBuiltInTypes
   */
  protected int getXMLSchemaBuiltInType()
  {
    int builtInType;

    // An attribute's own schema type takes precedence over the required type. Anything else,
    // including an XSDAny or no XSD node, goes to the switch below.
    if (m_XSDNode != null && m_XSDNode instanceof XSDAttribute)
    {
      XSDAttribute attribute = (XSDAttribute)m_XSDNode;
      XSDSimpleType simpleType = (XSDSimpleType) attribute.getType();
      // For a list type the id comes from the item type, so a list of a built-in type yields that
      // built-in type's id.
      if (simpleType.getVariety().equals("list"))
      {
        simpleType = simpleType.getItemType();
      }
      builtInType = simpleType.getBuiltInId();
    }
    else
    {
      // Map the required property type to a built-in type id
      switch (m_RequiredType)
      {
        // Only the seven listed property types map to an id; any other, such as PropertyType.NAME,
        // PATH or REFERENCE, ends in the IllegalStateException below.
        case PropertyType.UNDEFINED   :
          builtInType=0;
          break;
        case PropertyType.STRING   :
          builtInType=1;
          break;
        case PropertyType.BINARY   :
          builtInType=16;
          break;
        case PropertyType.LONG   :
          builtInType=22;
          break;
        case PropertyType.DOUBLE   :
          builtInType=4;
          break;
        case PropertyType.DATE   :
          builtInType=7;
          break;
        case PropertyType.BOOLEAN   :
          builtInType=2;
          break;
        default :
          throw new IllegalStateException("Unexpected property type: " + m_RequiredType);
      }
    }

    return builtInType;
  }

  public String toString()
  {
    return "PropertyDefinition-" + m_NodeTypeData.getQName().toString() + '/' +
      (m_QName == null ? "*" : m_QName.toString());
  }
}
