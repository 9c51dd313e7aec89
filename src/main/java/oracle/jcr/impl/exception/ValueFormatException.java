/*
 * Extends the javax.jcr value-format exception so that messages are cut to one line, the cause is
 * kept in m_Cause, and toString shows the parent name.
 */
package oracle.jcr.impl.exception;

public class ValueFormatException extends javax.jcr.ValueFormatException {
    private Throwable m_Cause = null;

    public ValueFormatException() {
    }

    public ValueFormatException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public ValueFormatException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public ValueFormatException(Throwable cause) {
        // A null cause throws a NullPointerException here, because toString is called on it before
        // the superclass constructor runs.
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
