/*
 * Tests the workspace namespace registry, where registrations are persistent and seen by later
 * sessions. It also tests session-local prefix remapping, which affects only the session that made
 * it.
 */
package ojcrtest;

import static org.junit.jupiter.api.Assertions.*;

import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;

/**
 * The persistent namespace registry and session remappings.
 */
class NamespaceTest extends RepositoryFixture {

    @Test
    void registersAndUnregistersANamespace() throws Exception {
        Session session = login("scott");
        NamespaceRegistry registry = session.getWorkspace().getNamespaceRegistry();

        registry.registerNamespace("ex", "http://example.com/ns");
        assertEquals("http://example.com/ns", registry.getURI("ex"));
        // A fresh login by another account already resolves the new URI, showing the registry is
        // shared and not per session.
        assertEquals("ex", login("alice").getNamespacePrefix("http://example.com/ns"));

        registry.unregisterNamespace("ex");
        // Once unregistered, the prefix is unknown again.
        assertThrows(NamespaceException.class, () -> registry.getURI("ex"));
    }

    @Test
    void builtInNamespacesAndXmlPrefixesAreRefused() throws Exception {
        NamespaceRegistry registry = login("scott").getWorkspace().getNamespaceRegistry();

        // A built-in URI cannot be bound to another prefix, a prefix starting with xml is refused,
        // a built-in prefix cannot be removed, and removing a prefix that was never registered
        // fails as well.
        assertThrows(NamespaceException.class, () -> registry.registerNamespace("j", "http://www.jcp.org/jcr/1.0"));
        assertThrows(NamespaceException.class, () -> registry.registerNamespace("xmlx", "http://example.com/x"));
        assertThrows(NamespaceException.class, () -> registry.unregisterNamespace("jcr"));
        assertThrows(NamespaceException.class, () -> registry.unregisterNamespace("unknown"));
    }

    @Test
    void remapsAPrefixForOneSession() throws Exception {
        Session session = login("scott");
        session.setNamespacePrefix("my", "http://example.com/mine");

        assertEquals("http://example.com/mine", session.getNamespaceURI("my"));
        assertEquals("my", session.getNamespacePrefix("http://example.com/mine"));
        // Alice's session does not see scott's remapping.
        assertThrows(NamespaceException.class, () -> login("alice").getNamespaceURI("my"));
        // A session may not rebind a built-in prefix such as nt to another URI.
        assertThrows(NamespaceException.class, () -> session.setNamespacePrefix("nt", "http://example.com/nt"));
    }
}
