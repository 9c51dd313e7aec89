package oracle.jcr.impl.exception;

/*
        An AccessDeniedException is thrown when a user tries to obtain
        access to a resource for which they do not have the necessary
        privileges.
*/
public class AccessDeniedException extends javax.jcr.AccessDeniedException {
    /**
     * Constructors that take a cause need a non-null one, because the message is built from
     * cause.toString().
     */
    private Throwable m_Cause = null;

    public AccessDeniedException() {
    }

    public AccessDeniedException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public AccessDeniedException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public AccessDeniedException(Throwable cause) {
        super(RepositoryException.firstLine(cause.toString()));
        initCause(cause);
    }

    public Throwable initCause(Throwable cause) {
        m_Cause = cause;
        return super.initCause(cause);
    }

    /**
     * Prints the javax.jcr superclass name, for example "javax.jcr.AccessDeniedException: no
     * access", and the name alone when the message is null.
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
