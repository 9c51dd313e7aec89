/*
 * Checks the repository's permission rules with several accounts. Any account may read the root
 * and add directly below it, but may not add to the root node itself. A folder saved by one
 * account can be changed only by that account, and the others may only read it.
 */
package ojcrtest;

import static org.junit.jupiter.api.Assertions.*;

import java.security.AccessControlException;

import javax.jcr.Session;

import org.junit.jupiter.api.Test;

/**
 * Access checks: an owner may change what it created, another account may only read it.
 */
class AccessTest extends RepositoryFixture {

    @Test
    void everyAccountMayWorkOnTheRoot() throws Exception {
        Session alice = login("alice");
        alice.checkPermission("/", "read");
        // The check is made on the path the new item would take, so /x need not exist yet, and
        // both listed actions must be granted for it to pass.
        alice.checkPermission("/x", "add_node,set_property");
        // Adding on "/" itself is refused even though adding at "/x" just passed.
        assertThrows(AccessControlException.class, () -> alice.checkPermission("/", "add_node"));
    }

    @Test
    void otherAccountsMayOnlyReadWhatTheOwnerCreated() throws Exception {
        Session scott = login("scott");
        scott.getRootNode().addNode("private", "nt:folder");
        scott.save();

        // After the save, the creator may still add below its own folder.
        scott.checkPermission("/private/x", "add_node");
        Session alice = login("alice");
        alice.checkPermission("/private", "read");
        assertThrows(AccessControlException.class, () -> alice.checkPermission("/private/x", "add_node"));
        assertThrows(AccessControlException.class, () -> alice.checkPermission("/private", "remove"));
    }
}
