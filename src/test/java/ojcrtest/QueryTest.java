/*
 * Runs XPath queries through the workspace query manager against the saved tree built by tree(),
 * and compares the nodes or rows they return with expected paths. query() creates and executes one
 * statement, and paths() drains a node iterator in result order. sorted() sorts those paths, so
 * that queries with no order by clause are checked without depending on the order results come
 * back in. The tests cover type tests, path forms, predicates on children and properties,
 * jcr:like, full-text operators, ordering, nodes inside XML content and schema-derived types. They
 * also cover a lazy result that can be read once, and statements that are rejected.
 */
package ojcrtest;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PropertyType;
import javax.jcr.Session;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import oracle.jcr.nodetype.OracleNodeTypeManager;
import oracle.jcr.query.OracleQuery;
import oracle.jcr.query.OracleQueryResult;

import org.junit.jupiter.api.Test;

/**
 * XPath queries over folders, files and XML content, and their results as nodes and rows.
 */
class QueryTest extends RepositoryFixture {

    /**
     * This is the same URL as in NodeTypeTest, but the schema stored under it differs, so each
     * test stores its own text before registering it.
     */
    static final String SCHEMA_URL = "http://example.com/po.xsd";

    static final String SCHEMA =
        "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='http://example.com/po'"
        + " xmlns:po='http://example.com/po' elementFormDefault='qualified'>"
        + " <xs:element name='order' type='po:Order'/>"
        + " <xs:complexType name='Order'><xs:sequence>"
        + "  <xs:element name='item' type='xs:string' maxOccurs='unbounded'/>"
        + "  <xs:element name='note' minOccurs='0'/>"
        + " </xs:sequence></xs:complexType>"
        + "</xs:schema>";

    static final String BOOKS =
        "<catalog><book id='1'><title>Java</title></book>"
        + "<book id='2'><title>XQuery</title>in print</book></catalog>";

    /**
     * Logs in and saves the tree the tests query: /docs with a.txt (by Ann, with a comment of
     * quotes, an ampersand and a placeholder of SQLStatements.xml), b.txt (by Bob), a
     * symbolic link to a.txt and sub with c.txt (by Cy) and books.xml; /other with aXtxt.
     */
    Session tree() throws Exception {
        Session session = login("scott");
        Node root = session.getRootNode();
        Node docs = root.addNode("docs", "nt:folder");
        Node a = file(docs, "a.txt", "text/plain", "hello world");
        a.setProperty("ojcr:author", "Ann");
        a.setProperty("ojcr:comment", "it's #2# & \"so\"");
        file(docs, "b.txt", "text/plain", "hello hello again").setProperty("ojcr:author", "Bob");
        // The link is an nt:hierarchyNode but not an nt:file, so the file queries leave it out.
        docs.addNode("link", "ojcr:symbolicLink").setProperty("jcr:content", "/docs/a.txt");
        Node sub = docs.addNode("sub", "nt:folder");
        file(sub, "c.txt", "text/html", "nothing here").setProperty("ojcr:author", "Cy");
        file(sub, "books.xml", "text/xml", BOOKS);
        // The dot in a.txt is literal in name tests and jcr:like, so a name like aXtxt must never
        // match a.txt or 'text.plain'-style patterns.
        file(root.addNode("other", "nt:folder"), "aXtxt", "text/plain", "hello");
        session.save();
        return session;
    }

    /**
     * Statement errors surface as InvalidQueryException from this call, which the rejection tests
     * rely on.
     */
    static QueryResult query(Session session, String statement) throws Exception {
        return session.getWorkspace().getQueryManager().createQuery(statement, Query.XPATH).execute();
    }

    /** The paths of the nodes a query finds, in its order. */
    static List<String> paths(Session session, String statement) throws Exception {
        return paths(query(session, statement).getNodes());
    }

    static List<String> paths(NodeIterator nodes) throws Exception {
        List<String> paths = new ArrayList<>();
        while (nodes.hasNext()) {
            paths.add(nodes.nextNode().getPath());
        }
        return paths;
    }

    /** The paths a query finds, sorted, for queries without an order. */
    static List<String> sorted(Session session, String statement) throws Exception {
        List<String> paths = paths(session, statement);
        // A null comparator sorts by the paths' natural String order.
        paths.sort(null);
        return paths;
    }

