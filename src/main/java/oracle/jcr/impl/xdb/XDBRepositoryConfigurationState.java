/*
 * Holds the serializable configuration state of a repository, mapping namespace prefixes to URIs
 * and XML schema locations to JCR node type namespaces. Every read and write locks one
 * synchronizer object. Getters hand back copies, so callers cannot change the internal maps. The
 * constructor seeds the standard namespaces through the same registerNamespace path that later
 * callers use.
 */
package oracle.jcr.impl.xdb;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
   A repository state bean.
*/

public class XDBRepositoryConfigurationState implements Serializable {

  /**
     A synchronization object guarding the state of this bean.
  */

  private final Boolean m_Synchronizer = new Boolean(false);

  /**
     A mapping of namespace prefixes to namespace URIs.
  */

  private HashMap m_NamespaceURIsByPrefix; /* <String, String> */

  /**
   * Maps a schema location to its JCR node type namespace. The value may be null, because
   * registerXMLSchema checks only the location.
   */
  private HashMap m_RegisteredXMLSchemas; /* <String, String> */

  public XDBRepositoryConfigurationState() {
    synchronized(m_Synchronizer) {
      m_NamespaceURIsByPrefix = new HashMap();
      m_RegisteredXMLSchemas = new HashMap();
      // The following bootstrap values are supplied with every
      // repository.
      registerNamespace("jcr", "http://www.jcp.org/jcr/1.0");
      registerNamespace("nt", "http://www.jcp.org/jcr/nt/1.0");
      registerNamespace("mix", "http://www.jcp.org/jcr/mix/1.0");
      registerNamespace("sv", "http://www.jcp.org/jcr/sv/1.0");
      registerNamespace("xml", "http://www.w3.org/XML/1998/namespace");
      registerNamespace("", "");
      registerNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
      registerNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
      registerNamespace("fn", "http://www.w3.org/2005/xpath-functions");
      registerNamespace("ojcr", "http://xmlns.oracle.com/jcr/1.0");
      registerNamespace("ora", "http://xmlns.oracle.com/xdb");
    }
  }

  /**
   * The copy is taken under the lock, so callers can iterate it while other threads register
   * namespaces.
   */
  public HashMap getNamespaceURIsByPrefix() {
    HashMap namespaces;
    synchronized(m_Synchronizer) {
      namespaces = 
        new HashMap(m_NamespaceURIsByPrefix);
    }
    return namespaces;
  }
  
  /**
   * Keeps each URI bound to at most one prefix. For example, registering "x" for the URI already
   * held by "jcr" removes "jcr" before adding "x". Registering an existing prefix with a new URI
   * simply overwrites it.
   */
  public void registerNamespace(String prefix, String uri) {
    synchronized(m_Synchronizer) {
      assert prefix != null;
      assert uri != null;
      // Drop any prefix already mapped to this URI
      for (Iterator iter = m_NamespaceURIsByPrefix.values().iterator(); 
           iter.hasNext(); )
        if (iter.next().equals(uri))
          iter.remove();
      m_NamespaceURIsByPrefix.put(prefix, uri);
    }
  }

  /**
   * Unknown prefixes are ignored, and bootstrap prefixes can be removed like any other.
   */
  public void unregisterNamespace(String prefix) {
    synchronized(m_Synchronizer) {
      m_NamespaceURIsByPrefix.remove(prefix);
    }
  }

  public HashMap getRegisteredXMLSchemas() {
    HashMap schemas;
    synchronized(m_Synchronizer) {
      schemas = new HashMap(m_RegisteredXMLSchemas);
    }
    return schemas;
  }  

  public void registerXMLSchema(String schemaLocation, 
                                String jcrNodeTypeNamespace) {
    synchronized(m_Synchronizer) {
      assert schemaLocation != null;
      // Registering an existing location replaces its namespace.
      m_RegisteredXMLSchemas.put(schemaLocation, jcrNodeTypeNamespace);
    }
  }
  
  public void unregisterXMLSchema(String schemaLocation) {
    synchronized(m_Synchronizer) {
      assert schemaLocation != null;
      // The return value is deliberately ignored
      m_RegisteredXMLSchemas.remove(schemaLocation);
    }
  }
}
