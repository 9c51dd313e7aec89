/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: a built schema set, handing on to a Xerces XSModel.
 */
package oracle.xml.parser.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.xs.XSAttributeUse;
import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSModelGroup;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSNamespaceItemList;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSParticle;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTerm;
import org.apache.xerces.xs.XSTypeDefinition;
import org.apache.xerces.xs.XSWildcard;

/**
   The schema set built from a schema document and the documents it includes and imports.
   Each Xerces component is wrapped once, so a component keeps its wrapper.
*/

public class XMLSchema {

  /**
     The target namespace of the root document; "" for no namespace.
  */

  private final String m_TargetNS;

  /**
     The components of every namespace of the set.
  */

  private final XSModel m_Model;

  /**
     The wrappers by Xerces component (particles for the particle-level wrappers).
  */

  private final Map<Object, XSDNode> m_Nodes = new IdentityHashMap<Object, XSDNode>();

  /**
     The namespace wrappers by target namespace ("" for no namespace).
  */

  private final Map<String, XMLSchemaNode> m_SchemaNodes = new HashMap<String, XMLSchemaNode>();

  XMLSchema(String targetNS, XSModel model) {
    m_TargetNS = targetNS == null ? "" : targetNS;
    m_Model = model;
  }

  /**
     Returns the target namespace of the root schema document, "" for no namespace.
  */

  public String getSchemaTargetNS() {
    return m_TargetNS;
  }

  /**
     Returns the components of the given target namespace ("" for no namespace), or null
     when the set has none.
  */

  public synchronized XMLSchemaNode getSchemaByTargetNS(String targetNS) {
    String ns = targetNS == null ? "" : targetNS;
    XMLSchemaNode node = m_SchemaNodes.get(ns);
    if (node == null) {
      XSNamespaceItemList items = m_Model.getNamespaceItems();
      for (int i = 0; i < items.getLength(); i++) {
        XSNamespaceItem item = items.item(i);
        String itemNS = item.getSchemaNamespace();
        if (ns.equals(itemNS == null ? "" : itemNS)) {
          node = new XMLSchemaNode(this, item);
          m_SchemaNodes.put(ns, node);
          break;
        }
      }
    }
    return node;
  }

  XSModel getModel() {
    return m_Model;
  }

  /**
     Returns the wrapper of a type definition, simple or complex.
  */

  XSDNode type(XSTypeDefinition type) {
    if (type == null)
      return null;
    if (type.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE)
      return simpleType((XSSimpleTypeDefinition) type);
    return complexType((XSComplexTypeDefinition) type);
  }

  /**
     Returns the wrapper of a simple type definition; the built-in ones are shared.
  */

  synchronized XSDSimpleType simpleType(XSSimpleTypeDefinition type) {
    if (type == null)
      return null;
    XSDSimpleType builtIn = XSDSimpleType.builtIn(type);
    if (builtIn != null)
      return builtIn;
    XSDSimpleType node = (XSDSimpleType) m_Nodes.get(type);
    if (node == null) {
      node = new XSDSimpleType(this, type);
      m_Nodes.put(type, node);
    }
    return node;
  }

  synchronized XSDComplexType complexType(XSComplexTypeDefinition type) {
    if (type == null)
      return null;
    XSDComplexType node = (XSDComplexType) m_Nodes.get(type);
    if (node == null) {
      node = new XSDComplexType(this, type);
      m_Nodes.put(type, node);
    }
    return node;
  }

  /**
     Returns the wrapper of a global element declaration, occurring once.
  */

  synchronized XSDElement element(XSElementDeclaration element) {
    XSDElement node = (XSDElement) m_Nodes.get(element);
    if (node == null) {
      node = new XSDElement(this, element, 1, 1);
      m_Nodes.put(element, node);
    }
    return node;
  }

  synchronized XSDAttribute attribute(XSAttributeUse use) {
    XSDAttribute node = (XSDAttribute) m_Nodes.get(use);
    if (node == null) {
      node = new XSDAttribute(this, use);
      m_Nodes.put(use, node);
    }
    return node;
  }

  /**
     Returns the wrapper of an attribute wildcard.
  */

  synchronized XSDAny wildcard(XSWildcard wildcard) {
    if (wildcard == null)
      return null;
    XSDAny node = (XSDAny) m_Nodes.get(wildcard);
    if (node == null) {
      node = new XSDAny(this, 0, 1);
      m_Nodes.put(wildcard, node);
    }
    return node;
  }

  /**
     Returns the wrapper of a particle: an XSDElement, XSDAny or XSDGroup carrying the
     particle's occurrences.
  */

  synchronized XSDNode particle(XSParticle particle) {
    XSDNode node = m_Nodes.get(particle);
    if (node == null) {
      XSTerm term = particle.getTerm();
      int min = particle.getMinOccurs();
      int max = XSDNode.maxOccurs(particle);
      if (term instanceof XSElementDeclaration)
        node = new XSDElement(this, (XSElementDeclaration) term, min, max);
      else if (term instanceof XSWildcard)
        node = new XSDAny(this, min, max);
      else {
        XSModelGroup group = (XSModelGroup) term;
        node = new XSDGroup(this, order(group.getCompositor()),
                            particles(group.getParticles()), min, max);
      }
      m_Nodes.put(particle, node);
    }
    return node;
  }

  /**
     Returns the particles of a Xerces list.
  */

  static List<XSParticle> particles(XSObjectList list) {
    List<XSParticle> particles = new ArrayList<XSParticle>(list.getLength());
    for (int i = 0; i < list.getLength(); i++)
      particles.add((XSParticle) list.item(i));
    return particles;
  }

  /**
     Maps a Xerces compositor to a group order: 0 sequence, 1 choice, 2 all.
  */

  private static int order(short compositor) {
    switch (compositor) {
    case XSModelGroup.COMPOSITOR_SEQUENCE:
      return 0;
    case XSModelGroup.COMPOSITOR_CHOICE:
      return 1;
    case XSModelGroup.COMPOSITOR_ALL:
      return 2;
    default:
      throw new IllegalStateException("Unknown compositor " + compositor);
    }
  }
}