    @Test
    void findsFilesAnywhereByTheirType() throws Exception {
        Session session = tree();

        // The query returns five files in total, while the link and the folders are left out.
        assertEquals(List.of("/docs/a.txt", "/docs/b.txt", "/docs/sub/books.xml", "/docs/sub/c.txt", "/other/aXtxt"),
                     sorted(session, "//element(*, nt:file)"));
    }

    @Test
    void readsResultsAsRowsWithTheirColumns() throws Exception {
        Session session = tree();
        QueryResult result = query(session, "/jcr:root/docs/element(*, nt:file)");

        List<String> columns = Arrays.asList(result.getColumnNames());
        // The first two columns are always jcr:path and jcr:score, followed by properties of the
        // queried type such as jcr:created.
        assertEquals(List.of("jcr:path", "jcr:score"), columns.subList(0, 2));
        assertTrue(columns.contains("jcr:created"));
        List<String> paths = new ArrayList<>();
        for (RowIterator rows = result.getRows(); rows.hasNext(); ) {
            Row row = rows.nextRow();
            assertEquals(columns.size(), row.getValues().length);
            // With no jcr:contains in the statement, the score column holds null.
            assertNull(row.getValue("jcr:score"));
            Node node = (Node) session.getItem(row.getValue("jcr:path").getString());
            assertEquals(node.getProperty("jcr:created").getDate(), row.getValue("jcr:created").getDate());
            paths.add(node.getPath());
        }
        paths.sort(null);
        assertEquals(List.of("/docs/a.txt", "/docs/b.txt"), paths);
        // After the rows have been read, getNodes on the same result still returns the same set,
        // unlike the lazy result tested in readsALazyResultOnce.
        List<String> nodes = paths(result.getNodes());
        nodes.sort(null);
        assertEquals(paths, nodes);
    }

    @Test
    void ranksFullTextMatchesByTheirScore() throws Exception {
        Session session = tree();
        String statement = "/jcr:root/docs//element(*, nt:file)/jcr:content[jcr:contains(., 'hello')]";
        QueryResult result = query(session, statement + " order by jcr:score() descending");

        List<String> paths = new ArrayList<>();
        List<Double> scores = new ArrayList<>();
        for (RowIterator rows = result.getRows(); rows.hasNext(); ) {
            Row row = rows.nextRow();
            paths.add(row.getValue("jcr:path").getString());
            assertEquals(PropertyType.DOUBLE, row.getValue("jcr:score").getType());
            scores.add(row.getValue("jcr:score").getDouble());
        }
        // b.txt, whose text holds hello twice, ranks above a.txt with one occurrence. c.txt and
        // books.xml are absent because they do not contain the word.
        assertEquals(List.of("/docs/b.txt/jcr:content", "/docs/a.txt/jcr:content"), paths);
        // Scores must be positive and strictly falling in descending order.
        assertTrue(scores.get(0) > scores.get(1) && scores.get(1) > 0);
        assertEquals(List.of("/docs/a.txt/jcr:content", "/docs/b.txt/jcr:content"),
                     paths(session, statement + " order by jcr:score() ascending"));
    }

    @Test
    void findsNodesOfXMLContent() throws Exception {
        Session session = tree();

        // Elements of a stored XML file are matched by their names under ojcr:xmlContent, and the
        // title predicate selects the second book.
        List<String> paths = paths(session,
            "//element(*, nt:file)/jcr:content/ojcr:xmlContent/catalog/book[title = 'XQuery']");

        // Same-name siblings are indexed from 1, so the second book is book[2].
        assertEquals(List.of("/docs/sub/books.xml/jcr:content/ojcr:xmlContent/catalog/book[2]"), paths);
        // The book's id attribute is stored as a property of the element node.
        assertEquals("2", ((Node) session.getItem(paths.get(0))).getProperty("id").getString());
    }

    @Test
    void rejectsAnInvalidQuery() throws Exception {
        Session session = tree();

        // The unclosed predicate bracket makes the statement invalid.
        assertThrows(InvalidQueryException.class, () -> query(session, "//element(*, nt:file)["));
    }

