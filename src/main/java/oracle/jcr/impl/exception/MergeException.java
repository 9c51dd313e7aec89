package oracle.jcr.impl.exception;

/**
 * This exception is thrown when a <code>Node</code> cannot be
 * merged. It may be thrown by the implementation if it does not
 * support merging or if it decides, based on application specific
 * criteria, that a merge could not be made.
 */
public class MergeException extends javax.jcr.MergeException {
    private Throwable m_Cause = null;
	
	public MergeException() {
	}
	
	/**
	 * Only the first line of the message is kept, so "x", a line separator, then "y" becomes "x".
	 */
	public MergeException(String message) {
		super(RepositoryException.firstLine(message));
	}
	
	public MergeException(String message, Throwable cause) {
		super(RepositoryException.firstLine(message));
        initCause(cause);
	}
	
	/**
	 * A null cause throws NullPointerException from cause.toString().
	 */
	public MergeException(Throwable cause) {
		super(RepositoryException.firstLine(cause.toString()));
        initCause(cause);
	}

    public Throwable initCause(Throwable cause) {
        m_Cause = cause;
        return super.initCause(cause);
    }

    /**
     * Prints the superclass name javax.jcr.MergeException, then ": " and the message if it is
     * non-null.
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
