/*
 * Extends the javax.jcr.nodetype no-such-node-type exception so that messages are trimmed to one
 * line, the cause is kept in m_Cause, and toString reports the parent name.
 */
package oracle.jcr.impl.exception;

/*
 * This exception is thrown when a specified NodeType cannot
 * be found.
 */
public class NoSuchNodeTypeException
  extends javax.jcr.nodetype.NoSuchNodeTypeException {
    private Throwable m_Cause = null;

    public NoSuchNodeTypeException() {
    }

    public NoSuchNodeTypeException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public NoSuchNodeTypeException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public NoSuchNodeTypeException(Throwable cause) {
        // The message comes from cause.toString(), cut at the first line separator, so a
        // multi-line cause description shows only its first line here.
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
