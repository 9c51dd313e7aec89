/*
 * Presents a shared node type record as a JCR NodeType for one session, and gives implementation
 * code QName-based lookups and checks for setting, adding and removing items. The JCR methods
 * verify the connection, parse string names through the session into QNames, and delegate to the
 * record; supertypes and definitions come back as session-bound wrappers built fresh on each call.
 * The boolean can... methods run the matching verify... method and turn any RepositoryException
 * into false. The verify... methods let the record validate the change and return an update
 * context, then replace the raw data the record put into that context with wrappers.
 */
package oracle.jcr.impl.nodetype;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.PropertyDefinition;

import oracle.jcr.impl.OracleNode;
import oracle.jcr.impl.OracleProperty;
import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.QName;
import oracle.xml.parser.schema.XSDNode;

public class OracleNodeType implements NodeType {
    private final OracleSessionImpl    m_Session;
    private final NodeTypeData         m_NodeTypeData;

    protected OracleNodeType(
        OracleSessionImpl     session,
        NodeTypeData          nodeTypeData)
    {
        assert session != null;
        assert nodeTypeData != null;

        m_Session = session;
        m_NodeTypeData = nodeTypeData;
    }



    public String getName() {
        m_Session.verifyConnected();
        // Unlike a node definition, a node type has no "*" case here, so the record must always
        // hold a qualified name.
        return m_NodeTypeData.getQName().getNameUnchecked(m_Session);
    }

    public boolean isMixin() {
        m_Session.verifyConnected();
        return m_NodeTypeData.isMixin();
    }

    public boolean hasOrderableChildNodes() {
        m_Session.verifyConnected();
        return m_NodeTypeData.hasOrderableChildNodes();
    }

    public String getPrimaryItemName() {
        m_Session.verifyConnected();
        QName qname = m_NodeTypeData.getPrimaryItemQName();
        // Returns null when the type names no primary item.
        return qname == null ? null : qname.getNameUnchecked(m_Session);
    }

    public NodeType[] getSupertypes() {
        m_Session.verifyConnected();
        // The cast requires the record to return NodeTypeData; the result array is new on each
        // call and holds new wrappers.
        NodeTypeData[] supertypeDatas = (NodeTypeData[])m_NodeTypeData.getSupertypes();
        NodeType[]     supertypes = new OracleNodeType[supertypeDatas.length];
        for (int i = 0; i < supertypeDatas.length; i++) {
            supertypes[i] = new OracleNodeType(m_Session, supertypeDatas[i]);
        }
        return supertypes;
    }

    public NodeType[] getDeclaredSupertypes() {
        m_Session.verifyConnected();
        // Built the same way as getSupertypes; the two differ only in which record call supplies
        // the list.
        NodeTypeData[] supertypeDatas = (NodeTypeData[])m_NodeTypeData.getDeclaredSupertypes();
        NodeType[]     supertypes = new OracleNodeType[supertypeDatas.length];
        for (int i = 0; i < supertypeDatas.length; i++) {
            supertypes[i] = new OracleNodeType(m_Session, supertypeDatas[i]);
        }
        return supertypes;
    }

    public boolean isNodeType(String nodeTypeName) {
        m_Session.verifyConnected();
        // A null name fails at once with NullPointerException instead of being treated as a
        // non-match.
        if (nodeTypeName == null) {
            throw new NullPointerException("nodeTypeName");
        }
        QName qname = null;
        try {
            // A name the session cannot parse is swallowed and leaves qname null, so the method
            // answers false instead of throwing.
            qname = QName.valueOf(nodeTypeName, m_Session);
        } catch (RepositoryException e) {
        }
        return qname != null && m_NodeTypeData.isNodeType(qname);
    }

    public PropertyDefinition[] getPropertyDefinitions() {
        m_Session.verifyConnected();
        // Each PropertyDefinitionData is wrapped with this session; an empty record array gives an
        // empty result.
        PropertyDefinitionData[]    propertyDefinitionDatas =
            (PropertyDefinitionData[])m_NodeTypeData.getPropertyDefinitions();
        PropertyDefinition[]        propertyDefinitions =
            new OraclePropertyDefinition[propertyDefinitionDatas.length];
        for (int i = 0; i < propertyDefinitionDatas.length; i++) {
            propertyDefinitions[i] = new OraclePropertyDefinition(m_Session, propertyDefinitionDatas[i]);
        }
        return propertyDefinitions;
    }

