/*
 * Keeps one repository's node types in a map keyed by QName, filled by registerNodeType and read
 * back by getNodeType or getNodeTypes. A second map, from schema location to node type namespace,
 * starts null. It must be set through setNodeTypeNamespacesBySchemaLocation before
 * getNodeTypeNamespaceForSchemaLocation is used.
 */
package oracle.jcr.impl.nodetype;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleRepositoryImpl;
import oracle.jcr.impl.QName;

/**
 * A per Repository class to store and retrieve NodeType
 * objects.
 */
public class RepositoryNodeTypeManager
{
  //
  // Attributes
  //

  private final OracleRepositoryImpl m_Repository;
  private final HashMap m_NodeTypesByQName;
  private Map m_NodeTypeNamespacesBySchemaLocation;

  //
  // Constructors
  //

  public RepositoryNodeTypeManager(OracleRepositoryImpl repository)
  {
    assert repository != null;
    m_Repository = repository;
    m_NodeTypesByQName = new HashMap();
    m_NodeTypeNamespacesBySchemaLocation = null;
  }

  //
  // Class methods
  //
  
  public OracleRepositoryImpl getRepository()
  {
    return m_Repository;
  }

  public void registerNodeType(NodeTypeData nodeType)
    throws RepositoryException
  {
    assert nodeType != null;
    QName qname = nodeType.getQName();
    // Registering the same QName twice fails with a RepositoryException instead of replacing the
    // earlier node type.
    if (m_NodeTypesByQName.containsKey(qname))
    {
      throw ExceptionFactory.repository(
        "Node type " + qname.getName(m_Repository) + " already registered");
    }
    m_NodeTypesByQName.put(qname, nodeType);
  }

  public void setNodeTypeNamespacesBySchemaLocation(Map map)
  {
    assert map != null;
    m_NodeTypeNamespacesBySchemaLocation = map;
  }

  public Collection getNodeTypes()
    throws RepositoryException
  {
    // HashMap.values is a live view, so node types registered later show up in it.
    return m_NodeTypesByQName.values();
  }

  public NodeTypeData getNodeType(QName qname)
    throws NoSuchNodeTypeException, RepositoryException
  {
    assert qname != null;
    NodeTypeData nodeType = (NodeTypeData)m_NodeTypesByQName.get(qname);
    if (nodeType == null)
    {
      // An unknown QName is reported as a NoSuchNodeTypeException rather than a null result.
      throw ExceptionFactory.noSuchNodeType(qname.getName(m_Repository));
    }
    return nodeType;
  }

  public String getNodeTypeNamespaceForSchemaLocation(String schemaLocation)
  {
    assert schemaLocation != null;
    // Returns null for a location absent from the map.
    return (String)m_NodeTypeNamespacesBySchemaLocation.get(schemaLocation);
  }

}