    @Test
    void matchesFolderPathsInEachForm() throws Exception {
        Session session = tree();

        assertEquals(List.of("/docs/sub"), paths(session, "/jcr:root/docs/sub"));
        // A descendant jcr:content step also matches the folders' own jcr:content nodes,
        // /docs/jcr:content and /docs/sub/jcr:content, and not only the file contents.
        assertEquals(List.of("/docs/a.txt/jcr:content", "/docs/b.txt/jcr:content", "/docs/jcr:content",
                             "/docs/sub/books.xml/jcr:content", "/docs/sub/c.txt/jcr:content", "/docs/sub/jcr:content"),
                     sorted(session, "/jcr:root/docs//jcr:content"));
        // The * step stands for any top-level node, and only /docs has a sub folder.
        assertEquals(List.of("/docs/sub/books.xml", "/docs/sub/c.txt"),
                     sorted(session, "/jcr:root/*/sub/element(*, nt:file)"));
        // The name test is exact: /other/aXtxt is not matched, because the dot does not act as a
        // wildcard.
        assertEquals(List.of("/docs/a.txt"), paths(session, "/jcr:root/*/element(a.txt, nt:file)"));
        assertEquals(List.of(), paths(session, "/jcr:root/jcr:content"));
    }

    @Test
    void testsTheKindOfResource() throws Exception {
        Session session = tree();

        // Only the three folders below the root are expected; the root is not listed.
        assertEquals(List.of("/docs", "/docs/sub", "/other"), sorted(session, "//element(*, nt:folder)"));
        assertEquals(List.of("/docs/link"), paths(session, "//element(*, ojcr:symbolicLink)"));
        // nt:hierarchyNode covers files, links and folders, but not /docs/jcr:content.
        assertEquals(List.of("/docs/a.txt", "/docs/b.txt", "/docs/link", "/docs/sub"),
                     sorted(session, "/jcr:root/docs/element(*, nt:hierarchyNode)"));
        // Testing jcr:primaryType narrows the hierarchy nodes down to the link.
        assertEquals(List.of("/docs/link"),
                     paths(session, "/jcr:root/docs/element(*, nt:hierarchyNode)[@jcr:primaryType = 'ojcr:symbolicLink']"));
    }

    @Test
    void filtersFoldersByWhatTheyHold() throws Exception {
        Session session = tree();

        // A bare child name in a predicate tests that such a child exists.
        assertEquals(List.of("/docs"), paths(session, "/jcr:root/element(*, nt:folder)[sub]"));
        assertEquals(List.of("/docs/sub"), paths(session, "/jcr:root/docs/element(*, nt:folder)[element(*, nt:file)]"));
        assertEquals(List.of("/docs"), paths(session, "/jcr:root/element(*, nt:folder)[*/element(*, nt:file)]"));
        // Full-text matching ignores case, so 'xquery' finds the books.xml text, and the outer
        // predicate returns the folder that holds it.
        assertEquals(List.of("/docs/sub"), paths(session,
            "//element(*, nt:folder)[element(*, nt:file)/jcr:content[jcr:contains(., 'xquery')]]"));
    }

    @Test
    void comparesProperties() throws Exception {
        Session session = tree();

        assertEquals(List.of("/docs/a.txt", "/docs/b.txt"),
                     sorted(session, "/jcr:root/docs/*[jcr:content/@jcr:mimeType = 'text/plain']"));
        assertEquals(List.of("/docs/b.txt/jcr:content", "/docs/sub/c.txt/jcr:content"),
                     sorted(session, "//element(*, nt:file)/jcr:content[@ojcr:author != 'Ann']"));
        assertEquals(List.of("/docs/a.txt/jcr:content", "/docs/sub/books.xml/jcr:content"),
                     sorted(session, "//element(*, nt:file)/jcr:content[@ojcr:author < 'B' or @jcr:mimeType = 'text/xml']"));
        assertEquals(List.of("/docs", "/docs/sub", "/other"),
                     sorted(session, "//element(*, nt:folder)[@jcr:created > xsd:dateTime('2000-01-01T00:00:00Z')]"));
        assertEquals(List.of("/docs/a.txt/jcr:content"),
                     paths(session, "//element(*, nt:file)/jcr:content[@ojcr:comment = 'it''s #2# & \"so\"']"));
    }