    public PropertyDefinition[] getDeclaredPropertyDefinitions() {
        m_Session.verifyConnected();
        PropertyDefinitionData[]    propertyDefinitionDatas =
            (PropertyDefinitionData[])m_NodeTypeData.getDeclaredPropertyDefinitions();
        PropertyDefinition[]        propertyDefinitions =
            new OraclePropertyDefinition[propertyDefinitionDatas.length];
        for (int i = 0; i < propertyDefinitionDatas.length; i++) {
            propertyDefinitions[i] = new OraclePropertyDefinition(m_Session, propertyDefinitionDatas[i]);
        }
        return propertyDefinitions;
    }

    public NodeDefinition[] getChildNodeDefinitions() {
        m_Session.verifyConnected();
        // Child definitions are wrapped as OracleNodeDefinition objects bound to the same session,
        // as with property definitions above.
        NodeDefinitionData[]    nodeDefinitionDatas =
            (NodeDefinitionData[])m_NodeTypeData.getChildNodeDefinitions();
        NodeDefinition[]        nodeDefinitions =
            new OracleNodeDefinition[nodeDefinitionDatas.length];
        for (int i = 0; i < nodeDefinitionDatas.length; i++) {
            nodeDefinitions[i] = new OracleNodeDefinition(m_Session, nodeDefinitionDatas[i]);
        }
        return nodeDefinitions;
    }

    public NodeDefinition[] getDeclaredChildNodeDefinitions() {
        m_Session.verifyConnected();
        NodeDefinitionData[]    nodeDefinitionDatas =
            (NodeDefinitionData[])m_NodeTypeData.getDeclaredChildNodeDefinitions();
        NodeDefinition[]        nodeDefinitions =
            new OracleNodeDefinition[nodeDefinitionDatas.length];
        for (int i = 0; i < nodeDefinitionDatas.length; i++) {
            nodeDefinitions[i] = new OracleNodeDefinition(m_Session, nodeDefinitionDatas[i]);
        }
        return nodeDefinitions;
    }

    public boolean canSetProperty(String propertyName, Value value) {
        m_Session.verifyConnected();
        if (propertyName == null) {
            throw new NullPointerException("propertyName");
        }
        boolean result = false;
        // A null value asks whether the property could be removed, so the answer comes from
        // canRemoveItem.
        if (value == null) {
            result = canRemoveItem(propertyName);
        } else {
            try {
                QName   qname = QName.valueOf(propertyName, m_Session);
                // The single value goes into a one-element array and is checked as single-valued;
                // PropertyType.UNDEFINED passes no requested type.
                Value[] values = { value };
                verifyCanSetProperty(qname, values, false, PropertyType.UNDEFINED);
                // Reached only when parsing and the check both return without throwing; any
                // RepositoryException on the way leaves result false.
                result = true;
            } catch (RepositoryException e) {
            }
        }
        return result;
    }

    public boolean canSetProperty(String propertyName, Value[] values) {
        m_Session.verifyConnected();
        if (propertyName == null) {
            throw new NullPointerException("propertyName");
        }
        boolean result = false;
        // Here too, null means removal; an empty array is not null, so it is checked as a
        // multi-valued set with no values.
        if (values == null) {
            result = canRemoveItem(propertyName);
        } else {
            try {
                QName qname = QName.valueOf(propertyName, m_Session);
                // The flag true marks the values as a multi-valued property, unlike the
                // single-value overload.
                verifyCanSetProperty(qname, values, true, PropertyType.UNDEFINED);
                result = true;
            } catch (RepositoryException e) {
            }
        }
        return result;
    }

