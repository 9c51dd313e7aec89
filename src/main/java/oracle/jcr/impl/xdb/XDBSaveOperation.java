/*
 * Persists a batch of queued resource changes to the repository database, using statements fetched
 * from the persistence manager. Callers queue resources with updateResource, createResource,
 * relinkResource and unlinkResource, then call completeSave. completeSave runs updates, creates,
 * relinks and unlinks in that order under one savepoint, and commits or rolls back the batch as a
 * whole. Creates get permanent UUIDs back from the database; a shared map from temporary to
 * permanent UUIDs lets later creates and relinks point at newly created parents, and finally
 * rewrites the UUIDs held by created resources. File content, XML content and custom properties
 * are written for each resource after its row exists.
 */
package oracle.jcr.impl.xdb;

import java.io.BufferedWriter;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import oracle.jcr.impl.DOMUtilities;
import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleLogger;
import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.Path;
import oracle.jcr.impl.QName;
import oracle.jcr.spi.Resource;
import oracle.jcr.spi.SaveOperation;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Non thread-safe.
**/

public class XDBSaveOperation implements SaveOperation
{
  //////////////////////////////////////////////////////////////////////////////
  //  Instance Variables
  //////////////////////////////////////////////////////////////////////////////

  private static final OracleLogger s_Logger = OracleLogger.getLogger(XDBSaveOperation.class);

  /**
   * Source of the session, connection, named statements, savepoint and commit or rollback used
   * across the phases.
   */
  private XDBPersistenceManager m_PersistenceManager;
  /**
   * Each of the four queues only grows through the public queueing methods and nothing here clears
   * them, so a resource queued twice is processed twice.
   */
  private ArrayList             m_UpdateList;
  private ArrayList             m_CreateList;
  private ArrayList             m_RelinkList;
  private ArrayList             m_UnlinkList;
  /**
   * Filled by performCreates with the UUID returned for each created file or folder, keyed by the
   * UUID the resource carried before the save. Read to remap parent UUIDs in creates and relinks,
   * and to patch created resources at the end of completeSave.
   */
  private HashMap               m_PermanentUUIDsByTemporaryUUID;

  //////////////////////////////////////////////////////////////////////////////
  //  Constructors
  //////////////////////////////////////////////////////////////////////////////

  protected XDBSaveOperation(XDBPersistenceManager persistenceManager)
  {
    assert(persistenceManager != null);
    m_PersistenceManager            = persistenceManager;
    m_UpdateList                    = new ArrayList();
    m_CreateList                    = new ArrayList();
    m_RelinkList                    = new ArrayList();
    m_UnlinkList                    = new ArrayList();
    m_PermanentUUIDsByTemporaryUUID = new HashMap();
  }

  //////////////////////////////////////////////////////////////////////////////
  //  Public Methods
  //////////////////////////////////////////////////////////////////////////////

  /**
   * @throws RepositoryException
  **/
  public void completeSave() throws RepositoryException
  {
    boolean ok = false;
    // The savepoint is taken before any statement runs, so a failure in any phase can be undone
    // back to this point.
    Savepoint savepoint = m_PersistenceManager.setSavepoint();

    // The phase order matters: creates must run before relinks so that a relink into a new folder
    // finds that folder's permanent UUID in the map, and unlinks run last.
    try
    {
      // Perform updates, creates, relinks, then unlinks

      performUpdates();
      performCreates();
      performRelinks();
      performUnlinks();

      // Patch in UUIDs for created resources

      Iterator iter = m_CreateList.iterator();

      // Patching waits until all phases are done, because creates and relinks still look parents
      // up by the temporary UUID; rewriting earlier would make those lookups miss.
      while (iter.hasNext())
      {
        XDBResource resource = (XDBResource)iter.next();
        String temporaryUUID = resource.getUUID();

        // Symbolic links never get a map entry, since performCreates continues past them before
        // recording a UUID.
        if (m_PermanentUUIDsByTemporaryUUID.containsKey(temporaryUUID))
        {
          String permanentUUID = (String)m_PermanentUUIDsByTemporaryUUID.get(temporaryUUID);
          resource.setUUID(permanentUUID);
        }
        else
        {
          // Only symbolic links have no permanent UUID

          assert(resource.getType() == Resource.TYPE_SYMBOLICLINK);
        }
      }

      // Set only when every phase and the patch loop have finished; any exception leaves it false,
      // so the finally block rolls back.
      ok = true;
    }
    catch (ItemNotFoundException e)
    { throw ExceptionFactory.invalidItemState(e); }
    catch (PathNotFoundException e)
    { throw ExceptionFactory.invalidItemState(e); }
    catch (Exception e)
    { throw ExceptionFactory.otherwiseFailed("Unable to save", e); }
    finally
    {
      // Runs after a catch block has built the exception to rethrow, so the rollback is done
      // before the caller sees the failure.
      if (ok)
      { m_PersistenceManager.implicitCommit(savepoint); }
      else
      { m_PersistenceManager.rollback(savepoint); }
    }
  }

