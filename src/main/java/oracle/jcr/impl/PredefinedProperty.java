/*
 * Exposes fixed metadata of a repository resource as read-only JCR properties, one instance per
 * byte identifier. The identifier indexes PROPERTY_QNAMES to give the property name, and switch
 * statements use it to pick the Resource getter that supplies the value, the reported JCR type,
 * and whether the parent is the resource's hierarchy node or its content node. Most accessors call
 * verifyValid first, which treats a null getter result as a removed property.
 * PROPERTY_IDS_BY_QNAME is the reverse lookup from name to identifier, filled once from the array.
 */
package oracle.jcr.impl;

import java.util.HashMap;

import javax.jcr.AccessDeniedException;
import javax.jcr.InvalidItemStateException;
import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;

import oracle.jcr.spi.Resource;

public class PredefinedProperty extends OracleProperty {  
  
  /* Identifiers for predefined properties. Zero is used as an "unknown" identifier, 
     valid identifiers start at one.
  */
  protected static final byte ID_UNKNOWN = 0;

  /**
   * Each identifier is also the index of its name in PROPERTY_QNAMES, so values and array order
   * must stay in step; for example, ID_JCRDATA = 4 selects the jcr "data" entry at index 4.
   */
  protected static final byte ID_JCRCREATED = 1;
  protected static final byte ID_JCRENCODING = 2;
  protected static final byte ID_JCRMIMETYPE = 3;
  protected static final byte ID_JCRDATA = 4;
  protected static final byte ID_JCRLASTMODIFIED = 5;
  protected static final byte ID_OJCROWNER = 6;
  protected static final byte ID_OJCRCREATOR = 7;
  protected static final byte ID_OJCRLASTMODIFIER = 8;
  protected static final byte ID_OJCRAUTHOR = 9;
  protected static final byte ID_OJCRCOMMENT = 10;
  protected static final byte ID_OJCRDISPLAYNAME = 11;
  protected static final byte ID_OJCRLANGUAGE = 12;
  protected static final byte ID_OJCRLINKTYPE = 13;
  protected static final byte ID_OJCRLINKSOURCE = 14;
  protected static final byte ID_OJCRLINKTARGET = 15;
  protected static final byte ID_OJCRLINKNAME = 16;
  protected static final byte ID_JCRCONTENT = 17;
  
  /**
   * QName array to map Property Ids to QNames. Attention: this array must be in the
   * same order like the property identifiers.
   */
  private static final QName[] PROPERTY_QNAMES = new QName[] {
    null,
    new QName( "http://www.jcp.org/jcr/1.0", "created" ),
    new QName( "http://www.jcp.org/jcr/1.0", "encoding" ),
    new QName( "http://www.jcp.org/jcr/1.0", "mimeType" ),
    new QName( "http://www.jcp.org/jcr/1.0", "data" ),
    new QName( "http://www.jcp.org/jcr/1.0", "lastModified" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "owner" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "creator" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "lastModifier" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "author" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "comment" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "displayName" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "language" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "linkType" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "linkSource" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "linkTarget" ),
    new QName( "http://xmlns.oracle.com/jcr/1.0", "linkName" ),
    new QName( "http://www.jcp.org/jcr/1.0", "content")
    };
  
    /**
     * Map QName to Id.
     */
  protected static final HashMap PROPERTY_IDS_BY_QNAME = new HashMap();
  static {
    // The loop starts at 1 to skip the null slot that belongs to ID_UNKNOWN, and it maps each name
    // to a boxed Byte equal to its index, so the "created" name maps to 1.
    for (int i = 1; i < PROPERTY_QNAMES.length; ++i) {
      PROPERTY_IDS_BY_QNAME.put( PROPERTY_QNAMES[i], new Byte((byte)i) );
    }
  }

  /**
   * Fixed at construction and used by every switch below; identifiers 13 to 16 have no case in
   * this class's getParent, getItemPath, getValue or getType, so they reach the default branch
   * there.
   */
  private final byte m_ID;
  
  /**
   * Constructor for a predefined property of the resource with the given UUID.
   */
  protected PredefinedProperty( OracleSessionImpl session,
                                String resourceUUID,
                                byte id) {
    super( session, resourceUUID );
    // Only checked when assertions are enabled; with ID_UNKNOWN, getQName would return the null at
    // index 0.
    assert( id != ID_UNKNOWN );
    m_ID = id;        
  }
  
