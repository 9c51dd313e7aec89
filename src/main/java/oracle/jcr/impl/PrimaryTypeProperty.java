/*
 * Represents the jcr:primaryType property of a node, computed from the node's primary node type
 * rather than from stored data. Parent, path and identity all come from the held node, the value
 * is a NAME built from the type's QName, and the length is the character count of the type's name
 * string.
 */
package oracle.jcr.impl;

import javax.jcr.AccessDeniedException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;

import oracle.jcr.impl.nodetype.OracleNodeType;

public class PrimaryTypeProperty extends OracleProperty {  
  
  /**
   * The node whose primary type this property exposes; it also serves as parent and path base.
   */
  private final OracleNode m_Node;
  
  protected PrimaryTypeProperty( OracleNode node ) {
    super( node.getOracleSession(), node.getResourceUUID() );
    m_Node = node;
  }
  
  public Node getParent( )
       throws ItemNotFoundException, AccessDeniedException, RepositoryException {

    verifyValid();
    return m_Node;
  }

  public boolean isSame( Item otherItem )
      throws RepositoryException {
    
    verifyValid();
      // Two instances are the same only when both are primary-type properties of the same node.
      return otherItem != null &&
             otherItem instanceof PrimaryTypeProperty &&
             ((PrimaryTypeProperty)otherItem).m_Node.isSame( m_Node );
  }

  public String toString() {
    return "PrimaryTypeProperty-" + m_Node.toString();
  }

  protected Path getItemPath()
      throws RepositoryException {

    verifyValid();
    // Unlike getItemPath in PredefinedProperty, this path is built only after validation.
    return Path.createAbsolutePath( m_Node.getItemPath(), QName.QNAME_JCRPRIMARYTYPE, 1 );
  }

  public QName getQName()
      throws RepositoryException {

    return QName.QNAME_JCRPRIMARYTYPE;
  }
  
  public Value getValue() throws ValueFormatException, RepositoryException {
    verifyValid();
    OracleNodeType nodeType = (OracleNodeType)m_Node.getPrimaryNodeType();
    // The value comes from the type's QName, while getLength below measures the session-facing
    // name.
    return getOracleSession().getOracleValueFactory().createValue( nodeType.getQName() );
  }

  public long getLength() throws ValueFormatException, RepositoryException {
    verifyValid();
    // A character count, so a type named "nt:file" gives 7.
    return m_Node.getPrimaryNodeType().getName().length();
  }

  public int getType()
      throws RepositoryException {
    
    verifyValid();
    return PropertyType.NAME;
  }

  /**
   * A node has exactly one primary type, so the property is single-valued.
   */
  public Boolean isMultiple() throws RepositoryException {
    return Boolean.FALSE;
  }
}
