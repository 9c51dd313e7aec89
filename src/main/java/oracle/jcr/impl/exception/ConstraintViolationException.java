/*
 * Wraps the javax.jcr constraint-violation exception so that any message keeps only its first line
 * and the cause lives in m_Cause, which getCause returns; toString reports the javax.jcr parent
 * name instead of this class.
 */
package oracle.jcr.impl.exception;

/*
 * This exception is thrown on an attempt to execute an operation
 * that would violate a node type constraint.
 */
public class ConstraintViolationException
  extends javax.jcr.nodetype.ConstraintViolationException {
    private Throwable m_Cause = null;

    public ConstraintViolationException() {
    }

    public ConstraintViolationException(String message) {
        // RepositoryException.firstLine cuts the text at the first line separator, so with a
        // separator of "\n" the message "bad type\nat X" becomes "bad type"; a null message stays
        // null.
        super(RepositoryException.firstLine(message));
    }

    public ConstraintViolationException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public ConstraintViolationException(Throwable cause) {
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
