/*
 * Contract for one stored item of the repository. It reports its UUID, its type, its state and a
 * set of metadata such as owner, author, dates, content type and character set. It gives access to
 * binary or XML content and to custom properties held as DOM documents. It can create child
 * resources, unlink and relink itself, and map DOM elements to JCR node types. The byte constants
 * give the codes that getType, getResourceState, getLinkState and hasPermission use.
 */
package oracle.jcr.spi;

import java.io.BufferedInputStream;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;

import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.Path;
import oracle.jcr.impl.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract interface Resource
{
	/**
	 * Type codes returned by getType and passed to createResource. Each code group starts at 0 for
	 * unknown, and groups reuse the same numbers, so 1 means folder, clean or read depending on
	 * which method uses it.
	 */
	public static final byte TYPE_UNKNOWN = 0;
	 public static final byte TYPE_FOLDER = 1;
	 public static final byte TYPE_FILE = 2;
	 public static final byte TYPE_SYMBOLICLINK = 3;
	 /**
	  * Codes returned by getResourceState.
	  */
	 public static final byte RESOURCESTATE_UNKNOWN = 0;
	 public static final byte RESOURCESTATE_CLEAN = 1;
	 public static final byte RESOURCESTATE_DIRTY = 2;
	 /**
	  * Codes returned by getLinkState; they are separate from the resource state, so a resource
	  * carries both.
	  */
	 public static final byte LINKSTATE_UNKNOWN = 0;
	 public static final byte LINKSTATE_CLEAN = 1;
	 public static final byte LINKSTATE_LINKED = 2;
	 public static final byte LINKSTATE_UNLINKED = 3;
	 /**
	  * Codes passed as the action argument of hasPermission, checked against a given Path rather
	  * than only against the resource itself.
	  */
	 public static final byte ACTION_UNKNOWN = 0;
	 public static final byte ACTION_READ = 1;
	 public static final byte ACTION_CREATERESOURCE = 2;
	 public static final byte ACTION_UNLINKRESOURCE = 3;
	 public static final byte ACTION_ADDNODE = 4;
	 public static final byte ACTION_SETPROPERTY = 5;
	 public static final byte ACTION_REMOVEITEM = 6;

	   public abstract OracleSessionImpl getSession();

	   public abstract String getUUID();

	   public abstract byte getType();

	   public abstract byte getResourceState();

	   /**
	    * The action must be one of the ACTION_ codes; the path argument lets the check cover a
	    * location such as a node being added or removed.
	    */
	   public abstract boolean hasPermission(byte action, Path path)
	         throws RepositoryException;

	   /**
	    * Releases what the resource holds; later calls on a disposed instance are not defined
	    * here.
	    */
	   public abstract void dispose();

	   public abstract String getOwner()
	         throws RepositoryException;

	   public abstract void setOwner(String owner)
	         throws RepositoryException;

	   public abstract String getCreator()
	         throws RepositoryException;

	   public abstract Calendar getCreationDate()
	         throws RepositoryException;

	   public abstract String getLastModifier()
	         throws RepositoryException;

	   public abstract Calendar getLastModificationDate()
	         throws RepositoryException;

	   public abstract void setLastModificationDate(Calendar lastModificationDate)
	         throws RepositoryException;

	   public abstract String getAuthor()
	         throws RepositoryException;

	   public abstract void setAuthor(String author)
	         throws RepositoryException;

	   public abstract String getComment()
	         throws RepositoryException;

	   public abstract void setComment(String comment)
	         throws RepositoryException;

	   public abstract String getDisplayName()
	         throws RepositoryException;

	   public abstract void setDisplayName(String displayName)
	         throws RepositoryException;

	   public abstract String getContentType()
	         throws RepositoryException;

	   public abstract void setContentType(String contentType)
	         throws RepositoryException;

	   public abstract String getCharacterSet()
	         throws RepositoryException;

	   public abstract void setCharacterSet(String charset)
	         throws RepositoryException;

	   public abstract String getContentLanguage()
	         throws RepositoryException;

	   public abstract void setContentLanguage(String contentLanguage)
	         throws RepositoryException;

	   /**
	    * Returns a raw Collection of names; getCustomProperty looks up one of them by QName and
	    * returns the whole property as a DOM Document.
	    */
	   public abstract Collection getCustomPropertyNames()
	         throws RepositoryException;

	   public abstract Document getCustomProperty(QName qname)
	         throws RepositoryException;

	   /**
	    * Takes a whole Document and no separate name, unlike getCustomProperty, which needs a
	    * QName.
	    */
	   public abstract void addCustomProperty(Document property)
	         throws RepositoryException;

	   /**
	    * Content comes and goes as a BufferedInputStream; getContentSize reports its length as a
	    * long.
	    */
	   public abstract BufferedInputStream getContent()
	         throws RepositoryException;

	   public abstract void setContent(BufferedInputStream content)
	         throws RepositoryException;

	   public abstract long getContentSize()
	         throws RepositoryException;

	   public abstract boolean hasXMLContent()
	         throws RepositoryException;

	   /**
	    * hasXMLContent tells whether there is XML content to fetch as a DOM Document here.
	    */
	   public abstract Document getXMLContent()
	         throws RepositoryException;

	   public abstract String getTarget()
	         throws RepositoryException;

	   /**
	    * The target is given by UUID, the same key getResourceByUUID takes in PersistenceManager.
	    */
	   public abstract void setTarget(String uuid)
	         throws RepositoryException;

	   public abstract byte getLinkState();

	   /**
	    * Path and parent UUID each come in a plain and a persistent form, and only the plain path
	    * has a setter here.
	    */
	   public abstract Path getPath();

	   public abstract void setPath(Path path);

	   public abstract String getParentUUID();

	   public abstract Path getPersistentPath();

	   public abstract String getPersistentParentUUID();

	   public abstract List getFolderLinks()
	         throws RepositoryException;

	   /**
	    * resourceType is one of the TYPE_ codes, and the new resource is created under this one
	    * with the given name.
	    */
	   public abstract Resource createResource(byte resourceType, String name)
	         throws RepositoryException;

	   public abstract void unlinkResource()
	         throws RepositoryException;

	   /**
	    * Relinking takes a new name and the UUID of the new parent; SaveOperation has matching
	    * unlinkResource and relinkResource calls.
	    */
	   public abstract void relinkResource(String name, String parentUUID)
	         throws RepositoryException;

	   public abstract NodeType getDOMElementNodeType(Element element, NodeDefinition associatedNodeDefinition)
	         throws RepositoryException;

	   /**
	    * Works with getDOMElementNodeType; both take the NodeDefinition the element belongs to,
	    * and the setter also takes the associated JCR Node.
	    */
	   public abstract void setDOMElementNodeType(Element element, Node associatedNode, NodeType nodeType, NodeDefinition associatedNodeDefinition)
	         throws RepositoryException;
}
