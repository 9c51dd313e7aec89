/*
 * Holds the in-session state of one XDB repository resource (a file, folder or symbolic link)
 * between loads from and saves to XDBPersistenceManager. Metadata setters, content uploads, DOM
 * edits to the parsed XML content and custom-property edits all mark the resource dirty and record
 * what changed. Protected accessors such as getUpdateXMLPairs, getContentBLOB, isXMLContentDirty
 * and getRemovedCustomProperties expose those changes. Content, custom properties and folder links
 * are fetched lazily from the persistence manager, and only for a resource that has a saved path;
 * unsaved resources get empty values instead. Helper methods map DOM elements to node types
 * through xsi:type and xsi:schemaLocation, and write those attributes back.
 */
package oracle.jcr.impl.xdb;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

import javax.jcr.ItemNotFoundException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;

import oracle.jcr.impl.DOMUtilities;
import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.OracleValueFactory;
import oracle.jcr.impl.Path;
import oracle.jcr.impl.QName;
import oracle.jcr.impl.nodetype.OracleNodeDefinition;
import oracle.jcr.impl.nodetype.OracleNodeType;
import oracle.jcr.spi.Resource;
import oracle.sql.BLOB;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDNode;
import oracle.xml.parser.schema.XSDSimpleType;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.xml.sax.InputSource;

/**
 * <p>Internal representation of an XDB repository resource (file,
 * folder or symbolic link), holding its transient state until it is
 * saved.</p>
 */
