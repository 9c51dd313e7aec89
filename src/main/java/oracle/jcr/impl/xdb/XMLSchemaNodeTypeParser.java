package oracle.jcr.impl.xdb;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.OnParentVersionAction;

import oracle.jcr.impl.DOMUtilities;
import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleLogger;
import oracle.jcr.impl.OracleValueFactory;
import oracle.jcr.impl.QName;
import oracle.jcr.impl.nodetype.NodeDefinitionData;
import oracle.jcr.impl.nodetype.NodeTypeData;
import oracle.jcr.impl.nodetype.PropertyDefinitionData;
import oracle.jcr.impl.nodetype.RepositoryNodeTypeManager;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XMLSchemaNode;
import oracle.xml.parser.schema.XSDAny;
import oracle.xml.parser.schema.XSDAttribute;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDConstrainingFacet;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDGroup;
import oracle.xml.parser.schema.XSDNode;
import oracle.xml.parser.schema.XSDSimpleType;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* Parses an XML Schema document into node types.
*
*/
public class XMLSchemaNodeTypeParser {
    /**
    * The logger.
    */
    private static final OracleLogger s_Logger =
      OracleLogger.getLogger(XMLSchemaNodeTypeParser.s_ownClass == null ? (XMLSchemaNodeTypeParser.s_ownClass = loadClass("oracle.jcr.impl.xdb.XMLSchemaNodeTypeParser")) : XMLSchemaNodeTypeParser.s_ownClass);

    /**
    * The next anonymous node type ID.
    */
    private static long s_NextAnonymousNodeTypeID = 1;

    /**
    * The padding used to pad log messages.
    */
    private static String s_Padding =
      "                                                            ";

    /**
    * Parses the specified XML Schema document into node type definitions that
    * should be registered. If the first node type is registered before all the
    * node types can be created, the repository would wind up in an invalid
    * state.
    *
    * @param    nodeTypeManager  The node type manager to register node types
    *                            against.
    * @param    in               The reader over the XML Schema document used to
    *                            construct node types.
    * @param    schemaLocation   The schema location maps to the reader for use
    *                            in resolving missing definitions from
    *                            <code>xsd:import</code> and
    *                            <code>xsd:include</code> statements.
    * @param    entityResolver   The entity resolver used to resolve imports and
    *                            includes.
    * @param    nsResolver       The JCR node type namespace resolver.
    */
    public static HashMap parse(
      RepositoryNodeTypeManager nodeTypeManager,
      Reader in,
      String schemaLocation,
      EntityResolver entityResolver,
      JCRNodeTypeNamespaceResolver nsResolver)
      throws RepositoryException {
        // Each call uses a new parser, so the location map and node type map start empty for every
        // schema.
        XMLSchemaNodeTypeParser parser =
          new XMLSchemaNodeTypeParser(nodeTypeManager, schemaLocation, nsResolver);
        return parser.parse(in, entityResolver);
    }

    /**
    * Constructor.
    *
    * @param    nodeTypeManager  The node type manager to register node types
    *                            against.
    * @param    schemaLocation   The schema location maps to the reader for use
    *                            in resolving missing definitions from
    *                            <code>xsd:import</code> and
    *                            <code>xsd:include</code> statements.
    * @param    nsResolver       The JCR node type namespace resolver.
    */
    private XMLSchemaNodeTypeParser(RepositoryNodeTypeManager nodeTypeManager,
        String schemaLocation,
        JCRNodeTypeNamespaceResolver nsResolver) {
        assert nodeTypeManager != null;
        assert schemaLocation != null;
        assert nsResolver != null;
        m_NodeTypeManager = nodeTypeManager;
        m_SchemaLocation = schemaLocation;
        m_JCRNodeTypeNamespaceResolver = nsResolver;
        m_SchemaLocationsBySchemaTypeQName = new HashMap();
        m_NodeTypeDatasByQName = new HashMap();
        m_LogIndent = 0;
        m_ValueFactory = new OracleValueFactory(null);
    }

