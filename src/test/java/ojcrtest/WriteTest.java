/*
 * Write-path tests. Each builds folders, files or links through one session, saves, then reads
 * back through another account's session to show the data reached the repository. They cover
 * creating and converting values, transient changes and refresh, removal, moves and copies in the
 * session and in the workspace, symbolic links and folder links, access between accounts, and the
 * exceptions for bad names, bad types and stale items. They reuse ReadTest.names and the fixture's
 * stream helper.
 */
package ojcrtest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.ValueFormatException;
import javax.jcr.Workspace;
import javax.jcr.nodetype.ConstraintViolationException;

import org.junit.jupiter.api.Test;

/**
 * Creating, changing, saving, removing, moving and copying hierarchy nodes and their content.
 */
class WriteTest extends RepositoryFixture {

    @Test
    void createsFoldersFilesAndSymbolicLinks() throws Exception {
        Session session = login("scott");
        Node folder = session.getRootNode().addNode("docs", "nt:folder");
        Node file = folder.addNode("a.txt", "nt:file");
        file.getNode("jcr:content").setProperty("jcr:data", stream("hello"));
        // A symbolic link stores its target path in its jcr:content property.
        folder.addNode("link", "ojcr:symbolicLink").setProperty("jcr:content", "/docs/a.txt");
        session.save();

        Node root = login("alice").getRootNode();
        // Compared as a set, so child order is not checked. The folder's own jcr:content is listed
        // beside the file and the link.
        assertEquals(Set.of("jcr:content", "a.txt", "link"), new HashSet<>(ReadTest.names(root.getNode("docs").getNodes())));
        assertTrue(root.getNode("docs/a.txt").isNodeType("nt:file"));
        assertEquals("/docs/a.txt", root.getProperty("docs/link/jcr:content").getString());
    }

    @Test
    void writesAndReadsFileContentAndMetadata() throws Exception {
        Session session = login("scott");
        Node content = session.getRootNode().addNode("a.txt", "nt:file").getNode("jcr:content");
        // A fixed +05:00 zone is used, and the comparison below is of milliseconds, not of
        // wall-clock fields.
        Calendar modified = Calendar.getInstance(TimeZone.getTimeZone("GMT+05:00"));
        modified.set(2020, Calendar.MARCH, 4, 5, 6, 7);
        content.setProperty("jcr:data", stream("hello"));
        content.setProperty("jcr:mimeType", "text/plain");
        // Saved in two steps: the data and MIME type first, then the encoding, timestamp and ojcr
        // properties on the node that is now saved.
        session.save();
        content.setProperty("jcr:encoding", "UTF-8");
        content.setProperty("jcr:lastModified", modified);
        content.setProperty("ojcr:author", "Ann");
        content.setProperty("ojcr:displayName", "A");
        session.save();

        Node read = login("alice").getRootNode().getNode("a.txt/jcr:content");
        assertEquals("hello", read.getProperty("jcr:data").getString());
        // getLength is the byte count of the UTF-8 stream: 5 for "hello".
        assertEquals(5, read.getProperty("jcr:data").getLength());
        assertEquals("text/plain", read.getProperty("jcr:mimeType").getString());
        assertEquals("UTF-8", read.getProperty("jcr:encoding").getString());
        assertEquals(modified.getTimeInMillis(), read.getProperty("jcr:lastModified").getDate().getTimeInMillis());
        assertEquals("Ann", read.getProperty("ojcr:author").getString());
        // The test never sets ojcr:creator. It holds the saving account's upper-cased ID, and
        // jcr:created on the file node is a DATE.
        assertEquals("SCOTT", read.getProperty("ojcr:creator").getString());
        assertEquals(PropertyType.DATE, read.getParent().getProperty("jcr:created").getType());
    }