  public Node getParent( )
     throws ItemNotFoundException, AccessDeniedException, RepositoryException {

    verifyValid();
    Node node;
    // jcr:created and jcr:content hang directly off the resource's hierarchy node, while the other
    // metadata belongs to a content node created for the same resource.
    switch ( m_ID ) {
      case ID_JCRCREATED :
      case ID_JCRCONTENT :
        node = createHierarchyNode( getResource() );
        break;
      case ID_JCRENCODING :
      case ID_JCRMIMETYPE :
      case ID_JCRDATA :
      case ID_JCRLASTMODIFIED :
      case ID_OJCROWNER :
      case ID_OJCRCREATOR :
      case ID_OJCRLASTMODIFIER :
      case ID_OJCRAUTHOR :
      case ID_OJCRCOMMENT :
      case ID_OJCRDISPLAYNAME :
      case ID_OJCRLANGUAGE :
        node = createContentNode( getResource() );
        break;
      default:
        throw new IllegalStateException( "Unexpected property ID: " + m_ID );
    }
    return node;
  }

  public boolean isSame( Item otherItem )
      throws RepositoryException {
    
    verifyValid();
    // Identity is the pair of resource UUID and identifier; the session and the parent node are
    // not compared, and a subclass instance with the same pair also passes this test.
    return otherItem != null &&
           otherItem instanceof PredefinedProperty &&
           ((PredefinedProperty)otherItem).getResourceUUID().equals( getResourceUUID() ) &&
           ((PredefinedProperty)otherItem).m_ID == m_ID;
  }

  public String toString() {
    // Joins session ID, resource UUID and the numeric identifier, so jcr:mimeType shows as its
    // UUID followed by ":3".
    return "PredefinedProperty-" + getOracleSession().getSessionID() +
           ":" + getResourceUUID() + ":" + m_ID;
  }

  /**
   * After the base check, the property counts as removed when the Resource getter matching its
   * identifier returns null.
   */
  protected void verifyValid()
      throws InvalidItemStateException {
    
    super.verifyValid();
    try {
      Resource resource = getResource();
      boolean valid = true;
      switch ( m_ID ) {
        case ID_JCRCREATED : valid = resource.getCreationDate() != null; break;
        case ID_JCRENCODING : valid = resource.getCharacterSet() != null; break;
        case ID_JCRMIMETYPE : valid = resource.getContentType() != null; break;
        // jcr:data has no getter check, so it stays valid whenever the base check passes;
        // identifiers without a case, such as the link ones, likewise keep valid true.
        case ID_JCRDATA : break;
        case ID_JCRLASTMODIFIED : valid = resource.getLastModificationDate() != null; break;
        case ID_OJCROWNER : valid = resource.getOwner() != null; break;
        case ID_OJCRCREATOR : valid = resource.getCreator() != null; break;
        case ID_OJCRLASTMODIFIER : valid = resource.getLastModifier() != null; break;
        case ID_OJCRAUTHOR : valid = resource.getAuthor() != null; break;
        case ID_OJCRCOMMENT : valid = resource.getComment() != null; break;
        case ID_OJCRDISPLAYNAME : valid = resource.getDisplayName() != null; break;
        case ID_OJCRLANGUAGE : valid = resource.getContentLanguage() != null; break;
        case ID_JCRCONTENT : valid = resource.getTarget() != null; break;
      }
      if ( !valid ) {
        // The message names the property by resolving its QName through the session.
        throw ExceptionFactory.invalidItemState(
                  "Property was removed: " + getQName().getName( getOracleSession() )
        );
      }
    } catch ( InvalidItemStateException e ) {
      // InvalidItemStateException is itself a RepositoryException, so it must be caught first and
      // rethrown unchanged; otherwise the next clause would wrap it a second time.
      throw e;
    } catch ( RepositoryException e ) {
      // Any other failure while reading the resource is turned into an invalid-state error, so
      // callers of verifyValid see only InvalidItemStateException.
      throw ExceptionFactory.invalidItemState( e );
    }
  }
  
