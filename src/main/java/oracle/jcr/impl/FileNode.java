package oracle.jcr.impl;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

/**
 * <code>FileNode</code> is a file resource node of type nt:file.
 */

public class FileNode
   extends DAVResourceNode
{

   //-------------------------------------------------< FileNode >---

   /**
    * Constructor.
    *
    * @param session session.
    * @param resourceUUID resource UUID.
    */
   protected FileNode(OracleSessionImpl session, String resourceUUID)
   {
      super(session, resourceUUID);
   }

   //--------------------------------------------------< Object >---

   /**
    * toString
    *
    * @return the string representation of this object.
    */
   public String toString()
   {
      return "FileNode-" + getOracleSession().getSessionID() + ":" + getResourceUUID();
   }

   //------------------------------------------------< OracleNode >---

   /** {@inheritDoc}
    */
   public NodeType getPrimaryNodeType()
      throws RepositoryException
   {
      verifyValid();
      // The primary type is always nt:file, whatever the stored resource holds.
      return getOracleSession().getOracleWorkspace().getOracleNodeTypeManager().getNodeType(QName.QNAME_NTFILE);
   }

}