    @Test
    void createsValuesOfEachType() throws Exception {
        Session session = login("scott");
        ValueFactory factory = session.getValueFactory();

        assertEquals(42L, factory.createValue("42", PropertyType.LONG).getLong());
        assertEquals(1.5, factory.createValue("1.5", PropertyType.DOUBLE).getDouble());
        assertTrue(factory.createValue("true", PropertyType.BOOLEAN).getBoolean());
        Value date = factory.createValue("2020-03-04T05:06:07.000Z", PropertyType.DATE);
        // Round-trips a DATE: parse the ISO string, build a new value from the resulting Calendar,
        // and expect the same string back with milliseconds and Z.
        assertEquals("2020-03-04T05:06:07.000Z", factory.createValue(date.getDate()).getString());
        assertEquals("nt:file", factory.createValue("nt:file", PropertyType.NAME).getString());
        assertEquals("/a/b", factory.createValue("/a/b", PropertyType.PATH).getString());
        assertEquals("bin", factory.createValue("bin", PropertyType.BINARY).getString());
        Node root = session.getRootNode();
        // A value made from a node has type REFERENCE, and its string is the node's UUID.
        Value reference = factory.createValue(root);
        assertEquals(PropertyType.REFERENCE, reference.getType());
        assertEquals(root.getUUID(), reference.getString());

        assertThrows(ValueFormatException.class, () -> factory.createValue("x", PropertyType.LONG));
        assertThrows(ValueFormatException.class, () -> factory.createValue("3rd of May", PropertyType.DATE));
        // A name may not contain '[', and '*' is not a valid path step.
        assertThrows(ValueFormatException.class, () -> factory.createValue("a/[b", PropertyType.NAME));
        assertThrows(ValueFormatException.class, () -> factory.createValue("/a/*", PropertyType.PATH));
    }

    @Test
    void setsPropertiesThroughTheirValues() throws Exception {
        Session session = login("scott");
        Node content = session.getRootNode().addNode("a.txt", "nt:file").getNode("jcr:content");
        content.setProperty("ojcr:comment", "first");
        Property comment = content.getProperty("ojcr:comment");

        comment.setValue("second");
        // Replaces the binary content through a BINARY value made from a string.
        content.getProperty("jcr:data").setValue(session.getValueFactory().createValue("data", PropertyType.BINARY));
        session.save();

        Node read = login("alice").getRootNode().getNode("a.txt/jcr:content");
        assertEquals("second", read.getProperty("ojcr:comment").getString());
        assertEquals("data", read.getProperty("jcr:data").getString());
    }

    @Test
    void refreshOfAFolderKeepsTheChangesOutsideIt() throws Exception {
        Session session = login("scott");
        Node x = session.getRootNode().addNode("x", "nt:folder");
        Node y = session.getRootNode().addNode("y", "nt:folder");
        session.save();
        x.addNode("a", "nt:folder");
        y.addNode("b", "nt:folder");

        // Discards only the pending change under x. The new child of y survives, and the following
        // save writes it.
        x.refresh(false);
        session.save();

        assertFalse(session.itemExists("/x/a"));
        assertTrue(login("alice").itemExists("/y/b"));
    }

    @Test
    void savesRefreshesAndDiscards() throws Exception {
        Session session = login("scott");
        Node root = session.getRootNode();
        Node kept = root.addNode("kept", "nt:folder");
        assertTrue(session.hasPendingChanges());
        assertTrue(kept.isNew());
        // Saving at the root writes everything pending in the session, so no changes remain
        // afterwards.
        root.save();
        assertFalse(session.hasPendingChanges());

        root.addNode("dropped", "nt:folder");
        kept.getNode("jcr:content").setProperty("ojcr:comment", "changed");
        assertTrue(kept.getNode("jcr:content").isModified());
        // refresh(false) drops both the unsaved node and the property change. The saved /kept
        // remains, as another account's session confirms.
        session.refresh(false);

        assertFalse(session.hasPendingChanges());
        assertFalse(root.hasNode("dropped"));
        assertFalse(root.hasProperty("kept/jcr:content/ojcr:comment"));
        assertTrue(login("alice").getRootNode().hasNode("kept"));
    }

