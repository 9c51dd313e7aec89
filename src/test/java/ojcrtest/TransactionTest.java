/*
 * Checks that in explicit transaction mode a save reaches other sessions only after the workspace
 * commits, and that rollback discards saved changes. It also checks that two sessions committing
 * children into one folder keep both. Each transaction test switches the configuration's mode
 * before its first login. The logging test sends the library's output to a temporary file and
 * restores the JVM's logging setup afterwards.
 */
package ojcrtest;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.LogManager;

import javax.jcr.Session;

import oracle.jcr.OracleWorkspace;
import oracle.jcr.impl.OracleLogger;
import oracle.jcr.xdb.XDBRepositoryConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Transaction modes with commit and rollback, and the library's simple logging.
 */
class TransactionTest extends RepositoryFixture {

    @Test
    void explicitModeWaitsForCommitOrRollback() throws Exception {
        // The mode is switched before the first login of this test.
        configuration.setTransactionMode(XDBRepositoryConfiguration.TRANSACTIONMODE_EXPLICIT);
        Session session = login("scott");
        OracleWorkspace workspace = (OracleWorkspace) session.getWorkspace();
        session.getRootNode().addNode("kept", "nt:folder");
        session.save();
        // The change is saved but not committed, so another account's session does not see /kept
        // yet.
        assertFalse(login("alice").itemExists("/kept"));

        workspace.commit();
        assertTrue(login("alice").itemExists("/kept"));

        session.getRootNode().addNode("dropped", "nt:folder");
        session.save();
        workspace.rollback();
        // Rollback undoes the saved change. refresh(false) then drops this session's cached view,
        // so itemExists below reflects the rollback.
        session.refresh(false);
        assertFalse(session.itemExists("/dropped"));
        assertFalse(login("alice").itemExists("/dropped"));
    }

    @Test
    void concurrentTransactionsKeepEachOthersCommits() throws Exception {
        configuration.setTransactionMode(XDBRepositoryConfiguration.TRANSACTIONMODE_EXPLICIT);
        Session first = login("scott");
        first.getRootNode().addNode("a", "nt:folder");
        first.save();
        ((OracleWorkspace) first.getWorkspace()).commit();
        Session second = login("scott");
        first.getRootNode().addNode("a/w1", "nt:folder");
        first.save();
        second.getRootNode().addNode("a/w2", "nt:folder");
        second.save();

        ((OracleWorkspace) first.getWorkspace()).commit();
        ((OracleWorkspace) second.getWorkspace()).commit();

        Session alice = login("alice");
        assertTrue(alice.itemExists("/a/w1"));
        assertTrue(alice.itemExists("/a/w2"));
    }

    @Test
    void simpleLoggingWritesSessionMessagesToAFile(@TempDir Path directory) throws Exception {
        Path file = directory.resolve("ojcr.log");
        try {
            OracleLogger.configureSimpleLogging("FINE", file.toString());
            login("scott").logout();
        } finally {
            // Rereads the default logging configuration so the file set up above does not keep
            // receiving output in later tests.
            LogManager.getLogManager().readConfiguration();
        }

        String log = Files.readString(file);
        // Session messages appear at INFO with a 'Session-' prefix. FINE lines appear because the
        // level was set to FINE.
        assertTrue(log.contains("INFO: Session-"), log);
        assertTrue(log.contains("FINE: "), log);
    }
}
