/*
 * Gives each test a repository of its own. Before each test a data source and XML DB configuration
 * are built and a repository is created from them. login records each session it opens, and after
 * each test the sessions still live are logged out. Subclasses call login for sessions, file to
 * create nt:file content nodes with text data, and registerSchemaInTheDatabase to run PL/SQL over
 * the same data source.
 */
package ojcrtest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Credentials;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import oracle.jcr.OracleRepository;
import oracle.jcr.OracleRepositoryFactory;
import oracle.jcr.xdb.XDBRepositoryConfiguration;
import oracle.jdbc.pool.OracleDataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInfo;

/**
 * Each test gets a repository on a database stand-in of its own, and its
 * sessions are logged out afterwards.
 */
abstract class RepositoryFixture {

    protected OracleDataSource dataSource;
    protected XDBRepositoryConfiguration configuration;
    protected OracleRepository repository;
    /**
     * Holds every session opened through login so that logout can close them. The list belongs to
     * the instance, and JUnit creates a new instance for each test.
     */
    private final List<Session> sessions = new ArrayList<>();

    @BeforeEach
    void createRepository(TestInfo info) throws Exception {
        dataSource = new OracleDataSource();
        // The URL ends in the test class and method names, for example ReadTest_readsTheRootNode,
        // so each test connects to a database of its own.
        dataSource.setURL("jdbc:oracle:thin:@localhost:1521:"
            + info.getTestClass().get().getSimpleName() + "_" + info.getTestMethod().get().getName());
        configuration = new XDBRepositoryConfiguration();
        configuration.setDataSource(dataSource);
        repository = OracleRepositoryFactory.createOracleRepository(configuration);
    }

    @AfterEach
    void logout() {
        for (Session session : sessions) {
            // Sessions that a test already logged out report isLive false and are skipped.
            if (session.isLive()) {
                session.logout();
            }
        }
    }

    protected Session login(String user) throws Exception {
        // The password comes from the user name: one named account gets a fixed password, and any
        // other account uses its own name.
        return login(new SimpleCredentials(user, user.equals("scott") ? "tiger".toCharArray() : user.toCharArray()));
    }

    protected Session login(Credentials credentials) throws Exception {
        Session session = repository.login(credentials);
        sessions.add(session);
        return session;
    }

    /** Registers an XML schema in the database, as a DBA does in XML DB. */
    protected void registerSchemaInTheDatabase(String url, String schema) throws Exception {
        // Opens a connection of its own under a fixed account. The connection and the statement
        // close whether or not the call succeeds.
        try (Connection connection = dataSource.getConnection("scott", "tiger");
             CallableStatement call = connection.prepareCall("BEGIN DBMS_XMLSCHEMA.registerSchema(?, ?); END;")) {
            call.setString(1, url);
            call.setString(2, schema);
            call.execute();
        }
    }

    /** Adds a file with text content of a MIME type to a folder, and returns its content node. */
    static Node file(Node folder, String name, String mimeType, String text) throws Exception {
        // Adding an nt:file creates its jcr:content child, so getNode can fetch it at once.
        // Nothing is saved here; callers save the session.
        Node content = folder.addNode(name, "nt:file").getNode("jcr:content");
        content.setProperty("jcr:mimeType", mimeType);
        content.setProperty("jcr:data", stream(text));
        return content;
    }

    static ByteArrayInputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }
}
