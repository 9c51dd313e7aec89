package oracle.jcr.impl.exception;

/*
 * This exception is thrown when an item could not be locked
 * or unlocked for some reason, for example, because it is
 * already locked.
 */
public class LockException extends javax.jcr.lock.LockException {
    private Throwable m_Cause = null;
	
	public LockException() {
	}
	
	public LockException(String message) {
		super(RepositoryException.firstLine(message));
	}
	
	public LockException(String message, Throwable cause) {
		super(RepositoryException.firstLine(message));
        initCause(cause);
	}
	
	/**
	 * Requires a non-null cause, and the message becomes its toString() cut at the first line
	 * separator.
	 */
	public LockException(Throwable cause) {
		super(RepositoryException.firstLine(cause.toString()));
        initCause(cause);
	}

    public Throwable initCause(Throwable cause) {
        m_Cause = cause;
        return super.initCause(cause);
    }

    /**
     * Output names the superclass javax.jcr.lock.LockException rather than this class.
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
