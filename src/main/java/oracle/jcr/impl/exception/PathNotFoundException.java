package oracle.jcr.impl.exception;

/*
        A PathNotFoundException is thrown if the specified path
        cannot be found or by an operation that attempts to remove
        a non-existent item.
*/
public class PathNotFoundException
  extends javax.jcr.PathNotFoundException {
    private Throwable m_Cause = null;

    public PathNotFoundException() {
    }

    /**
     * A multi-line message is cut at the first platform line separator, and null passes through
     * unchanged.
     */
    public PathNotFoundException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public PathNotFoundException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public PathNotFoundException(Throwable cause) {
        super(RepositoryException.firstLine(cause.toString()));
        initCause(cause);
    }

    public Throwable initCause(Throwable cause) {
        m_Cause = cause;
        return super.initCause(cause);
    }

    /**
     * Output uses the superclass name, as in "javax.jcr.PathNotFoundException: /a/b", and the name
     * alone for a null message.
     */
    public String toString() {
        String name = getClass().getSuperclass().getName();
        String message = getLocalizedMessage();

        return (message != null) ? (name + ": " + message) : name;
    }

    public Throwable getCause() {
        return m_Cause;
    }
}
