/*
 * Tests the node view of an XML file's content. Once a file has an XML MIME type, its document
 * sits under jcr:content/ojcr:xmlContent, with elements as child nodes, attributes as properties
 * and text in jcr:xmltext nodes. Editing those nodes and saving rewrites jcr:data, and setting new
 * jcr:data rebuilds the tree. A folder's content node holds custom properties in the same shape.
 * Other tests cover same-name indexes, list-typed text, protected namespaces, the single document
 * element and which children can be ordered.
 */
package ojcrtest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.jcr.InvalidItemStateException;
import javax.jcr.ItemExistsException;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.nodetype.ConstraintViolationException;

import org.junit.jupiter.api.Test;

/**
 * An XML file's content as a tree of nodes, and custom (WebDAV) properties.
 */
class XMLContentTest extends RepositoryFixture {

    @Test
    void editsXMLContentAsNodes() throws Exception {
        Session session = login("scott");
        Node content = file(session.getRootNode(), "a.xml", "text/xml",
            "<book id=\"b1\" lang=\"en\"><title>Old</title><author>Ann</author><author>Bob</author></book>");
        session.save();

        Node book = content.getNode("ojcr:xmlContent/book");
        assertEquals("en", book.getProperty("lang").getString());
        assertEquals(List.of("title", "author", "author"), ReadTest.names(book.getNodes()));
        // Same-name siblings are numbered from 1, so author[2] is the second author.
        assertEquals(2, book.getNode("author[2]").getIndex());
        Node text = book.getNode("title/jcr:xmltext");
        assertEquals("Old", text.getProperty("jcr:xmlcharacters").getString());

        text.setProperty("jcr:xmlcharacters", "New");
        book.setProperty("lang", "de");
        book.setProperty("year", "2020");
        // The id attribute and the second author go away. Removing the first author's text leaves
        // that element empty, written as <author/> below.
        book.getProperty("id").remove();
        book.getNode("author[2]").remove();
        book.getNode("author/jcr:xmltext").remove();
        book.addNode("note").addNode("jcr:xmltext").setProperty("jcr:xmlcharacters", "n");
        // Moves note ahead of title in the element's child order, and the rewritten XML keeps that
        // order.
        book.orderBefore("note", "title");
        session.save();

        String xml = login("alice").getRootNode().getProperty("a.xml/jcr:content/jcr:data").getString();
        // jcr:data is regenerated from the edited nodes: id is gone, lang comes before the new
        // year attribute, and note comes first.
        assertEquals("<book lang=\"de\" year=\"2020\"><note>n</note><title>New</title><author/></book>", xml);
        Node read = login("bob").getRootNode().getNode("a.xml/jcr:content/ojcr:xmlContent/book");
        assertEquals(List.of("note", "title", "author"), ReadTest.names(read.getNodes()));
        assertEquals("New", read.getProperty("title/jcr:xmltext/jcr:xmlcharacters").getString());
    }

    @Test
    void managesCustomProperties() throws Exception {
        Session session = login("scott");
        session.getWorkspace().getNamespaceRegistry().registerNamespace("my", "urn:my");
        Node content = session.getRootNode().addNode("f", "nt:folder").getNode("jcr:content");
        Node tag = content.addNode("my:tag");
        tag.setProperty("my:level", "1");
        tag.addNode("jcr:xmltext").setProperty("jcr:xmlcharacters", "red");
        session.save();

        Session alice = login("alice");
        Node read = alice.getRootNode().getNode("f/jcr:content");
        // The custom property my:tag is a child node of the folder's content, listed ahead of the
        // generated ojcr:links.
        assertEquals(List.of("my:tag", "ojcr:links"), ReadTest.names(read.getNodes()));
        assertEquals("1", read.getProperty("my:tag/my:level").getString());
        assertEquals("red", read.getProperty("my:tag/jcr:xmltext/jcr:xmlcharacters").getString());

        // The first session's tag node can still be edited after its save.
        tag.setProperty("my:level", "2");
        tag.addNode("my:note");
        session.save();
        Node edited = login("bob").getRootNode().getNode("f/jcr:content/my:tag");
        assertEquals("2", edited.getProperty("my:level").getString());
        assertTrue(edited.hasNode("my:note"));

        tag.remove();
        session.save();
        assertFalse(login("bob").getRootNode().hasNode("f/jcr:content/my:tag"));
    }

    @Test
    void indexesChildElementsNotDeeperOnes() throws Exception {
        Session session = login("scott");
        Node book = file(session.getRootNode(), "a.xml", "text/xml", "<book><part><title>X</title></part><title>Y</title></book>")
            .getNode("ojcr:xmlContent/book");

        Node title = book.getNode("title");
        assertEquals("Y", title.getProperty("jcr:xmltext/jcr:xmlcharacters").getString());
        // Indexing counts direct children only: the title inside part does not make this one
        // title[2].
        assertEquals(1, title.getIndex());
        assertEquals("/a.xml/jcr:content/ojcr:xmlContent/book/title", title.getPath());
        assertFalse(book.hasNode("title[2]"));
    }

