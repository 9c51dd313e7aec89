package oracle.jcr.impl.nodetype;

import java.util.Collection;

import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeIterator;

import oracle.jcr.impl.OracleRangeIterator;
import oracle.jcr.impl.OracleSessionImpl;

/**
 * This implements the <code>NodeTypeIterator</code> interface.
 * <p>
 * It is constructed with a <code>Collection</code> of
 * <code>NodeTypeData</code> instances.
 * <p>
 * If constructed without a <code>Session</code>, it will return
 * <code>NodeTypeData</code> objects.  Constructed with a <code>Session</code>,
 * it will return implementation <code>NodeType</code> objects.
 */
public class OracleNodeTypeIterator
    extends OracleRangeIterator
    implements NodeTypeIterator
{
    private final OracleSessionImpl    m_Session;

    /**
     * Without a session, next returns the raw NodeTypeData objects.
     */
    protected OracleNodeTypeIterator(Collection nodeTypeDatas) {
        this(nodeTypeDatas, null);
    }
    
    protected OracleNodeTypeIterator(Collection nodeTypeDatas, OracleSessionImpl session) {
        super(nodeTypeDatas);
        
        m_Session = session;
    }



    // this implements NodeTypeIterator.nextNodeType, as well
    public Object next() {
        // The connection is checked only when a session was given.
        if (m_Session != null) {
            m_Session.verifyConnected();
        }
        NodeTypeData	nodeTypeData = (NodeTypeData)super.next();
        return m_Session == null ?
            (Object)nodeTypeData : new OracleNodeType(m_Session, nodeTypeData);
    }

    /**
     * Casts the result of next, so it is meant for iterators built with a session.
     */
    public NodeType nextNodeType() {
        return (NodeType)next();
    }
}
