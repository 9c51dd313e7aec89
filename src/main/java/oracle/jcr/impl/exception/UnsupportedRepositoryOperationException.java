package oracle.jcr.impl.exception;

/**
 * UnsupportedRepositoryOperationException is thrown when an
 * optional but unimplemented feature of the JCR API is used.
 * It is thrown only in cases where a repository is unable
 * to alternatively fulfill the functional intent of a method
 * in some other way.
 *
 */
public class UnsupportedRepositoryOperationException
  extends javax.jcr.UnsupportedRepositoryOperationException {
    private Throwable m_Cause = null;
	
	public UnsupportedRepositoryOperationException() {
	}
	
	public UnsupportedRepositoryOperationException(String message) {
		super(RepositoryException.firstLine(message));
	}
	
	public UnsupportedRepositoryOperationException(String message, Throwable cause) {
		super(RepositoryException.firstLine(message));
        initCause(cause);
	}
	
	/**
	 * The message is the first line of cause.toString(), so cause must not be null.
	 */
	public UnsupportedRepositoryOperationException(Throwable cause) {
		super(RepositoryException.firstLine(cause.toString()));
        initCause(cause);
	}

    /**
     * Keeps a copy of the cause because getCause below returns m_Cause, not the inherited value.
     */
    public Throwable initCause(Throwable cause) {
        m_Cause = cause;
        return super.initCause(cause);
    }

    /**
     * Prints "javax.jcr.UnsupportedRepositoryOperationException", then ": " and the message when
     * it is non-null.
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