  /**
   * @throws RepositoryException
  **/
  public void cancelSave() throws RepositoryException
  {
  }

  public void updateResource(Resource resource) throws RepositoryException
  {
    assert(resource != null);
    // Only queues the resource; nothing reaches the database until completeSave.
    m_UpdateList.add(resource);
  }

  /**
   * Sets up internal state.
   *
  **/
  public void createResource(Resource resource) throws RepositoryException
  {
    assert(resource != null);

    m_CreateList.add(resource);
  }

  /**
   * Sets up internal state.
   *
  **/
  public void relinkResource(Resource resource) throws RepositoryException
  {
    assert(resource != null);

    m_RelinkList.add(resource);
  }

  /**
   * Sets up internal state.
   *
  **/
  public void unlinkResource(Resource resource) throws RepositoryException
  {
    assert(resource != null);

    m_UnlinkList.add(resource);
  }

  //////////////////////////////////////////////////////////////////////////////
  //  Private Methods
  //////////////////////////////////////////////////////////////////////////////

  private void performUpdates() throws RepositoryException
  {
    OracleSessionImpl session  = m_PersistenceManager.getSession();

    // Sorts ascending by path, reordering the queue list itself in place.
    Collections.sort(m_UpdateList, new ResourceComparator());
    Iterator iter = m_UpdateList.iterator();

    while (iter.hasNext())
    {
      // Get the resource

      XDBResource resource = (XDBResource)iter.next();
      String      uuid     = resource.getUUID();
      Path        path     = resource.getPath();

      try
      {
        // Obtain resource type

        String type;

        // Only folders and files can be updated here; any other type throws, and the catch below
        // turns that into a failed save.
        switch (resource.getType())
        {
          case Resource.TYPE_FOLDER:
            type = "folder";
            break;
          case Resource.TYPE_FILE:
            type = "file";
            break;
          default:
            throw new IllegalStateException("Unexpected resource type: " + resource.getType());
        }

        // Log messages

        s_Logger.finer(session, "Updating "+type+" "+uuid+" ("+path+")");

        // Set or update the document

        BLOB blob = resource.getContentBLOB();

        // Binary and XML content are written independently, so a resource with both a BLOB and
        // dirty XML gets two content writes, the XML one last.
        if (blob != null)
        { setResourceContent(uuid, blob, resource.getContentType()); }

        if (resource.isXMLContentDirty())
        { setResourceContent(uuid, resource.getXMLContent(), resource.getContentType()); }

        // Update the resource properties

        LinkedHashMap updates = resource.getUpdateXMLPairs();

        // These stay null when no property of their kind is present, and the null checks below use
        // that to decide which SQL pieces to emit.
        StringBuffer sbUpdate      = null;
        ArrayList    updateKeys    = null;
        ArrayList    updateValues  = null;
        StringBuffer sbDelete      = null;
        StringBuffer sbAppend      = null;
        ArrayList    appendValues  = null;

        Iterator iter2 = updates.entrySet().iterator();

        while (iter2.hasNext())
        {
          Map.Entry entry = (Map.Entry)iter2.next();

          String key   = (String)entry.getKey();
          String value = (String)entry.getValue();

          // These three elements are replaced whole: all of them are removed by one deletexml path
          // joined with " | ", then rebuilt as new elements in the resource namespace, with each
          // value bound as a parameter.
          if (key.equals("Author") ||
              key.equals("Comment") ||
              key.equals("DisplayName"))
          {
            if (sbDelete == null)
            {
              sbDelete     = new StringBuffer();
              sbAppend     = new StringBuffer();
              appendValues = new ArrayList();
            }
            else
            {
              sbDelete.append(" | ");
              sbAppend.append(", ");
            }

            sbDelete.append("/Resource/"+key);
            // Each element constructor carries one placeholder, so appendValues must stay in the
            // same order as these fragments.
            sbAppend.append("xmlelement(\""+key+"\", xmlattributes('http://xmlns.oracle.com/xdb/XDBResource.xsd' as \"xmlns\"), ?)");

            appendValues.add(value);
          }
          else if (key.equals("ContentType") && (blob != null || resource.isXMLContentDirty()))
          {
            // Skip updating the contentType if we also just updated the
            // document / child text node(s).
          }
          else
          {
            // Every other key becomes a path and value pair for updatexml, and each pair adds two
            // placeholders.
            if (sbUpdate == null)
            {
              sbUpdate      = new StringBuffer();
              updateValues  = new ArrayList();
              updateKeys    = new ArrayList();
            }
            else
            { sbUpdate.append(", "); }

            sbUpdate.append("?, ?");

            updateKeys.add(key);
            updateValues.add(value);
          }
        }

        // updatexml() the resource

        if (sbDelete != null || sbUpdate != null)
        {
          // Example: updates {Author=a, Title=t} give s = updatexml(appendchildxml(deletexml(res,
          // '/Resource/Author'), '/Resource', xmlconcat(xmlelement("Author", ..., ?))), ?, ?).
          String s = "res";

          // The delete-and-append expression is nested innermost, so its placeholders come first
          // in the finished text.
          if (sbDelete != null)
          { s = "appendchildxml(deletexml(res, '"+sbDelete.toString()+"'), '/Resource', xmlconcat("+sbAppend.toString()+"))"; }

          if (sbUpdate != null)
          { s = "updatexml("+s+", "+sbUpdate.toString()+")"; }

          // The assembled expression is handed to the persistence manager along with the statement
          // key, and its placeholders are bound below in text order, followed by the uuid.
          PreparedStatement stmt = m_PersistenceManager.getPreparedStatement("updateResource", new String[]{s});
          ResultSet          rset = null;

          try
          {
            // Continuing the example: position 1 gets "a", 2 gets "/Resource/Title/text()", 3 gets
            // "t" and 4 gets the uuid. Binding the update pairs before the append values would
            // misalign every parameter.
            int pos = 0;

            if (sbDelete != null)
            {
              for (int i=0; i<appendValues.size(); i++)
              {
                s = (String)appendValues.get(i);
                stmt.setString(++pos, s);
              }
            }

            if (sbUpdate != null)
            {
              assert(updateKeys.size() == updateValues.size());

              for (int i=0; i<updateKeys.size(); i++)
              {
                String key   = (String)updateKeys.get(i);
                String value = (String)updateValues.get(i);

                // Turns a property name such as Title into the text-node path
                // /Resource/Title/text(), so updatexml replaces the element's text and not the
                // element.
                key = "/Resource/" + key + "/text()";

                stmt.setString(++pos, key);
                stmt.setString(++pos, value);
              }
            }

            // Where uuid = ?
            stmt.setString(++pos, uuid);
            stmt.executeUpdate();
          }
          finally
          {
            XDBPersistenceManager.close(rset);
            XDBPersistenceManager.close(stmt);
          }
        }

        // Handle the custom properties

        persistCustomProperties(resource, uuid);

        s_Logger.finer(session, "Updated "+type+" "+uuid+" ("+path+")");
      }
      catch (Exception e)
      {
        // A failure is first passed to the persistence manager together with the resource, then
        // wrapped. The first failing resource ends the loop and the save.
        m_PersistenceManager.handleSQLException(e, resource);
        throw ExceptionFactory.otherwiseFailed("Unable to save: update " + path, e);
      }
    }
  }