    @Test
    void tellsTextNodesApart() throws Exception {
        Session session = login("scott");
        Node p = file(session.getRootNode(), "a.xml", "text/xml", "<p>x<b/>y</p>").getNode("ojcr:xmlContent/p");

        // The text nodes before and after <b/> are jcr:xmltext[1] and [2] and stay distinct, while
        // the same path resolves to the same node.
        assertFalse(p.getNode("jcr:xmltext[1]").isSame(p.getNode("jcr:xmltext[2]")));
        assertTrue(p.getNode("jcr:xmltext[2]").isSame(p.getNode("jcr:xmltext[2]")));
    }

    @Test
    void splitsAListTypedElementAtAnyWhitespace() throws Exception {
        Session session = login("scott");
        Node t = file(session.getRootNode(), "a.xml", "text/xml",
            "<doc xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
            + "<t xsi:type='xsd:NMTOKENS'>a\tb\nc</t></doc>").getNode("ojcr:xmlContent/doc/t");

        // The xsi:type NMTOKENS makes the text multi-valued, split at the tab and the newline
        // alike into a, b and c.
        Value[] tokens = t.getProperty("jcr:xmltext/jcr:xmlcharacters").getValues();
        assertEquals(List.of("a", "b", "c"), List.of(tokens[0].getString(), tokens[1].getString(), tokens[2].getString()));
    }

    @Test
    void newDataReplacesTheXMLContentRead() throws Exception {
        Session session = login("scott");
        Node content = file(session.getRootNode(), "a.xml", "text/xml", "<old/>");
        // This unsaved edit to <old/> is lost. Once new data is set the tree holds new, and the
        // saved data is exactly <new/>.
        content.getNode("ojcr:xmlContent/old").setProperty("id", "1");

        content.setProperty("jcr:data", stream("<new/>"));

        assertTrue(content.hasNode("ojcr:xmlContent/new"));
        session.save();
        assertEquals("<new/>", login("alice").getRootNode().getProperty("a.xml/jcr:content/jcr:data").getString());
    }

    @Test
    void refusesProtectedNamespaces() throws Exception {
        Session session = login("scott");
        Node content = file(session.getRootNode(), "a.xml", "text/xml", "<book/>");
        Node book = content.getNode("ojcr:xmlContent/book");

        // The jcr, nt and mix prefixes are refused for custom nodes, element names and attribute
        // names.
        assertThrows(ConstraintViolationException.class, () -> content.addNode("jcr:tag"));
        assertThrows(ConstraintViolationException.class, () -> book.addNode("nt:chapter"));
        assertThrows(ConstraintViolationException.class, () -> book.setProperty("mix:lang", "en"));
    }

    @Test
    void refusesADuplicateCustomProperty() throws Exception {
        Session session = login("scott");
        session.getWorkspace().getNamespaceRegistry().registerNamespace("my", "urn:my");
        session.getRootNode().addNode("f", "nt:folder").getNode("jcr:content").addNode("my:tag");
        session.save();

        Node content = login("scott").getRootNode().getNode("f/jcr:content");
        // A fresh session tries to add a custom property that already exists in the saved content.
        assertThrows(ItemExistsException.class, () -> content.addNode("my:tag"));
    }

    @Test
    void allowsOneDocumentElementInAnEmptyXMLFile() throws Exception {
        Session session = login("scott");
        Node content = session.getRootNode().addNode("new.xml", "nt:file").getNode("jcr:content");
        // Setting an XML MIME type on a file with no data gives an empty ojcr:xmlContent.
        content.setProperty("jcr:mimeType", "application/xml");
        Node xml = content.getNode("ojcr:xmlContent");
        assertFalse(xml.hasNodes());

        xml.addNode("doc").setProperty("id", "1");
        // A document has a single root element, so a second one is refused.
        assertThrows(ConstraintViolationException.class, () -> xml.addNode("other"));
        session.save();
        assertEquals("1", login("alice").getRootNode().getProperty("new.xml/jcr:content/ojcr:xmlContent/doc/id").getString());
    }

    @Test
    void ordersOnlyOrderableChildNodes() throws Exception {
        Session session = login("scott");
        Node folder = session.getRootNode().addNode("f", "nt:folder");
        folder.addNode("a", "nt:folder");
        folder.addNode("b", "nt:folder");

        // Children of a folder can't be ordered, unlike XML elements.
        assertThrows(UnsupportedRepositoryOperationException.class, () -> folder.orderBefore("b", "a"));
    }

    @Test
    void aRemovedElementIsNoLongerValid() throws Exception {
        Session session = login("scott");
        Node book = file(session.getRootNode(), "a.xml", "text/xml", "<book><title/></book>").getNode("ojcr:xmlContent/book");
        Node title = book.getNode("title");
        title.remove();

        // The node object of a removed element is invalid, so even getName throws.
        assertThrows(InvalidItemStateException.class, title::getName);
        assertFalse(book.hasNode("title"));
    }
}
