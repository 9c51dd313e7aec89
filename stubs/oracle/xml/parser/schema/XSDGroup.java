/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: a model group as a particle, handing on to a Xerces XSModelGroup.
 */
package oracle.xml.parser.schema;

import java.util.List;
import java.util.Vector;

import org.apache.xerces.xs.XSParticle;

/**
   A model group (sequence, choice or all) with the occurrences of its particle.
*/

public class XSDGroup extends XSDNode {

  /**
     The order: 0 sequence, 1 choice, 2 all.
  */

  private final int m_Order;

  /**
     The particles of the group, in order.
  */

  private final List<XSParticle> m_Particles;

  /**
     The minimum occurrences of the group.
  */

  private final int m_MinOccurs;

  /**
     The maximum occurrences of the group; Integer.MAX_VALUE for unbounded.
  */

  private final int m_MaxOccurs;

  XSDGroup(XMLSchema schema, int order, List<XSParticle> particles, int minOccurs,
           int maxOccurs) {
    super(schema, null, null);
    m_Order = order;
    m_Particles = particles;
    m_MinOccurs = minOccurs;
    m_MaxOccurs = maxOccurs;
  }

  /**
     Returns the order: 0 for a sequence, 1 for a choice, 2 for all.
  */

  public int getOrder() {
    return m_Order;
  }

  /**
     Returns the particles in order, as XSDGroups, XSDElements and XSDAnys, leaving out
     those that can't occur.
  */

  public Vector<XSDNode> getNodeVector() {
    Vector<XSDNode> nodes = new Vector<XSDNode>(m_Particles.size());
    for (XSParticle particle : m_Particles)
      if (particle.getMaxOccursUnbounded() || particle.getMaxOccurs() > 0)
        nodes.add(m_Schema.particle(particle));
    return nodes;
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
}