  /**
   * @throws RepositoryException
  **/
  private void performCreates() throws RepositoryException
  {
    OracleSessionImpl session = m_PersistenceManager.getSession();

    // Ascending path order serves the parent remap below: a child finds its parent's permanent
    // UUID only if that parent was created earlier in this loop.
    Collections.sort(m_CreateList, new ResourceComparator());
    Iterator iter = m_CreateList.iterator();

    while (iter.hasNext())
    {
      // Get the resource from the CreateList

      XDBResource resource         = (XDBResource)iter.next();
      Path        path             = resource.getPath();

      try
      {
        // Obtain resource type

        String type;

        switch (resource.getType())
        {
          case Resource.TYPE_FOLDER:
            type = "folder";
            break;
          case Resource.TYPE_FILE:
            type = "file";
            break;
          case Resource.TYPE_SYMBOLICLINK:
            type = "symbolic link";
            break;
          default:
            throw new IllegalStateException("Unexpected resource type: " + resource.getType());
        }

        // Remap the parent UUID

        String parentUUID = resource.getParentUUID();
        // A parent that already existed has no map entry, so its UUID is used unchanged.
        String s = (String)m_PermanentUUIDsByTemporaryUUID.get(parentUUID);

        if (s != null)
        { parentUUID = s; }

        // Log messages

        String bindingName = path.lastSegmentQName().getLocalPart();

        s_Logger.finer(session, "Creating "+type+" "+bindingName+" as child of "+parentUUID+" ("+path+")");

        // Deal with symbolic links

        if (resource.getType() == Resource.TYPE_SYMBOLICLINK)
        {
          // A link without a target fails the whole save; the exception is wrapped by the catch
          // below.
          if (resource.getTarget() == null)
          { throw ExceptionFactory.constraintViolation("jcr:content is a mandatory property for ojcr:symbolicLink nodes"); }

          // Binds the remapped parent UUID, the target and the binding name, so the link is
          // created under the parent's permanent UUID.
          CallableStatement stmt = m_PersistenceManager.getCallableStatement("createSymbolicLink");

          try
          {
            stmt.setString(1, parentUUID);
            stmt.setString(2, resource.getTarget());
            stmt.setString(3, bindingName);

            stmt.executeUpdate();
          }
          finally
          { XDBPersistenceManager.close(stmt); }

          // Log messages

          s_Logger.finer(session, "Created "+type+" ("+path+")");
          // Links get no permanent UUID, content or custom properties, so the rest of the loop
          // body is skipped.
          continue;
        }

        // Create resource (file or folder)

        String resourceXMLString = resource.getXDBResourceXMLString();
        String uuid = null;

        CallableStatement stmt = m_PersistenceManager.getCallableStatement("createResource");

        try
        {
          stmt.setString(1, bindingName);
          stmt.setString(2, parentUUID);
          stmt.setString(3, resourceXMLString);
          // The fourth parameter returns the new resource's permanent UUID; content and custom
          // properties below are written against it, not against the temporary UUID.
          stmt.registerOutParameter(4, Types.VARCHAR);

          stmt.executeUpdate();

          // Return the UUID so we can match items up.

          uuid = stmt.getString(4);
        }
        finally
        { XDBPersistenceManager.close(stmt); }

        // Save the temporary-to-permanent UUID mapping

        m_PermanentUUIDsByTemporaryUUID.put(resource.getUUID(), uuid);

        // Set or update the document

        BLOB blob = resource.getContentBLOB();

        // Content is written only after the resource exists, because setResourceContent addresses
        // it by the permanent UUID.
        if (blob != null)
        { setResourceContent(uuid, blob, resource.getContentType()); }

        if (resource.isXMLContentDirty())
        { setResourceContent(uuid, resource.getXMLContent(), resource.getContentType()); }

        // Handle the custom properties

        persistCustomProperties(resource, uuid);

        // Log messages

        s_Logger.finer(session, "Created "+type+" "+uuid+" ("+path+")");
      }
      catch (Exception e)
      {
        m_PersistenceManager.handleSQLException(e, resource);
        throw ExceptionFactory.otherwiseFailed("Unable to save: create " + path, e);
      }
    }
  }

