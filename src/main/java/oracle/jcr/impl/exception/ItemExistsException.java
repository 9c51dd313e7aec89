/*
 * Subclasses the javax.jcr item-exists exception so that messages are cut to their first line,
 * getCause returns the cause kept in m_Cause, and toString shows the parent class name.
 */
package oracle.jcr.impl.exception;

/*
        An ItemExistsException is thrown when an attempt is made
        to add an Item to a location where one already exists.
*/
public class ItemExistsException
  extends javax.jcr.ItemExistsException {
    private Throwable m_Cause = null;

    /**
     * Leaves both the message and m_Cause null, so toString gives only
     * "javax.jcr.ItemExistsException" and getCause returns null.
     */
    public ItemExistsException() {
    }

    public ItemExistsException(String message) {
        super(RepositoryException.firstLine(message));
    }

    public ItemExistsException(String message, Throwable cause) {
        super(RepositoryException.firstLine(message));
        initCause(cause);
    }

    public ItemExistsException(Throwable cause) {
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