public class XDBResource
    implements Resource
{
    /**
     * UUID to uniquely identify the resource
     */
    private             String                  m_UUID;

    /**
     * Type of the resource (never 0)
     */
    private final       byte                    m_Type;

    /**
     * A value indicating the state of the resource with respect to
     * modification
     */
    private             byte                    m_ResourceState;

    /**
     * A value indicating the state of the resource with respect to
     * whether the resource is linked or unlinked
     */
    private             byte                    m_LinkState;

    /**
     * The current (transient) path of the resource
     */
    private             Path                    m_Path;

    /**
     * The path of the resource as saved; null for a resource not yet
     * saved
     */
    private             Path                    m_PersistentPath;

    /**
     * The UUID of the transient parent, set when the resource is
     * created or relinked in this session
     */
    private             String                  m_ParentUUID;

    /**
     * The UUID of the saved parent resource
     */
    private             String                  m_PersistentParentUUID;

    /**
     * Resource metadata. Creator, creation date and last modifier are final and come only from the
     * constructor; the other fields can be replaced through their setters.
     */
    private             String                  m_Owner;
    private final       String                  m_Creator;
    private final       Calendar                m_CreationDate;
    private final       String                  m_LastModifier;
    private             Calendar                m_LastModificationDate;
    private             String                  m_Author;
    private             String                  m_Comment;
    private             String                  m_DisplayName;
    private             String                  m_ContentType;
    private             String                  m_CharacterSet;
    private             String                  m_ContentLanguage;

    /** Transient properties that have been updated. */
    private             boolean                 m_OwnerUpdated;
    /**
     * One flag per settable metadata field. Each is raised by its setter and read by
     * getUpdateXMLPairs, which lists only the fields whose flag is set.
     */
    private             boolean                 m_LastModificationDateUpdated;
    private             boolean                 m_AuthorUpdated;
    private             boolean                 m_CommentUpdated;
    private             boolean                 m_DisplayNameUpdated;
    private             boolean                 m_ContentTypeUpdated;
    private             boolean                 m_CharacterSetUpdated;
    private             boolean                 m_ContentLanguageUpdated;

    /** The cached custom properties for the resource. */
    private             HashMap                 m_CustomPropertiesByQName;

    /** The custom properties for the resource that have been removed. */
    private             ArrayList               m_RemovedCustomProperties;

    /**
     * Temporary BLOB holding content set in this session, or null
     */
    private             BLOB                    m_ContentBLOB;

    /**
     * The resource's parsed XML content, loaded on first use
     */
    private             Document                m_XMLContent;

    /**
     * A flag indicating whether the resource's XML content has been
     * modified through its DOM
     */
    private             boolean                 m_XMLContentDirty;

    /**
     * The target of a symbolic link
     */
    private             String                  m_Target;

    /**
     * The resource's folder links, loaded on first use
     */
    private             List                    m_FolderLinks;

    /**
     * Builds a resource in the saved, clean state: the persistent path equals the given path, and
     * both parent UUIDs start null until an unlink or relink fills them in. The caches for custom
     * properties, XML content and folder links start null and load on first use. The asserts run
     * only when assertions are enabled; they require a known type and a content type, and allow a
     * target only for symbolic links. createResource overrides these defaults for a resource that
     * is not yet saved.
     */
    protected XDBResource( String uuid,
                           byte type,
                           Path path,
                           String owner,
                           String creator,
                           Calendar creationDate,
                           String lastModifier,
                           Calendar lastModificationDate,
                           String author,
                           String comment,
                           String displayName,
                           String contentType,
                           String characterSet,
                           String contentLanguage,
                           String target )
    {
        assert uuid != null;
        assert type != TYPE_UNKNOWN;
        assert path != null;
        assert contentType != null;
        assert type == TYPE_SYMBOLICLINK || target == null;

        m_UUID = uuid;
        m_Type = type;
        m_Path = path;
        m_Owner = owner;
        m_Creator = creator;
        m_CreationDate = creationDate;
        m_LastModifier = lastModifier;
        m_LastModificationDate = lastModificationDate;
        m_Author = author;
        m_Comment = comment;
        m_DisplayName = displayName;
        m_ContentType = contentType;
        m_CharacterSet = characterSet;
        m_ContentLanguage = contentLanguage;
        m_Target = target;

        m_ResourceState = RESOURCESTATE_CLEAN;
        m_LinkState = LINKSTATE_CLEAN;
        // Setting the persistent path to the current path marks the resource as already saved.
        // getContent, getContentSize, getCustomProperties and getFolderLinks consult the
        // persistence manager only when this field is non-null.
        m_PersistentPath = m_Path;
        m_ParentUUID = null;
        m_PersistentParentUUID = null;

        m_OwnerUpdated = false;
        m_LastModificationDateUpdated = false;
        m_AuthorUpdated = false;
        m_CommentUpdated = false;
        m_DisplayNameUpdated = false;
        m_ContentTypeUpdated = false;
        m_CharacterSetUpdated = false;
        m_ContentLanguageUpdated = false;

        m_ContentBLOB = null;
        m_XMLContentDirty = false;
        m_CustomPropertiesByQName = null;
        m_RemovedCustomProperties = null;
        m_XMLContent = null;
        m_FolderLinks = null;
    }

    public OracleSessionImpl getSession()
    {
        // The session comes from the current path rather than from a field, so every manager
        // lookup in this class goes through m_Path.
        return m_Path.getSession();
    }

    public String getUUID()
    {
        return m_UUID;
    }

    public byte getType()
    {
        return m_Type;
    }

    public byte getResourceState()
    {
        return m_ResourceState;
    }

    /**
     * Determine whether the session for which this object is created
     * has certain permissions for the resource as saved in the
     * persistence manager.
     */
    public boolean hasPermission( byte action,
                                  Path residualPath )
        throws RepositoryException
    {
        assert residualPath != null;

        // Checks saved privileges for an action, where residualPath is the item path below this
        // resource. A read needs read-contents only for content data. Creating a child needs link
        // and both DAV write privileges here. Unlinking needs unlink-from here, plus unlink and
        // both DAV write privileges on the transient parent. Adding, setting or removing needs
        // dav:write-properties, and also dav:write-content for anything under the content. Any
        // other action yields false.
        boolean hasPermission = false;

        // An unsaved resource linked in this session has nothing in the database to check against,
        // so every action is allowed. An unsaved resource that has since been unlinked falls
        // through to the privilege checks.
        if( m_PersistentPath == null && m_LinkState == LINKSTATE_LINKED )
        {

            // A resource created in this session and not yet saved needs
            // no privilege check.

            hasPermission = true;
        }
        else
        {
            XDBPersistenceManager persistenceManager
                = ( XDBPersistenceManager )( getSession().getPersistenceManager() );

            String[] privilegeNames;

            switch( action )
            {
            case ACTION_READ:

                // A content read is either exactly QNAME_JCRCONTENT followed by QNAME_JCRDATA, or
                // QNAME_JCRCONTENT followed by QNAME_OJCRXMLCONTENT and any deeper segments. For
                // example, a two-segment path of QNAME_JCRCONTENT then QNAME_JCRDATA needs
                // read-contents, while a one-segment path is read without a check.
                if( ( residualPath.size() == 2 &&
                            ( ( residualPath.subPath( 0, 1 ).lastSegmentQName() ).equals( QName.QNAME_JCRCONTENT ) &&
                                ( residualPath.subPath( 1, 2 ).lastSegmentQName() ).equals( QName.QNAME_JCRDATA ) ) )
                        ||
                        ( residualPath.size() >= 2 &&
                            ( ( residualPath.subPath( 0, 1 ).lastSegmentQName() ).equals( QName.QNAME_JCRCONTENT ) &&
                                ( residualPath.subPath( 1, 2 ).lastSegmentQName() ).equals( QName.QNAME_OJCRXMLCONTENT ) ) ) )
                {
                    privilegeNames = new String[]{ "read-contents" };
                }
                else
                {
                    // Any other read is allowed without asking the database; the break skips the
                    // privilege call below.
                    hasPermission = true;

                    break;
                }

                hasPermission = persistenceManager.checkPrivileges( this, privilegeNames );

                break;

            case ACTION_CREATERESOURCE:

                // Creating a child under this resource needs link and both DAV write privileges on
                // this resource, checked together in one call.
                hasPermission =
                    persistenceManager.checkPrivileges( this,
                        new String[]{ "link", "dav:write-properties",
                                      "dav:write-content" } );

                break;

            case ACTION_UNLINKRESOURCE:

                // Unlinking first needs unlink-from on the resource itself; the parent is looked
                // up only if that check passes.
                hasPermission = persistenceManager.checkPrivileges( this,
                                    new String[]{ "unlink-from" } );

                if( hasPermission )
                {
                    XDBResource parentResource = null;
                    try
                    {
                        // The parent comes from the transient layer, so after a move in this
                        // session it is the new parent, not the saved one. If the parent cannot be
                        // found, the result becomes false.
                        parentResource = ( XDBResource )( getSession().getTransientLayer().getParentResource( this ) );
                    }
                    catch( ItemNotFoundException e )
                    {
                        hasPermission = false;
                    }
                    catch( PathNotFoundException e )
                    {
                        hasPermission = false;
                    }

                    // The short-circuit keeps checkPrivileges from being called with the null
                    // parent left by a failed lookup.
                    hasPermission = hasPermission &&
                        persistenceManager.checkPrivileges( parentResource,
                                new String[]{ "unlink", "dav:write-properties",
                                              "dav:write-content" } );
                }

                break;

            case ACTION_ADDNODE:
            case ACTION_SETPROPERTY:
            case ACTION_REMOVEITEM:

                // Structural edits and property edits all need dav:write-properties on this
                // resource.
                hasPermission = persistenceManager.checkPrivileges( this,
                                    new String[]{ "dav:write-properties" } );

                // Edits that reach the content, matched by the same residual-path test as reads,
                // also need dav:write-content. The result of this second call replaces the first,
                // which was already true.
                if( hasPermission && ( ( residualPath.size() == 2 &&
                                            ( ( residualPath.subPath( 0, 1 ).lastSegmentQName() ).equals( QName.QNAME_JCRCONTENT ) &&
                                                ( residualPath.subPath( 1, 2 ).lastSegmentQName() ).equals( QName.QNAME_JCRDATA ) ) )
                                        ||
                                        ( residualPath.size() >= 2 &&
                                            ( ( residualPath.subPath( 0, 1 ).lastSegmentQName() ).equals( QName.QNAME_JCRCONTENT ) &&
                                                ( residualPath.subPath( 1, 2 ).lastSegmentQName() ).equals( QName.QNAME_OJCRXMLCONTENT ) ) ) ) )
                {
                    hasPermission = persistenceManager.checkPrivileges( this,
                                        new String[]{ "dav:write-content" } );
                }

                break;

            // Unknown actions leave hasPermission false, so they are denied.
            default:

                break;
            }
        }

        return hasPermission;
    }

    public void dispose()
    {
        // Releases the temporary BLOB that holds content set in this session. Nulling the field
        // means a second dispose does nothing, and getContent then falls back to the saved or
        // empty content.
        if( m_ContentBLOB != null )
        {
            XDBPersistenceManager persistenceManager
                = ( XDBPersistenceManager )( getSession().getPersistenceManager() );

            XDBPersistenceManager.freeTemporaryBLOB( m_ContentBLOB );
            m_ContentBLOB = null;
        }
    }

    public String getOwner()
        throws RepositoryException
    {
        // Like every metadata accessor here, this asserts that the resource is a file or folder,
        // since symbolic links carry only a target. The check runs only with assertions enabled.
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_Owner;
    }

    public void setOwner( String owner )
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        // Each metadata setter stores the new value, raises its Updated flag so getUpdateXMLPairs
        // includes the field, and marks the whole resource dirty. A null value is accepted and
        // goes into the update map as null.
        m_Owner = owner;
        m_OwnerUpdated = true;
        m_ResourceState = RESOURCESTATE_DIRTY;
    }

    public String getCreator()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_Creator;
    }

    public Calendar getCreationDate()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_CreationDate;
    }

    public String getLastModifier()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_LastModifier;
    }

    public Calendar getLastModificationDate()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_LastModificationDate;
    }

    public void setLastModificationDate( Calendar date )
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        // the database reads dates without a zone in the JVM's zone
        m_LastModificationDate = Calendar.getInstance();
        // A new Calendar is built instead of keeping the caller's object, so later changes to the
        // argument do not reach this resource; only the instant is copied.
        m_LastModificationDate.setTimeInMillis( date.getTimeInMillis() );
        m_LastModificationDateUpdated = true;
        m_ResourceState = RESOURCESTATE_DIRTY;
    }

    public String getAuthor()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_Author;
    }

    public void setAuthor( String author )
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        m_Author = author;
        m_AuthorUpdated = true;
        m_ResourceState = RESOURCESTATE_DIRTY;
    }

    public String getComment()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_Comment;
    }

    public void setComment( String comment )
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        m_Comment = comment;
        m_CommentUpdated = true;
        m_ResourceState = RESOURCESTATE_DIRTY;
    }

    public String getDisplayName()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_DisplayName;
    }

    public void setDisplayName( String displayName )
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        m_DisplayName = displayName;
        m_DisplayNameUpdated = true;
        m_ResourceState = RESOURCESTATE_DIRTY;
    }

    public String getContentType()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_ContentType;
    }

    public void setContentType( String contentType )
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;
        // The content type must stay non-null because hasXMLContent calls endsWith on it.
        assert contentType != null;

        m_ContentType = contentType;
        m_ContentTypeUpdated = true;
        m_ResourceState = RESOURCESTATE_DIRTY;
    }

    public String getCharacterSet()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_CharacterSet;
    }

    public void setCharacterSet( String characterSet )
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        m_CharacterSet = characterSet;
        m_CharacterSetUpdated = true;
        m_ResourceState = RESOURCESTATE_DIRTY;
    }

    public String getContentLanguage()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return m_ContentLanguage;
    }

    public void setContentLanguage( String contentLanguage )
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        m_ContentLanguage = contentLanguage;
        m_ContentLanguageUpdated = true;
        m_ResourceState = RESOURCESTATE_DIRTY;
    }

    public Collection getCustomPropertyNames()
        throws RepositoryException
    {
        // Returns the live key set of the cached map, so it reflects later additions and removals.
        // The first call on a saved file or folder loads the custom properties.
        return getCustomProperties().keySet();
    }

    public Document getCustomProperty( QName qname )
        throws RepositoryException
    {
        assert qname != null;

        // Looks up by qualified name; a name never added, or already removed, yields null.
        CustomProperty property = ( CustomProperty )( getCustomProperties().get( qname ) );

        return property == null ? null : property.getPropertyDocument();
    }

    public void addCustomProperty( Document document )
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;
        assert document != null;

        // The property is built before the duplicate check because its qualified name, taken from
        // the document element's namespace and local name, is what gets compared.
        CustomProperty property = constructCustomProperty( document, CustomProperty.STATE_ADDED );

        QName qname = property.getQName();
        HashMap properties = getCustomProperties();

        // Throw exception on a duplicate property name.

        if( properties.containsKey( qname ) )
        {
            // The error names the would-be item path: this resource's path, then QNAME_JCRCONTENT,
            // then the property name.
            throw ExceptionFactory.itemExists( Path.createAbsolutePath( m_Path,
                                                   new QName[]
            { QName.QNAME_JCRCONTENT, qname } ).toString() );
        }

        // The added property stays in the map with STATE_ADDED. Removing its document element
        // later drops it without listing it among the removed properties.
        properties.put( qname, property );
    }

    public BufferedInputStream getContent()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        BufferedInputStream bis;

        // Content set in this session takes precedence. Otherwise an unsaved resource has empty
        // content and a saved one is read through the persistence manager. Each call returns a new
        // stream that the caller closes, as getXMLContent does.
        if( m_ContentBLOB != null )
        {
            try
            {
                bis = new BufferedInputStream( m_ContentBLOB.getBinaryStream() );
            }
            catch( SQLException e )
            {
                throw ExceptionFactory.repository( "Unable to get resource content", e );
            }
        }
        else
        {
            if( m_PersistentPath == null )
            {
                bis = new BufferedInputStream( new ByteArrayInputStream( new byte[ 0 ] ) );
            }
            else
            {
                XDBPersistenceManager persistenceManager
                    = ( XDBPersistenceManager )( getSession().getPersistenceManager() );

                bis = persistenceManager.getContent( this );
            }
        }

        return bis;
    }

    public void setContent( BufferedInputStream in )
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;
        assert in != null;

        // Folders are rejected at run time even though the assert above admits them.
        if( m_Type == TYPE_FOLDER )
        {
            throw ExceptionFactory.constraintViolation( "Folders cannot have content" );
        }

        XDBPersistenceManager persistenceManager
            = ( XDBPersistenceManager )( getSession().getPersistenceManager() );

        // The new BLOB is created before the old one is released, so a failed upload leaves the
        // previous content and state untouched.
        BLOB contentBLOB = persistenceManager.acceptBinaryStream( in );

        XDBPersistenceManager.freeTemporaryBLOB( m_ContentBLOB );

        m_ContentBLOB = contentBLOB;
        // Dropping the cached DOM makes the next getXMLContent parse the new bytes. Clearing the
        // dirty flag records that the content now comes from the BLOB, not from the DOM.
        m_XMLContent = null;
        m_XMLContentDirty = false;
        m_ResourceState = RESOURCESTATE_DIRTY;
    }

    public long getContentSize()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        long size;

        // Size comes from the same three sources as getContent: the session BLOB, zero for an
        // unsaved resource, or the saved size from the persistence manager.
        if( m_ContentBLOB != null )
        {
            try
            {
                size = m_ContentBLOB.length();
            }
            catch( SQLException e )
            {
                throw ExceptionFactory.repository( "Unable to get resource content size", e );
            }
        }
        else
        {
            if( m_PersistentPath == null )
            {
                size = 0;
            }
            else
            {
                XDBPersistenceManager persistenceManager
                    = ( XDBPersistenceManager )( getSession().getPersistenceManager() );

                size = persistenceManager.getContentSize( this );
            }
        }

        return size;
    }

    public boolean hasXMLContent()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        // Matches media types by suffix: text/xml, application/xml and application/atom+xml match,
        // while application/octet-stream does not.
        return m_ContentType.endsWith( "/xml" ) || m_ContentType.endsWith( "+xml" );
    }

    public Document getXMLContent()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        // Parses once and caches the result. For content that is not XML, it returns whatever is
        // cached, which is normally null.
        if( hasXMLContent() && m_XMLContent == null )
        {
            BufferedInputStream in = getContent();

            try
            {
                // Peeking one byte with mark and reset detects empty content, which becomes a new
                // empty document instead of being parsed. The reset puts the byte back for the
                // parser.
                in.mark( 2 );

                int test = in.read();

                in.reset();

                EventTarget document;

                if( test == -1 )
                {
                    // Empty content yields an empty document.

                    document = ( EventTarget )DOMUtilities.createDocument();
                }
                else
                {
                    InputSource is = new InputSource( in );

                    // The stored character set is applied only when the JVM supports it; otherwise
                    // the parser works out the encoding itself.
                    if( m_CharacterSet != null && Charset.isSupported( m_CharacterSet ) )
                    {
                        is.setEncoding( m_CharacterSet );
                    }

                    DOMParser parser = DOMUtilities.getParser();

                    parser.parse( is );

                    document = ( EventTarget )parser.getDocument();
                }

                // The listener is registered for the capture phase on the document node, so a
                // mutation anywhere in the tree reaches it.
                EventListener listener = new EventListener()
                {

                    public void handleEvent( Event event )
                    {
                        // Any DOM mutation marks the content as modified.

                        m_ResourceState = RESOURCESTATE_DIRTY;
                        m_XMLContentDirty = true;
                    }
                };

                // These four mutation event types cover insertions, removals, attribute changes
                // and text changes.
                document.addEventListener( "DOMNodeInserted", listener, true );
                document.addEventListener( "DOMNodeRemoved", listener, true );
                document.addEventListener( "DOMAttrModified", listener, true );
                document.addEventListener( "DOMCharacterDataModified", listener, true );

                m_XMLContent = ( Document )document;
            }
            catch( Exception e )
            {
                // Parse and I/O failures are wrapped, and the cache stays null, so a later call
                // tries again.
                throw ExceptionFactory.otherwiseFailed( "Unable to get XML content", e );
            }
            finally
            {
                // The content stream is closed whether or not parsing succeeded.
                XDBPersistenceManager.close( in );
            }
        }

        return m_XMLContent;
    }

    public String getTarget()
        throws RepositoryException
    {
        assert m_Type == TYPE_SYMBOLICLINK;

        return m_Target;
    }

    public void setTarget( String target )
        throws RepositoryException
    {
        try
        {
            assert m_Type == TYPE_SYMBOLICLINK;
            assert target != null;

            // A saved link's target cannot change; only a link created in this session can be
            // given a new target.
            if( m_PersistentPath != null )
            {
                throw ExceptionFactory.constraintViolation( "Unable to update target of symbolic link" );
            }

            m_Target = target;
            m_ResourceState = RESOURCESTATE_DIRTY;
        }
        catch( Exception e )
        {
            throw ExceptionFactory.otherwiseFailed( "Unable to set target", e );
        }
    }

    public byte getLinkState()
    {
        return m_LinkState;
    }

    public Path getPath()
    {
        return m_Path;
    }

    public void setPath( Path path )
    {
        // Changes only the transient path; the saved path and both parent UUIDs stay as they are.
        assert path != null;

        m_Path = path;
    }

    public String getParentUUID()
    {
        // Null unless the resource was created or relinked in this session; unlinkResource resets
        // it to null.
        return m_ParentUUID;
    }

    public Path getPersistentPath()
    {
        return m_PersistentPath;
    }

    public String getPersistentParentUUID()
    {
        // Captured at the first unlink or relink of a saved resource, and kept across later moves
        // so the saved parent remains known.
        return m_PersistentParentUUID;
    }

    public List getFolderLinks()
        throws RepositoryException
    {
        // Folder links are loaded once and cached. Unsaved resources and symbolic links get the
        // shared immutable empty list, which must not be modified.
        if( m_FolderLinks == null )
        {
            if( m_PersistentPath == null )
            {
                m_FolderLinks = Collections.EMPTY_LIST;
            }
            else
            {
                if( m_Type == TYPE_SYMBOLICLINK )
                {
                    m_FolderLinks = Collections.EMPTY_LIST;
                }
                else
                {
                    XDBPersistenceManager persistenceManager
                        = ( XDBPersistenceManager )( getSession().getPersistenceManager() );

                    m_FolderLinks = persistenceManager.getFolderLinks( this );
                }
            }
        }

        return m_FolderLinks;
    }

    /**
     * Creates an unsaved child of this folder under bindingName; nothing is written until save. A
     * symbolic link gets a UUID of SL- followed by the path string, so the same binding under the
     * same folder always gives the same UUID. Other types get a temporary UUID from the
     * persistence manager, which setUUID can replace. The child starts with no metadata and the
     * content type application/octet-stream, so hasXMLContent is false until the type is changed.
     */
    public Resource createResource( byte type,
                                    String bindingName )
        throws RepositoryException
    {
        assert m_Type == TYPE_FOLDER;
        assert bindingName != null;

        XDBPersistenceManager persistenceManager
            = ( XDBPersistenceManager )( getSession().getPersistenceManager() );

        // The binding name is taken without a namespace.
        QName bindingQName = new QName( null, bindingName );
        Path path = Path.createAbsolutePath( m_Path, bindingQName, 1 );

        String uuid = type == TYPE_SYMBOLICLINK ?
            "SL-" + path.toString() : persistenceManager.getTemporaryUUID();

        XDBResource resource = new XDBResource( uuid, type, path,
                                                null, null, null, null, null, null, null, null,
                                                "application/octet-stream", null, null, null );

        // The new resource is not yet saved and is parented under this
        // folder.

        resource.m_ResourceState = RESOURCESTATE_DIRTY;
        resource.m_LinkState = LINKSTATE_LINKED;
        // A null persistent path marks the child as unsaved. hasPermission then allows every
        // action, and content, custom properties and folder links start empty without a database
        // call.
        resource.m_PersistentPath = null;
        resource.m_ParentUUID = m_UUID;

        return resource;
    }

    public void unlinkResource()
        throws RepositoryException
    {
        // A path of zero segments is the root, which cannot be unlinked.
        int size = m_Path.size();

        if( size == 0 )
        {
            throw ExceptionFactory.constraintViolation( "Unable to remove root node" );
        }

        byte newLinkState = LINKSTATE_UNLINKED;
        String newParentUUID = null;
        String newPersistentParentUUID = m_PersistentParentUUID;

        // Record the persistent parent UUID if not yet known.
        if( newPersistentParentUUID == null && m_PersistentPath != null )
        {
            // The assert expects a saved resource with no recorded persistent parent to still be
            // at its saved path, so its transient parent is also its saved parent.
            assert m_Path.equals( m_PersistentPath );

            Resource parentResource = getSession().getTransientLayer().getParentResource( this );

            newPersistentParentUUID = parentResource.getUUID();
        }

        // Fields change only after the parent lookup has succeeded, so a failure above leaves the
        // resource unchanged. The unlinked resource keeps its path but loses its transient parent.
        m_LinkState = newLinkState;
        m_ParentUUID = newParentUUID;
        m_PersistentParentUUID = newPersistentParentUUID;
    }

    /**
     * Moves the resource under the folder newParentUUID with the binding name newBindingName, in
     * the session only. The new path is built from the new parent's current path. As in
     * unlinkResource, the saved parent's UUID is captured before the first move so it stays known
     * after the transient parent changes.
     */
    public void relinkResource( String newParentUUID,
                                String newBindingName )
        throws RepositoryException
    {
        assert newParentUUID != null;
        assert newBindingName != null;

        int size = m_Path.size();

        if( size == 0 )
        {
            throw ExceptionFactory.constraintViolation( "Unable to move root node" );
        }

        Resource newParentResource = getSession().getTransientLayer().
                                         getResourceByUUID( newParentUUID );
        QName newBindingQName = new QName( null, newBindingName );
        Path newPath = Path.createAbsolutePath( newParentResource.getPath(), newBindingQName, 1 );
        byte newLinkState = LINKSTATE_LINKED;
        String newPersistentParentUUID = m_PersistentParentUUID;

        // Record the persistent parent UUID if not yet known.

        if( newPersistentParentUUID == null && m_PersistentPath != null )
        {
            assert m_Path.equals( m_PersistentPath );

            Resource parentResource = getSession().getTransientLayer().
                                          getParentResource( this );

            newPersistentParentUUID = parentResource.getUUID();
        }

        // Fields are assigned only after every lookup has succeeded, so a failure above leaves the
        // resource unchanged.
        m_Path = newPath;
        m_LinkState = newLinkState;
        m_ParentUUID = newParentUUID;
        m_PersistentParentUUID = newPersistentParentUUID;
    }

    /**
     * Chooses a node type for a DOM element of the XML content, trying in order: the type named by
     * xsi:type; the definition's default primary type when the definition is not named *; a type
     * named with an underscore plus the element's local name, in the node-type namespace tied to
     * the schema location of the element's namespace; and finally QNAME_NTUNSTRUCTURED. The result
     * is non-null as long as QNAME_NTUNSTRUCTURED resolves.
     */
    public NodeType getDOMElementNodeType( Element element,
                                           NodeDefinition nodeDefinition )
        throws RepositoryException
    {
        NodeType nt = null;

        Attr xsiTypeAttr = element.getAttributeNodeNS( QName.QNAME_XSITYPE.getNamespaceURI(),
                               QName.QNAME_XSITYPE.getLocalPart() );

        if( xsiTypeAttr != null )
        {
            String xsiType = xsiTypeAttr.getValue();
            // A value such as po:USAddress splits into prefix po and local part USAddress. A value
            // without a colon gives index -1, so the whole value becomes the local part and the
            // empty prefix resolves to the default namespace.
            int pos = xsiType.indexOf( ":" );
            String xsiTypeLocalPart = xsiType.substring( pos + 1 );
            String xsiTypeNamespacePrefix = pos == -1 ? "" : xsiType.substring( 0, pos );
            String xsiTypeNamespaceURI = getNamespaceURIForPrefix( element, xsiTypeNamespacePrefix );

            // Built-in XML Schema types are looked up directly by the XML Schema namespace and
            // their local name.
            if( ( xsiTypeNamespaceURI != null ) && ( xsiTypeNamespaceURI.equals( "http://www.w3.org/2001/XMLSchema" )) )
            {
                // Built-in XML Schema type named by xsi:type.

                QName qname = new QName( xsiTypeNamespaceURI, xsiTypeLocalPart );

                nt = getNodeTypeByQName( qname );
            }
            else
            {
                // Node type for the schema type named by xsi:type.

                String schemaLocation = ( xsiTypeNamespaceURI == null ) ? null
                                            : getSchemaLocationForNamespace( element, xsiTypeNamespaceURI );

                // The chain runs from namespace URI, to the schema location in the root's
                // xsi:schemaLocation, to the node-type namespace registered for that location. For
                // example, xmlns:po bound to urn:po plus a root schemaLocation of urn:po po.xsd
                // leads to the namespace registered for po.xsd, and USAddress is looked up in it.
                // Any missing link yields null.
                String jcrNamespaceURI = ( schemaLocation == null ) ? null
                                            : getNodeTypeNamespaceForSchemaLocation( schemaLocation );

                QName qname = new QName( jcrNamespaceURI, xsiTypeLocalPart );

                nt = ( jcrNamespaceURI == null ) ? null
                     : getNodeTypeByQName( qname );
            }

            if( nt == null )
            {
                // Valid node type not found, so fall back to an unstructured node type.

                nt = getNodeTypeByQName( QName.QNAME_NTUNSTRUCTURED );
            }

            assert nt != null;
        }

        // A definition named * is skipped here, leaving the choice to the element name below.
        if( nt == null && nodeDefinition != null &&
               !( nodeDefinition.getName().equals( "*" ) ) )
        {
            // Use the default primary node type if there is no xsi:type
            // attribute.

            nt = nodeDefinition.getDefaultPrimaryType();
        }

        if( nt == null )
        {
            // Neither default primary node type nor xsiType is specified.
            // Choose one based on the qualified name of the DOM element.

            String elementNamespaceURI = element.getNamespaceURI();

            // An element without a namespace uses the empty URI, which
            // getSchemaLocationForNamespace resolves through xsi:noNamespaceSchemaLocation.
            if( elementNamespaceURI == null )
                elementNamespaceURI = "";

            String schemaLocation = getSchemaLocationForNamespace( element, elementNamespaceURI );

            String jcrNamespaceURI = ( schemaLocation == null ) ? null
                                         : getNodeTypeNamespaceForSchemaLocation( schemaLocation );

            // Types derived from element names carry a leading underscore: element purchaseOrder
            // looks up _purchaseOrder in the mapped node-type namespace.
            QName qname = new QName( jcrNamespaceURI, "_" + element.getLocalName() );

            nt = ( jcrNamespaceURI == null ) ? null
                 : getNodeTypeByQName( qname );
        }

        if( nt == null )
        {
            // Failed to find any type.  Use an unstructured node type.

            nt = getNodeTypeByQName( QName.QNAME_NTUNSTRUCTURED );
        }

        assert nt != null;

        return nt;
    }

    /**
     * Writes onto the element the attributes that let getDOMElementNodeType recover nodeType: the
     * schema location for the type's namespace on the root, and xsi:type wherever the element name
     * alone does not imply the type. For an unnamed definition, a global-element type requires the
     * element name to match that declaration. For a named definition, a subtype of the first
     * required type is recorded as xsi:type, and a global-element type is refused.
     */
    public void setDOMElementNodeType( Element element,
                                       Node parentNode,
                                       NodeType nodeType,
                                       NodeDefinition nodeDefinition )
        throws RepositoryException
    {
        assert element != null;
        assert parentNode != null;
        assert nodeType != null;
        assert nodeDefinition != null;

        OracleSessionImpl session = getSession();

        // The XML Schema node that backs nodeType
        XSDNode xsdNode = ( ( OracleNodeType )nodeType ).getXSDNode();

        // Only schema-backed node types carry a target namespace and location to register; for
        // other types nothing is written here.
        if( xsdNode != null )
        {
            String schemaLocation = ( ( OracleNodeType )nodeType ).getSchemaLocation();

            if( schemaLocation != null )
            {
                setSchemaLocation( element, xsdNode.getTargetNS(), schemaLocation );
            }
        }

        if( ( ( OracleNodeDefinition )nodeDefinition ).getQName() == null )
        {
            // Node definition without a name.

            QName nodeTypeQName = ( ( OracleNodeType )nodeType ).getQName();

            // Built-in XML Schema types are recorded as an xsi:type
            // attribute on the element.

            if( nodeTypeQName.getNamespaceURI().equals( "http://www.w3.org/2001/XMLSchema" ) )
            {
                setXSIType( element, nodeTypeQName );
            }
            else if( xsdNode instanceof XSDElement )
            {
                // The element name must match the global element name.

                QName elementQName = new QName( element.getNamespaceURI(), element.getLocalName() );

                QName xsdNodeQName = new QName( xsdNode.getTargetNS(), xsdNode.getName() );

                // For example, element order in urn:po against a global element order in urn:po
                // passes; any other namespace or local name throws.
                if( !( elementQName.equals( xsdNodeQName ) ) )
                {
                    throw ExceptionFactory.constraintViolation( "Node name "
                        + elementQName.getName( session ) + " must be global element name " + xsdNodeQName.getName( session ) );
                }
            }
            else if( xsdNode instanceof XSDSimpleType || xsdNode instanceof XSDComplexType )
            {
                // Simple or complex type: record it as xsi:type.

                QName xsdNodeQName = new QName( xsdNode.getTargetNS(), xsdNode.getName() );

                setXSIType( element, xsdNodeQName );
            }
        }
        else
        {
            // Only the first required primary type is compared.
            NodeType requiredNodeType = nodeDefinition.getRequiredPrimaryTypes()[ 0 ];

            // Does the specified nodeType equal the required node type?

            if( !( nodeType.equals( requiredNodeType ) ) )
            {
                // nodeType must be a subtype of the required node type.

                assert ( ( OracleNodeType )nodeType ).isNodeType( ( ( OracleNodeType )requiredNodeType ).getQName() );

                if( xsdNode instanceof XSDElement )
                {
                    // A global element may not substitute for another node
                    // type.

                    throw ExceptionFactory.constraintViolation( "Invalid node type (cannot use global element node type "
                        + nodeType.getName() + " for a " + requiredNodeType.getName() + " node)" );
                }
                else
                {
                    // Subtype of the required node type: record it as
                    // xsi:type.

                    QName xsdNodeQName = new QName( xsdNode.getTargetNS(),
                                             xsdNode.getName() );

                    setXSIType( element, xsdNodeQName );
                }
            }
        }
    }

    protected void setUUID( String uuid )
    {
        assert uuid != null;

        m_UUID = uuid;
    }

    protected BLOB getContentBLOB()
    {
        // Null unless content was set in this session and not yet released by dispose.
        return m_ContentBLOB;
    }

    protected boolean isXMLContentDirty()
    {
        // Reports DOM edits made since the content was last parsed; setContent clears it.
        return m_XMLContentDirty;
    }


    /**
     * Get the resource's custom properties, loading them on first use.
     */
    protected HashMap getCustomProperties()
        throws RepositoryException
    {
        // An unsaved resource or a symbolic link starts with an empty, modifiable map. A saved
        // file or folder loads from the persistence manager once. The same map object is then
        // shared with addCustomProperty and CustomProperty.setState.
        if( m_CustomPropertiesByQName == null )
        {
            if( m_PersistentPath == null )
            {
                m_CustomPropertiesByQName = new HashMap();
            }
            else
            {
                if( m_Type == TYPE_SYMBOLICLINK )
                {
                    m_CustomPropertiesByQName = new HashMap();
                }
                else
                {
                    XDBPersistenceManager persistenceManager
                        = ( XDBPersistenceManager )( getSession().getPersistenceManager() );

                    m_CustomPropertiesByQName = persistenceManager.getCustomProperties( this );
                }
            }
        }

        return m_CustomPropertiesByQName;
    }

    protected List getRemovedCustomProperties()
        throws RepositoryException
    {
        // Returns the immutable empty list until the first saved property is removed, and the live
        // list after that.
        return m_RemovedCustomProperties == null ? Collections.EMPTY_LIST : m_RemovedCustomProperties;
    }


    /** Get the resource's XDBResource element as an XML String. */
    protected String getXDBResourceXMLString()
        throws RepositoryException
    {
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        // Builds a complete Resource document in the XDB resource namespace, with a schema
        // location that points that namespace at itself; folders also get Container=true. Elements
        // follow a fixed order and null values are left out, so a child fresh from createResource
        // yields only a ContentType element.
        OracleValueFactory vf = getSession().getOracleValueFactory();

        StringBuffer sb = new StringBuffer();

        sb.append( "<Resource " );
        sb.append( "xmlns=\"http://xmlns.oracle.com/xdb/XDBResource.xsd\" " );
        sb.append( "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " );
        sb.append( "xsi:schemaLocation=\"http://xmlns.oracle.com/xdb/XDBResource.xsd " );
        sb.append( "http://xmlns.oracle.com/xdb/XDBResource.xsd\" " );

        if( getType() == TYPE_FOLDER )
        {
            sb.append( "Container=\"true\"" );
        }

        sb.append( ">" );

        if( getCreationDate() != null )
        {
            sb.append( "<CreationDate>" );
            // Dates use the value factory's formatter with the same arguments as in
            // getUpdateXMLPairs, so both outputs format dates alike.
            sb.append( vf.toDateTimeString( getCreationDate(), 7, true ) );
            sb.append( "</CreationDate>" );
        }

        if( getLastModificationDate() != null )
        {
            sb.append( "<ModificationDate>" );
            sb.append( vf.toDateTimeString( getLastModificationDate(), 7, true ) );
            sb.append( "</ModificationDate>" );
        }

        if( getAuthor() != null )
        {
            sb.append( "<Author>" );
            // Text values are escaped; the dates and the Container flag are produced by this class
            // and are not.
            sb.append( escapeXML( getAuthor() ) );
            sb.append( "</Author>" );
        }

        if( getDisplayName() != null )
        {
            sb.append( "<DisplayName>" );
            sb.append( escapeXML( getDisplayName() ) );
            sb.append( "</DisplayName>" );
        }

        if( getComment() != null )
        {
            sb.append( "<Comment>" );
            sb.append( escapeXML( getComment() ) );
            sb.append( "</Comment>" );
        }

        if( getContentLanguage() != null )
        {
            sb.append( "<Language>" );
            sb.append( escapeXML( getContentLanguage() ) );
            sb.append( "</Language>" );
        }

        if( getCharacterSet() != null )
        {
            sb.append( "<CharacterSet>" );
            sb.append( escapeXML( getCharacterSet() ) );
            sb.append( "</CharacterSet>" );
        }

        if( getContentType() != null )
        {
            sb.append( "<ContentType>" );
            sb.append( escapeXML( getContentType() ) );
            sb.append( "</ContentType>" );
        }

        if( getOwner() != null )
        {
            sb.append( "<Owner>" );
            sb.append( escapeXML( getOwner() ) );
            sb.append( "</Owner>" );
        }

        if( getCreator() != null )
        {
            sb.append( "<Creator>" );
            sb.append( escapeXML( getCreator() ) );
            sb.append( "</Creator>" );
        }

        if( getLastModifier() != null )
        {
            sb.append( "<LastModifier>" );
            sb.append( escapeXML( getLastModifier() ) );
            sb.append( "</LastModifier>" );
        }

        sb.append( "</Resource>" );

        return sb.toString();
    }


    /** Escape XML markup characters in element text. */
    private static String escapeXML( String s )
    {
        // Escapes only the ampersand and the angle brackets; for example, a<b & c becomes a&lt;b
        // &amp; c. Quotes pass through unchanged, as element text allows.
        StringBuffer sb = new StringBuffer( s.length() );

        for( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );

            switch( c )
            {
            case '&':
                sb.append( "&amp;" );
                break;
            case '<':
                sb.append( "&lt;" );
                break;
            case '>':
                sb.append( "&gt;" );
                break;
            default:
                sb.append( c );
                break;
            }
        }

        return sb.toString();
    }


    /** Get the updated resource properties, keyed by XDB element name. */
    protected LinkedHashMap getUpdateXMLPairs()
        throws RepositoryException
    {
        // LinkedHashMap keeps insertion order, so callers iterate updates in the order listed
        // here. Only fields whose Updated flag is set appear. For example, setting only the author
        // and the comment yields Author, then Comment.
        LinkedHashMap updates = new LinkedHashMap();

        OracleValueFactory vf = getSession().getOracleValueFactory();

        if( m_OwnerUpdated )
        {
            updates.put( "Owner", getOwner() );
        }

        if( m_LastModificationDateUpdated )
        {
            // Formatted with the same arguments as in getXDBResourceXMLString.
            updates.put( "ModificationDate", vf.toDateTimeString( getLastModificationDate(),
                             7, true ) );
        }

        if( m_AuthorUpdated )
        {
            updates.put( "Author", getAuthor() );
        }

        if( m_CommentUpdated )
        {
            updates.put( "Comment", getComment() );
        }

        if( m_DisplayNameUpdated )
        {
            updates.put( "DisplayName", getDisplayName() );
        }

        if( m_ContentTypeUpdated )
        {
            updates.put( "ContentType", getContentType() );
        }

        if( m_CharacterSetUpdated )
        {
            updates.put( "CharacterSet", getCharacterSet() );
        }

        if( m_ContentLanguageUpdated )
        {
            updates.put( "Language", getContentLanguage() );
        }

        return updates;
    }


    /**
     * Resolves a prefix by walking from the element up through its element ancestors and stopping
     * at the first declaration found; reaching the document node ends the walk.
     */
    private String getNamespaceURIForPrefix( Element element, String prefix )
    {
        assert element != null;
        assert prefix != null;

        String uri = null;

        for( Node node = element; node != null && node.getNodeType() == Node.ELEMENT_NODE; node = node.getParentNode() )
        {
            String s;

            if( prefix.length() == 0 )
            {
                // getAttribute returns an empty string for a missing attribute, which is why the
                // test below checks length instead of null.
                s = ( ( Element )node ).getAttribute( "xmlns" );
            }
            else
            {
                s = ( ( Element )node ).getAttributeNS( "http://www.w3.org/2000/xmlns/", prefix );
            }

            if( s.length() > 0 )
            {
                uri = s;

                break;
            }
        }

        // An undeclared default namespace means no namespace and is returned as the empty string;
        // an undeclared non-empty prefix returns null.
        if( uri == null && prefix.length() == 0 )
        {
            uri = "";
        }

        return uri;
    }


    /**
     * Finds a prefix bound to namespaceURI on the element or an ancestor, or declares a new one.
     * The walk stops at the first binding, or at the first element that already declares
     * defaultPrefix. A new declaration goes on targetElement, which is the last element passed
     * without such a stop, or the element itself if it stops the walk.
     */
    private String getNamespacePrefixForURI( Element element,
                                             String namespaceURI,
                                             String defaultPrefix )
    {
        assert element != null;
        assert namespaceURI != null && namespaceURI.length() != 0;
        assert defaultPrefix != null && defaultPrefix.length() != 0;

        Element targetElement = element;
        String prefix = null;

        for( Node node = element; node != null && node.getNodeType() == Node.ELEMENT_NODE; node = node.getParentNode() )
        {
            NamedNodeMap attrs = node.getAttributes();
            int attrCount = attrs == null ? 0 : attrs.getLength();

            boolean prefixConflict = false;

            for( int i = 0; i < attrCount; i++ )
            {
                Attr attr = ( Attr )( attrs.item( i ) );
                String name = attr.getName();

                if( name.startsWith( "xmlns:" ) &&
                    attr.getValue().equals( namespaceURI ) )
                {
                    // Six characters skip the xmlns: part, leaving just the prefix.
                    prefix = name.substring( 6 );

                    break;
                }

                if( name.equals( "xmlns:" + defaultPrefix ) )
                {
                    prefixConflict = true;
                }
            }

            if( prefix != null )
            {
                break;
            }
            else if( prefixConflict )
            {
                break;
            }

            // Advanced only after the current element has passed both tests.
            targetElement = ( Element )node;
        }

        if( prefix == null )
        {
            // Declare a new prefix, numbering it until it is unused.

            Document document = element.getOwnerDocument();
            String testPrefix = defaultPrefix;
            int suffix = 0;

            // Only targetElement is checked for a clash. With defaultPrefix xsi, the loop tries
            // xsi, then xsi0, then xsi1, and so on.
            while( ( targetElement.hasAttribute( "xmlns:" + testPrefix ) ) )
            {
                testPrefix = defaultPrefix + suffix++;
            }

            prefix = testPrefix;

            // The declaration is created in the xmlns namespace so that namespace-aware lookups
            // such as getAttributeNS find it later.
            Attr attr = document.createAttributeNS( "http://www.w3.org/2000/xmlns/",
                            "xmlns:" + prefix );

            attr.setValue( namespaceURI );
            targetElement.setAttributeNode( attr );
        }

        return prefix;
    }


    private String getSchemaLocationForNamespace( Element element,
                                                  String namespaceURI )
        throws RepositoryException
    {
        assert element != null;
        assert namespaceURI != null;

        String schemaLocation = null;

        Document document = element.getOwnerDocument();
        // Schema locations are read only from the document's root element.
        Element rootElement = document.getDocumentElement();

        // Handle namespaceURI == "" separately, since a no-namespace document
        // should have an xsi:noNamespaceSchemaLocation attribute that
        // references the lone schema document that has a no-namespace
        // targetNamespace attribute value.

        if( namespaceURI.length() == 0 )
        {
            Attr attr = rootElement.getAttributeNodeNS(
                            QName.QNAME_XSINONAMESPACESCHEMALOCATION.getNamespaceURI(),
                            QName.QNAME_XSINONAMESPACESCHEMALOCATION.getLocalPart() );

            if( attr != null )
            {
                // Extract the schema location for the no-namespace schema
                // document from the xsi:noNamespaceSchemaLocation attribute
                // value.

                schemaLocation = attr.getValue();
            }
        }
        else
        {
            Attr attr = rootElement.getAttributeNodeNS(
                            QName.QNAME_XSISCHEMALOCATION.getNamespaceURI(),
                            QName.QNAME_XSISCHEMALOCATION.getLocalPart() );

            if( attr != null )
            {
                // Extract the schema location for the namespaceURI from the
                // xsi:schemaLocation attribute value.

                String s = attr.getValue();
                // xsi:schemaLocation holds space-separated pairs of namespace and location. For
                // the value urn:a a.xsd urn:b b.xsd and namespace urn:b, the token after urn:b,
                // b.xsd, is returned. A namespace with no following token yields null.
                StringTokenizer st = new StringTokenizer( s, " " );

                while( st.hasMoreTokens() )
                {
                    s = st.nextToken();

                    if( s.equals( namespaceURI ) && st.hasMoreTokens() )
                    {
                        schemaLocation = st.nextToken();

                        break;
                    }
                }
            }
        }

        return schemaLocation;
    }


    /**
     * Records schemaLocation for namespaceURI on the root element. It creates the xsi attribute if
     * absent, or appends a new pair to an existing xsi:schemaLocation. A different location
     * already recorded for the same namespace is a constraint violation; the same location is left
     * as it is.
     */
    private void setSchemaLocation( Element element,
                                    String namespaceURI,
                                    String schemaLocation )
        throws ConstraintViolationException
    {
        assert element != null;
        assert namespaceURI != null;
        assert schemaLocation != null;

        Document document = element.getOwnerDocument();
        Element rootElement = document.getDocumentElement();

        if( namespaceURI.length() == 0 )
        {
            Attr attr = rootElement.getAttributeNodeNS(
                            QName.QNAME_XSINONAMESPACESCHEMALOCATION.getNamespaceURI(),
                            QName.QNAME_XSINONAMESPACESCHEMALOCATION.getLocalPart() );

            if( attr == null )
            {
                // The attribute's qualified name needs a prefix bound to the XML Schema instance
                // namespace, which getNamespacePrefixForURI finds or declares.
                String xsiPrefix = getNamespacePrefixForURI( element, "http://www.w3.org/2001/XMLSchema-instance", "xsi" );

                attr = document.createAttributeNS( QName.QNAME_XSINONAMESPACESCHEMALOCATION.getNamespaceURI(),
                           xsiPrefix + ":" + QName.QNAME_XSINONAMESPACESCHEMALOCATION.getLocalPart() );

                attr.setValue( schemaLocation );

                rootElement.setAttributeNode( attr );
            }
            else
            {
                // Fail if it does not match.

                if( !( attr.getValue().equals( schemaLocation ) ) )
                {
                    throw ExceptionFactory.constraintViolation( "Conflicts with existing xsi:noNamespaceSchemaLocation ("
                        + attr.getValue() + ")" );
                }
            }
        }
        else
        {
            Attr attr = rootElement.getAttributeNodeNS(
                            QName.QNAME_XSISCHEMALOCATION.getNamespaceURI(),
                            QName.QNAME_XSISCHEMALOCATION.getLocalPart() );

            if( attr == null )
            {
                String xsiPrefix = getNamespacePrefixForURI( element, "http://www.w3.org/2001/XMLSchema-instance", "xsi" );

                attr = document.createAttributeNS( QName.QNAME_XSISCHEMALOCATION.getNamespaceURI(),
                           xsiPrefix + ":" + QName.QNAME_XSISCHEMALOCATION.getLocalPart() );

                // A new attribute starts with a single pair, for example urn:po po.xsd.
                attr.setValue( namespaceURI + " " + schemaLocation );

                rootElement.setAttributeNode( attr );
            }
            else
            {
                // Iterate through the xsi:schemaLocation attribute value to see
                // if there is a mapping for the namespace URI.

                boolean found = false;
                String s = attr.getValue();
                StringTokenizer st = new StringTokenizer( s, " " );

                while( st.hasMoreTokens() )
                {
                    s = st.nextToken();

                    if( s.equals( namespaceURI ) && st.hasMoreTokens() )
                    {
                        found = true;

                        // Fail if the existing mapping for the namespace does
                        // not match.

                        if( !( st.nextToken().equals( schemaLocation ) ) )
                        {
                            throw ExceptionFactory.constraintViolation( "Conflicts with existing xsi:schemaLocation ("
                                + schemaLocation + ")" );
                        }

                        break;
                    }
                }

                if( !found )
                {
                    // An unmapped namespace is appended as a new pair, keeping the existing pairs
                    // in order.
                    attr.setValue( attr.getValue() + " " + namespaceURI + " " + schemaLocation );
                }
            }
        }
    }


    /**
     * Sets xsi:type on the element to the type's qualified name. For a type USAddress in urn:po,
     * with po as the session prefix for that namespace, the result is po:USAddress, and xmlns:po
     * is declared if no prefix is bound yet.
     */
    private void setXSIType( Element element,
                             QName typeQName )
        throws RepositoryException
    {
        assert element != null;
        assert typeQName != null;

        // Qualify the type name with a prefix declared for its namespace
        // URI, declaring one if needed. A type without a namespace URI is
        // written unprefixed.

        String typeURI = typeQName.getNamespaceURI();

        String typeQualifiedName = typeQName.getLocalPart();

        if( typeURI.length() != 0 )
        {
            // The session's prefix for the URI is only the preferred name for a new declaration; a
            // different prefix already bound to the URI in the document is used instead.
            typeQualifiedName = getNamespacePrefixForURI( element, typeURI, getSession().getNamespacePrefix( typeURI ) )
                                + ":" + typeQualifiedName;
        }

        String xsiPrefix = getNamespacePrefixForURI( element, "http://www.w3.org/2001/XMLSchema-instance", "xsi" );

        Attr attr = ( element.getOwnerDocument() ).createAttributeNS( QName.QNAME_XSITYPE.getNamespaceURI(),
                        xsiPrefix + ":" + QName.QNAME_XSITYPE.getLocalPart() );

        attr.setValue( typeQualifiedName );

        element.setAttributeNode( attr );
    }

    private String getNodeTypeNamespaceForSchemaLocation( String schemaLocation )
    {
        assert schemaLocation != null;

        return getSession().getOracleRepository().getNodeTypeManager().getNodeTypeNamespaceForSchemaLocation( schemaLocation );
    }

    private NodeType getNodeTypeByQName( QName qname )
        throws RepositoryException
    {
        // Returns null instead of throwing for an unknown name, so callers can chain fallbacks;
        // other repository errors still propagate.
        assert qname != null;

        NodeType nt = null;

        try
        {
            nt = getSession().getOracleWorkspace().getOracleNodeTypeManager().getNodeType( qname );
        }
        catch( NoSuchNodeTypeException ex )
        {
            // Unknown node type: return null.
        }

        return nt;
    }


    protected CustomProperty constructCustomProperty( Document propertyDocument,
            byte state )
    {
        // Construction registers the DOM listeners and applies the state at once, so STATE_ADDED
        // or STATE_DIRTY marks this resource dirty immediately.
        assert m_Type == TYPE_FILE || m_Type == TYPE_FOLDER;

        return this.new CustomProperty( propertyDocument, state );
    }


    /**
     * Tracks one custom property as a DOM document whose root element names it, and keeps its
     * state in step with DOM edits. Any edit moves CLEAN to DIRTY, while ADDED stays ADDED.
     * Removing the root element moves the property to REMOVED and drops it from the outer map.
     */
    protected class CustomProperty
    {
        /**
         * STATE_UNKNOWN is only the field's default before the constructor's setState; the
         * constructor asserts one of the other four states.
         */
        protected static final byte STATE_UNKNOWN = 0;
        protected static final byte STATE_CLEAN = 1;
        protected static final byte STATE_DIRTY = 2;
        protected static final byte STATE_ADDED = 3;
        protected static final byte STATE_REMOVED = 4;

        private QName m_QName;
        private Document m_PropertyDocument;
        private byte m_State;

        private CustomProperty( Document propertyDocument,
                                byte state )
        {
            assert propertyDocument != null;
            assert propertyDocument.getDocumentElement() != null;
            assert state == STATE_CLEAN || state == STATE_DIRTY || state ==
                STATE_ADDED || state == STATE_REMOVED;

            String namespaceURI = propertyDocument.getDocumentElement().getNamespaceURI();
            String localPart = propertyDocument.getDocumentElement().getLocalName();

            // The property's name is the root element's namespace and local name, fixed at
            // construction.
            m_QName = new QName( namespaceURI, localPart );
            m_PropertyDocument = propertyDocument;
            setState( state );

            EventListener listener = new EventListener()
            {

                public void handleEvent( Event event )
                {
                    // Removing the document element removes the property.

                    if( event.getType().equals( "DOMNodeRemoved" ) )
                    {
                        // Only removing the root element itself removes the property; removing a
                        // deeper node counts as an ordinary edit.
                        Node domNode = ( Node )( event.getTarget() );

                        if( domNode.equals( m_PropertyDocument.getDocumentElement() ) )
                        {
                            setState( CustomProperty.STATE_REMOVED );
                        }
                    }

                    // Runs after the removal check, so a removed property stays REMOVED instead of
                    // turning DIRTY, and an ADDED property stays ADDED through edits.
                    if( getState() == CustomProperty.STATE_CLEAN )
                    {
                        setState( CustomProperty.STATE_DIRTY );
                    }
                }
            };

            EventTarget document = ( EventTarget )propertyDocument;

            document.addEventListener( "DOMNodeInserted", listener, true );
            document.addEventListener( "DOMNodeRemoved", listener, true );
            document.addEventListener( "DOMAttrModified", listener, true );
            document.addEventListener( "DOMCharacterDataModified", listener, true );
        }

        protected Document getPropertyDocument()
        {
            return m_PropertyDocument;
        }

        protected byte getState()
        {
            return m_State;
        }

        protected void setState( byte state )
        {
            // DIRTY, ADDED and REMOVED mark the whole resource dirty; CLEAN does not.
            if( state == STATE_DIRTY || state == STATE_ADDED || state ==
                    STATE_REMOVED )
            {
                m_ResourceState = RESOURCESTATE_DIRTY;

                // A removed property leaves the custom properties table;
                // unless it was only added, it is recorded as removed.

                if( state == STATE_REMOVED )
                {
                    // Requires the outer map to be loaded already, as it is for any property
                    // obtained through getCustomProperties or addCustomProperty.
                    m_CustomPropertiesByQName.remove( m_QName );

                    // Reads the old state before it is overwritten below. A property added and
                    // removed in the same session was never saved, so it is simply forgotten; any
                    // other property is listed for removal.
                    if( m_State != STATE_ADDED )
                    {
                        if( m_RemovedCustomProperties == null )
                        {
                            m_RemovedCustomProperties = new ArrayList();
                        }

                        m_RemovedCustomProperties.add( this );
                    }
                }
            }

            m_State = state;
        }

        protected QName getQName()
        {
            return m_QName;
        }
    }
}