    @Test
    void removesNodesAndProperties() throws Exception {
        Session session = login("scott");
        Node folder = session.getRootNode().addNode("f", "nt:folder");
        folder.addNode("g", "nt:folder").addNode("a.txt", "nt:file");
        folder.getNode("jcr:content").setProperty("ojcr:comment", "c");
        session.save();

        folder.getNode("g").remove();
        folder.getProperty("jcr:content/ojcr:comment").remove();
        session.save();

        Node read = login("alice").getRootNode().getNode("f");
        assertFalse(read.hasNode("g"));
        assertFalse(read.hasProperty("jcr:content/ojcr:comment"));
        // jcr:created is protected and the root can't be removed, so both calls fail with
        // ConstraintViolationException.
        assertThrows(ConstraintViolationException.class, () -> read.getProperty("jcr:created").remove());
        assertThrows(ConstraintViolationException.class, () -> session.getRootNode().remove());
    }

    @Test
    void aNewChildTakesTheNameOfARemovedOne() throws Exception {
        Session session = login("scott");
        Node folder = session.getRootNode().addNode("f", "nt:folder");
        folder.addNode("a", "nt:folder");
        session.save();

        folder.getNode("a").remove();
        // The name freed by the remove can be reused before save, even with a different node type.
        folder.addNode("a", "nt:file");

        NodeIterator children = folder.getNodes();
        // The folder's own jcr:content comes first, then the new a, which is the nt:file and not
        // the removed folder.
        assertEquals("jcr:content", children.nextNode().getName());
        assertEquals("nt:file", children.nextNode().getPrimaryNodeType().getName());
    }

    @Test
    void movesWithinTheSession() throws Exception {
        Session session = login("scott");
        Node root = session.getRootNode();
        root.addNode("from", "nt:folder").addNode("a.txt", "nt:file");
        root.addNode("to", "nt:folder");
        session.save();

        // A session move is transient: the new path is visible at once but reaches other sessions
        // only after save.
        session.move("/from/a.txt", "/to/b.txt");
        assertEquals("/to/b.txt", root.getNode("to/b.txt").getPath());
        session.save();

        Node read = login("alice").getRootNode();
        assertTrue(read.hasNode("to/b.txt"));
        assertFalse(read.hasNode("from/a.txt"));
        // A node can't be moved beneath its own descendant.
        assertThrows(ConstraintViolationException.class, () -> session.move("/to/b.txt", "/to/b.txt/jcr:content/x"));
    }

    @Test
    void copiesMovesAndClonesInTheWorkspace() throws Exception {
        Session session = login("scott");
        Node root = session.getRootNode();
        root.addNode("a", "nt:folder").addNode("f.txt", "nt:file").getNode("jcr:content")
            .setProperty("jcr:data", stream("text"));
        session.save();
        Workspace workspace = session.getWorkspace();

        // Workspace operations act on saved state without session.save. This session sees their
        // results only after refresh(false).
        workspace.copy("/a", "/b");
        workspace.move("/a", "/c");
        // Clone is given an empty source workspace name and removeExisting true. The assertions
        // below show the node at /d.txt and gone from /c/f.txt.
        workspace.clone("", "/c/f.txt", "/d.txt", true);
        session.refresh(false);

        assertEquals("text", root.getProperty("b/f.txt/jcr:content/jcr:data").getString());
        assertFalse(root.hasNode("a"));
        assertTrue(root.hasNode("d.txt"));
        assertFalse(root.hasNode("c/f.txt"));
        // Copying onto an existing path fails with ItemExistsException, and copying from a missing
        // one fails with PathNotFoundException.
        assertThrows(ItemExistsException.class, () -> workspace.copy("/b", "/c"));
        assertThrows(PathNotFoundException.class, () -> workspace.copy("/nothing", "/e"));
    }