  /**
   * Follows the same parent split as getParent but builds the path without calling verifyValid;
   * the trailing 1 is the same-name index of the single property.
   */
  protected Path getItemPath()
      throws RepositoryException {
    
    Path path;
    Resource resource = getResource();
    switch ( m_ID ) {
      case ID_JCRCREATED :
      case ID_JCRCONTENT :
        path = Path.createAbsolutePath( resource.getPath(), PROPERTY_QNAMES[ m_ID ], 1 );
        break;
      case ID_JCRENCODING :
      case ID_JCRMIMETYPE :
      case ID_JCRDATA :
      case ID_JCRLASTMODIFIED :
      case ID_OJCROWNER :
      case ID_OJCRCREATOR :
      case ID_OJCRLASTMODIFIER :
      case ID_OJCRAUTHOR :
      case ID_OJCRCOMMENT :
      case ID_OJCRDISPLAYNAME :
      case ID_OJCRLANGUAGE :
        // The path is formed under the content node's own item path rather than the resource path.
        path = Path.createAbsolutePath( createContentNode( resource ).getItemPath(), PROPERTY_QNAMES[ m_ID ], 1 );
        break;
      default:
        throw new IllegalStateException( "Unexpected property ID: " + m_ID );
    }
    return path;
  }

  public QName getQName()
      throws RepositoryException {

    // Reads the array directly with no validity check, so it still answers for a removed property.
    return PROPERTY_QNAMES[ m_ID ]; 
  }
  
  public Value getValue()
      throws ValueFormatException, RepositoryException {
    
    verifyValid();
    Value value;
    Resource resource = getResource();
    OracleValueFactory vf = (OracleValueFactory)getOracleSession().getValueFactory();
    switch ( m_ID ) {
      case ID_JCRCREATED : value = vf.createValue( resource.getCreationDate() ); break;
      case ID_JCRENCODING : value = vf.createValue( resource.getCharacterSet() ); break;
      case ID_JCRMIMETYPE : value = vf.createValue( resource.getContentType() ); break;
      // jcr:data is not read here; the binary value is built from the resource UUID and its
      // character set.
      case ID_JCRDATA : value = new BinaryValue( vf, resource.getUUID(), resource.getCharacterSet() ); break;
      case ID_JCRLASTMODIFIED : value = vf.createValue( resource.getLastModificationDate() ); break;
      case ID_OJCROWNER : value = vf.createValue( resource.getOwner() ); break;
      case ID_OJCRCREATOR : value = vf.createValue( resource.getCreator() ); break;
      case ID_OJCRLASTMODIFIER : value = vf.createValue( resource.getLastModifier() ); break;
      case ID_OJCRAUTHOR : value = vf.createValue( resource.getAuthor() ); break;
      case ID_OJCRCOMMENT : value = vf.createValue( resource.getComment() ); break;
      case ID_OJCRDISPLAYNAME : value = vf.createValue( resource.getDisplayName() ); break;
      case ID_OJCRLANGUAGE : value = vf.createValue( resource.getContentLanguage() ); break;
      // jcr:content takes the resource target as its value, which getType reports as STRING.
      case ID_JCRCONTENT : value = vf.createValue( resource.getTarget() ); break;
      default:
        throw new IllegalStateException( "Unexpected property ID: " + m_ID );
    }
    return value;
  }

  public long getLength() throws ValueFormatException, RepositoryException {
    verifyValid();
    long length = 0;
    // jcr:data reports the stored content size; every other property reports the character count
    // of its value's string form, so a mime type of "text/plain" gives 10.
    if ( m_ID == ID_JCRDATA ) {
      length = getResource().getContentSize();
    } else {
      length = getValue().getString().length();
    }
    return length;
  }

  /**
   * The types here must match the kinds of value that getValue creates for the same identifier.
   */
  public int getType()
      throws RepositoryException {
    
    verifyValid();
    int type;
    switch ( m_ID ) {
      case ID_JCRENCODING :
      case ID_JCRMIMETYPE :
      case ID_OJCROWNER :
      case ID_OJCRCREATOR :
      case ID_OJCRLASTMODIFIER :
      case ID_OJCRAUTHOR :
      case ID_OJCRCOMMENT :
      case ID_OJCRDISPLAYNAME :
      case ID_OJCRLANGUAGE :
      case ID_JCRCONTENT :
        type = PropertyType.STRING; break;
      case ID_JCRDATA :
        type = PropertyType.BINARY; break;
      case ID_JCRCREATED :
      case ID_JCRLASTMODIFIED :
        type = PropertyType.DATE; break;
      default:
        throw new IllegalStateException( "Unexpected property ID: " + m_ID );
    }
    return type;
  }

  /**
   * Every predefined property is single-valued.
   */
  public Boolean isMultiple() throws RepositoryException {
    return Boolean.FALSE;
  }

  /**
   * Lets subclasses switch on the identifier while m_ID stays private.
   */
  protected byte getID() {
    return m_ID;
  }
}
