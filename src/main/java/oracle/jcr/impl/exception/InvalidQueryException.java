/*
 * Subclasses the javax.jcr.query invalid-query exception so that messages are shortened to their
 * first line, the cause is stored in m_Cause, and toString names the parent type.
 */
package oracle.jcr.impl.exception;

/*
        An InvalidQueryException is thrown when a query is incorrectly
        specified.
*/
public class InvalidQueryException
  extends javax.jcr.query.InvalidQueryException {
    private Throwable m_Cause = null;

    public InvalidQueryException() {
    }

    public InvalidQueryException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public InvalidQueryException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public InvalidQueryException(Throwable cause) {
        super(RepositoryException.firstLine(cause.toString()));
        initCause(cause);
    }

    public Throwable initCause(Throwable cause) {
        m_Cause = cause;
        return super.initCause(cause);
    }

    public String toString() {
        // getClass().getSuperclass() yields the javax.jcr.query parent, so the output reads
        // "javax.jcr.query.InvalidQueryException: msg", or only the bare name when the message is
        // null.
        String name = getClass().getSuperclass().getName();
        String message = getLocalizedMessage();

        return (message != null) ? (name + ": " + message) : name;
    }

    public Throwable getCause() {
        return m_Cause;
    }
}