    /**
    * Parses the specified XML Schema document into node type definitions that
    * should be registered. If the first node type is registered before all the
    * node types can be created, the repository would wind up in an invalid
    * state.
    *
    * @param    in               The reader over the XML Schema document used to
    *                            construct node types.
    * @param    entityResolver   The entity resolver used to resolve imports and
    *                            includes.
    */
    private HashMap parse(Reader in, EntityResolver entityResolver)
      throws RepositoryException {
        // Every failure is rethrown as a RepositoryException naming the schema location. This
        // includes RepositoryException from the conflict checks and IllegalStateException for
        // unexpected schema nodes.
        try {
            // Log
            assert in != null;
            assert entityResolver != null;
            fine("Parsing schema " + m_SchemaLocation);
            logIndent();
            // Build the XML Schema
            XSDBuilder builder = new XSDBuilder();
            builder.setEntityResolver(new ParserEntityResolver(entityResolver));
            XMLSchema schema = builder.build(in, null);
            String targetNS = schema.getSchemaTargetNS();
            XMLSchemaNode schemaNode = schema.getSchemaByTargetNS(targetNS);
            // Update the schema location map
            recordSchemaLocationsOfSchemaTypes(schemaNode, m_SchemaLocation);
            // Log
            String jcrNodeTypeNS =
              m_JCRNodeTypeNamespaceResolver.getJCRNodeTypeNamespace(m_SchemaLocation,
                targetNS);
            finer("Schema target namespace = " + targetNS);
            finer("JCR node type namespace = " + jcrNodeTypeNS);
            if (s_Logger.isLoggable(Level.FINER)) {
                Iterator iter = m_SchemaLocationsBySchemaTypeQName.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    QName qname = (QName) entry.getKey();
                    String schemaLocation = (String) entry.getValue();
                    finer("Discovered type " + toName(qname) + " in schema " +
                      schemaLocation);
                }
            }
            logOutdent();
            // Process the simple types
            XSDNode[] simpleTypes = schemaNode.getSimpleTypeSet();
            for (int i = 0; i < simpleTypes.length; i++) {
                XSDSimpleType type = (XSDSimpleType) simpleTypes[i];
                process(type);
            }
            // Process the complex types
            XSDNode[] complexTypes = schemaNode.getComplexTypeSet();
            for (int i = 0; i < complexTypes.length; i++) {
                XSDComplexType type = (XSDComplexType) complexTypes[i];
                process(type);
            }
            // Process the global element definitions
            XSDNode[] elements = schemaNode.getElementSet();
            for (int i = 0; i < elements.length; i++) {
                XSDElement element = (XSDElement) elements[i];
                targetNS = element.getTargetNS();
                // Global elements are named with a leading underscore, so an element and a type
                // with the same local name in one JCR namespace get different node types. For
                // example element "order" becomes "_order".
                QName qname =
                  new QName(jcrNodeTypeNS, "_" + element.getName());
                NodeTypeData nodeType = getNodeType(qname);
                if (nodeType != null) {
                    // Make sure there is no conflict
                    String s = nodeType.getSchemaLocation();
                    // An existing node type with the same location, or with no location, is reused
                    // unchanged and not added to the returned map.
                    if (s != null && !s.equals(m_SchemaLocation)) {
                        throw ExceptionFactory.repository("Node type " +
                          toName(qname) + " already registered by schema " + s);
                    }
                } else {
                    logIndent();
                    finer("Processing global element " + toName(qname));
                    nodeType = new NodeTypeData(m_NodeTypeManager, qname);
                    nodeType.setSchemaLocation(m_SchemaLocation);
                    nodeType.setXSDNode(element);
                    m_NodeTypeDatasByQName.put(qname, nodeType);
                    // The element's node type only extends its type's node type. It copies the
                    // mixin, orderable and primary item settings and declares no properties or
                    // children of its own.
                    NodeTypeData supertype = process(element.getType());
                    nodeType.setDeclaredSupertypeDatas(new NodeTypeData[] {supertype});
                    nodeType.setMixin(supertype.isMixin());
                    nodeType.setOrderableChildNodes(supertype.hasOrderableChildNodes());
                    nodeType.setPrimaryItemQName(supertype.getPrimaryItemQName());
                    nodeType.setDeclaredPropertyDefinitionDatas(new PropertyDefinitionData[0]);
                    nodeType.setDeclaredNodeDefinitionDatas(new NodeDefinitionData[0]);
                    logOutdent();
                }
            }
            logOutdent();
        } catch (Exception e) {
            // Wrap exceptions in repository exception
            throw ExceptionFactory.repository("Unable to parse schema " +
              m_SchemaLocation, e);
        }
        // Nothing is registered here. The map holds only the node types created by this parse,
        // keyed by qname, so the caller can register them together.
        return m_NodeTypeDatasByQName;
    }

    /**
    * Processes the specified XML Schema simple type.
    *
    * @param    type                    The type to process.
    * @return   The node type that corresponds to the simple type.
    */
    private NodeTypeData process(XSDSimpleType type)
      throws RepositoryException {
        // Log
        assert type != null;
        logIndent();
        // Create the node type if needed
        NodeTypeData nodeType = findOrCreateNodeType(type);
        // Process the node type
        QName qname = nodeType.getQName();
        if (getNodeType(qname) == null) {
            // Log
            m_NodeTypeDatasByQName.put(qname, nodeType);
            finer("Processing simple type " + nodeType.getName());
            // Set up the node type
            nodeType.setMixin(false);
            nodeType.setOrderableChildNodes(false);
            nodeType.setPrimaryItemQName(QName.QNAME_JCRXMLTEXT);
            XSDSimpleType baseType = type.getBase();
            NodeTypeData supertype;
            if (baseType == null) {
                // A simple type with no base sits under QNAME_XSDANYSIMPLETYPE.
                supertype = getNodeType(QName.QNAME_XSDANYSIMPLETYPE);
            } else {
                supertype = process(baseType);
            }
            nodeType.setDeclaredSupertypeDatas(new NodeTypeData[] {supertype});
            nodeType.setDeclaredPropertyDefinitionDatas(new PropertyDefinitionData[0]);
            // Process the union or list
            String variety = type.getVariety();
            // Union members and list item types are processed so they get node types too. They are
            // not attached to this node type.
            boolean union = variety.equals("union");
            boolean list = variety.equals("list");
            if (union) {
                Iterator iter = type.getMemberTypes().iterator();
                while (iter.hasNext()) {
                    process((XSDSimpleType) iter.next());
                }
            } else if (list) {
                process(type.getItemType());
            }
        }
        logOutdent();
        return nodeType;
    }

    /**
    * Processes the specified XML Schema complex type.
    *
    * @param    type                    The type to process.
    * @return   The node type that corresponds to the complex type.
    */
    private NodeTypeData process(XSDComplexType type)
      throws RepositoryException {
        // Log
        assert type != null;
        logIndent();
        // Create the node type if needed
        NodeTypeData nodeType = findOrCreateNodeType(type);
        // Process the node type
        QName qname = nodeType.getQName();
        if (getNodeType(qname) == null) {
            // Log
            m_NodeTypeDatasByQName.put(qname, nodeType);
            finer("Processing complex type " + nodeType.getName());
            // Set up the node type
            nodeType.setMixin(false);
            nodeType.setOrderableChildNodes(true);
            XSDNode baseType = type.getBaseType();
            NodeTypeData supertype;
            // Types derived directly from the ur-type sit under QNAME_NTBASE. Any other type
            // inherits from its processed base, which may be simple.
            if (baseType instanceof XSDComplexType &&
              ((XSDComplexType) baseType).isUrType()) {
                supertype = getNodeType(QName.QNAME_NTBASE);
            } else {
                supertype = process(baseType);
            }
            nodeType.setDeclaredSupertypeDatas(new NodeTypeData[] {supertype});
            // Complex types take the supertype's primary item, whereas simple types always use
            // QNAME_JCRXMLTEXT.
            nodeType.setPrimaryItemQName(supertype.getPrimaryItemQName());
            // Process the attributes
            HashMap inheritedProperties = new HashMap();
            supertype.accumulatePropertyDefinitions(inheritedProperties);
            ArrayList declaredProperties = new ArrayList();
            XSDAttribute[] attributes = type.getAttributeDeclarations();
            for (int i = 0; i < attributes.length; i++) {
                logIndent();
                PropertyDefinitionData property =
                  process(attributes[i], nodeType);
                // The key covers the qname and the multiple flag. An attribute is declared only
                // when no inherited property has that key or the inherited one differs, so
                // unchanged attributes repeated in a derived type are not declared twice.
                Object key =
                  nodeType.getAccumulatedPropertyDefinitionsKey(property.getQName(),
                    property.isMultiple());
                PropertyDefinitionData supertypeProperty =
                  (PropertyDefinitionData) inheritedProperties.get(key);
                if (supertypeProperty != null &&
                  supertypeProperty.equivalent(property)) {
                    // Inherited from supertype
                    finest("attribute " + property.getName() +
                      " (inherited)");
                } else {
                    declaredProperties.add(property);
                    finest("attribute " + property.getName() +
                      " (declared)");
                }
                logOutdent();
            }
            XSDAny anyAttribute = type.getAttributeWildcard();
            if (anyAttribute != null) {
                logIndent();
                PropertyDefinitionData property =
                  processAnyAttribute(anyAttribute, nodeType);
                Object key =
                  nodeType.getAccumulatedPropertyDefinitionsKey(property.getQName(),
                    property.isMultiple());
                PropertyDefinitionData supertypeProperty =
                  (PropertyDefinitionData) inheritedProperties.get(key);
                if (supertypeProperty != null &&
                  supertypeProperty.equivalent(property)) {
                    // Inherited from supertype
                    finest("attribute wildcard " + property.getName() +
                      " (inherited)");
                } else {
                    declaredProperties.add(property);
                    finest("attribute wildcard " + property.getName() +
                      " (declared)");
                }
                logOutdent();
            }
            nodeType.setDeclaredPropertyDefinitionDatas((PropertyDefinitionData[])
              declaredProperties.toArray(new PropertyDefinitionData[0]));
            // Process the children
            HashMap inheritedNodes = new HashMap();
            supertype.accumulateNodeDefinitions(inheritedNodes);
            XSDGroup group = type.getTypeGroup();
            ArrayList declaredNodes = new ArrayList();
            if (group != null) {
                ArrayList nodes = process(group, nodeType);
                logIndent();
                finest("flattened particles");
                // Skip the nodes inherited from the supertype
                Iterator iter = nodes.iterator();
                while (iter.hasNext()) {
                    NodeDefinitionData node = (NodeDefinitionData) iter.next();
                    logIndent();
                    // Child keys use only the qname. A child that reuses an inherited name with a
                    // non-equivalent definition is declared again.
                    Object key =
                      nodeType.getAccumulatedNodeDefinitionsKey(node.getQName());
                    NodeDefinitionData supertypeNode =
                      (NodeDefinitionData) inheritedNodes.get(key);
                    if (supertypeNode != null &&
                      supertypeNode.equivalent(node)) {
                        // Inherited from supertype
                        String s =
                          node.getXSDNodes().get(0) instanceof XSDElement ?
                          "element " : "element wildcard ";
                        finest(s + node.getName() + " (inherited)");
                    } else {
                        declaredNodes.add(node);
                        String s =
                          node.getXSDNodes().get(0) instanceof XSDElement ?
                          "element " : "element wildcard ";
                        finest(s + node.getName() + " (declared)");
                    }
                    logOutdent();
                }
                logOutdent();
            }
            // Mixed content
            if (type.getContent() == 13) {
                // Mixed text is held in optional, repeatable children named QNAME_JCRXMLTEXT of
                // the QNAME_OJCRXMLTEXT type.
                logIndent();
                finest("mixed content");
                Object key =
                  nodeType.getAccumulatedNodeDefinitionsKey(QName.QNAME_JCRXMLTEXT);
                // Only presence is checked, so an inherited child under QNAME_JCRXMLTEXT of any
                // shape suppresses the pseudo node.
                if (!inheritedNodes.containsKey(key)) {
                    // Create the pseudo node
                    NodeDefinitionData node =
                      new NodeDefinitionData(nodeType, QName.QNAME_JCRXMLTEXT);
                    node.setAutoCreate(false);
                    node.setMandatory(false);
                    node.setOnParentVersion(OnParentVersionAction.COPY);
                    node.setProtected(false);
                    node.setRequiredPrimaryTypeDatas(new NodeTypeData[] {getNodeType(QName.QNAME_OJCRXMLTEXT)});
                    node.setDefaultPrimaryTypeData(getNodeType(QName.QNAME_OJCRXMLTEXT));
                    node.setAllowSameNameSiblings(true);
                    declaredNodes.add(node);
                }
                logOutdent();
            }
            nodeType.setDeclaredNodeDefinitionDatas((NodeDefinitionData[])
              declaredNodes.toArray(new NodeDefinitionData[0]));
        }
        // Log
        logOutdent();
        return nodeType;
    }

    /**
    * Processes the specified XML Schema type.
    *
    * @param    type          The type to process.
    * @return   The node type that corresponds to the type.
    */
    private NodeTypeData process(XSDNode type)
      throws RepositoryException {
        assert type != null;
        NodeTypeData nodeType;
        if (type instanceof XSDSimpleType) {
            nodeType = process((XSDSimpleType) type);
        } else if (type instanceof XSDComplexType) {
            nodeType = process((XSDComplexType) type);
        } else {
            throw new IllegalStateException("Unexpected XSD node type: " +
              type);
        }
        return nodeType;
    }

    /**
    * Creates a property definition data object that corresponds to the
    * specified XML Schema attribute.
    *
    * @param    attribute   The attribute.
    * @param    nodeType    The node type to which the attribute belongs.
    * @return   The property definition data.
    */
    private PropertyDefinitionData process(XSDAttribute attribute, NodeTypeData nodeType)
      throws RepositoryException {
        assert attribute != null;
        assert nodeType != null;
        // Create the property definition
        QName qname = new QName(attribute.getTargetNS(), attribute.getName());
        PropertyDefinitionData property = new PropertyDefinitionData(nodeType, qname);
        property.setXSDNode(attribute);
        property.setAutoCreate(false);
        property.setMandatory(attribute.isRequired());
        property.setOnParentVersion(OnParentVersionAction.COPY);
        property.setProtected(false);
        // Simple types
        XSDSimpleType type = (XSDSimpleType) attribute.getType();
        // This makes sure the attribute's simple type has a node type; the returned node type is
        // not used here.
        process(type);
        int propertyType;
        // For a list, the item type decides the JCR property type, and the property is made
        // multiple below.
        if (type.getVariety().equals("list")) {
            propertyType = DOMUtilities.getPropertyTypeForBuiltInType(
              type.getItemType().getBuiltInId());
        } else {
            propertyType = DOMUtilities.getPropertyTypeForBuiltInType(type.getBuiltInId());
        }
        property.setRequiredType(propertyType);
        property.setValueConstraints(getValueConstraints(type));
        // A fixed value takes precedence over a default, and either one is stored as the single
        // default value.
        String s = attribute.getFixedVal();
        if (s == null) {
            s = attribute.getDefaultVal();
        }
        if (s != null) {
            // UNDEFINED propertyType is returned when the type is
            // anySimpleType
            int defaultPropertyType = propertyType;
            if (defaultPropertyType == PropertyType.UNDEFINED) {
                defaultPropertyType = PropertyType.STRING;
            }
            Value defaultValue = m_ValueFactory.createValue(s, defaultPropertyType);
            property.setDefaultValues(new Value[] {defaultValue});
        }
        property.setMultiple(type.getVariety().equals("list") ||
          isBuiltInTypeMultiple(type));
        // Return
        return property;
    }

    /**
    * Creates a pseudo property definition data object that corresponds to the
    * specified XML Schema anyAttribute.
    *
    * @param    anyAttribute   The anyAttribute.
    * @param    nodeType       The node type to which the anyAttribute belongs.
    * @return   The property definition data.
    */
    private PropertyDefinitionData processAnyAttribute(XSDAny anyAttribute, NodeTypeData nodeType)
      throws RepositoryException {
        assert anyAttribute != null;
        assert nodeType != null;
        // Create the pseudo property definition to represent the unknown
        // attributes
        QName qname = null;
        // A null qname marks the wildcard. It stands for attributes of any name, with any value
        // type, each single valued and optional.
        PropertyDefinitionData property = new PropertyDefinitionData(nodeType, qname);
        property.setXSDNode(anyAttribute);
        property.setAutoCreate(false);
        property.setMandatory(false);
        property.setOnParentVersion(OnParentVersionAction.COPY);
        property.setProtected(false);
        property.setRequiredType(PropertyType.UNDEFINED);
        property.setValueConstraints(new String[0]);
        property.setDefaultValues(null);
        property.setMultiple(false);
        // Return
        return property;
    }

    /**
    * Processes the specified XML Schema group, which represents a sequence,
    * choice or all node.
    *
    * @param    group         The node set.
    * @param    nodeType      The node type on which the definition will be
    *                            registered.
    * @return   A list of node definition data objects.
    */
    private ArrayList process(XSDGroup group, NodeTypeData nodeType)
      throws RepositoryException {
        assert group != null;
        assert nodeType != null;
        logIndent();
        // Create the node definitions
        int order = group.getOrder();
        switch (order) {
            case 1:
                finest("choice");
                break;

            case 0:
                finest("sequence");
                break;

            case 2:
                finest("all");
                break;

            default:
                throw new IllegalStateException("Invalid group order: " +
                  order);
        }
        ArrayList nodes = new ArrayList();
        // Children are merged by qname within this group, including children pulled up from nested
        // groups. Wildcards all carry a null qname, which HashMap accepts as a key, so they merge
        // into one definition.
        HashMap nodesByQName = new HashMap();
        Iterator iter = group.getNodeVector().iterator();
        while (iter.hasNext()) {
            XSDNode node = (XSDNode) iter.next();
            if (node instanceof XSDGroup) {
                ArrayList subNodes = process((XSDGroup) node, nodeType);
                Iterator iter2 = subNodes.iterator();
                while (iter2.hasNext()) {
                    NodeDefinitionData source =
                      (NodeDefinitionData) iter2.next();
                    // Merge the node with an existing node or add it to the
                    // list
                    QName qname = source.getQName();
                    NodeDefinitionData target =
                      (NodeDefinitionData) nodesByQName.get(qname);
                    if (target == null) {
                        // Add it
                        nodes.add(source);
                        nodesByQName.put(qname, source);
                    } else {
                        // Merge it
                        mergeNodeDefinitions(source, target, order);
                    }
                }
            } else if (node instanceof XSDElement) {
                ArrayList sources = process((XSDElement) node, nodeType);
                // Add the nodes
                Iterator iter2 = sources.iterator();
                while (iter2.hasNext()) {
                    NodeDefinitionData source =
                      (NodeDefinitionData) iter2.next();
                    // Merge the node with an existing node or add it to the
                    // list
                    QName qname = source.getQName();
                    NodeDefinitionData target =
                      (NodeDefinitionData) nodesByQName.get(qname);
                    if (target == null) {
                        // Add it
                        nodes.add(source);
                        nodesByQName.put(qname, source);
                    } else {
                        // Merge it
                        mergeNodeDefinitions(source, target, order);
                    }
                }
            } else if (node instanceof XSDAny) {
                NodeDefinitionData source =
                  processAny((XSDAny) node, nodeType);
                // Merge the node with an existing node or add it to the list
                QName qname = source.getQName();
                NodeDefinitionData target =
                  (NodeDefinitionData) nodesByQName.get(qname);
                if (target == null) {
                    // Add it
                    nodes.add(source);
                    nodesByQName.put(qname, source);
                } else {
                    // Merge it
                    mergeNodeDefinitions(source, target, order);
                }
            } else {
                throw new IllegalStateException("Unexpected XSD node: " +
                  node);
            }
        }
        // Set the mandatory and allow same name properties
        iter = nodes.iterator();
        while (iter.hasNext()) {
            NodeDefinitionData node = (NodeDefinitionData) iter.next();
            // Minimum occurrences
            if (group.getMinOccurs() == 0) {
                node.setMandatory(false);
            }
            // Maximum occurrences
            if (group.getMaxOccurs() > 1) {
                node.setAllowSameNameSiblings(true);
            }
        }
        // Return
        logOutdent();
        return nodes;
    }

    /**
    * Processes the specified XML Schema element.
    *
    * @param    element               The element.
    * @param    nodeType              The node type on which the definition
    *                                   will be registered. If the element
    *                                   is in the head of a substitution
    *                                   group, then a definition is
    *                                   registered on each element in the
    *                                   substitution group.
    * @return   A list of node definition data objects.
    */
    private ArrayList process(XSDElement element, NodeTypeData nodeType)
      throws RepositoryException {
        assert element != null;
        assert nodeType != null;
        logIndent();
        ArrayList nodes = new ArrayList();
        // Create the node definition
        QName qname = new QName(element.getTargetNS(), element.getName());
        finest("element " + toName(qname));
        NodeDefinitionData node = new NodeDefinitionData(nodeType, qname);
        node.setXSDNodes(Collections.singletonList(element));
        node.setAutoCreate(false);
        // An element that heads a substitution group is never mandatory, since any member of the
        // group may appear in its place.
        node.setMandatory(element.getMinOccurs() > 0 && element.getSubstitutionGroup().size() == 0);
        node.setOnParentVersion(OnParentVersionAction.COPY);
        node.setProtected(false);
        NodeTypeData requiredNodeType = process(element.getType());
        node.setRequiredPrimaryTypeDatas(new NodeTypeData[] {requiredNodeType});
        node.setDefaultPrimaryTypeData(requiredNodeType);
        node.setAllowSameNameSiblings(element.getMaxOccurs() > 1);
        nodes.add(node);
        // Process the substitution group
        Iterator iter = element.getSubstitutionGroup().iterator();
        while (iter.hasNext()) {
            XSDElement subElement = (XSDElement) iter.next();
            ArrayList subNodes = process(subElement, nodeType);
            // Nodes belonging to the substitution group are made optional and
            // take over the same name sibling setting of the head
            Iterator iter2 = subNodes.iterator();
            while (iter2.hasNext()) {
                NodeDefinitionData subNode =
                  (NodeDefinitionData) iter2.next();
                // This runs over every node the recursive call returned, including members of
                // nested substitution groups. All of them end up optional and take the same name
                // sibling setting of this head.
                subNode.setMandatory(false);
                subNode.setAllowSameNameSiblings(node.allowsSameNameSiblings());
            }
            nodes.addAll(subNodes);
        }
        // Return
        logOutdent();
        return nodes;
    }

    /**
    * Creates a node definition data object that corresponds to the specified
    * XML Schema any node.
    *
    * @param    any           The any node.
    * @param    nodeType      The node type on which the definition will be
    *                            registered.
    * @return   The node definition data.
    */
    private NodeDefinitionData processAny(XSDAny any, NodeTypeData nodeType)
      throws RepositoryException {
        assert any != null;
        assert nodeType != null;
        // Create the pseudo node definition to represent the unknown nodes
        QName qname = null;
        // A null qname marks a wildcard, which toName shows as "*".
        finest("element wildcard " + toName(qname));
        NodeDefinitionData node = new NodeDefinitionData(nodeType, qname);
        node.setXSDNodes(Collections.singletonList(any));
        node.setAutoCreate(false);
        node.setMandatory(any.getMinOccurs() > 0);
        node.setOnParentVersion(OnParentVersionAction.COPY);
        node.setProtected(false);
        // Wildcard children accept any node type under QNAME_NTBASE but default to
        // QNAME_NTUNSTRUCTURED.
        node.setRequiredPrimaryTypeDatas(new NodeTypeData[] {getNodeType(QName.QNAME_NTBASE)});
        node.setDefaultPrimaryTypeData(getNodeType(QName.QNAME_NTUNSTRUCTURED));
        node.setAllowSameNameSiblings(any.getMaxOccurs() > 1);
        // Return
        return node;
    }

    /**
    * Merges the source node definition into the target node definition. Both
    * must have the same qname, or both a <code>null</code> qname.
    *
    * @param    source        The node definition to merge.
    * @param    target        The node definition merged into.
    * @param    order         The group order: 0 for sequence, 1 for choice,
    *                            2 for all.
    */
    private void mergeNodeDefinitions(NodeDefinitionData source, NodeDefinitionData target, int order) {
        assert source != null;
        assert target != null;
        assert (source.getQName() == null && target.getQName() == null) ||
          (source.getQName() != null &&
          source.getQName().equals(target.getQName()));
        // XML Schema node
        ArrayList xsdNodes = new ArrayList(target.getXSDNodes());
        xsdNodes.addAll(source.getXSDNodes());
        target.setXSDNodes(xsdNodes);
        // isAutoCreate()
        assert source.isAutoCreated() == target.isAutoCreated();
        // isMandatory()
        if (order == 1) {
            target.setMandatory(source.isMandatory() && target.isMandatory());
        } else {
            target.setMandatory(source.isMandatory() || target.isMandatory());
        }
        // getOnParentVersion()
        assert source.getOnParentVersion() == target.getOnParentVersion();
        // isProtected()
        target.setProtected(source.isProtected() && target.isProtected());
        // getRequiredPrimaryTypes()
        NodeType[] rpntd1 = source.getRequiredPrimaryTypes();
        NodeType[] rpntd2 = target.getRequiredPrimaryTypes();
        int size1 = rpntd1.length;
        int size2 = rpntd2.length;
        // Required and default primary types are never merged. They are only compared, and only
        // when assertions are enabled.
        assert size1 == size2;
        for (int i = 0; i < size1; i++) {
            assert (rpntd1[i] == null && rpntd2[i] == null) ||
              (rpntd1[i] != null && rpntd1[i].equals(rpntd2[i]));
        }
        // getDefaultPrimaryType
        NodeType dpntd1 = source.getDefaultPrimaryType();
        NodeType dpntd2 = target.getDefaultPrimaryType();
        assert (dpntd1 == null && dpntd2 == null) ||
          (dpntd1 != null && dpntd1.equals(dpntd2));
        // allowSameNameSiblings()
        if (order == 1) {
            target.setAllowSameNameSiblings(source.allowsSameNameSiblings() || target.allowsSameNameSiblings());
        } else {
            target.setAllowSameNameSiblings(true);
        }
    }

    /**
    * Finds an existing node type in the node type manager, or creates a new
    * one.
    *
    * @param    type          The XML Schema type for which to find or create a
    *                            node type.
    */
    private NodeTypeData findOrCreateNodeType(XSDNode type)
      throws RepositoryException {
        assert type != null;
        // Create/look up the QName and schema location
        QName qname;
        String schemaLocation = null;
        String name = type.getName();
        if (name == null) {
            if (type instanceof XSDComplexType &&
              ((XSDComplexType) type).isUrType()) {
                qname = QName.QNAME_NTBASE;
            } else {
                // Unnamed types get a fresh qname on every call, so an anonymous type is never
                // found again by name. getNodeType below returns null for it.
                qname = createAnonymousNodeTypeQName();
            }
        } else {
            String targetNS = type.getTargetNS();
            qname = new QName(targetNS, name);
            // Built-in types keep their XML Schema qname and have no schema location. Other named
            // types are renamed into the JCR namespace that the resolver picks for the schema
            // declaring them. A type missing from the location map is passed to the resolver with
            // a null location.
            if (!type.isBuiltInDataType()) {
                // Discover the schema location in which the node type is
                // declared, since it is needed to determine the JCR namespace
                schemaLocation =
                  (String) m_SchemaLocationsBySchemaTypeQName.get(qname);
                // Recreate the qname to include the JCR namespace
                String jcrNodeTypeNS =
                  m_JCRNodeTypeNamespaceResolver.getJCRNodeTypeNamespace(schemaLocation,
                    targetNS);
                qname = new QName(jcrNodeTypeNS, name);
            }
        }
        name = toName(qname);
        // Find or create the node type
        NodeTypeData nodeType = getNodeType(qname);
        if (nodeType != null) {
            // Integrity check -- make sure there is no conflict
            String s = nodeType.getSchemaLocation();
            // A null location on an existing node type marks one not created from a schema, and a
            // schema type may not take its name. A different non-null location means another
            // schema already owns the name.
            if (s == null && schemaLocation != null) {
                throw ExceptionFactory.repository("Node type " + name +
                  " already registered as a built-in type");
            } else if (s != null && !s.equals(schemaLocation)) {
                throw ExceptionFactory.repository("Node type " + name +
                  " already registered by schema " + s);
            }
        } else {
            if (type.isBuiltInDataType()) {
                // Integrity check -- the built-in types are expected to be
                // in the repository already
                throw new IllegalStateException(
                  "Unable to find XML Schema built-in type " + name);
            } else {
                nodeType = new NodeTypeData(m_NodeTypeManager, qname);
                nodeType.setSchemaLocation(schemaLocation);
                nodeType.setXSDNode(type);
            }
        }
        return nodeType;
    }

    /**
    * Records the schema locations of all the schema types.
    *
    * @param    schemaNode             The XML Schema node.
    * @param    schemaLocation         The schema location.
    */
    private void recordSchemaLocationsOfSchemaTypes(XMLSchemaNode schemaNode, String schemaLocation)
      throws RepositoryException {
        // Map the simple types to the schema location
        assert schemaNode != null;
        assert schemaLocation != null;
        // Keys use the XML Schema target namespace, not the JCR namespace, matching the lookup in
        // findOrCreateNodeType. A later call overwrites the location recorded for the same qname.
        XSDNode[] types = schemaNode.getSimpleTypeSet();
        for (int i = 0; i < types.length; i++) {
            XSDSimpleType type = (XSDSimpleType) types[i];
            QName qname = new QName(type.getTargetNS(), type.getName());
            m_SchemaLocationsBySchemaTypeQName.put(qname, schemaLocation);
        }
        // Map the complex types to the schema location
        types = schemaNode.getComplexTypeSet();
        for (int i = 0; i < types.length; i++) {
            XSDComplexType type = (XSDComplexType) types[i];
            QName qname = new QName(type.getTargetNS(), type.getName());
            m_SchemaLocationsBySchemaTypeQName.put(qname, schemaLocation);
        }
    }

    /**
    * Returns the requested node type data.
    *
    * @param    qname         The name of the requested node type.
    */
    private NodeTypeData getNodeType(QName qname)
      throws RepositoryException {
        assert qname != null;
        NodeTypeData nodeTypeData =
          (NodeTypeData) m_NodeTypeDatasByQName.get(qname);
        // Node types are looked up first among those built by this parse, then in the repository.
        // An unknown qname yields null rather than an exception.
        if (nodeTypeData == null) {
            try {
                nodeTypeData = m_NodeTypeManager.getNodeType(qname);
            } catch (NoSuchNodeTypeException ignore) {
            }
        }
        return nodeTypeData;
    }


    /**
    * Returns an anonymous node type QName.
    */
    private QName createAnonymousNodeTypeQName() {
        // The counter is static and shared by every parser instance, so names stay unique across
        // parses. The first call yields anonymousNodeType#1 and the next yields #2.
        return new QName("http://xmlns.oracle.com/jcr/1.0",
          "anonymousNodeType#" + s_NextAnonymousNodeTypeID++);
    }

    /**
    * Returns the display name of the QName.
    *
    * @param    qname         The qualified name.
    */
    private String toName(QName qname)
      throws RepositoryException {
        return (qname == null ? "\"*\"" : qname.getName(m_NodeTypeManager.getRepository()));
    }

    /**
    * Returns <code>true</code> if the specified XML Schema built-in type is
    * multiple.
    *
    * @param    type          The XML Schema built-in type.
    */
    private boolean isBuiltInTypeMultiple(XSDSimpleType type) {
        assert type != null;
        // The built-in id resolves to the built-in type the given type derives from. A restriction
        // of NMTOKENS therefore also counts as multiple.
        XSDSimpleType builtInType =
          XSDSimpleType.getBuiltInType(type.getBuiltInId());
        String localPart = builtInType.getName();
        return localPart.equals("NMTOKENS") || localPart.equals("IDREFS") ||
          localPart.equals("ENTITIES");
    }

    /**
    * Returns the JCR value constraints representing the XML Schema facets
    * attached to the specified XML Schema simple type.
    *
    * @param    type          The XML Schema simple type.
    */
    private String[] getValueConstraints(XSDSimpleType type)
      throws RepositoryException {
        assert type != null;
        // Returns the constraints
        String[] constraints = null;
        // Map the built-in type to a JCR property type
        int propertyType =
          DOMUtilities.getPropertyTypeForBuiltInType(type.getBuiltInId());
        // Only the first facet that yields constraints is used, tried in the order enumeration,
        // pattern, length, minimum/maximum length, range. A type with none of these facets, or
        // whose property type none of them handles, gets null.
        XSDConstrainingFacet[] facets = type.getFacets();
        // Enumeration
        if (constraints == null && facets[10] !=
          null) {
            if (propertyType == PropertyType.STRING) {
                // Regex metacharacters are escaped with a backslash so each enumeration value
                // matches itself literally. For example "a.b" becomes "a\.b", and each value
                // becomes one alternative constraint.
                String escaped = "\n\r\t\\|.-^?*+{}()[]";
                Vector v = facets[10].getLexicalEnumeration();
                constraints = new String[v.size()];
                for (int i = 0; i < constraints.length; i++) {
                    String s = v.get(i).toString();
                    if (s != null) {
                        StringBuffer sb = new StringBuffer(s.length());
                        for (int j = 0; j < s.length(); j++) {
                            char ch = s.charAt(j);
                            if (escaped.indexOf(ch) != -1)
                                sb.append('\\');
                            sb.append(ch);
                        }
                        constraints[i] = sb.toString();
                    }
                }
            } else if (propertyType == PropertyType.LONG ||
              propertyType == PropertyType.DOUBLE ||
              propertyType == PropertyType.DATE) {
                Vector v = facets[10]
                  .getLexicalEnumeration();
                constraints = new String[v.size()];
                for (int i = 0; i < constraints.length; i++) {
                    String s = v.get(i).toString();
                    if (s != null) {
                        // Each numeric or date value becomes a single-point range, e.g. "5" gives
                        // "[5]".
                        constraints[i] = "[" + s + "]";
                    }
                }
            }
        }
        // Pattern
        if (constraints == null && facets[11] !=
          null) {
            if (propertyType == PropertyType.STRING) {
                // The pattern is used verbatim as the only constraint, and only for string
                // properties.
                String s = facets[11].getLexicalValue();
                if (s != null) {
                    constraints = new String[] {s};
                }
            }
        }
        // Length
        if (constraints == null && facets[7] !=
          null) {
            if (propertyType == PropertyType.STRING ||
              propertyType == PropertyType.BINARY) {
                String s =
                  facets[7].getLexicalValue();
                if (s != null) {
                    // For strings the length becomes a regex, e.g. "5" gives ".{5}". For binary it
                    // becomes the range "[5,5]".
                    if (propertyType == PropertyType.STRING) {
                        constraints = new String[] {".{" + s + "}"};
                    } else {
                        constraints = new String[] {"[" + s + "," + s + "]"};
                    }
                }
            }
        }
        // Minimum and maximum length
        if (constraints == null &&
          (facets[8] != null ||
          facets[9] != null)) {
            if (propertyType == PropertyType.STRING ||
              propertyType == PropertyType.BINARY) {
                String min = null;
                String max = null;
                if (facets[9] != null) {
                    min =
                      (facets[9]).getLexicalValue();
                }
                if (facets[8] != null) {
                    max =
                      (facets[8]).getLexicalValue();
                }
                // A missing lower bound becomes 0 and a missing upper bound stays empty. For
                // example facets[9] of "2" alone yields ".{2,}" for strings and "[2,]" for binary.
                min = (min == null ? "0" : min);
                max = (max == null ? "" : max);
                if (min.length() > 0 || max.length() > 0) {
                    if (propertyType == PropertyType.STRING) {
                        constraints =
                          new String[] {".{" + min + "," + max + "}"};
                    } else {
                        constraints =
                          new String[] {"[" + min + "," + max + "]"};
                    }
                }
            }
        }
        // Range
        if (constraints == null &&
          (facets[4] != null ||
          facets[3] != null ||
          facets[2] != null ||
          facets[1] != null)) {
            if (propertyType == PropertyType.LONG ||
              propertyType == PropertyType.DOUBLE ||
              propertyType == PropertyType.DATE) {
                // facets[2] takes precedence over facets[1] and gives an open "(" bound, and
                // facets[4] takes precedence over facets[3] with ")". A side with no bound stays
                // empty. For example facets[2] of "0" with facets[3] of "10" gives "(0,10]".
                String open;
                String min;
                if (facets[2] != null) {
                    open = "(";
                    min =
                      (facets[2]).getLexicalValue();
                } else if (facets[1] != null) {
                    open = "[";
                    min =
                      (facets[1]).getLexicalValue();
                } else {
                    open = "[";
                    min = null;
                }
                String close;
                String max;
                if (facets[4] != null) {
                    close = ")";
                    max =
                      (facets[4]).getLexicalValue();
                } else if (facets[3] != null) {
                    close = "]";
                    max =
                      (facets[3]).getLexicalValue();
                } else {
                    close = "]";
                    max = null;
                }
                min = (min == null ? "" : min);
                max = (max == null ? "" : max);
                if (min.length() > 0 || max.length() > 0) {
                    constraints =
                      new String[] {open + min + "," + max + close};
                }
            }
        }
        // Return
        return constraints;
    }

    /**
    * The parser entity resolver is used to resolve the imported schemas when
    * building the XML Schemas.
    */
    private class ParserEntityResolver implements EntityResolver {
        /**
        * The wrapped entity resolver.
        */
        private EntityResolver m_EntityResolver;

        /**
        * The resolved entities.
        */
        private HashMap m_ResolvedEntities;

        /**
        * Constructor.
        *
        * @param    entityResolver       The entity resolver.
        */
        private ParserEntityResolver(EntityResolver entityResolver) {
            assert entityResolver != null;
            m_EntityResolver = entityResolver;
            m_ResolvedEntities = new HashMap();
        }

        // EntityResolver
        public InputSource resolveEntity(String publicID, String systemID)
          throws SAXException, IOException {
            // Resolve the system ID against the schema location
            systemID = new URL(new URL(m_SchemaLocation), systemID).toString();
            finer("Resolving " + systemID);
            String key = systemID + "|" + publicID;
            if (!m_ResolvedEntities.containsKey(key)) {
                // The key is recorded before the nested build. A schema that imports or includes
                // itself, directly or through a cycle, is therefore built only once, and later
                // requests just delegate to the wrapped resolver. A null public ID appears as
                // "null" in the key.
                m_ResolvedEntities.put(key, key);

                logIndent();
                try {
                    // Build the XML Schema to find the schema locations
                    XSDBuilder builder = new XSDBuilder();
                    // Passing this resolver means nested imports are recorded too and share the
                    // same cycle guard.
                    builder.setEntityResolver(this);
                    InputSource in = m_EntityResolver.resolveEntity(publicID, systemID);
                    // This nested build only records where each type of the imported schema is
                    // declared. Its own imports come back through this resolver, because it was
                    // passed as the builder's resolver.
                    XMLSchema schema = builder.build(in);
                    String targetNamespace = schema.getSchemaTargetNS();
                    XMLSchemaNode schemaNode = schema.getSchemaByTargetNS(targetNamespace);
                    // Update the schema location map
                    recordSchemaLocationsOfSchemaTypes(schemaNode, systemID);
                } catch (Exception e) {
                    throw new SAXException("Unable to resolve entity " + systemID, e);
                } finally {
                    logOutdent();
                }
            }
            // Resolve the URL
            return m_EntityResolver.resolveEntity(publicID, systemID);
        }
    }

    // ==============================================
    //
    // INNER CLASSES
    //
    // ==============================================

    /**
    * The JCR node type namespace resolver is an interface for determining the
    * JCR node type namespace from the schema location and target namespace of
    * a node type.
    */
    public interface JCRNodeTypeNamespaceResolver {
        /**
        * Returns the JCR namespace for the schema location and target
        * namespace of a node type.
        *
        * @param    schemaLocation The schema location.
        * @param    targetNamespace The target namespace.
        * @return   The JCR node type namespace.
        */
        public String getJCRNodeTypeNamespace(String schemaLocation,
          String targetNamespace)
          throws RepositoryException;

    }

    // ==============================================
    //
    // MEMBERS
    //
    // ==============================================

    /**
    * The node type manager.
    */
    private RepositoryNodeTypeManager m_NodeTypeManager;

    /**
    * The schema location.
    */
    private String m_SchemaLocation;

    /**
    * The JCR namespace resolver.
    */
    private JCRNodeTypeNamespaceResolver m_JCRNodeTypeNamespaceResolver;

    /**
    * The map of schema locations by XML Schema type QName.
    */
    private HashMap m_SchemaLocationsBySchemaTypeQName;

    /**
    * The map of XML Schema type node type datas by QName.
    */
    private HashMap m_NodeTypeDatasByQName;

    /**
    * The indent level for logging.
    */
    private int m_LogIndent;

    /**
    * The value factory used to create and coerce values.
    */
    private final OracleValueFactory m_ValueFactory;

    /** Class that represents this type in the runtime. */
    static Class s_ownClass;

        /**
         * The logger initializer calls this once to fill s_ownClass before the logger is created.
         */
        static Class loadClass(String className) {
            try {
                try {
                    return Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // ClassNotFoundException is turned into NoClassDefFoundError, with the
                    // original exception kept as the cause.
                    throw (NoClassDefFoundError)(new NoClassDefFoundError().initCause(e));
                } }catch (Throwable t) { throw rethrow(t); }
        }

        /**
         * Generic erasure lets this throw any Throwable, checked or not, without declaring it. It
         * never returns; callers write "throw rethrow(t)" so the compiler sees the path end.
         */
        private static <T extends Throwable>RuntimeException rethrow(Throwable t) throws T {
            throw (T)t;
        }


    // ==============================================
    //
    // LOGGING
    //
    // ==============================================

    /**
    * Logs a fine message.
    *
    * @param    message       The message to log.
    */
    private void fine(String message) {
        s_Logger.fine(logFormat(message));
    }

    /**
    * Logs a finer message.
    *
    * @param    message       The message to log.
    */
    private void finer(String message) {
        s_Logger.finer(logFormat(message));
    }

    /**
    * Logs a finest message.
    *
    * @param    message       The message to log.
    */
    private void finest(String message) {
        s_Logger.finest(logFormat(message));
    }

    /**
    * Increases the log indent count.
    */
    private void logIndent() {
        m_LogIndent++;
    }

    /**
    * Decreases the log indent count.
    */
    private void logOutdent() {
        m_LogIndent--;
    }

    /**
    * Formats the logged message; i.e. indents the message based on the log
    * level.
    *
    * @param    message       The message to log.
    */
    private String logFormat(String message) {
        // The shared padding is doubled until it covers two spaces per indent level; level 3, for
        // example, takes the first 6 characters. A negative level makes substring throw, so
        // indents and outdents must pair up before anything is logged.
        while (s_Padding.length() < m_LogIndent * 2) {
            s_Padding += s_Padding;
        }
        return s_Padding.substring(0, m_LogIndent * 2) + message;
    }
}
