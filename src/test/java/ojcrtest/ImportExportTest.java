/*
 * Writes a saved subtree out as system-view or document-view XML, and reads such XML back in. The
 * session import leaves its nodes pending until save, while the workspace import is visible at
 * once to other logins. Trees are built by scott and mostly read back through fresh logins of
 * other accounts, so those assertions see only what was persisted. The tests also cover name
 * escaping, Base64 output of binary data, registering namespaces declared in imported XML,
 * refusing malformed input, and accepting IMPORT_UUID_CREATE_NEW as the only UUID behaviour.
 */
package ojcrtest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.NamespaceException;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Exporting in system view and document view, and importing into the session and the workspace.
 */
class ImportExportTest extends RepositoryFixture {

    @Test
    void exportsSystemAndDocumentView() throws Exception {
        Session session = login("scott");
        Node docs = session.getRootNode().addNode("docs", "nt:folder");
        // The jcr:content child can be fetched right after adding the nt:file, so it is created
        // together with the file.
        Node content = docs.addNode("a.txt", "nt:file").getNode("jcr:content");
        content.setProperty("jcr:data", stream("hello"));
        content.setProperty("jcr:mimeType", "text/plain");
        session.save();

        ByteArrayOutputStream system = new ByteArrayOutputStream();
        session.exportSystemView("/docs", system, false, false);
        String xml = system.toString(StandardCharsets.UTF_8);
        assertTrue(xml.contains("sv:name=\"a.txt\""), xml);
        assertTrue(xml.contains("aGVsbG8="), xml);

        ByteArrayOutputStream document = new ByteArrayOutputStream();
        // In document view each child node becomes an element named after it, so the file shows up
        // as an <a.txt element.
        session.exportDocumentView("/docs", document, true, false);
        assertTrue(document.toString(StandardCharsets.UTF_8).contains("<a.txt"), document.toString());

        ByteArrayOutputStream shallow = new ByteArrayOutputStream();
        // With noRecurse true, only /docs and its own properties are written, so no child name may
        // appear.
        session.exportSystemView("/docs", shallow, true, true);
        assertFalse(shallow.toString(StandardCharsets.UTF_8).contains("a.txt"), shallow.toString());
    }

    @Test
    void exportsNamesAndCharactersAsTheyAre() throws Exception {
        Session session = login("scott");
        // The stored XML has an attribute whose name already looks like an escape sequence, and
        // this test checks how each view writes it.
        Node content = file(session.getRootNode(), "a.xml", "text/xml", "<book a_x0020_b='1'/>");
        // The comment holds a supplementary character written as a surrogate pair; only the text
        // before it is asserted.
        content.setProperty("ojcr:comment", "smile \uD83D\uDE00");
        session.save();

        ByteArrayOutputStream system = new ByteArrayOutputStream();
        session.exportSystemView("/a.xml", system, true, false);
        String xml = system.toString(StandardCharsets.UTF_8);
        assertFalse(xml.contains("base64Binary"), xml);
        // System view carries names in sv:name attribute values, which need no escaping, so the
        // name appears unchanged.
        assertTrue(xml.contains("sv:name=\"a_x0020_b\""), xml);

        ByteArrayOutputStream document = new ByteArrayOutputStream();
        session.exportDocumentView("/a.xml", document, true, false);
        xml = document.toString(StandardCharsets.UTF_8);
        assertTrue(xml.contains("ojcr:comment=\"smile "), xml);
        // Document view turns names into XML names, so the underscore that starts "_x0020_" is
        // escaped itself: a_x0020_b becomes a_x005f_x0020_b, which keeps it from reading back as a
        // space.
        assertTrue(xml.contains("a_x005f_x0020_b=\"1\""), xml);
    }

