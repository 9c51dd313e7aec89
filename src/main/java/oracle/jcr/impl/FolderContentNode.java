package oracle.jcr.impl;

/**
 * <code>FolderContentNode</code> is the content node of a folder resource.
 */

public class FolderContentNode
   extends ContentNode
{
   //-----------------------------------------< FolderContentNode >---

   /**
    * Constructor.
    *
    * @param session session.
    * @param resourceUUID resource UUID.
    */
   protected FolderContentNode(OracleSessionImpl session, String resourceUUID)
   {
      super(session, resourceUUID);
   }

   //------------------------------------------------< Object >---

   /**
    * toString
    *
    * @return the string representation of this object.
    */
   public String toString()
   {
      // The type tag, session ID and resource UUID tell apart content nodes of different sessions.
      return "FolderContent-" + getOracleSession().getSessionID() + ":" + getResourceUUID();
   }

}