  private void performRelinks() throws RepositoryException
  {
    OracleSessionImpl session  = m_PersistenceManager.getSession();

    // Reversed path order, so resources later in Path order are relinked before earlier ones.
    Collections.sort(m_RelinkList, new ResourceComparator(ResourceComparator.ORDER_DESC));
    Iterator iter = m_RelinkList.iterator();

    while (iter.hasNext())
    {
      // Get the resource

      XDBResource resource         = (XDBResource)iter.next();
      // The old path and old parent UUID locate the stored binding, while the new path and parent
      // give its destination; a move and a rename both go through this one call.
      Path        oldPath          = resource.getPersistentPath();
      Path        newPath          = resource.getPath();

      try
      {
        // Extract old/new relink parameters, remap parent UUID

        String oldParentUUID = resource.getPersistentParentUUID();
        String newParentUUID = resource.getParentUUID();
        // The destination may be a folder created in this save, whose UUID is known only through
        // the map filled by performCreates.
        String s = (String)m_PermanentUUIDsByTemporaryUUID.get(newParentUUID);

        if (s != null)
        { newParentUUID = s; }

        assert(oldPath != null);
        assert(newPath != null);
        assert(oldParentUUID != null);
        assert(newParentUUID != null);

        // Obtain resource type

        String type;

        switch (resource.getType())
        {
          case Resource.TYPE_FOLDER:
            type = "folder";
            break;
          case Resource.TYPE_FILE:
            type = "file";
            break;
          default:
            throw new IllegalStateException("Unexpected resource type: " + resource.getType());
        }

        // Example: moving /a/x to /b/y binds x, the UUID of a, y, and the permanent UUID of b.
        String oldBindingName = oldPath.lastSegmentQName().getLocalPart();
        String newBindingName = newPath.lastSegmentQName().getLocalPart();

        s_Logger.finer(session, "Relinking "+type+" "+oldBindingName+" from "+oldParentUUID+" ("+oldPath+") to "+newParentUUID+" ("+newPath+")");

        // Relink resource

        CallableStatement stmt = m_PersistenceManager.getCallableStatement("relinkResource");

        try
        {
          stmt.setString(1, oldBindingName);
          stmt.setString(2, oldParentUUID);
          stmt.setString(3, newBindingName);
          stmt.setString(4, newParentUUID);

          stmt.executeUpdate();
        }
        finally
        { XDBPersistenceManager.close(stmt); }

        // Log messages

        s_Logger.finer(session, "Relinked "+type+" "+oldBindingName+" from "+oldParentUUID+" ("+oldPath+") to "+newParentUUID+" ("+newPath+")");
      }
      catch (Exception e)
      {
        m_PersistenceManager.handleSQLException(e, resource);
        throw ExceptionFactory.otherwiseFailed("Unable to save: relink " + oldPath + " to " + newPath, e);
      }
    }
  }

