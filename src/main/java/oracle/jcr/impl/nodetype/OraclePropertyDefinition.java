/*
 * Wraps a shared PropertyDefinitionData with a session so a property definition can be read
 * through that session. Each PropertyDefinition getter first calls verifyConnected on the session
 * and then delegates to the data object. toString, hashCode, equals and the XML schema type lookup
 * delegate without that call. Names are resolved through the session, and the declaring node type
 * comes back wrapped in a new OracleNodeType bound to the same session.
 */
package oracle.jcr.impl.nodetype;

import javax.jcr.Value;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;

import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.QName;

/**
 * Session-bound view of a <code>PropertyDefinitionData</code>.
 */
public class OraclePropertyDefinition implements PropertyDefinition
{
  //
  // Attributes
  //

  private final OracleSessionImpl m_Session;
  private final PropertyDefinitionData m_PropertyDefinitionData;

  //
  // Constructors
  //

  protected OraclePropertyDefinition(OracleSessionImpl session,
                                     PropertyDefinitionData propertyDefinitionData)
  {
    assert session != null;
    assert propertyDefinitionData != null;
    m_Session = session;
    m_PropertyDefinitionData = propertyDefinitionData;
  }

  //
  // Class methods
  //

  public NodeType getDeclaringNodeType()
  {
    // The data object's declaring node type is its NodeTypeData field, so the cast holds; a fresh
    // wrapper is built on every call.
    m_Session.verifyConnected();
    return new OracleNodeType(m_Session,
                              (NodeTypeData)m_PropertyDefinitionData.getDeclaringNodeType());
  }

  public String getName()
  {
    m_Session.verifyConnected();
    QName qname = m_PropertyDefinitionData.getQName();
    // A null QName marks a residual definition, reported as "*"; otherwise the name is resolved
    // through this session rather than the repository.
    return qname == null ? "*" : qname.getNameUnchecked(m_Session);
  }

  public boolean isAutoCreated()
  {
    m_Session.verifyConnected();
    return m_PropertyDefinitionData.isAutoCreated();
  }
  
  public boolean isMandatory()
  {
    m_Session.verifyConnected();
    return m_PropertyDefinitionData.isMandatory();
  }
  
  public int getOnParentVersion()
  {
    m_Session.verifyConnected();
    return m_PropertyDefinitionData.getOnParentVersion();
  }
  
  public boolean isProtected()
  {
    m_Session.verifyConnected();
    return m_PropertyDefinitionData.isProtected();
  }

  public int getRequiredType()
  {
    m_Session.verifyConnected();
    return m_PropertyDefinitionData.getRequiredType();
  }

  public String[] getValueConstraints()
  {
    m_Session.verifyConnected();
    return m_PropertyDefinitionData.getValueConstraints();
  }

  public Value[] getDefaultValues()
  {
    m_Session.verifyConnected();
    return m_PropertyDefinitionData.getDefaultValues();
  }

  public boolean isMultiple()
  {
    m_Session.verifyConnected();
    return m_PropertyDefinitionData.isMultiple();
  }

  /**
   * Returns toString of <code>m_PropertyDefinitionData</code>
   */
  public String toString()
  {
    return m_PropertyDefinitionData.toString();
  }

  /**
   * Returns hashCode of <code>m_PropertyDefinitionData</code>
   */
  public int hashCode()
  {
    // hashCode and equals both delegate to the data object, so they stay consistent: wrappers from
    // different sessions over one data object are equal and hash alike.
    return m_PropertyDefinitionData.hashCode();
  }

  /**
   * Returns equals of <code>m_PropertyDefinitionData</code> for 2
   * <code>OraclePropertyDefinition</code> instances.
   */
  public boolean equals(Object obj)
  {
    return obj != null &&
      obj instanceof OraclePropertyDefinition &&
      ((OraclePropertyDefinition)obj).m_PropertyDefinitionData.equals(m_PropertyDefinitionData);
  }

  /**
   * Returns the type id corresponding to the XML schema built-in type.
   * @see oracle.xml.parser.schema.XSDBuiltInTypes
   */
  public int getXMLSchemaBuiltInType()
  {
    // Unlike the interface getters, this delegates without a verifyConnected call.
    return m_PropertyDefinitionData.getXMLSchemaBuiltInType();
  }
}
