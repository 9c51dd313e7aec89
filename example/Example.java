/*
 * Connects to the XML DB repository through a JDBC data source and logs in, then writes a folder
 * holding a text file and saves it. It reads the file back, prints the nt:file nodes an XPath
 * query finds, and exports the folder as XML.
 */
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.query.Query;

import oracle.jcr.OracleRepository;
import oracle.jcr.OracleRepositoryFactory;
import oracle.jcr.xdb.XDBRepositoryConfiguration;
import oracle.jdbc.pool.OracleDataSource;

/**
 * Stores a folder and a text file in the repository, reads them back, finds the file with an
 * XPath query and exports the folder in document view.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        OracleDataSource dataSource = new OracleDataSource();
        dataSource.setURL("jdbc:oracle:thin:@localhost:1521:XE");
        XDBRepositoryConfiguration configuration = new XDBRepositoryConfiguration();
        configuration.setDataSource(dataSource);
        OracleRepository repository = OracleRepositoryFactory.createOracleRepository(configuration);

        Session session = repository.login(new SimpleCredentials("scott", "tiger".toCharArray()));
        try {
            Node folder = session.getRootNode().addNode("notes", "nt:folder");
            // The code expects the new nt:file node to already have a jcr:content child, which
            // holds the file's MIME type and bytes.
            Node content = folder.addNode("hello.txt", "nt:file").getNode("jcr:content");
            content.setProperty("jcr:mimeType", "text/plain");
            content.setProperty("jcr:data",
                new ByteArrayInputStream("Hello, XML DB!".getBytes(StandardCharsets.UTF_8)));
            // Nothing is persisted until save, so the query below sees the new nodes only after
            // this call.
            session.save();

            Node file = session.getRootNode().getNode("notes/hello.txt");
            System.out.println("Stored " + file.getPath() + " as " + file.getPrimaryNodeType().getName()
                + ": " + file.getProperty("jcr:content/jcr:data").getString());

            Query query = session.getWorkspace().getQueryManager()
                .createQuery("//element(*, nt:file)", Query.XPATH);
            for (NodeIterator nodes = query.execute().getNodes(); nodes.hasNext();) {
                System.out.println("Found " + nodes.nextNode().getPath());
            }

            // The first false keeps binary data in the export and the second includes the whole
            // subtree.
            session.exportDocumentView("/notes", System.out, false, false);
            System.out.println();
        } finally {
            // Logging out in finally releases the session even when a step above throws.
            session.logout();
        }
    }
}