    public boolean canAddChildNode(String childNodeName) {
        m_Session.verifyConnected();
        if (childNodeName == null) {
            throw new NullPointerException("childNodeName");
        }
        boolean result = false;
        try {
            QName childNodeQName = QName.valueOf(childNodeName, m_Session);
            // Only the child name is given; the node type and the parent definition are passed as
            // null.
            verifyCanAddChildNode(childNodeQName, null, null);
            result = true;
        } catch (RepositoryException e) {
        }
        return result;
    }

    public boolean canAddChildNode(String childNodeName, String nodeTypeName) {
        m_Session.verifyConnected();
        if (childNodeName == null) {
            throw new NullPointerException("childNodeName");
        }
        if (nodeTypeName == null) {
            throw new NullPointerException("nodeTypeName");
        }
        boolean result = false;
        try {
            QName childNodeQName = QName.valueOf(childNodeName, m_Session);
            // Both names must parse; a failure on either one, or in the check, gives false.
            QName nodeTypeQName = QName.valueOf(nodeTypeName, m_Session);
            verifyCanAddChildNode(childNodeQName, nodeTypeQName, null);
            result = true;
        } catch (RepositoryException e) {
        }
        return result;
    }

    public boolean canRemoveItem(String itemName) {
        m_Session.verifyConnected();
        if (itemName == null) {
            throw new NullPointerException("itemName");
        }
        QName qname = null;
        try {
            qname = QName.valueOf(itemName, m_Session);
        } catch (RepositoryException e) {
        }
        // As in isNodeType, an unparsable name answers false instead of throwing.
        return qname != null && m_NodeTypeData.canRemoveItem(qname);
    }

    public String toString() {
        return m_NodeTypeData.toString();
    }

    public int hashCode() {
        return m_NodeTypeData.hashCode();
    }

    public boolean equals(
        Object  other)
    {
        return other != null
            && other instanceof OracleNodeType
            && ((OracleNodeType)other).m_NodeTypeData.equals(m_NodeTypeData);
    }



    // --------------------------------------------------------------------------
    // QName-based accessors for use by implementation classes.
    // --------------------------------------------------------------------------

    public QName getQName() {
        // These QName accessors skip the connection check, unlike their string-based JCR
        // counterparts.
        return m_NodeTypeData.getQName();
    }

    public QName getPrimaryItemQName() {
        return m_NodeTypeData.getPrimaryItemQName();
    }

    public boolean isNodeType(
        QName   nodeTypeQName)
    {
        return m_NodeTypeData.isNodeType(nodeTypeQName);
    }



    public OraclePropertyDefinition getPropertyDefinition(
        OracleProperty  property)
    throws
        RepositoryException
    {
        assert property != null;

        // A null multiplicity flag turns off matching on it. For example, Boolean.TRUE gives
        // matchMultiple true and multiple true; null gives matchMultiple false, and multiple is
        // then false and ignored.
        Boolean multipleFlag = property.isMultiple();
        boolean matchMultiple = multipleFlag != null;
        boolean multiple = matchMultiple && multipleFlag.booleanValue();
        return getPropertyDefinition(property.getQName(), matchMultiple, multiple);
    }

    public OraclePropertyDefinition getPropertyDefinition(
        QName   propertyName,
        boolean matchMultiple,
        boolean multiple)
    throws
        RepositoryException
    {
        assert propertyName != null;

        PropertyDefinitionData  propertyDefinitionData =
            m_NodeTypeData.getPropertyDefinition(propertyName, matchMultiple, multiple);
        // No matching definition gives null here rather than an exception.
        return propertyDefinitionData == null ?
            null : new OraclePropertyDefinition(m_Session, propertyDefinitionData);
    }

    public OracleNodeDefinition getNodeDefinition(
        OracleNode  node)
    throws
        RepositoryException
    {
        assert node != null;
        // The lookup uses only the node's own qualified name.
        return getNodeDefinition(node.getQName());
    }

    public OracleNodeDefinition getNodeDefinition(
        QName   nodeName)
    throws
        RepositoryException
    {
        assert nodeName != null;
        
        NodeDefinitionData  nodeDefinitionData =
            m_NodeTypeData.getNodeDefinition(nodeName);
        return nodeDefinitionData == null ?
            null : new OracleNodeDefinition(m_Session, nodeDefinitionData);
    }

