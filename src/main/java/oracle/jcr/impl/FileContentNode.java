/*
 * Serves the content child of a file resource. When the resource has XML content, it adds an XML
 * content node beside the usual children and lets relative paths resolve into it. getNodes appends
 * that node to the superclass iterator. getDescendantItem tries it first for a matching first
 * segment, then falls back to the superclass lookup.
 */
package oracle.jcr.impl;

import java.util.Collections;

import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import oracle.jcr.spi.Resource;

/**
 * <code>FileContentNode</code> is the content node of a file resource.
 */

public class FileContentNode
   extends ContentNode
{

   //-------------------------------------------< FileContentNode >---

   /**
    * Constructor.
    *
    * @param session session.
    * @param resourceUUID resource UUID.
    */
   protected FileContentNode(OracleSessionImpl session, String resourceUUID)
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
      return "FileContent-" + getOracleSession().getSessionID() + ":" + getResourceUUID();
   }

   //------------------------------------------------< OracleNode >---

   /** {@inheritDoc}
    */
   public NodeIterator getNodes()
      throws RepositoryException
   {
      verifyValid();

      // The cast assumes ContentNode returns an OracleNodeIterator, so the XML content node can be
      // appended to it.
      OracleNodeIterator iter = (OracleNodeIterator)super.getNodes();

      Resource resource = getResource();
      if ( resource.hasXMLContent() )
      {
         iter.add(Collections.singletonList(
            OracleItem.createXMLContentNode(resource)));
      }

      return iter;
   }
   
   //-----------------------------------------------< OracleItem >---
   
   /** {@inheritDoc}
    */
   protected OracleItem getDescendantItem(Path relPath, boolean propertyOnly)
      throws RepositoryException
   {
      Path.QNameSegment qnameSegment = (Path.QNameSegment)relPath.firstSegment();
      QName qname = qnameSegment.getQName();
      int index = qnameSegment.getIndex();
      
      OracleItem item = null;

      // A one-segment path asked for as a property cannot name the XML content node, and only
      // index 1 can match it; a first segment with index 2 goes straight to the superclass.
      if ( !(relPath.size() == 1 && propertyOnly) && index == 1 )
      {
         Resource resource = getResource();
    
         if ( resource.hasXMLContent() )
         {
            if ( qname.equals(QName.QNAME_OJCRXMLCONTENT) )
            {
               // subPath(1) drops the first segment and resolves the rest below the XML content
               // node.
               item = OracleItem.createXMLContentNode(resource).resolveItem(
                  relPath.subPath(1), 
                  propertyOnly);
            }
         }
      }
      
      // Reached when there is no XML content, the name differs, or resolution below the XML
      // content node returned null.
      if ( item == null )
      {
         item = super.getDescendantItem(relPath, propertyOnly);
      }
         
      return item;
   }

}
