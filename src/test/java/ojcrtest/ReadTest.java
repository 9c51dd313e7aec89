/*
 * Read-only tests on the repository that the inherited fixture builds fresh for each test. They
 * log in, reach the root, nodes and properties by absolute path, relative path and UUID, and check
 * the exceptions for missing items. The two names helpers collect child and property names in
 * iteration order, and WriteTest and XMLContentTest reuse them. The only write builds a small /a/b
 * tree that the lookups then walk.
 */
package ojcrtest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.Session;

import org.junit.jupiter.api.Test;

/**
 * Finding items by path and UUID, and iterating child nodes and properties.
 */
class ReadTest extends RepositoryFixture {

    /**
     * The root has an empty name and depth zero, is an nt:folder, and has no parent, so getParent
     * throws ItemNotFoundException instead of returning null.
     */
    @Test
    void readsTheRootNode() throws Exception {
        Session session = login("scott");
        Node root = session.getRootNode();

        assertEquals("/", root.getPath());
        assertEquals("", root.getName());
        assertEquals(0, root.getDepth());
        assertEquals("nt:folder", root.getProperty("jcr:primaryType").getString());
        assertTrue(root.isSame(session.getNodeByUUID(root.getUUID())));
        assertThrows(ItemNotFoundException.class, root::getParent);
    }

    @Test
    void iteratesTheRootsChildrenAndProperties() throws Exception {
        Node root = login("scott").getRootNode();

        assertEquals(List.of("jcr:content"), names(root.getNodes()));
        // The pattern is a union split at '|' with '*' as a wildcard. 'jcr:p*' matches
        // jcr:primaryType and 'jcr:uuid' matches exactly, so these two names come back in this
        // order.
        assertEquals(List.of("jcr:primaryType", "jcr:uuid"), names(root.getProperties("jcr:p*|jcr:uuid")));
        assertTrue(root.getNode("jcr:content").isNodeType("nt:resource"));
    }

    @Test
    void findsItemsByPathAndUUID() throws Exception {
        Session session = login("scott");
        // Each new nt:folder gets a jcr:content child, which is why /a/b/jcr:content exists after
        // save though the test never adds it.
        Node folder = session.getRootNode().addNode("a", "nt:folder").addNode("b", "nt:folder");
        session.save();

        assertTrue(session.itemExists("/a/b/jcr:content"));
        assertFalse(session.itemExists("/a/c"));
        Node found = (Node) session.getItem("/a/b");
        assertTrue(found.isSame(folder));
        assertEquals("/a", found.getAncestor(1).getPath());
        assertTrue(session.getNodeByUUID(found.getUUID()).isSame(folder));
        // The relative path resolves step by step: a, '.' stays at a, then b, '..' back to a, then
        // b again, ending at /a/b.
        assertEquals("/a/b", session.getRootNode().getNode("a/./b/../b").getPath());
        Property uuid = found.getNode("jcr:content").getProperty("jcr:uuid");
        assertEquals("/a/b/jcr:content", session.getNodeByUUID(uuid.getString()).getPath());
        assertThrows(PathNotFoundException.class, () -> session.getRootNode().getNode("a/c"));
        assertThrows(PathNotFoundException.class, () -> session.getRootNode().getProperty("a/jcr:nothing"));
    }

    /**
     * Drains the iterator once and keeps its order. The iterator is spent afterwards, so each call
     * needs a fresh one.
     */
    static List<String> names(NodeIterator nodes) throws Exception {
        List<String> names = new ArrayList<>();
        while (nodes.hasNext()) {
            names.add(nodes.nextNode().getName());
        }
        return names;
    }

    static List<String> names(PropertyIterator properties) throws Exception {
        List<String> names = new ArrayList<>();
        while (properties.hasNext()) {
            names.add(properties.nextProperty().getName());
        }
        return names;
    }
}
