package oracle.jcr.impl.exception;

/*
        A ReferentialIntegrityException is thrown when an attempt is made
        to remove or checkin a node that is currently the referenced
        target of a reference property.
*/
public class ReferentialIntegrityException
  extends javax.jcr.ReferentialIntegrityException {
    /**
     * getCause returns this field, so the cause is null unless a cause-taking constructor or
     * initCause set it.
     */
    private Throwable m_Cause = null;

    public ReferentialIntegrityException() {
    }

    public ReferentialIntegrityException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public ReferentialIntegrityException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    /**
     * A null cause throws NullPointerException, and the message is the first line of
     * cause.toString().
     */
    public ReferentialIntegrityException(Throwable cause) {
        super(RepositoryException.firstLine(cause.toString()));
        initCause(cause);
    }

    public Throwable initCause(Throwable cause) {
        m_Cause = cause;
        return super.initCause(cause);
    }

    /**
     * Names the superclass javax.jcr.ReferentialIntegrityException, with the message after ": "
     * when present.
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
