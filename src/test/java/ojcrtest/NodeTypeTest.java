/*
 * Reads node type metadata through the workspace NodeTypeManager, including supertypes, primary
 * item names, default child types, mixins and the definitions behind live items. It also turns an
 * XML schema into node types: the schema text is first stored with registerSchemaInTheDatabase
 * under SCHEMA_URL, then registered through the implementation-specific manager, and afterwards
 * unregistered so its types vanish. The po prefix is registered first so that the generated type
 * names can be written as po:Order and po:_order.
 */
package ojcrtest;

import static org.junit.jupiter.api.Assertions.*;

import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.Session;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.nodetype.PropertyDefinition;

import oracle.jcr.nodetype.OracleNodeTypeManager;

import org.junit.jupiter.api.Test;

/**
 * Discovering node types and their definitions, and node types from XML schemas.
 */
class NodeTypeTest extends RepositoryFixture {

    /**
     * This is the key under which the schema is stored, registered and unregistered, and it must
     * be the same in all three calls.
     */
    static final String SCHEMA_URL = "http://example.com/po.xsd";

    /**
     * Declares one global element, order, of complex type Order. Order has a repeatable item child
     * and a quantity attribute of type Quantity, which restricts xs:int to the range 1 to 99.
     */
    static final String SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='http://example.com/po'"
        + " xmlns:po='http://example.com/po' elementFormDefault='qualified'>"
        + " <xs:element name='order' type='po:Order'/>"
        + " <xs:complexType name='Order'><xs:sequence>"
        + "  <xs:element name='item' type='xs:string' maxOccurs='unbounded'/>"
        + " </xs:sequence><xs:attribute name='quantity' type='po:Quantity'/></xs:complexType>"
        + " <xs:simpleType name='Quantity'><xs:restriction base='xs:int'>"
        + "  <xs:minInclusive value='1'/><xs:maxInclusive value='99'/></xs:restriction></xs:simpleType>"
        + "</xs:schema>";

    @Test
    void listsNodeTypesAndTheirDefinitions() throws Exception {
        Session session = login("scott");
        NodeTypeManager manager = session.getWorkspace().getNodeTypeManager();

        NodeType file = manager.getNodeType("nt:file");
        assertTrue(file.isNodeType("nt:hierarchyNode"));
        assertEquals("jcr:content", file.getPrimaryItemName());
        // The first child node definition of nt:file is the jcr:content slot, whose default
        // primary type is nt:resource.
        NodeDefinition content = file.getChildNodeDefinitions()[0];
        assertEquals("nt:resource", content.getDefaultPrimaryType().getName());
        // Only the first mixin is checked, so at least one mixin type must exist.
        assertTrue(manager.getMixinNodeTypes().nextNodeType().isMixin());
        // Setting jcr:created on nt:folder from a string value is refused.
        assertFalse(manager.getNodeType("nt:folder").canSetProperty("jcr:created", session.getValueFactory().createValue("x")));
        assertThrows(NoSuchNodeTypeException.class, () -> manager.getNodeType("nt:nothing"));

        Node root = session.getRootNode();
        // In this repository the root is an nt:folder with a protected jcr:uuid and a jcr:content
        // child.
        assertEquals("nt:folder", root.getPrimaryNodeType().getName());
        PropertyDefinition uuid = root.getProperty("jcr:uuid").getDefinition();
        assertTrue(uuid.isProtected());
        assertEquals("jcr:content", root.getNode("jcr:content").getDefinition().getName());
    }

    @Test
    void registersAnXMLSchemaAsNodeTypes() throws Exception {
        registerSchemaInTheDatabase(SCHEMA_URL, SCHEMA);
        Session session = login("scott");
        session.getWorkspace().getNamespaceRegistry().registerNamespace("po", "http://example.com/po");
        OracleNodeTypeManager manager = (OracleNodeTypeManager) session.getWorkspace().getNodeTypeManager();

        manager.registerXMLSchema(SCHEMA_URL, null);

        NodeType order = manager.getNodeType("po:Order");
        // Because elementFormDefault is qualified, the item element becomes the child name
        // po:item.
        assertEquals("po:item", order.getChildNodeDefinitions()[0].getName());
        PropertyDefinition quantity = order.getDeclaredPropertyDefinitions()[0];
        // Attributes stay unqualified by default in XML Schema, so the attribute becomes the
        // property quantity with no prefix.
        assertEquals("quantity", quantity.getName());
        // The xs:int restriction maps to PropertyType.LONG.
        assertEquals(PropertyType.LONG, quantity.getRequiredType());
        // The global element order yields its own type, po:_order, which is a subtype of the
        // complex type po:Order.
        assertTrue(manager.getNodeType("po:_order").isNodeType("po:Order"));

        manager.unregisterXMLSchema(SCHEMA_URL);
        // Unregistering the schema removes the types it generated.
        assertThrows(NoSuchNodeTypeException.class, () -> manager.getNodeType("po:Order"));
    }
}