    @Test
    void symbolicLinksKeepTheirTarget() throws Exception {
        Session session = login("scott");
        Node link = session.getRootNode().addNode("link", "ojcr:symbolicLink");
        link.setProperty("jcr:content", "/target");
        session.save();

        Node read = (Node) session.getItem("/link");
        assertEquals("ojcr:symbolicLink", read.getPrimaryNodeType().getName());
        // Here the link's UUID is SL-/link, built from its path, and looking it up gives back the
        // same node.
        assertTrue(session.getNodeByUUID("SL-/link").isSame(read));
        assertFalse(read.hasNodes());
        // After save, the link's target can no longer be changed, though the link can still be
        // removed.
        assertThrows(ConstraintViolationException.class, () -> read.setProperty("jcr:content", "/other"));
        read.remove();
        session.save();
        assertFalse(login("alice").itemExists("/link"));
    }

    @Test
    void aSymbolicLinkNeedsATarget() throws Exception {
        Session session = login("scott");
        session.getRootNode().addNode("link", "ojcr:symbolicLink");

        // A link without a jcr:content target is refused at save, not at addNode.
        assertThrows(ConstraintViolationException.class, session::save);
    }

    @Test
    void folderLinksAndReferencesNameTheLinkingFolders() throws Exception {
        Session session = login("scott");
        Node folder = session.getRootNode().addNode("f", "nt:folder");
        Node file = folder.addNode("a.txt", "nt:file");
        session.save();

        // Saving a file in a folder creates a folder link under the file's content. Its type is
        // Hard, its name is the file's name, its source is the folder and its target is the file.
        Node link = file.getNode("jcr:content/ojcr:links/ojcr:folderLink");
        assertEquals("a.txt", link.getProperty("ojcr:linkName").getString());
        assertEquals("Hard", link.getProperty("ojcr:linkType").getString());
        assertTrue(link.getProperty("ojcr:linkSource").getNode().isSame(folder));
        assertTrue(link.getProperty("ojcr:linkTarget").getNode().isSame(file));
        // The file is referenced by the link's ojcr:linkTarget property, and the folder has at
        // least one reference as well.
        Property reference = file.getReferences().nextProperty();
        assertEquals("ojcr:linkTarget", reference.getName());
        assertTrue(folder.getReferences().hasNext());
    }

    @Test
    void anotherAccountSeesTheOwnersWorkButMayNotChangeIt() throws Exception {
        Session scott = login("scott");
        scott.getRootNode().addNode("mine", "nt:folder");
        scott.save();

        Session alice = login("alice");
        alice.getRootNode().getNode("mine").addNode("theirs", "nt:folder");
        // The other account can read the folder and call addNode, but the change is refused only
        // when it saves.
        assertThrows(javax.jcr.AccessDeniedException.class, alice::save);
    }

    @Test
    void namesThatExistAndMissingParentsAreRefused() throws Exception {
        Session session = login("scott");
        Node root = session.getRootNode();
        root.addNode("a", "nt:folder");

        assertThrows(ItemExistsException.class, () -> root.addNode("a", "nt:folder"));
        assertThrows(PathNotFoundException.class, () -> root.addNode("b/c", "nt:folder"));
        // A name in the jcr namespace, the nt:base type and the protected jcr:created are each
        // refused at once, before any save.
        assertThrows(ConstraintViolationException.class, () -> root.addNode("jcr:a", "nt:folder"));
        assertThrows(ConstraintViolationException.class, () -> root.addNode("n", "nt:base"));
        assertThrows(ConstraintViolationException.class, () -> root.setProperty("jcr:created", Calendar.getInstance()));
        session.save();
        Node a = root.getNode("a");

        Session other = login("scott");
        other.getRootNode().getNode("a").remove();
        other.save();
        a.addNode("b", "nt:folder");
        // Another session removed /a after this session loaded it, so saving a child under the
        // stale node fails with InvalidItemStateException.
        assertThrows(InvalidItemStateException.class, session::save);
    }
}
