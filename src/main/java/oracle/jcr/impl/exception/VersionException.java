/*
 * Subclasses the javax.jcr.version exception so that messages are trimmed to their first line,
 * causes are held in m_Cause, and toString reports the javax.jcr parent name.
 */
package oracle.jcr.impl.exception;

public class VersionException extends javax.jcr.version.VersionException {
    private Throwable m_Cause = null;

    public VersionException() {
    }

    public VersionException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public VersionException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public VersionException(Throwable cause) {
        super(RepositoryException.firstLine(cause.toString()));
        initCause(cause);
    }

    public Throwable initCause(Throwable cause) {
        m_Cause = cause;
        return super.initCause(cause);
    }

    public String toString() {
        // For an instance of this class the superclass is javax.jcr.version.VersionException, so
        // that is the name shown, followed by ": " and the message when the message is present.
        String name = getClass().getSuperclass().getName();
        String message = getLocalizedMessage();

        return (message != null) ? (name + ": " + message) : name;
    }

    public Throwable getCause() {
        return m_Cause;
    }
}