    @Test
    void matchesLikePatterns() throws Exception {
        Session session = tree();

        // % matches any run of characters, so text/html and text/xml are left out.
        assertEquals(List.of("/docs/a.txt/jcr:content", "/docs/b.txt/jcr:content", "/other/aXtxt/jcr:content"),
                     sorted(session, "//element(*, nt:file)/jcr:content[jcr:like(@jcr:mimeType, 'text/p%')]"));
        // _ matches exactly one character, so '_nn' matches Ann.
        assertEquals(List.of("/docs/a.txt/jcr:content"),
                     paths(session, "//element(*, nt:file)/jcr:content[jcr:like(@ojcr:author, '_nn')]"));
        // The dot in a like pattern is an ordinary character, so 'text.plain' matches nothing.
        assertEquals(List.of(), paths(session, "//element(*, nt:file)/jcr:content[jcr:like(@jcr:mimeType, 'text.plain')]"));
        // '%' matches every UUID, so all five files are returned.
        assertEquals(5, paths(session, "//element(*, nt:file)[jcr:like(@jcr:uuid, '%')]").size());

        // The Java literal stores C:\docs, with one backslash.
        session.getRootNode().getNode("other/aXtxt/jcr:content").setProperty("ojcr:comment", "C:\\docs");
        session.save();
        // The pattern reaches the query as C:\d%, and the backslash is matched as an ordinary
        // character.
        assertEquals(List.of("/other/aXtxt/jcr:content"),
                     paths(session, "//element(*, nt:file)/jcr:content[jcr:like(@ojcr:comment, 'C:\\d%')]"));
    }

    @Test
    void searchesTextWithEachOperator() throws Exception {
        Session session = tree();
        String files = "/jcr:root/docs//element(*, nt:file)/jcr:content";

        // Both words must occur, which only a.txt satisfies.
        assertEquals(List.of("/docs/a.txt/jcr:content"), paths(session, files + "[jcr:contains(., 'hello world')]"));
        assertEquals(List.of("/docs/a.txt/jcr:content", "/docs/b.txt/jcr:content"),
                     sorted(session, files + "[jcr:contains(., 'world OR again')]"));
        // A leading minus excludes documents with that word, so b.txt drops out.
        assertEquals(List.of("/docs/a.txt/jcr:content"), paths(session, files + "[jcr:contains(., 'hello -again')]"));
        // Quotes require the exact phrase, which only b.txt contains.
        assertEquals(List.of("/docs/b.txt/jcr:content"), paths(session, files + "[jcr:contains(., '\"hello again\"')]"));
        // Matching ignores case: 'XQUERY' finds the XQuery title.
        assertEquals(List.of("/docs/sub/books.xml/jcr:content"), paths(session, files + "[jcr:contains(., 'XQUERY')]"));
    }

    @Test
    void ordersByPropertiesAscendingAndDescending() throws Exception {
        Session session = tree();
        String contents = "/jcr:root/docs//element(*, nt:file)/jcr:content";

        // The order is Ann, Bob, Cy, and books.xml, which has no author, comes last in ascending
        // order.
        assertEquals(List.of("/docs/a.txt/jcr:content", "/docs/b.txt/jcr:content",
                             "/docs/sub/c.txt/jcr:content", "/docs/sub/books.xml/jcr:content"),
                     paths(session, contents + " order by @ojcr:author"));
        // In descending order, the node without an author comes first.
        assertEquals(List.of("/docs/sub/books.xml/jcr:content", "/docs/sub/c.txt/jcr:content",
                             "/docs/b.txt/jcr:content", "/docs/a.txt/jcr:content"),
                     paths(session, contents + " order by @ojcr:author descending"));
        // Mime types descending give text/xml, then text/plain, then text/html. Within the two
        // text/plain files, author descending puts Bob before Ann.
        assertEquals(List.of("/docs/sub/books.xml/jcr:content", "/docs/b.txt/jcr:content",
                             "/docs/a.txt/jcr:content", "/docs/sub/c.txt/jcr:content"),
                     paths(session, contents + " order by @jcr:mimeType descending, @ojcr:author descending"));
    }

