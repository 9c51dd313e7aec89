/*
 * Extends the javax.jcr item-not-found exception so that messages are trimmed to one line, the
 * cause passes through initCause into m_Cause, and toString prints the parent class name.
 */
package oracle.jcr.impl.exception;

/*
 * An ItemNotFoundException is thrown if the specified item
 * cannot be found in this workspace.
 */
public class ItemNotFoundException
  extends javax.jcr.ItemNotFoundException {
    private Throwable m_Cause = null;

    public ItemNotFoundException() {
    }

    public ItemNotFoundException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public ItemNotFoundException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public ItemNotFoundException(Throwable cause) {
        super(RepositoryException.firstLine(cause.toString()));
        initCause(cause);
    }

    public Throwable initCause(Throwable cause) {
        m_Cause = cause;
        return super.initCause(cause);
    }

    public String toString() {
        String name = getClass().getSuperclass().getName();
        String message = getLocalizedMessage();

        return (message != null) ? (name + ": " + message) : name;
    }

    public Throwable getCause() {
        // Returns m_Cause rather than the superclass value, so the result is null unless
        // initCause, directly or through a cause-taking constructor, has stored one.
        return m_Cause;
    }
}
