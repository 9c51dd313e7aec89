/*
 * Serves one session's node type queries and XML schema registrations by forwarding them to
 * repository-wide parts reached through the session. Lookups go to the repository's
 * RepositoryNodeTypeManager and return OracleNodeType wrappers, either directly or through an
 * OracleNodeTypeIterator given the session, which wraps each record as it is read. Refresh,
 * registration and unregistration are passed to the repository together with the session. The JCR
 * and schema methods first verify the connection; toString and the QName lookup do not.
 */
package oracle.jcr.impl.nodetype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.jcr.AccessDeniedException;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeType;
import javax.jcr.nodetype.NodeTypeIterator;

import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.QName;
import oracle.jcr.nodetype.OracleNodeTypeManager;

/**
 * Implement the <code>NodeTypeManager</code> and
 * <code>OracleNodeTypeManager</code> interfaces.
 */
public class OracleNodeTypeManagerImpl implements OracleNodeTypeManager {
    private final OracleSessionImpl    m_Session;

    public OracleNodeTypeManagerImpl(
        OracleSessionImpl     session)
    {
        assert session != null;
        
        m_Session = session;
    }



///-----------------------------------------------------------------------------
///
/// Start <NodeTypeManager>
///
///-----------------------------------------------------------------------------

    /**
     * Resolves the name in this session and returns the registered node type.
     */
    public NodeType getNodeType(
        String      nodeTypeName)
    throws
        NoSuchNodeTypeException,
        RepositoryException
    {
        m_Session.verifyConnected();
        if (nodeTypeName == null) {
            throw new NullPointerException("nodeTypeName");
        }
        // Unlike OracleNodeType.isNodeType, a parse failure here propagates as RepositoryException
        // instead of becoming false.
        QName	qname = QName.valueOf(nodeTypeName, m_Session);
        return getNodeType(qname);
    }

    public NodeTypeIterator getAllNodeTypes()
    throws
        RepositoryException
    {
        m_Session.verifyConnected();
        RepositoryNodeTypeManager   rntm = m_Session.getOracleRepository().getNodeTypeManager();
        // Giving the iterator the session makes it return OracleNodeType wrappers and check the
        // connection on every next call.
        return new OracleNodeTypeIterator(rntm.getNodeTypes(), m_Session);
    }

    public NodeTypeIterator getPrimaryNodeTypes()
    throws
        RepositoryException
    {
        m_Session.verifyConnected();
        RepositoryNodeTypeManager               rntm = m_Session.getOracleRepository().getNodeTypeManager();
        Collection                              nodeTypes = rntm.getNodeTypes();
        // Sized for the full collection, since the primary types are at most that many; isMixin
        // splits every type into either this list or the mixin list, never both.
        ArrayList<NodeTypeData> primaryNodeTypes = new ArrayList<NodeTypeData>(nodeTypes.size());
        Iterator                                iter = nodeTypes.iterator();
        while (iter.hasNext()) {
            NodeTypeData nodeType = (NodeTypeData)iter.next();
            if (!nodeType.isMixin()) {
                primaryNodeTypes.add(nodeType);
            }
        }

        return new OracleNodeTypeIterator(primaryNodeTypes, m_Session);
    }

    public NodeTypeIterator getMixinNodeTypes()
    throws
        RepositoryException
    {
        m_Session.verifyConnected();
        RepositoryNodeTypeManager   rntm = m_Session.getOracleRepository().getNodeTypeManager();
        Collection                  nodeTypes = rntm.getNodeTypes();
        // No capacity hint here, unlike the primary list; the filter is the mirror of
        // getPrimaryNodeTypes.
        ArrayList<NodeTypeData> mixinNodeTypes = new ArrayList<NodeTypeData>();
        Iterator                    iter = nodeTypes.iterator();
        while (iter.hasNext()) {
            NodeTypeData nodeType = (NodeTypeData)iter.next();
            if (nodeType.isMixin()) {
                mixinNodeTypes.add(nodeType);
            }
        }

        return new OracleNodeTypeIterator(mixinNodeTypes, m_Session);
    }

    public void refresh()
    throws
        RepositoryException
    {
        m_Session.verifyConnected();
        // The reload is done by the repository; lookups made afterwards read whatever its node
        // type manager then holds.
        m_Session.getOracleRepository().refreshNodeTypes(m_Session);
    }

///-----------------------------------------------------------------------------
///
/// End <NodeTypeManager>
///
///-----------------------------------------------------------------------------



///-----------------------------------------------------------------------------
///
/// Start <OracleNodeTypeManager>
///
///-----------------------------------------------------------------------------

    /**
     * @param schemaLocation the location of the XMLSchema.
     * @exception AccessDeniedException if the session does not have permission.
     */
    public void registerXMLSchema(
        String  schemaLocation,
        String  jcrNodeTypeNamespace)
    throws
        AccessDeniedException,
        RepositoryException    
    {
        m_Session.verifyConnected();
        // Only the schema location is required; the namespace argument is not checked and reaches
        // the repository as given, null included.
        if (schemaLocation == null) {
            throw new NullPointerException("schemaLocation");
        }
        m_Session.getOracleRepository().registerXMLSchema(
            m_Session,
            schemaLocation,
            jcrNodeTypeNamespace
        );
    }

    /**
     * @param schemaLocation the location of the XMLSchema.
     * @exception AccessDeniedException if the session does not have permission
     *     to unregister the node types.
     */
    public void unregisterXMLSchema(
        String  schemaLocation)
    throws
        AccessDeniedException,
        RepositoryException    
    {
        m_Session.verifyConnected();
        if (schemaLocation == null) {
            throw new NullPointerException("schemaLocation");
        }
        // Unregistration is passed to the repository with this session.
        m_Session.getOracleRepository().unregisterXMLSchema(m_Session, schemaLocation);
    }



///-----------------------------------------------------------------------------
///
/// End <OracleNodeTypeManager>
///
///-----------------------------------------------------------------------------



    public String toString() {
        // The text carries the session ID, so managers of different sessions can be told apart.
        return new StringBuffer()
            .append("NodeTypeManager-")
            .append(m_Session.getSessionID())
            .toString();
    }


    public OracleNodeType getNodeType(
        QName     nodeTypeQName)
    throws
        NoSuchNodeTypeException,
        RepositoryException    
    {
        // Only an assertion guards null; with assertions off, a null name reaches the repository
        // manager.
        assert nodeTypeQName != null;
        
        RepositoryNodeTypeManager   rntm = 
        		m_Session.getOracleRepository().getNodeTypeManager();
        // No connection check is made here; with assertions on, the wrapper constructor fails if
        // the repository manager returns null.
        return new OracleNodeType(m_Session, rntm.getNodeType(nodeTypeQName));
    }
}
