/*
 * Wraps the javax.jcr login exception so that each message keeps only its first line, the cause is
 * held in m_Cause for getCause, and toString names the javax.jcr parent.
 */
package oracle.jcr.impl.exception;

/*
        A LoginException is thrown by Repository.login or Session.impersonate
        when an authentication failure occurs.

 */
public class LoginException extends javax.jcr.LoginException {
    private Throwable m_Cause = null;

    public LoginException() {
    }

    public LoginException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public LoginException(String message, Throwable cause) {
        // Only the message is trimmed: "denied\nstack" becomes "denied" when the separator is
        // "\n", while the cause object is kept whole.
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public LoginException(Throwable cause) {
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
