/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: the common base of the schema components, handing on to Xerces' XML Schema API.
 */
package oracle.xml.parser.schema;

/**
   A component of an XML Schema: a type definition, an element or attribute declaration, a
   wildcard or a model group.
*/

public abstract class XSDNode {

  /**
     The XML Schema namespace.
  */

  static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

  /**
     The schema set the component belongs to; null for the built-in simple types.
  */

  final XMLSchema m_Schema;

  /**
     The local name; null for anonymous components.
  */

  private final String m_Name;

  /**
     The target namespace; "" for no namespace.
  */

  private final String m_TargetNS;

  XSDNode(XMLSchema schema, String name, String targetNS) {
    m_Schema = schema;
    m_Name = name;
    m_TargetNS = targetNS == null ? "" : targetNS;
  }

  /**
     Returns the local name, or null for an anonymous component and for the ur-type.
  */

  public String getName() {
    return m_Name;
  }

  /**
     Returns the target namespace, "" for no namespace.
  */

  public String getTargetNS() {
    return m_TargetNS;
  }

  /**
     Returns whether this is one of the built-in simple types of XML Schema.
  */

  public boolean isBuiltInDataType() {
    return false;
  }

  /**
     Returns the maximum occurrences of a particle, Integer.MAX_VALUE for unbounded.
  */

  static int maxOccurs(org.apache.xerces.xs.XSParticle particle) {
    return particle.getMaxOccursUnbounded() ? Integer.MAX_VALUE
                                            : particle.getMaxOccurs();
  }

  public String toString() {
    String name = m_Name == null ? "(anonymous)" : m_Name;
    return getClass().getSimpleName() + " "
      + (m_TargetNS.length() == 0 ? name : "{" + m_TargetNS + "}" + name);
  }
}
