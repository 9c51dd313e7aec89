/*
 * Workspace view tied to one session, exposing a single workspace whose name is the empty string.
 * Every public method except toString first calls verifyConnected on the session. copy and move
 * parse and check both paths before handing them to the session's persistence manager, and commit
 * and rollback delegate to that same manager. The namespace registry and node type manager are
 * created once per workspace and shared, while a new query manager is built on each request. XML
 * import resolves the parent node and feeds a SAX parser into the handler from Importer, turning
 * parser errors back into repository or I/O exceptions.
 */
package oracle.jcr.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.InvalidSerializedDataException;
import javax.jcr.Item;
import javax.jcr.ItemExistsException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NodeTypeManager;
import javax.jcr.observation.ObservationManager;
import javax.jcr.query.QueryManager;
import javax.jcr.version.Version;
import javax.jcr.version.VersionException;

import oracle.jcr.OracleWorkspace;
import oracle.jcr.impl.nodetype.OracleNodeTypeManagerImpl;
import oracle.jcr.impl.query.OracleQueryManager;
import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OracleWorkspaceImpl implements OracleWorkspace
{



  /**
   * Owning session; its connection state gates every call, and it supplies path parsing, item
   * lookup and the persistence manager.
   */
  private final OracleSessionImpl m_Session;


  /**
   * Created in the constructor from the session and returned as the same instance on each call.
   */
  private final OracleNamespaceRegistryImpl m_NamespaceRegistry;


  private final OracleNodeTypeManagerImpl m_NodeTypeManager;
























  /**
   * Builds the registry and node type manager eagerly, so both exist for the workspace's whole
   * lifetime; the session must not be null.
   */
  protected OracleWorkspaceImpl(OracleSessionImpl session)
  {
    super();
    assert session != null;
    m_Session = session;
    m_NamespaceRegistry = new OracleNamespaceRegistryImpl(session);
    m_NodeTypeManager = new OracleNodeTypeManagerImpl(session);
  }



  public  Session  getSession()
  {
    m_Session.verifyConnected();

    return m_Session;
  }




  public  String  getName()
  {
    m_Session.verifyConnected();
    // The name is the empty string, matching the only entry from getAccessibleWorkspaceNames and
    // the only source name the copy and clone overloads accept.
    return "";
  }




  /**
   * Copies within this workspace after checking both paths in a fixed order; every check throws
   * before the persistence manager is called, so a rejected call hands nothing to it.
   */
  public  void  copy(String srcAbsPath,
                       String destAbsPath) throws  ConstraintViolationException,  VersionException,
						AccessDeniedException,
						PathNotFoundException,
						ItemExistsException,
						LockException,
						RepositoryException
  {
  	 /*
      * Check the parameter values.
      */
    m_Session.verifyConnected();
    if (srcAbsPath == null)
    {
      throw new NullPointerException("srcAbsPath");
    }
    if (destAbsPath == null)
    {
      throw new  NullPointerException("destAbsPath");
    }

    // Each path is parsed against the session and validated before any segment test.
    Path srcPath = Path.createAbsolutePath(srcAbsPath, m_Session);

    srcPath.validate();

    // The source must name plain hierarchy items: namespace-qualified segments and . or ..
    // segments are refused with ConstraintViolationException.
    if (srcPath.hasNamespaceQualifiedSegments())
    {
     throw ExceptionFactory.constraintViolation( "Unable to copy " + srcAbsPath +
                                                                " to " + destAbsPath +
                                                                " (copying non-hierarchy nodes not supported)");
    }
    if (srcPath.hasNonQNameSegments())
    {
      throw ExceptionFactory.constraintViolation("srcAbsPath must not contain . and .. segments");
    }


    Path destPath = Path.createAbsolutePath(destAbsPath, m_Session);
    destPath.validate();
    if (destPath.hasNamespaceQualifiedSegments())
    {
      throw ExceptionFactory.constraintViolation("Unable to copy " + srcAbsPath +
                              " to " + destAbsPath);
    }

    int size = destPath.size();
    // A destination with no segments has no name for the new item and is treated as a caller
    // error.
    if (size == 0)
    {
      throw new  IllegalArgumentException( "Invalid path: " + destAbsPath + " (must have one or more segments)");
    }

    // subPath(size - 1) keeps only the last segment, e.g. c for /a/b/c; it must be a QName without
    // an explicit index, so /a/b[2] is rejected with a plain RepositoryException.
    Path childPath = destPath.subPath(destPath.size() - 1);
    Path.Segment childSegment = childPath.firstSegment();
    if (!(childSegment instanceof Path.QNameSegment) ||
         ((Path.QNameSegment) childSegment).isExplicitIndex())
    {
      throw ExceptionFactory.repository("Invalid path: " + destAbsPath +
                                  " (last segment must be a unindexed QName)");
    }

    // This runs after the last-segment test, so a destination ending in . or .. already failed
    // above with RepositoryException, and only earlier . or .. segments reach this
    // ConstraintViolationException.
    if (destPath.hasNonQNameSegments())
    {
      throw ExceptionFactory.constraintViolation("destAbsPath must not contain . and .. segments");
    }

    // copyResource receives the parsed paths, not the original strings.
    m_Session.getPersistenceManager().copyResource(srcPath, destPath);
  }






  /**
   * Only the empty workspace name is known: any other name raises NoSuchWorkspaceException, null
   * raises NullPointerException, and the empty name falls through to the two-path copy.
   */
  public  void  copy(String srcWorkspace,
                       String srcAbsPath,
                       String destAbsPath) throws  NoSuchWorkspaceException,
						ConstraintViolationException,  
						VersionException,
						AccessDeniedException,
						PathNotFoundException,
						ItemExistsException,
						LockException,
						RepositoryException
  {
    m_Session.verifyConnected();
    if (srcWorkspace == null)
    {
      throw new  NullPointerException("srcWorkspace");
    }

    if (srcWorkspace.length() != 0)
    {

      throw ExceptionFactory.noSuchWorkspace(srcWorkspace);
    }

    copy(srcAbsPath, destAbsPath);
  }





  /**
   * With a single workspace, clone is carried out as a move of srcAbsPath to destAbsPath.
   * removeExisting false is refused with ItemExistsException naming the source path, before either
   * path is checked.
   */
  public  void clone(String srcWorkspace,
                       String srcAbsPath,
                       String destAbsPath,
                       boolean removeExisting) throws  NoSuchWorkspaceException,
						ConstraintViolationException,  
						VersionException,
						AccessDeniedException,
						PathNotFoundException,
						ItemExistsException, 
						LockException,
						RepositoryException
  {
    m_Session.verifyConnected();

    if (srcWorkspace == null)
    {
      throw new  NullPointerException("srcWorkspace");
    }

    if (srcWorkspace.length() != 0)
    {
      throw ExceptionFactory.noSuchWorkspace(srcWorkspace);
    }

    if (!removeExisting)
    {
      throw ExceptionFactory.itemExists(srcAbsPath);
    }

    move(srcAbsPath, destAbsPath);
  }





  /**
   * Runs the same checks as copy, in the same order and with the same exceptions, then calls
   * moveResource with the parsed paths.
   */
  public  void  move(String srcAbsPath,
                  String destAbsPath) throws ConstraintViolationException ,  
  				VersionException,
				AccessDeniedException,
				PathNotFoundException,
				ItemExistsException,
				LockException,
				RepositoryException
  {
  	 /*
      * Check the parameter values.
      */


    m_Session.verifyConnected();
    if (srcAbsPath == null)
    {
      throw new NullPointerException("srcAbsPath");
    }
    if (destAbsPath == null)
    {
      throw new NullPointerException("destAbsPath");
    }


    Path srcPath = Path.createAbsolutePath(srcAbsPath, m_Session);

    srcPath.validate();

    if (srcPath.hasNamespaceQualifiedSegments())
    {
       throw ExceptionFactory.constraintViolation("Unable to move " + srcAbsPath +
                                                                " to " + destAbsPath +
                                                                " (moving non-hierarchy nodes not supported)");
    }
    if (srcPath.hasNonQNameSegments())
    {
      throw ExceptionFactory.constraintViolation(
                                  "srcAbsPath must not contain . and .. segments");
    }

    Path destPath = Path.createAbsolutePath(destAbsPath, m_Session);
    destPath.validate();
    if (destPath.hasNamespaceQualifiedSegments())
    {
     throw ExceptionFactory.constraintViolation("Unable to move " + srcAbsPath +
                              " to " + destAbsPath);
    }

    int size = destPath.size();
    if (size == 0)
    {
      throw new IllegalArgumentException("Invalid path: " + destAbsPath +
                                  " (must have one or more segments)");
    }


    Path childPath = destPath.subPath(destPath.size() - 1);
    Path.Segment childSegment = childPath.firstSegment();
    if (!(childSegment instanceof Path.QNameSegment) ||
         ((Path.QNameSegment) childSegment).isExplicitIndex())
    {
      throw ExceptionFactory.repository("Invalid path: " + destAbsPath +
                                  " (last segment must be a unindexed QName)");
    }


    if (destPath.hasNonQNameSegments())
    {
      throw ExceptionFactory.constraintViolation(
                                  "destAbsPath must not contain . and .. segments");
    }


    m_Session.getPersistenceManager().moveResource(srcPath, destPath);
  }




  /**
   * Version restore is not supported; after the connection check it always throws
   * UnsupportedRepositoryOperationException.
   */
  public  void  restore(Version[] versions,
                           boolean removeExisting) throws  ItemExistsException,
          UnsupportedRepositoryOperationException,  
  					VersionException,
					LockException,
					InvalidItemStateException,
					RepositoryException
  {
    m_Session.verifyConnected();
    throw ExceptionFactory.unsupportedRepositoryOperation();
  }




  public  QueryManager  getQueryManager() throws RepositoryException
  {
    m_Session.verifyConnected();


    // A fresh query manager per call, unlike the shared registry and node type manager.
    return new OracleQueryManager(m_Session);
  }




  public  NamespaceRegistry  getNamespaceRegistry() throws  RepositoryException
  {
    m_Session.verifyConnected();
    return m_NamespaceRegistry;
  }





  public  NodeTypeManager  getNodeTypeManager() throws RepositoryException
  {
    m_Session.verifyConnected();
    return m_NodeTypeManager;
  }




  /**
   * Observation is not supported; it always throws after the connection check.
   */
  public  ObservationManager getObservationManager() throws  UnsupportedRepositoryOperationException,  
   RepositoryException
  {
    m_Session.verifyConnected();
    throw ExceptionFactory.unsupportedRepositoryOperation();
  }





  public  String[] getAccessibleWorkspaceNames() throws  RepositoryException
  {
    m_Session.verifyConnected();
    // A new one-element array on each call, so a caller changing it affects nothing held by the
    // workspace.
    return new String[] { "" };
  }





  /**
   * The parent must resolve to a Node, so a path naming a property yields PathNotFoundException.
   * The handler comes from Importer with the same arguments that importXML uses.
   */
  public  ContentHandler getImportContentHandler(String parentAbsPath,
                                  int uuidBehavior) throws PathNotFoundException, 
  
  ConstraintViolationException ,  
    VersionException,
	LockException,
	AccessDeniedException,
	RepositoryException 
  {
    m_Session.verifyConnected();

    if (parentAbsPath == null)
    {
      throw new NullPointerException("parentAbsPath");
    }

    Item item = m_Session.getItem(parentAbsPath);

    if (!(item instanceof Node))
    {
      throw ExceptionFactory.pathNotFound(parentAbsPath);
    }

    return Importer.getContentHandler((OracleNode) item, uuidBehavior, true);
  }





  public  void importXML(String parentAbsPath,
                          InputStream in,
                          int uuidBehavior) throws IOException, 
							PathNotFoundException,
							ItemExistsException,
							ConstraintViolationException,
							InvalidSerializedDataException,
							LockException,
							AccessDeniedException,
							RepositoryException 
  {
    m_Session.verifyConnected();

    if (parentAbsPath == null)
    {
      throw new NullPointerException("parentAbsPath");
    }

    Item item = m_Session.getItem(parentAbsPath);

    if (!(item instanceof Node))
    {
      throw ExceptionFactory.pathNotFound(parentAbsPath);
    }

    SAXParser parser = new SAXParser();
    // Whitespace is not preserved by the parser while it feeds the import handler.
    parser.setPreserveWhitespace(false);
    // External entities resolve to empty content so imported XML cannot pull in local files or URLs.
    parser.setEntityResolver(new EntityResolver()
    {
      public InputSource resolveEntity(String publicId, String systemId)
      {
        return new InputSource(new StringReader(""));
      }
    });
    parser.setContentHandler(Importer.getContentHandler((OracleNode) item,
                                                     uuidBehavior, true));
    // ContentHandler methods can report failures only as SAXException, so the wrapped cause is
    // unwrapped: a RepositoryException or IOException is rethrown as is, and anything else is
    // wrapped in a RepositoryException.
    try
    {
      parser.parse(in);
    }
    catch (SAXException e)
    {
      Exception cause = e.getException();
      if (cause instanceof RepositoryException)
      {
        throw (RepositoryException) cause;
      }
      if (cause instanceof IOException)
      {
        throw (IOException) cause;
      }
      throw ExceptionFactory.repository(e);
    }
  }




  /**
   * Delegates to the session's persistence manager, the same one that copy and move hand their
   * work to.
   */
  public  void  commit() throws  RepositoryException
  {
    m_Session.verifyConnected();


    m_Session.getPersistenceManager().commit();
  }



  public  void  rollback()  throws  RepositoryException
  {
    m_Session.verifyConnected();


    m_Session.getPersistenceManager().rollback();
  }


  /**
   * Unlike the other methods here, it skips the connection check.
   */
  public String toString()
  {
    return "Workspace-" + m_Session.getSessionID();
  }



  /**
   * Returns the same instance as getNodeTypeManager, typed as the implementation class and without
   * declaring RepositoryException.
   */
  public OracleNodeTypeManagerImpl getOracleNodeTypeManager() 
  {
    m_Session.verifyConnected();
    return m_NodeTypeManager;
  }

















}
