package oracle.jcr.impl.exception;

/*
        A RepositoryException is thrown when a problem occurs
        in the repository software.
*/
public class RepositoryException extends javax.jcr.RepositoryException {
    /**
     * This is the platform separator, so on a "\r\n" platform a message broken only by "\n" is not
     * cut.
     */
    private static final String NL =
      System.getProperty("line.separator");
	
    private Throwable m_Cause = null;

    public RepositoryException() {
    }

    public RepositoryException(String message) {
        super(firstLine(message));
    }

    public RepositoryException(String message, Throwable cause) {
        super(firstLine(message));
        initCause(cause);
    }

    public RepositoryException(Throwable cause) {
        super(firstLine(cause.toString()));
        initCause(cause);
    }

    /**
     * super.initCause runs first, so if it throws, m_Cause keeps its previous value. Returns this.
     */
    public Throwable initCause(Throwable cause) {
        super.initCause(cause);
        m_Cause = cause;
        return this;
    }

    public String toString() {
        String name = getClass().getSuperclass().getName();
        String message = getLocalizedMessage();

        return (message != null) ? (name + ": " + message) : name;
    }

    public Throwable getCause() {
        return m_Cause;
    }
	
    // Returns the text up to the first line separator, or the whole text if there is none.
    public static String firstLine(String message) {
        // A null message is returned as null.
        if (message != null) {
            int i = message.indexOf(NL);
            // "a" + NL + "b" gives "a", and a message starting with NL gives "".
            if (i != -1) message = message.substring(0, i);
        }
        return message;
    }
}
