/*
 * Wraps the javax.jcr no-such-workspace exception so that messages keep their first line only, the
 * cause is stored in m_Cause for getCause, and toString names the javax.jcr parent.
 */
package oracle.jcr.impl.exception;

/*
 * A NoSuchWorkspaceException is thrown if the specified
 * workspace cannot be found.
 */
public class NoSuchWorkspaceException
  extends javax.jcr.NoSuchWorkspaceException {
    private Throwable m_Cause = null;

    public NoSuchWorkspaceException() {
    }

    public NoSuchWorkspaceException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public NoSuchWorkspaceException(String message, Throwable cause) {
        // The message is trimmed before the superclass stores it, and initCause then runs on the
        // built object so that m_Cause holds the cause.
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public NoSuchWorkspaceException(Throwable cause) {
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