  private void performUnlinks() throws RepositoryException
  {
    OracleSessionImpl session  = m_PersistenceManager.getSession();

    // Descending, as with relinks. Runs after relinks and addresses each resource by its
    // persistent path and parent UUID rather than its current ones.
    Collections.sort(m_UnlinkList, new ResourceComparator(ResourceComparator.ORDER_DESC));
    Iterator iter = m_UnlinkList.iterator();

    while (iter.hasNext())
    {
      // Get the resource

      XDBResource resource         = (XDBResource)iter.next();
      Path        path             = resource.getPersistentPath();

      try
      {
        // Obtain resource type

        String type;

        switch (resource.getType())
        {
          case Resource.TYPE_FOLDER:
            type = "folder";
            break;
          case Resource.TYPE_FILE:
            type = "file";
            break;
          case Resource.TYPE_SYMBOLICLINK:
            type = "symbolic link";
            break;
          default:
            throw new IllegalStateException("Unexpected resource type: " + resource.getType());
        }

        String parentUUID  = resource.getPersistentParentUUID();
        String bindingName = path.lastSegmentQName().getLocalPart();

        // Symbolic links are removed by their own statement, which takes only the binding name and
        // parent.
        if (resource.getType() == Resource.TYPE_SYMBOLICLINK)
        {
          // Log messages

          s_Logger.finer(session, "Removing "+type+" "+bindingName+" from "+parentUUID+" ("+path+")");

          // Remove symbolic link

          CallableStatement stmt = m_PersistenceManager.getCallableStatement("removeSymbolicLink");

          try
          {
            stmt.setString(1, bindingName);
            stmt.setString(2, parentUUID);

            stmt.executeUpdate();
          }
          finally
          { XDBPersistenceManager.close(stmt); }

          // Log messages

          s_Logger.finer(session, "Removed "+type+" "+bindingName+" from "+parentUUID+" ("+path+")");
          continue;
        }

        // Log messages

        s_Logger.finer(session, "Unlinking "+type+" "+bindingName+" from "+parentUUID+" ("+path+")");

        // Unlink resource

        CallableStatement stmt = m_PersistenceManager.getCallableStatement("unlinkResource");

        try
        {
          stmt.setString(1, bindingName);
          stmt.setString(2, parentUUID);
          // The resource UUID is bound to both the third and fourth parameters.
          stmt.setString(3, resource.getUUID());
          stmt.setString(4, resource.getUUID());

          stmt.executeUpdate();
        }
        finally
        { XDBPersistenceManager.close(stmt); }

        // Log messages

        s_Logger.finer(session, "Unlinked "+type+" "+bindingName+" from "+parentUUID+" ("+path+")");
      }
      catch (Exception e)
      {
        m_PersistenceManager.handleSQLException(e, resource);
        throw ExceptionFactory.otherwiseFailed("Unable to save: unlink " + path, e);
      }
    }
  }

