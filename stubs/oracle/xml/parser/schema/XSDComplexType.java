/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: a complex type definition, handing on to a Xerces XSComplexTypeDefinition.
 */
package oracle.xml.parser.schema;

import java.util.Collections;

import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;

/**
   A complex type definition. The ur-type anyType has no name.
*/

public class XSDComplexType extends XSDNode {

  /**
     The content kind of a type with empty content.
  */

  private static final int s_ContentEmpty = 10;

  /**
     The content kind of a type with simple content.
  */

  private static final int s_ContentSimple = 11;

  /**
     The content kind of a type with element-only content.
  */

  private static final int s_ContentElementOnly = 12;

  /**
     The content kind of a type with mixed content.
  */

  private static final int s_ContentMixed = 13;

  /**
     The Xerces definition.
  */

  private final XSComplexTypeDefinition m_Type;

  /**
     The group of a content particle whose term is no model group, made on first use.
  */

  private XSDGroup m_SingleParticleGroup;

  XSDComplexType(XMLSchema schema, XSComplexTypeDefinition type) {
    super(schema, isUrType(type) ? null : type.getName(), type.getNamespace());
    m_Type = type;
  }

  /**
     Returns the base type definition, an XSDSimpleType or XSDComplexType.
  */

  public XSDNode getBaseType() {
    return m_Schema.type(m_Type.getBaseType());
  }

  /**
     Returns whether this is the ur-type anyType.
  */

  public boolean isUrType() {
    return isUrType(m_Type);
  }

  /**
     Returns the attribute uses, inherited ones included and prohibited ones left out.
  */

  public XSDAttribute[] getAttributeDeclarations() {
    XSObjectList uses = m_Type.getAttributeUses();
    XSDAttribute[] attributes = new XSDAttribute[uses.getLength()];
    for (int i = 0; i < attributes.length; i++)
      attributes[i] = m_Schema.attribute((XSAttributeUse) uses.item(i));
    return attributes;
  }

  /**
     Returns the attribute wildcard, or null.
  */

  public XSDAny getAttributeWildcard() {
    return m_Schema.wildcard(m_Type.getAttributeWildcard());
  }

  /**
     Returns the model group of the content (with the base type's content for an
     extension), or null for empty or simple content.
  */

  public XSDGroup getTypeGroup() {
    XSParticle particle = m_Type.getParticle();
    if (particle == null
        || (!particle.getMaxOccursUnbounded() && particle.getMaxOccurs() == 0))
      return null;
    if (particle.getTerm() instanceof XSModelGroup)
      return (XSDGroup) m_Schema.particle(particle);
    synchronized (this) {
      if (m_SingleParticleGroup == null)
        m_SingleParticleGroup =
          new XSDGroup(m_Schema, 0, Collections.singletonList(particle), 1, 1);
      return m_SingleParticleGroup;
    }
  }

  /**
     Returns the content kind: 10 empty, 11 simple, 12 element-only, 13 mixed.
  */

  public int getContent() {
    switch (m_Type.getContentType()) {
    case XSComplexTypeDefinition.CONTENTTYPE_EMPTY:
      return s_ContentEmpty;
    case XSComplexTypeDefinition.CONTENTTYPE_SIMPLE:
      return s_ContentSimple;
    case XSComplexTypeDefinition.CONTENTTYPE_MIXED:
      return s_ContentMixed;
    default:
      return s_ContentElementOnly;
    }
  }

  private static boolean isUrType(XSComplexTypeDefinition type) {
    return "anyType".equals(type.getName()) && XSD_NS.equals(type.getNamespace());
  }
}
