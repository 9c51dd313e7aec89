/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: an attribute use with its declaration, handing on to a Xerces XSAttributeUse.
 */
package oracle.xml.parser.schema;

import org.apache.xerces.xs.XSAttributeDeclaration;
import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSValue;

/**
   An attribute of a complex type: the attribute use and the declaration it uses.
*/

public class XSDAttribute extends XSDNode {

  /**
     The Xerces attribute use.
  */

  private final XSAttributeUse m_Use;

  XSDAttribute(XMLSchema schema, XSAttributeUse use) {
    super(schema, use.getAttrDeclaration().getName(),
          use.getAttrDeclaration().getNamespace());
    m_Use = use;
  }

  public boolean isRequired() {
    return m_Use.getRequired();
  }

  /**
     Returns the type definition, an XSDSimpleType.
  */

  public XSDNode getType() {
    return m_Schema.simpleType(m_Use.getAttrDeclaration().getTypeDefinition());
  }

  /**
     Returns the fixed value, or null.
  */

  public String getFixedVal() {
    return valueConstraint(XSConstants.VC_FIXED);
  }

  /**
     Returns the default value, or null.
  */

  public String getDefaultVal() {
    return valueConstraint(XSConstants.VC_DEFAULT);
  }

  /**
     Returns the value constraint of the given kind, from the use or else from the
     declaration.
  */

  private String valueConstraint(short kind) {
    XSValue value;
    short type = m_Use.getConstraintType();
    if (type != XSConstants.VC_NONE)
      value = m_Use.getValueConstraintValue();
    else {
      XSAttributeDeclaration declaration = m_Use.getAttrDeclaration();
      type = declaration.getConstraintType();
      value = declaration.getValueConstraintValue();
    }
    return type == kind && value != null ? value.getNormalizedValue() : null;
  }
}