    @Test
    void findsNodesBelowTheContentNode() throws Exception {
        Session session = tree();
        session.getWorkspace().getNamespaceRegistry().registerNamespace("my", "urn:my");
        // The my prefix is registered before the node that uses it is added.
        session.getRootNode().getNode("docs/a.txt/jcr:content").addNode("my:note", "nt:unstructured")
            .setProperty("level", "high");
        session.save();

        assertEquals(List.of("/docs/a.txt/jcr:content/my:note"),
                     paths(session, "//element(*, nt:file)/jcr:content/my:note[@level = 'high']"));
        // The tests never create this link node under b.txt's content, yet the query expects to
        // find it by ojcr:linkName.
        assertEquals(List.of("/docs/b.txt/jcr:content/ojcr:links/ojcr:folderLink"),
                     paths(session, "//jcr:content/ojcr:links/ojcr:folderLink[@ojcr:linkName = 'b.txt']"));
        String book = "/docs/sub/books.xml/jcr:content/ojcr:xmlContent/catalog/book";
        // Only the second book has a jcr:xmltext child of its own.
        assertEquals(List.of(book + "[2]/jcr:xmltext"),
                     paths(session, "//element(*, nt:file)/jcr:content/ojcr:xmlContent/catalog/book/jcr:xmltext"));
        // The first book is a same-name sibling at index 1, so its path carries no [1].
        assertEquals(List.of(book + "/title/jcr:xmltext"),
                     paths(session, "//ojcr:xmlContent//title/jcr:xmltext[@jcr:xmlcharacters = 'Java']"));
    }

    @Test
    void testsXMLSchemaTypesByElementNameAndXsiType() throws Exception {
        registerSchemaInTheDatabase(SCHEMA_URL, SCHEMA);
        Session session = tree();
        session.getWorkspace().getNamespaceRegistry().registerNamespace("po", "http://example.com/po");
        ((OracleNodeTypeManager) session.getWorkspace().getNodeTypeManager()).registerXMLSchema(SCHEMA_URL, null);
        file(session.getRootNode().getNode("other"), "order.xml", "text/xml",
             "<po:order xmlns:po='http://example.com/po' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
             + " xmlns:xsd='http://www.w3.org/2001/XMLSchema'><po:item>pen</po:item>"
             + "<po:note xsi:type='xsd:string'>soon</po:note><po:note>later</po:note></po:order>");
        session.save();
        String order = "/other/order.xml/jcr:content/ojcr:xmlContent/po:order";

        assertEquals(List.of(order), paths(session, "//element(*, nt:file)/jcr:content/ojcr:xmlContent/element(*, po:Order)"));
        assertEquals(List.of(order), paths(session, "//ojcr:xmlContent/*[@jcr:primaryType = 'po:Order']"));
        // The note with xsi:type, the first one, becomes /po:note without an index, while the
        // untyped second note is not xsd:string.
        assertEquals(List.of(order + "/po:item", order + "/po:note"),
                     sorted(session, "//ojcr:xmlContent//*[@jcr:primaryType = 'xsd:string']"));
    }

    @Test
    void readsALazyResultOnce() throws Exception {
        Session session = tree();
        OracleQuery query = (OracleQuery) session.getWorkspace().getQueryManager()
            .createQuery("//element(*, nt:folder)", Query.XPATH);
        // execute(true) returns a lazy result: its nodes can be drained once, rows are then
        // refused, and after close nothing can be read.
        OracleQueryResult result = query.execute(true);

        // The query finds the three folders.
        assertEquals(3, paths(result.getNodes()).size());
        assertThrows(IllegalStateException.class, result::getRows);
        result.close();
        assertThrows(IllegalStateException.class, result::getNodes);
    }

    @Test
    void rejectsWhatItCannotTranslate() throws Exception {
        Session session = tree();

        assertThrows(InvalidQueryException.class, () -> query(session, "//*"));
        assertThrows(InvalidQueryException.class, () -> query(session, "/docs/a.txt"));
        assertThrows(InvalidQueryException.class, () -> query(session, "//element(*, nt:folder)[jcr:like(@jcr:uuid, '%')]"));
        assertThrows(InvalidQueryException.class, () -> query(session, "//element(*, nt:file) order by @jcr:created sideways"));
        // The statement "/" is accepted but returns no nodes.
        assertEquals(List.of(), paths(session, "/"));
    }
}