  /**
   * @throws Exception
  **/
  private void setResourceContent(String uuid, BLOB blob, String contentType) throws Exception
  {
    assert(uuid != null);
    assert(blob != null);
    assert(contentType != null);

    // Update the document

    CallableStatement stmt = null;

    try
    {
      // Binary content passes the uuid, the BLOB and the content type straight to the statement,
      // without building a temporary LOB here.
      stmt = m_PersistenceManager.getCallableStatement("setResourceBinaryContent");

      stmt.setString(1, uuid);
      stmt.setBlob(2, blob);
      stmt.setString(3, contentType);

      stmt.executeUpdate();
    }
    finally
    { XDBPersistenceManager.close(stmt); }
  }

  /**
   * @throws Exception
  **/
  private void setResourceContent(String uuid, Document document, String contentType) throws Exception
  {
    assert(uuid != null);
    assert(document != null);
    assert(contentType != null);

    CLOB           clob = null;
    BufferedWriter out  = null;

    CallableStatement stmt = null;

    try
    {
      // Write out the document

      clob = m_PersistenceManager.getConnection().createTemporaryCLOB();

      // A document without a root element leaves the temporary CLOB unwritten, yet the CLOB is
      // still passed to setResourceXMLContent below.
      Element element = document.getDocumentElement();

      if (element != null)
      {
        // The writer starts at offset 0. The writer and the CLOB are closed before the CLOB is
        // bound, so the written text is complete when the statement reads it.
        clob.open(1);
        out = new BufferedWriter(clob.setCharacterStream(0L));

        DOMUtilities.writeToWriter(element, out);

        out.flush();
        out.close();

        clob.close();
      }

      // Call setResourceXMLContent, then free the temporary CLOB

      stmt = m_PersistenceManager.getCallableStatement("setResourceXMLContent");

      stmt.setString(1, uuid);
      stmt.setClob(2, clob);
      stmt.setString(3, contentType);

      stmt.executeUpdate();

      // After a successful call the CLOB is freed here and the variable nulled, so the finally
      // block does not act on it again; on failure the finally block closes and frees it.
      clob.freeTemporary();
      clob = null;
    }
    finally
    {
      // Cleanup runs on both paths, and each helper receives whatever was opened, which is null
      // when an earlier step failed before creating it.
      XDBPersistenceManager.close(out);
      XDBPersistenceManager.close(clob);
      XDBPersistenceManager.freeTemporaryCLOB(clob);
      XDBPersistenceManager.close(stmt);
    }
  }

