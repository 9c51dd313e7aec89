/*
 * Subclasses the javax.jcr namespace exception so that messages are reduced to their first line,
 * causes are stored in m_Cause, and toString uses the javax.jcr parent class name.
 */
package oracle.jcr.impl.exception;

/*
        A NamespaceException is thrown when a namespace mapping
        cannot be made or removed.
*/
public class NamespaceException
  extends javax.jcr.NamespaceException {
    private Throwable m_Cause = null;

    public NamespaceException() {
    }

    public NamespaceException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public NamespaceException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public NamespaceException(Throwable cause) {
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

        // The javax.jcr parent name is used whether or not a message exists; a null message leaves
        // the name alone, without a trailing ": null".
        return (message != null) ? (name + ": " + message) : name;
    }

    public Throwable getCause() {
        return m_Cause;
    }
}
