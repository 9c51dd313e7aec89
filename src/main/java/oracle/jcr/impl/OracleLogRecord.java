package oracle.jcr.impl;

import java.util.logging.Level;
import java.util.logging.LogRecord;

// LogRecord that infers its source class and method from the first caller outside OracleLogger
public class OracleLogRecord extends LogRecord {
	/**
	 * Caller inference is deferred until a source getter is first called.
	 */
	public OracleLogRecord(Level level, String msg) {
		super(level, msg);

		synchronized (m_Synchronizer) {
			m_NeedToInferCaller = true;
		}
	}
	
	/**
	 * An explicit source, including one set by inferCaller, cancels pending inference.
	 */
	public void setSourceClassName(String sourceClassName) {
		super.setSourceClassName(sourceClassName);
		
		synchronized(m_Synchronizer) {
			m_NeedToInferCaller = false;
		}
	}
	
	public void setSourceMethodName(String sourceMethodName) {
		super.setSourceMethodName(sourceMethodName);
		
		synchronized(m_Synchronizer) {
			m_NeedToInferCaller = false;
		}
	}
	
	public String getSourceClassName() {
		synchronized(m_Synchronizer) {
			// inferCaller runs under the lock and calls the setters, which lock again; this works
			// because Java monitors are reentrant.
			if (m_NeedToInferCaller) {
				inferCaller();
			}
		}
		
		return super.getSourceClassName();
	}

	public String getSourceMethodName() {
		synchronized(m_Synchronizer) {
			if (m_NeedToInferCaller) {
				inferCaller();
			}
		}
		
		return super.getSourceMethodName();
	}
	
	private void inferCaller() {
		m_NeedToInferCaller = false;	// inferred once, even when no OracleLogger frame is found
		String oracleLoggerClassName = OracleLogger.class.getName();
		
		StackTraceElement[] stack = new Throwable().getStackTrace();
		
		int ix;
		
		// advance until an OracleLogger frame is found
		for (ix = 0; ix < stack.length; ix++) {
			StackTraceElement frame = stack[ix];
			String cname = frame.getClassName();
			
			if (cname.equals(oracleLoggerClassName)) {
				break;
			}
		}
		
		ix++;	// skip past OracleLogger log method
		
		// advance to the first external caller frame
		for (; ix < stack.length; ix++) {
			StackTraceElement frame = stack[ix];
			String cname = frame.getClassName();
			
			if (!cname.equals(oracleLoggerClassName)) {
				setSourceClassName(cname);
				setSourceMethodName(frame.getMethodName());
				break;
			}
		}
	}
	
	private boolean m_NeedToInferCaller;
	/**
	 * A new Boolean gives each record its own lock object.
	 */
	private final Boolean m_Synchronizer = new Boolean(false);
}