  /**
   * @throws Exception
  **/
  private void persistCustomProperties(XDBResource resource, String uuid) throws Exception
  {
    assert(resource != null);
    assert(uuid != null);

    // Makes three passes: dirty properties are updated, added ones inserted, and removed ones
    // deleted, in that order, with each pass using its own statement.
    HashMap properties = resource.getCustomProperties();
    Iterator iter;

    resource.getSession();
    PreparedStatement          stmt    = null;

    try
    {
      // Update modified custom properties

      iter = properties.values().iterator();

      while (iter.hasNext())
      {
        XDBResource.CustomProperty property = (XDBResource.CustomProperty)iter.next();

        // Properties in any other state are left alone by this pass.
        if (property.getState() == XDBResource.CustomProperty.STATE_DIRTY)
        {
          // The statement is prepared lazily, so a resource with no dirty properties runs no
          // query, and it is reused for every dirty property in the loop.
          if (stmt == null)
          { stmt = m_PersistenceManager.getPreparedStatement("updateCustomProperty"); }

          Document  document   = property.getPropertyDocument();
          QName     qname      = property.getQName();

          stmt.setString(1, uuid);
          stmt.setString(2, qname.getNamespaceURI());
          stmt.setString(3, qname.getLocalPart());

          stmt.setString(4, DOMUtilities.writeToString(document));
          stmt.executeUpdate();
        }
      }
    }
    finally
    { XDBPersistenceManager.close(stmt); stmt = null; }

    try
    {
      // Add new custom properties

      iter = properties.values().iterator();

      while (iter.hasNext())
      {
        XDBResource.CustomProperty property = (XDBResource.CustomProperty)iter.next();

        // Added properties are stored from their document alone; unlike the update and remove
        // passes, no namespace or local name is bound.
        if (property.getState() == XDBResource.CustomProperty.STATE_ADDED)
        {
          if (stmt == null)
          { stmt = m_PersistenceManager.getPreparedStatement("addCustomProperty"); }

          Document document = property.getPropertyDocument();

          stmt.setString(1, uuid);
          stmt.setString(2, DOMUtilities.writeToString(document));
          stmt.executeUpdate();
        }
      }
    }
    finally
    { XDBPersistenceManager.close(stmt); stmt = null; }

    try
    {
      // Remove deleted custom properties

      iter = resource.getRemovedCustomProperties().iterator();

      while (iter.hasNext())
      {
        XDBResource.CustomProperty property = (XDBResource.CustomProperty)iter.next();

        // Removed properties come from a separate collection with no state check, so every entry
        // is deleted, keyed by uuid, namespace and local name.
        if (stmt == null)
        { stmt = m_PersistenceManager.getPreparedStatement("removeCustomProperty"); }

        QName qname = property.getQName();

        stmt.setString(1, uuid);
        stmt.setString(2, qname.getNamespaceURI());
        stmt.setString(3, qname.getLocalPart());

        stmt.executeUpdate();
      }
    }
    finally
    { XDBPersistenceManager.close(stmt); stmt = null; }
  }

  //////////////////////////////////////////////////////////////////////////////
  //  Internal Classes
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Sorts resources from /jcr:root to /jcr:root/var etc.
  **/

  private static class ResourceComparator implements Comparator
  {
    /**
     * Multipliers applied to the path comparison: ascending keeps the sign from Path.compareTo,
     * and descending flips it.
     */
    public static final byte                  ORDER_ASC   =  1;
    public static final byte                  ORDER_DESC  = -1;

    private final byte                        m_Order;

    // Constructors -----------------------------------------------------------

    public ResourceComparator()
    {
      this(ORDER_ASC);
    }

    public ResourceComparator(byte order)
    {
      assert(order == ORDER_ASC || order == ORDER_DESC);
      m_Order = order;
    }

    // Implementation of Comparator interface ---------------------------------

    public int compare(Object o1, Object o2)
    {
      XDBResource  resource1 = (XDBResource)o1;
      XDBResource  resource2 = (XDBResource)o2;
      Path         path1     = resource1.getPath();
      Path         path2     = resource2.getPath();

      // Only current paths are compared; Collections.sort is stable, so resources with equal paths
      // keep their queued order.
      int comp = path1.compareTo(path2);

      // Example: if p1 compares before p2, compareTo gives a negative value; with ORDER_DESC it
      // becomes positive and p2 sorts first.
      if (m_Order == ORDER_DESC)
      { comp = -comp; }

      return comp;
    }
  }

}
