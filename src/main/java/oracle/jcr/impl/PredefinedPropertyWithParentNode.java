/*
 * Adds link metadata properties, namely link type, source, target and name, that belong to a given
 * node instead of to the resource's hierarchy or content node. Parent, path and identity come from
 * the held OracleNode, and values come from the Link of that node, which is cast to
 * FolderLinkNode. Validity still goes through the inherited verifyValid, which has no Resource
 * check for the link identifiers.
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

import oracle.jcr.spi.Link;

public class PredefinedPropertyWithParentNode extends PredefinedProperty {  
  
  /**
   * The parent node, also the source of the link these values are read from.
   */
  private final OracleNode m_Node;
  
  /**
   * Constructor for predefined (i. e. internal) link properties.
   * @param node parent Node object
   * @param id property identifier
   */
  protected PredefinedPropertyWithParentNode( OracleNode node,
                                              byte id) {
    super( node.getOracleSession(), node.getResourceUUID(), id );
    assert node != null;
    m_Node = node;
  }

  public Node getParent()
      throws ItemNotFoundException, AccessDeniedException, RepositoryException {
    
    verifyValid();
    return m_Node;
  }

  public boolean isSame( Item otherItem )
        throws RepositoryException {

    verifyValid();
    // Needs the base match on resource UUID and identifier and, in addition, that both instances
    // hang off the same node.
    return super.isSame( otherItem ) &&
           otherItem instanceof PredefinedPropertyWithParentNode &&
           ((PredefinedPropertyWithParentNode)otherItem).m_Node.isSame( m_Node );
  }
  
  public String toString() {
    return "PredefinedProperty-" + getOracleSession().getSessionID() +
           ":" + getResourceUUID() + ":" + getID() + ":" + m_Node.toString();
  }

  protected Path getItemPath()
      throws RepositoryException {

    // The property sits directly under the held node's path, with same-name index 1.
    return Path.createAbsolutePath( m_Node.getItemPath(), getQName(), 1 );
  }

  public Value getValue()
      throws ValueFormatException, RepositoryException {
    
    verifyValid();
    Value value;
    OracleValueFactory vf = (OracleValueFactory)getOracleSession().getValueFactory();
    switch ( getID() ) {
      case ID_OJCRLINKTYPE :
        // Each link case casts the parent to FolderLinkNode, so these identifiers are only usable
        // on such nodes.
        Link link = ((FolderLinkNode)m_Node).getLink();
        value = vf.createValue( link.getLinkType() );
        break;
      case ID_OJCRLINKSOURCE :
        link = ((FolderLinkNode)m_Node).getLink();
        // Source and target are returned as REFERENCE values built from UUIDs, which matches
        // getType.
        value = vf.createValue( link.getLinkSourceUUID(), PropertyType.REFERENCE );
        break;
      case ID_OJCRLINKTARGET :
        link = ((FolderLinkNode)m_Node).getLink();
        value = vf.createValue( link.getLinkTargetUUID(), PropertyType.REFERENCE );
        break;
      case ID_OJCRLINKNAME :
        link = ((FolderLinkNode)m_Node).getLink();
        value = vf.createValue( link.getLinkName() );
        break;
      default:
        throw new IllegalStateException( "Unexpected property ID: " + getID() );
    }
    return value;
  }

  public int getType()
      throws RepositoryException {
    
    verifyValid();
    int type;
    // Only the four link identifiers are handled here; any resource-level identifier reaches the
    // default branch and throws.
    switch ( getID() ) {
      case ID_OJCRLINKTYPE :
      case ID_OJCRLINKNAME :
        type = PropertyType.STRING; break;
      case ID_OJCRLINKSOURCE :
      case ID_OJCRLINKTARGET :
        type = PropertyType.REFERENCE; break;
      default:
        throw new IllegalStateException( "Unexpected property ID: " + getID() );
    }
    return type;
  }
}
