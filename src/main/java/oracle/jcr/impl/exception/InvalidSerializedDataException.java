/*
 * Extends the javax.jcr invalid-serialized-data exception so that each message keeps its first
 * line only, the cause is recorded in m_Cause, and toString reports the javax.jcr parent name.
 */
package oracle.jcr.impl.exception;

/** 
 * This exception is thrown if an attempt is made to
 * deserialize invalid data.
 */
public class InvalidSerializedDataException
  extends javax.jcr.InvalidSerializedDataException {
    private Throwable m_Cause = null;
	
	public InvalidSerializedDataException() {
	}
	
	public InvalidSerializedDataException(String message) {
		super(RepositoryException.firstLine(message));
	}
	
	public InvalidSerializedDataException(String message, Throwable cause) {
		super(RepositoryException.firstLine(message));
        initCause(cause);
	}
	
	public InvalidSerializedDataException(Throwable cause) {
		super(RepositoryException.firstLine(cause.toString()));
        initCause(cause);
	}

    /**
     * Sets m_Cause before delegating to the superclass, because getCause reads m_Cause alone; the
     * value returned is whatever the superclass call returns.
     */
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
