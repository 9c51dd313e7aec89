/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: the components of one target namespace, handing on to a Xerces XSNamespaceItem.
 */
package oracle.xml.parser.schema;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.xs.XSComplexTypeDefinition;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSElementDeclaration;
import org.apache.xerces.xs.XSNamedMap;
import org.apache.xerces.xs.XSNamespaceItem;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

/**
   The global components of one target namespace of a schema set, included documents
   among them.
*/

public class XMLSchemaNode {

  /**
     The schema set.
  */

  private final XMLSchema m_Schema;

  /**
     The Xerces components of the namespace.
  */

  private final XSNamespaceItem m_Namespace;

  XMLSchemaNode(XMLSchema schema, XSNamespaceItem namespace) {
    m_Schema = schema;
    m_Namespace = namespace;
  }

  /**
     Returns the global simple type definitions, as XSDSimpleTypes.
  */

  public XSDNode[] getSimpleTypeSet() {
    return types(XSTypeDefinition.SIMPLE_TYPE);
  }

  /**
     Returns the global complex type definitions, as XSDComplexTypes.
  */

  public XSDNode[] getComplexTypeSet() {
    return types(XSTypeDefinition.COMPLEX_TYPE);
  }

  /**
     Returns the global element declarations, as XSDElements.
  */

  public XSDNode[] getElementSet() {
    XSNamedMap map = m_Namespace.getComponents(XSConstants.ELEMENT_DECLARATION);
    XSDNode[] elements = new XSDNode[map.getLength()];
    for (int i = 0; i < elements.length; i++)
      elements[i] = m_Schema.element((XSElementDeclaration) map.item(i));
    return elements;
  }

  private XSDNode[] types(short category) {
    XSNamedMap map = m_Namespace.getComponents(XSConstants.TYPE_DEFINITION);
    List<XSDNode> types = new ArrayList<XSDNode>();
    for (int i = 0; i < map.getLength(); i++) {
      XSTypeDefinition type = (XSTypeDefinition) map.item(i);
      if (type.getTypeCategory() != category)
        continue;
      if (category == XSTypeDefinition.SIMPLE_TYPE)
        types.add(m_Schema.simpleType((XSSimpleTypeDefinition) type));
      else
        types.add(m_Schema.complexType((XSComplexTypeDefinition) type));
    }
    return types.toArray(new XSDNode[types.size()]);
  }
}
