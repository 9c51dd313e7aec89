/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: an element declaration, handing on to a Xerces XSElementDeclaration.
 */
package oracle.xml.parser.schema;

import java.util.Vector;

import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSObjectList;

/**
   An element declaration, global (occurring once) or the term of a particle (with the
   particle's occurrences).
*/

public class XSDElement extends XSDNode {

  /**
     The Xerces declaration.
  */

  private final XSElementDeclaration m_Element;

  /**
     The minimum occurrences.
  */

  private final int m_MinOccurs;

  /**
     The maximum occurrences; Integer.MAX_VALUE for unbounded.
  */

  private final int m_MaxOccurs;

  XSDElement(XMLSchema schema, XSElementDeclaration element, int minOccurs,
             int maxOccurs) {
    super(schema, element.getName(), element.getNamespace());
    m_Element = element;
    m_MinOccurs = minOccurs;
    m_MaxOccurs = maxOccurs;
  }

  /**
     Returns the type definition, an XSDSimpleType or XSDComplexType.
  */

  public XSDNode getType() {
    return m_Schema.type(m_Element.getTypeDefinition());
  }

  public int getMinOccurs() {
    return m_MinOccurs;
  }

  /**
     Returns the maximum occurrences; Integer.MAX_VALUE for unbounded.
  */

  public int getMaxOccurs() {
    return m_MaxOccurs;
  }

  /**
     Returns the global elements whose substitution group head is this element (the
     direct members only), empty when there are none.
  */

  public Vector<XSDElement> getSubstitutionGroup() {
    Vector<XSDElement> members = new Vector<XSDElement>();
    XSObjectList list = m_Schema.getModel().getSubstitutionGroup(m_Element);
    if (list != null)
      for (int i = 0; i < list.getLength(); i++) {
        XSElementDeclaration member = (XSElementDeclaration) list.item(i);
        if (member.getSubstitutionGroupAffiliation() == m_Element)
          members.add(m_Schema.element(member));
      }
    return members;
  }
}