    @Test
    void roundTripsThroughTheSession() throws Exception {
        Session session = login("scott");
        session.getRootNode().addNode("docs", "nt:folder");
        Node content = file(session.getRootNode().getNode("docs"), "a.xml", "text/xml", "<book><title>T</title></book>");
        content.setProperty("ojcr:author", "Ann");
        session.getRootNode().addNode("copy", "nt:folder");
        session.save();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        session.exportSystemView("/docs", out, true, false);
        // IMPORT_UUID_CREATE_NEW gives the copies fresh identifiers, so they do not clash with the
        // originals still under /docs.
        session.importXML("/copy", new ByteArrayInputStream(out.toByteArray()),
            ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
        session.save();

        Node read = login("alice").getRootNode().getNode("copy/docs/a.xml/jcr:content");
        assertEquals("Ann", read.getProperty("ojcr:author").getString());
        // The XML file's content is exposed as an ojcr:xmlContent subtree, where element text sits
        // in a jcr:xmltext child under jcr:xmlcharacters.
        assertEquals("T", read.getProperty("ojcr:xmlContent/book/title/jcr:xmltext/jcr:xmlcharacters").getString());
    }

    @Test
    void importsDocumentViewThroughAContentHandler() throws Exception {
        Session session = login("scott");
        session.getRootNode().addNode("docs", "nt:folder");
        file(session.getRootNode().getNode("docs"), "a.xml", "text/xml", "<book><title>T</title></book>");
        session.getRootNode().addNode("copy", "nt:folder");
        session.save();

        ContentHandler handler = session.getImportContentHandler("/copy", ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);
        // Alice's export drives scott's handler directly, so SAX events move between two sessions
        // without any intermediate bytes.
        login("alice").exportDocumentView("/docs", handler, false, false);
        // The handler writes into scott's session, so nothing is persisted until the save that
        // follows.
        assertTrue(session.hasPendingChanges());
        session.save();

        Node read = login("bob").getRootNode().getNode("copy/docs");
        // The expected order puts the imported folder's own jcr:content child ahead of the file
        // a.xml.
        assertEquals(List.of("jcr:content", "a.xml"), ReadTest.names(read.getNodes()));
        assertEquals("T", read.getProperty(
            "a.xml/jcr:content/ojcr:xmlContent/book/title/jcr:xmltext/jcr:xmlcharacters").getString());
    }

    @Test
    void importsAnIndentedSystemViewWithItsDeclaredTypes() throws Exception {
        Session session = login("scott");
        Node book = file(session.getRootNode(), "a.xml", "text/xml", "<book/>").getNode("ojcr:xmlContent/book");
        // The system view is indented, so the whitespace between elements must not become content,
        // and the declared Name and Binary types must be honoured.
        String xml = "<sv:node xmlns:sv='http://www.jcp.org/jcr/sv/1.0' xmlns:jcr='http://www.jcp.org/jcr/1.0'"
            + " xmlns:nt='http://www.jcp.org/jcr/nt/1.0' sv:name='note'>\n"
            + "  <sv:property sv:name='jcr:primaryType' sv:type='Name'><sv:value>nt:unstructured</sv:value></sv:property>\n"
            + "  <sv:property sv:name='data' sv:type='Binary'><sv:value>aGVsbG8=</sv:value></sv:property>\n"
            + "</sv:node>";

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser report sv: elements with their URIs, which the
        // import handler is given here.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(session.getImportContentHandler(book.getPath(), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW));
        reader.parse(new InputSource(new StringReader(xml)));

        // The file was never saved, so the check reads the imported child through the same
        // session's pending state.
        assertEquals("hello", book.getProperty("note/data").getString());
    }

    @Test
    void importsStraightIntoTheWorkspace() throws Exception {
        Session session = login("scott");
        session.getRootNode().addNode("pending", "nt:folder");
        String xml = "<docs xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:nt='http://www.jcp.org/jcr/nt/1.0' xmlns:my='urn:my' jcr:primaryType='nt:folder'>"
            + "<jcr:content><my:tag my:level='1'/></jcr:content>"
            + "<a.txt jcr:primaryType='nt:file'><jcr:content jcr:mimeType='text/plain' jcr:data='aGVsbG8='/></a.txt>"
            + "</docs>";
        session.getWorkspace().importXML("/", stream(xml), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);

        assertTrue(session.hasPendingChanges());
        Session alice = login("alice");
        assertFalse(alice.getRootNode().hasNode("pending"));
        // The my prefix declared in the imported XML is now known to another account's fresh
        // session.
        assertEquals("my", alice.getNamespacePrefix("urn:my"));
        Node read = alice.getRootNode().getNode("docs");
        assertEquals("hello", read.getProperty("a.txt/jcr:content/jcr:data").getString());
        assertEquals("text/plain", read.getProperty("a.txt/jcr:content/jcr:mimeType").getString());
        // A folder's jcr:content node can hold arbitrary imported elements and their attributes.
        assertEquals("1", read.getProperty("jcr:content/my:tag/my:level").getString());
    }

    @Test
    void mapsATakenPrefixForTheSessionOnly() throws Exception {
        Session session = login("scott");
        // The prefix my is taken globally, so XML that binds my to a different URI cannot reuse
        // it.
        session.getWorkspace().getNamespaceRegistry().registerNamespace("my", "urn:my");
        String xml = "<f xmlns:jcr='http://www.jcp.org/jcr/1.0' xmlns:my='urn:other'><jcr:content><my:tag/></jcr:content></f>";
        session.importXML("/", stream(xml), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW);

        String prefix = session.getNamespacePrefix("urn:other");
        // The session maps the imported URI to some other prefix and uses it in the node name
        // checked next.
        assertNotEquals("my", prefix);
        assertTrue(session.getRootNode().hasNode("f/jcr:content/" + prefix + ":tag"));
        // The new mapping belongs to scott's session only, so alice cannot resolve that URI.
        assertThrows(NamespaceException.class, () -> login("alice").getNamespacePrefix("urn:other"));
    }

    @Test
    void refusesMalformedXML() throws Exception {
        Session session = login("scott");
        // The jcr:content element is never closed, so parsing fails partway through.
        String xml = "<docs xmlns:jcr='http://www.jcp.org/jcr/1.0'><jcr:content></docs>";

        assertThrows(RepositoryException.class,
            () -> session.importXML("/", stream(xml), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW));
        assertThrows(RepositoryException.class,
            () -> session.getWorkspace().importXML("/", stream(xml), ImportUUIDBehavior.IMPORT_UUID_CREATE_NEW));
        // Neither failed import leaves docs behind for another account to see.
        assertFalse(login("alice").getRootNode().hasNode("docs"));
    }

    @Test
    void acceptsOnlyNewUUIDs() throws Exception {
        Session session = login("scott");

        // Any UUID behaviour other than creating new identifiers is refused, both for the content
        // handler and for the workspace import.
        assertThrows(UnsupportedRepositoryOperationException.class,
            () -> session.getImportContentHandler("/", ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW));
        assertThrows(UnsupportedRepositoryOperationException.class, () -> session.getWorkspace()
            .importXML("/", stream("<docs/>"), ImportUUIDBehavior.IMPORT_UUID_COLLISION_REPLACE_EXISTING));
    }
}
