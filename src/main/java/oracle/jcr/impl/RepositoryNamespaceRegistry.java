package oracle.jcr.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.NamespaceException;
import javax.jcr.RepositoryException;

/**
 * A snapshot of the repository's persistent namespace registry.
 */
public class RepositoryNamespaceRegistry {

    /**
     * Namespaces reserved for the implementation, in which no DOM item may
     * be written.
     */
    private static final String[] PROTECTED_NAMESPACE_URIS = {
        "http://www.jcp.org/jcr/1.0",
        "http://www.jcp.org/jcr/nt/1.0",
        "http://www.jcp.org/jcr/mix/1.0",
        "http://www.jcp.org/jcr/sv/1.0",
        "http://www.w3.org/2000/xmlns/",
        "http://www.w3.org/2001/XMLSchema-instance",
        "http://xmlns.oracle.com/jcr/1.0"
    };

    /**
     * The two maps are inverses of each other. They are built once in the constructor and never
     * modified afterwards.
     */
    private final HashMap m_NamespacePrefixesByURI;

    private final HashMap m_NamespaceURIsByPrefix;

    /**
     * Creates a registry.
     *
     * @param namespacePrefixesByURI The namespace prefixes by URI.
     */
    public RepositoryNamespaceRegistry(Map namespacePrefixesByURI) {
        // Copied so that later changes to the caller's map do not reach this snapshot.
        m_NamespacePrefixesByURI = new HashMap(namespacePrefixesByURI);
        m_NamespaceURIsByPrefix = new HashMap();
        for (Iterator iter = m_NamespacePrefixesByURI.entrySet().iterator();
             iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            // Prefixes are expected to be unique. If two URIs share one, the URI that prefix
            // resolves to depends on HashMap iteration order.
            m_NamespaceURIsByPrefix.put(entry.getValue(), entry.getKey());
        }
    }

    public String[] getNamespacePrefixes() {
        // Returns a new array on each call, in no particular order.
        return (String[]) m_NamespaceURIsByPrefix.keySet()
            .toArray(new String[0]);
    }

    public String[] getNamespaceURIs() {
        return (String[]) m_NamespacePrefixesByURI.keySet()
            .toArray(new String[0]);
    }

    /**
     * @throws NamespaceException if the prefix is not registered.
     */
    public String getNamespaceURI(String prefix)
        throws NamespaceException {
        String uri = (String) m_NamespaceURIsByPrefix.get(prefix);
        // A missing key and a null value both count as unregistered.
        if (uri == null) {
            throw ExceptionFactory.namespace("Unregistered namespace prefix: "
                                             + prefix);
        }
        return uri;
    }

    /**
     * @throws NamespaceException if the URI is not registered.
     */
    public String getNamespacePrefix(String uri)
        throws NamespaceException {
        String prefix = (String) m_NamespacePrefixesByURI.get(uri);
        if (prefix == null) {
            throw ExceptionFactory.namespace("Unregistered namespace URI: "
                                             + uri);
        }
        return prefix;
    }

    public boolean isRegisteredNamespacePrefix(String prefix) {
        return m_NamespaceURIsByPrefix.containsKey(prefix);
    }

    /**
     * Verifies that DOM items may be written in a namespace.
     *
     * @throws javax.jcr.nodetype.ConstraintViolationException if the
     * namespace is reserved for the implementation.
     */
    public static void verifyUnprotectedNamespace(String namespaceURI)
        throws RepositoryException {
        for (int i = 0; i < PROTECTED_NAMESPACE_URIS.length; i++) {
            // Exact string comparison, so a null URI never matches and passes.
            if (PROTECTED_NAMESPACE_URIS[i].equals(namespaceURI)) {
                throw ExceptionFactory.constraintViolation(
                    "Namespace " + namespaceURI + " is protected");
            }
        }
    }
}
