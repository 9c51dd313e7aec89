/*
 * Extends the javax.jcr invalid-item-state exception so that messages are trimmed to one line, the
 * cause is kept in m_Cause for getCause, and toString prints the javax.jcr parent name.
 */
package oracle.jcr.impl.exception;

/*
        An InvalidItemStateException is thrown when an operation
        is applied to a removed item.
*/
public class InvalidItemStateException
  extends javax.jcr.InvalidItemStateException {
    private Throwable m_Cause = null;

    public InvalidItemStateException() {
    }

    public InvalidItemStateException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public InvalidItemStateException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public InvalidItemStateException(Throwable cause) {
        // cause.toString() runs before anything else, so a null cause fails here with a
        // NullPointerException; the stored message is only the first line of that text.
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
        return m_Cause;
    }
}