    public OracleProperty.UpdateContext verifyCanSetProperty(
        QName    propertyName,
        Value[] values,
        boolean multiple,
        int specifiedType)
    throws
        RepositoryException
    {
        assert propertyName != null;
        assert values != null;

        // The record validates the change and throws RepositoryException when it is not allowed;
        // on success its context holds raw PropertyDefinitionData.
        OracleProperty.UpdateContext    context =
            m_NodeTypeData.verifyCanSetProperty(propertyName, values, multiple, specifiedType, m_Session);
        PropertyDefinitionData          propertyDefinitionData =
            (PropertyDefinitionData)context.getPropertyDefinition();
        // The raw record is swapped for a session-bound wrapper, so context users see JCR objects;
        // the cast requires the record to have stored PropertyDefinitionData.
        context.setPropertyDefinition(
            new OraclePropertyDefinition(m_Session, propertyDefinitionData));
        return context;
    }

    public OracleProperty.UpdateContext verifyCanRemoveProperty(
        QName          propertyName,
        NodeDefinition parentDefinition)
    throws
        RepositoryException
    {
        assert propertyName != null;

        // parentDefinition is not asserted, so null is handed on to the record as is.
        OracleProperty.UpdateContext    context =
            m_NodeTypeData.verifyCanRemoveProperty(propertyName, parentDefinition, m_Session);
        PropertyDefinitionData          propertyDefinitionData =
            (PropertyDefinitionData)context.getPropertyDefinition();
        context.setPropertyDefinition(
            new OraclePropertyDefinition(m_Session, propertyDefinitionData));
        return context;
    }

    public OracleNode.UpdateContext verifyCanAddChildNode(
            QName          childNodeName,
            QName          nodeTypeQName,
            NodeDefinition parentDefinition)
    throws
        RepositoryException
    {
        assert childNodeName != null;

        OracleNode.UpdateContext    context =
            m_NodeTypeData.verifyCanAddChildNode(childNodeName, nodeTypeQName, parentDefinition, m_Session);
        NodeDefinitionData          nodeDefinitionData =
            (NodeDefinitionData)context.getNodeDefinition();
        context.setNodeDefinition(
            new OracleNodeDefinition(m_Session, nodeDefinitionData));

        NodeTypeData                nodeTypeData =
            (NodeTypeData)context.getNodeType();
        // With assertions on, the wrapper constructor fails if the record left the node type
        // empty.
        context.setNodeType(
            new OracleNodeType(m_Session, nodeTypeData));
        
        return context;
    }
    
    public OracleNode.UpdateContext verifyCanRemoveChildNode(
        QName          childNodeName,
        NodeDefinition parentDefinition)
    throws
        RepositoryException
    {
        assert childNodeName != null;
        
        // Only the definition is rewrapped; the context's node type slot is left as the record set
        // it.
        OracleNode.UpdateContext    context =
            m_NodeTypeData.verifyCanRemoveChildNode(childNodeName, parentDefinition, m_Session);
        NodeDefinitionData          nodeDefinitionData =
            (NodeDefinitionData)context.getNodeDefinition();
        context.setNodeDefinition(
            new OracleNodeDefinition(m_Session, nodeDefinitionData));
        
        return context;
    }



    // --------------------------------------------------------------------------
    // Methods to inspect the XMLSchema.
    // --------------------------------------------------------------------------
    /**
     * Return true if this node type is based on an XMLSchema that defines
     * an XMLSchema list type.
     */
    public boolean isXMLSchemaListType() {
        // The schema methods delegate to the record directly and skip the connection check.
        return m_NodeTypeData.isXMLSchemaListType();
    }

    public String getSchemaLocation() {
        return m_NodeTypeData.getSchemaLocation();
    }

    public XSDNode getXSDNode() {
        return m_NodeTypeData.getXSDNode();
    }

    public int getXMLSchemaBuiltInType() {
        return m_NodeTypeData.getXMLSchemaBuiltInType();
    }
}
