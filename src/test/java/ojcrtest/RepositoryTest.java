/*
 * Tests how a repository is built and reached: from a configuration class named by a system
 * property, from a JNDI Reference through the factory, and from a configuration round-tripped
 * through Java serialization. They then check login with simple credentials, with a caller's JDBC
 * connection and with a credentials provider, and which logins are refused. Most tests use the
 * fixture's repository and its per-test data source. Sessions from a copied repository bypass the
 * fixture's list, so those tests log out by hand.
 */
package ojcrtest;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;

import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.NoSuchWorkspaceException;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.naming.NamingException;
import javax.naming.Reference;

import oracle.jcr.CredentialsProvider;
import oracle.jcr.OracleRepository;
import oracle.jcr.OracleRepositoryFactory;
import oracle.jcr.xdb.JDBCConnectionCredentials;
import oracle.jcr.xdb.XDBRepositoryConfiguration;

import org.junit.jupiter.api.Test;

/**
 * Configuring and creating a repository, storing it in JNDI, logging in and out.
 */
class RepositoryTest extends RepositoryFixture {

    @Test
    void createsTheRepositoryThatTheSystemPropertyConfigures() throws Exception {
        // The factory's no-argument create reads this property to choose the configuration class.
        // It is cleared in finally so later tests find no leftover value.
        System.setProperty("oracle.jcr.OracleRepositoryConfiguration", Configured.class.getName());
        try {
            OracleRepository created = OracleRepositoryFactory.createOracleRepository();

            assertEquals("1.0", created.getDescriptor(OracleRepository.FRAMEWORK_VERSION_DESC));
            assertEquals("1.0", created.getDescriptor(Repository.SPEC_VERSION_DESC));
            assertEquals("Oracle", created.getDescriptor(Repository.REP_VENDOR_DESC));
        } finally {
            System.clearProperty("oracle.jcr.OracleRepositoryConfiguration");
        }
    }

    /** A caller's configuration class. */
    public static class Configured extends XDBRepositoryConfiguration {
        /**
         * A public no-argument constructor, so the class can be instantiated from the name given
         * in the system property.
         */
        public Configured() throws RepositoryException {
        }
    }

    @Test
    void referenceRebuildsARepositoryThatLogsIn() throws Exception {
        // The mode is changed after the repository was created. The assertion below shows the
        // reference still carries it, so the reference reflects the configuration as it stands at
        // getReference.
        configuration.setTransactionMode(XDBRepositoryConfiguration.TRANSACTIONMODE_EXPLICIT);
        Reference reference = repository.getReference();

        // Name, context and environment are all null, so the repository is rebuilt from the
        // reference alone.
        OracleRepository copy = (OracleRepository) new OracleRepositoryFactory()
            .getObjectInstance(reference, null, null, null);

        XDBRepositoryConfiguration copied = (XDBRepositoryConfiguration) copy.getRepositoryConfiguration();
        assertEquals(XDBRepositoryConfiguration.TRANSACTIONMODE_EXPLICIT, copied.getTransactionMode());
        Session session = copy.login(new SimpleCredentials("scott", "tiger".toCharArray()));
        // The user ID comes back upper-cased.
        assertEquals("SCOTT", session.getUserID());
        session.logout();
    }

    @Test
    void aSerializedConfigurationCreatesARepository() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Round-trips the configuration through bytes. The restored copy alone must be enough
            // to create a repository that logs in and registers a namespace.
            out.writeObject(configuration);
        }
        XDBRepositoryConfiguration restored = (XDBRepositoryConfiguration) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();

        OracleRepository copy = OracleRepositoryFactory.createOracleRepository(restored);
        Session session = copy.login(new SimpleCredentials("scott", "tiger".toCharArray()));
        session.getWorkspace().getNamespaceRegistry().registerNamespace("ex", "http://example.com/ns");
        assertEquals("ex", session.getNamespacePrefix("http://example.com/ns"));
        session.logout();
    }

    @Test
    void referenceNeedsAReferenceableDataSource() throws Exception {
        // The dynamic proxy implements DataSource but not Referenceable and answers every call
        // with null. A reference can't be built from it, so getReference throws NamingException.
        configuration.setDataSource((javax.sql.DataSource) java.lang.reflect.Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { javax.sql.DataSource.class }, (proxy, method, args) -> null));
        assertThrows(NamingException.class, () -> repository.getReference());
    }

    @Test
    void logsInWithSimpleCredentialsAndOut() throws Exception {
        // A mixed-case user name still yields the upper-case ID SCOTT.
        Session session = login(new SimpleCredentials("Scott", "tiger".toCharArray()));

        assertEquals("SCOTT", session.getUserID());
        session.logout();
        assertFalse(session.isLive());
    }

    @Test
    void wrongPasswordIsRefused() {
        assertThrows(LoginException.class,
            () -> login(new SimpleCredentials("scott", "lion".toCharArray())));
    }

    @Test
    void unknownWorkspaceIsRefused() {
        // A workspace name that the repository does not know makes login fail with
        // NoSuchWorkspaceException.
        assertThrows(NoSuchWorkspaceException.class,
            () -> repository.login(new SimpleCredentials("scott", "tiger".toCharArray()), "other"));
    }

    @Test
    void logsInWithTheCallersConnection() throws Exception {
        Connection connection = dataSource.getConnection("alice", "alice");
        // Auto-commit is turned off before the connection is handed over. The session then takes
        // the connection's user, as the ID below shows.
        connection.setAutoCommit(false);

        Session session = login(new JDBCConnectionCredentials(connection));

        assertEquals("ALICE", session.getUserID());
    }

    @Test
    void logsInThroughACredentialsProvider() throws Exception {
        // Once a provider is set, the no-argument login gets its credentials from the provider
        // instead of the caller.
        repository.setCredentialsProvider(new Provider());

        Session session = repository.login();

        assertEquals("BOB", session.getUserID());
        session.logout();
    }

    /** A caller's credentials provider. */
    static class Provider implements CredentialsProvider {
        /**
         * Supplies the same fixed account for any workspace name.
         */
        public Credentials getCredentials(Repository repository, String workspaceName) {
            return new SimpleCredentials("bob", "bob".toCharArray());
        }

        public Reference getReference() {
            // No JNDI reference is provided for this provider.
            return null;
        }
    }
}
