/*
 * Wraps a shared node definition record as a JCR NodeDefinition bound to one session. Each JCR
 * accessor first checks that the session is still connected and then reads the record. Node type
 * data from the record is wrapped in a new OracleNodeType tied to the same session. Equality and
 * hashing go by the wrapped record alone, so two wrappers around equal records compare equal
 * whichever session they hold.
 */
package oracle.jcr.impl.nodetype;

import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;

import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.QName;

public class OracleNodeDefinition implements NodeDefinition {
    private final OracleSessionImpl    m_Session;
    private final NodeDefinitionData   m_NodeDefinitionData;

    protected OracleNodeDefinition(
        OracleSessionImpl     session,
        NodeDefinitionData    nodeDefinitionData)
    {
        assert session != null;
        assert nodeDefinitionData != null;

        m_Session = session;
        m_NodeDefinitionData = nodeDefinitionData;
    }



    public NodeType getDeclaringNodeType() {
        m_Session.verifyConnected();
        // A fresh wrapper is built on every call, so callers should compare the result with equals
        // rather than ==; the cast requires the record to hold NodeTypeData.
        return new OracleNodeType(m_Session, (NodeTypeData)m_NodeDefinitionData.getDeclaringNodeType());
    }

    public String getName() {
        m_Session.verifyConnected();
        QName qname = m_NodeDefinitionData.getQName();
        // A definition with no qualified name is reported under the name "*"; any other name is
        // rendered through this session.
        return qname == null ? "*" : qname.getNameUnchecked(m_Session);
    }

    public boolean isAutoCreated() {
        m_Session.verifyConnected();
        return m_NodeDefinitionData.isAutoCreated();
    }

    public boolean isMandatory() {
        m_Session.verifyConnected();
        return m_NodeDefinitionData.isMandatory();
    }

    public int getOnParentVersion() {
        m_Session.verifyConnected();
        return m_NodeDefinitionData.getOnParentVersion();
    }

    public boolean isProtected() {
        m_Session.verifyConnected();
        return m_NodeDefinitionData.isProtected();
    }

    public NodeType[] getRequiredPrimaryTypes() {
        m_Session.verifyConnected();
        NodeTypeData[]  primaryTypeDatas = (NodeTypeData[])m_NodeDefinitionData.getRequiredPrimaryTypes();
        // The array is new on each call, so a caller can change it without touching the record.
        NodeType[]      primaryTypes = new OracleNodeType[primaryTypeDatas.length];
        for (int i = 0; i < primaryTypeDatas.length; i++) {
            primaryTypes[i] = new OracleNodeType(m_Session, primaryTypeDatas[i]);
        }
        return primaryTypes;
    }

    public NodeType getDefaultPrimaryType() {
        m_Session.verifyConnected();
        NodeTypeData    defaultPrimaryTypeData = (NodeTypeData)m_NodeDefinitionData.getDefaultPrimaryType();
        // Returns null when the record names no default primary type.
        return defaultPrimaryTypeData == null ? null : new OracleNodeType(m_Session, defaultPrimaryTypeData);
    }

    public boolean allowsSameNameSiblings() {
        m_Session.verifyConnected();
        return m_NodeDefinitionData.allowsSameNameSiblings();
    }

    public String toString() {
        // toString, hashCode and equals skip the connection check, so they still work after the
        // session is gone.
        return m_NodeDefinitionData.toString();
    }

    public int hashCode() {
        return m_NodeDefinitionData.hashCode();
    }

    public boolean equals(
        Object  other)
    {
        return other != null
            && other instanceof OracleNodeDefinition
            && ((OracleNodeDefinition)other).m_NodeDefinitionData.equals(m_NodeDefinitionData);
    }



    /**
     * Gives implementation code the raw qualified name without the connection check; it is null
     * where getName would answer "*".
     */
    public QName getQName() {
        return m_NodeDefinitionData.getQName();
    }
}
