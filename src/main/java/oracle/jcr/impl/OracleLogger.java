package oracle.jcr.impl;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Represents an Oracle implementation of a named logging object,
 * extending that of the JDK with additional reporting processes.
 * An OracleLogger can be obtained with <code>getLogger</code>.
 *
 * @see java.util.logging.Logger
 * 
 */
public class OracleLogger extends Logger
{ 
    /**
     * The name of a connection logging level setting. This can be
     * set as a system property to any one of the various levels
     * supported by {@link java.util.logging.Level}.
     * 
     */
    public static final String SIMPLE_LOGGING_LEVEL =
      "oracle.jcr.simpleLoggingLevel";

    /**
     * The name of a system property giving the file used for
     * simple logging. If the value is not set, log output is
     * directed to the console.
     * 
     */
    public static final String SIMPLE_LOGGING_FILE =
      "oracle.jcr.simpleLoggingFile";

  /**
   * Obtains an abstract logger with the specified name.
   *
   * @param name the logger name.
   * @return the abstract logger.
   * @exception java.lang.NullPointerException if <code>name</code> is
   * <code>null</code>.
   */
  public static Logger getLogger(String name)
  {
    // The lookup and the insert must run as one step under this lock. Otherwise two threads asking
    // for the same new name could each create a wrapper, and callers would hold different
    // OracleLogger objects for one name. The HashMap has no synchronization of its own.
    synchronized (s_Synchronizer)
    {
      // A null name is rejected before the map lookup, so the map never holds a null key.
      if (name == null)
        throw new NullPointerException("name");

      // Find any existing logger with the desired name.
      OracleLogger logger = (OracleLogger)s_LoggersByName.get(name);
      // The cast below holds because only OracleLogger instances are ever put into the map.
      if (logger == null)
      {
        // Logger.getLogger returns the JDK logger registered under this name. The wrapper and any
        // code using the JDK API directly therefore share one level, filter and handler set.
        logger = new OracleLogger(Logger.getLogger(name));
        s_LoggersByName.put(name, logger);
      }

      // Repeated calls with one name return the identical wrapper object.
      return logger;
    }
  }

  /**
   * Obtains a logger for the specified class object, using
   * the name of the class.
   *
   * @param cls the class object.
   * @return the logger for <code>cls</code>.
   * @exception java.lang.NullPointerException if <code>cls</code>
   * is <code>null</code>.
   */
  public static OracleLogger getLogger(Class cls) {
    // Checked here so the exception names cls rather than failing inside getName.
    if (cls == null)
      throw new NullPointerException("cls");

    String name = cls.getName();
    // The cast holds since getLogger(String) only returns OracleLogger instances. A nested class
    // a.b.Outer.Inner gives the logger name "a.b.Outer$Inner".
    return (OracleLogger)getLogger(name);
  }

  /**
   * Obtains a logger for the class on the immediate call
   * stack, using the class name.
   *
   * @return the logger for the class.
   * @exception java.lang.IllegalStateException if the caller's fully qualified
   * class name is not available.
   */
  public static OracleLogger getLogger()
  {
    // Obtain the fully qualified name of the calling class from
    // the stack trace of a new throwable. The first element is
    // this method, the second one is its caller.

    StackTraceElement[] stes = (new Throwable()).getStackTrace();
    // Element 0 is this method and element 1 its caller, so at least two frames are needed. A JVM
    // may omit frames from stack traces, and that case lands here.
    if (stes.length < 2)
      throw new IllegalStateException("Unable to get logger (zero-length stack trace)");
    // Only the direct caller counts. If this method is called through another helper, the helper's
    // class names the logger.
    return (OracleLogger)getLogger(stes[1].getClassName());
  }

  /**
   * Configures the logging system so that it will output messages
   * at the level given by the <code>SIMPLE_LOGGING_LEVEL</code> system
   * property (<code>INFO</code> if not set), to the file given by the
   * <code>SIMPLE_LOGGING_FILE</code> system property or to the console.
   *
   * @throws java.io.IOException for errors encountered obtaining
   * access to the log file, if any.
   * @throws java.lang.SecurityException if a security manager exists and
   * the caller has not been granted LoggingPermission("control").
   * @throws java.lang.IllegalArgumentException if the specified
   * <code>level</code> not one of the supported levels.
   * @see OracleLogger#configureSimpleLogging(String, String)
   * @see java.util.logging.Level
   */
  public static void configureSimpleLogging()
     throws IOException, SecurityException
  {
    // The level defaults to INFO only when the property is absent. A property set to the empty
    // string returns below without resetting anything, leaving the current configuration in place.
    String level = System.getProperty(OracleLogger.SIMPLE_LOGGING_LEVEL);
    if (level == null)
      level = "INFO";
    String file = System.getProperty(OracleLogger.SIMPLE_LOGGING_FILE);
    if (level == null || level.length() == 0)
      return;

    // Here the level is non-empty. The file may be null or empty, and either selects the console.
    configureSimpleLogging(level, file);
  }

  /**
   * Configures the logging system so that it will output messages
   * at the specified level.
   *
   * @param levelName the level name, one of the supported Java logging levels.
   * @param fileName the name of the file for log output, null for no file.
   * If no file is specified, output is sent to the console.
   * @throws java.io.IOException for errors encountered obtaining
   * access to the log file, if any.
   * @throws java.lang.SecurityException if a security manager exists and
   * the caller has not been granted LoggingPermission("control").
   * @throws java.lang.IllegalArgumentException if the specified
   * <code>level</code> not one of the supported levels.
   * @see java.util.logging.Level
   */
  public static void configureSimpleLogging(String levelName, String fileName)
     throws IOException, SecurityException
  {
    // Obtain the Level object. If the given level doesn't match
    // a level supported by the logging library, an exception
    // is thrown by "parse".

    Level level = Level.parse(levelName);

    // Level.parse ran before this, so an unknown level name throws while the existing
    // configuration is still intact. Level.parse also accepts numeric values, e.g. "800" for INFO.
    LogManager lm = LogManager.getLogManager();
    // reset closes and removes every handler on every logger and clears the levels of non-root
    // loggers. Child loggers then inherit from the root, and only the handler added below remains.
    lm.reset();

    // This is the default (root) logger, which owns all handlers.
    // Set the logging level to FINEST, accepting messages at all
    // levels. The handler will only process messages matching the
    // specified level, which makes it unnecessary to set levels
    // for the individual loggers.

    Logger rootLogger = lm.getLogger("");
    // Without this the root would keep the INFO level that reset gives it. FINE to FINEST records
    // would then be dropped before reaching a handler set lower.
    rootLogger.setLevel(Level.FINEST);

    Handler handler;
    // Null and empty both select ConsoleHandler, which writes to standard error. The true flag
    // makes FileHandler append to an existing file instead of truncating it.
    if (fileName == null || fileName.length() == 0)
      handler = new ConsoleHandler();
    else
      handler = new FileHandler(fileName, true);
    // The handler level is the threshold that decides output. With "WARNING", for example, INFO
    // records pass the loggers but are discarded here.
    handler.setLevel(level);

    // Designate a simple formatter for connection logging.
    // Output only the level and message, nothing more.

    handler.setFormatter(
      new Formatter()
      {
        // A WARNING record with message "x" yields "WARNING: x" plus the platform line separator.
        // formatMessage applies the bundle and parameters, so "ENTRY {0}" with parameter 5 becomes
        // "ENTRY 5".
        public String format(LogRecord lr)
        {
          // Extract the level name and message.
          // If an exception has been supplied,
          // output the full stack trace.

          String s = lr.getLevel().getName() + ": "
                + formatMessage(lr) + s_LineSeparator;

          Throwable t = lr.getThrown();
          if (t != null)
          {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            // Closing the PrintWriter flushes it, so the StringWriter holds the whole trace before
            // it is appended.
            pw.close();
            s += sw.toString();
          }
          return s;
        }
      }
    );

    // The handler goes only on the root. Other loggers reach it through their parents as long as
    // useParentHandlers stays true.
    rootLogger.addHandler(handler);
  }

  /**
   * Initializes this logger with an underlying Java logging
   * library instance.
   *
   * @param logger the underlying logging library instance.
   */
  private OracleLogger(Logger logger)
  {
    // The protected Logger constructor does not register this object with the LogManager. The
    // overrides below delegate to m_Logger rather than to superclass state.
    super(logger.getName(), logger.getResourceBundleName());
    m_Logger = logger;
  }

  /**
   * Logs a message of the specified level 
   * with the supplied session context for message prefixing.
   * The message is described with a simple message string.
   * 
   * @param session the session context.
   * @param level the logging level.
   * @param msg the message to be logged.
   */
  public void log(OracleSessionImpl session, Level level, String msg)
  {
    // Session-aware overloads pass the session so the private log prepends its logging prefix. A
    // null session logs the message unchanged.
    log(session, level, null, null, null, msg, null, null);
  }

  /**
   * Logs a message of the specified level 
   * with the supplied session context for message prefixing.
   * The message is a parameterized string, for which a single parameter
   * <code>param</code> is supplied.
   * 
   * @param session the session context.
   * @param level the logging level.
   * @param msg the message to be logged.
   * @param param the single parameter of the message.
   * @see java.text.MessageFormat
   */
  public void log(OracleSessionImpl session,
    Level level, String msg, Object param)
  {
    // A single parameter is wrapped in a one-element array so placeholder {0} in msg picks it up.
    log(session, level, null, null, null, msg, new Object[] { param }, null);
  }

  /**
   * Logs a message of the specified level 
   * with the supplied session context for message prefixing.
   * The message is a parameterized string, for which an array of parameters
   * <code>params</code> is supplied.
   * 
   * @param session the session context.
   * @param level the logging level.
   * @param msg the message to be logged.
   * @param params the parameters of the message.
   * @see java.text.MessageFormat
   */
  public void log(OracleSessionImpl session,
    Level level, String msg, Object[] params)
  {
    log(session, level, null, null, null, msg, params, null);
  }

  /**
   * Logs a message of the specified level 
   * with the supplied session context for message prefixing.
   * The message is described with a simple message string.
   * 
   * @param session the session context.
   * @param level the logging level.
   * @param msg the message to be logged.
   * @param thrown the thrown error for logging.
   */
  public void log(OracleSessionImpl session,
    Level level, String msg, Throwable thrown)
  {
    log(session, level, null, null, null, msg, null, thrown);
  }

  /**
   * Logs a SEVERE-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param msg the message to be logged.
   */
  public void severe(OracleSessionImpl session, String msg)
  {
    log(session, Level.SEVERE, null, null, null, msg, null, null);
  }

  /**
   * Logs a WARNING-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param msg the message to be logged.
   */
  public void warning(OracleSessionImpl session, String msg)
  {
    log(session, Level.WARNING, null, null, null, msg, null, null);
  }

  /**
   * Logs an INFO-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param msg the message to be logged.
   */
  public void info(OracleSessionImpl session, String msg)
  {
    log(session, Level.INFO, null, null, null, msg, null, null);
  }

  /**
   * Logs a CONFIG-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param msg the message to be logged.
   */
  public void config(OracleSessionImpl session, String msg)
  {
    log(session, Level.CONFIG, null, null, null, msg, null, null);
  }

  /**
   * Logs an FINE-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param msg the message to be logged.
   */
  public void fine(OracleSessionImpl session, String msg)
  {
    log(session, Level.FINE, null, null, null, msg, null, null);
  }

  /**
   * Logs an FINER-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param msg the message to be logged.
   */
  public void finer(OracleSessionImpl session, String msg)
  {
    log(session, Level.FINER, null, null, null, msg, null, null);
  }

  /**
   * Logs an FINEST-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param msg the message to be logged.
   */
  public void finest(OracleSessionImpl session, String msg)
  {
    log(session, Level.FINEST, null, null, null, msg, null, null);
  }

  /**
   * Logs a SEVERE-level message 
   * with the supplied error.
   * The error message is provided as the log message.
   * 
   * @param thrown the thrown error.
   */
  public void severe(Throwable thrown)
  {
    // thrown must not be null, since getMessage is called on it. A throwable without a message
    // gives a null message, shown as "SEVERE: null" by the simple formatter, with the stack trace
    // attached.
    log(null, Level.SEVERE, null, null, null, thrown.getMessage(), null, thrown);
  }

  /**
   * Logs a SEVERE-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param thrown the thrown error.
   */
  public void severe(OracleSessionImpl session, Throwable thrown)
  {
    log(session, Level.SEVERE, null, null, null, thrown.getMessage(), null, thrown);
  }

  /**
   * Logs a SEVERE-level message 
   * with the supplied message and error.
   * 
   * @param msg the message to be logged.
   * @param thrown the thrown error.
   */
  public void severe(String msg, Throwable thrown)
  {
    log(null, Level.SEVERE, null, null, null, msg, null, thrown);
  }

  /**
   * Logs a SEVERE-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param msg the message to be logged.
   * @param thrown the thrown error.
   */
  public void severe(OracleSessionImpl session, String msg, Throwable thrown)
  {
    log(session, Level.SEVERE, null, null, null, msg, null, thrown);
  }

  /**
   * Logs a WARNING-level message 
   * with the supplied error.
   * The error message is provided as the log message.
   * 
   * @param thrown the thrown error.
   */
  public void warning(Throwable thrown)
  {
    // Same precondition as severe(Throwable): thrown must not be null.
    log(null, Level.WARNING, null, null, null, thrown.getMessage(), null, thrown);
  }

  /**
   * Logs a WARNING-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param thrown the thrown error.
   */
  public void warning(OracleSessionImpl session, Throwable thrown)
  {
    log(session, Level.WARNING, null, null, null, thrown.getMessage(), null, thrown);
  }

  /**
   * Logs a WARNING-level message 
   * with the supplied message and error.
   * 
   * @param msg the message to be logged.
   * @param thrown the thrown error.
   */
  public void warning(String msg, Throwable thrown)
  {
    log(null, Level.WARNING, null, null, null, msg, null, thrown);
  }

  /**
   * Logs a WARNING-level message 
   * with the supplied session context for message prefixing.
   * 
   * @param session the session context.
   * @param msg the message to be logged.
   * @param thrown the thrown error.
   */
  public void warning(OracleSessionImpl session, String msg, Throwable thrown)
  {
    log(session, Level.WARNING, null, null, null, msg, null, thrown);
  }

  /** 
   * Adds a logging handler.
   * This handler may be invoked if not disabled 
   * by upward inheritance.
   * 
   * @param handler a logging handler.
   * @throws java.lang.SecurityException if there is a
   * security manager and the caller does not have
   * LoggingPermission("control").
   */
  public void addHandler(Handler handler)
    throws SecurityException
  { m_Logger.addHandler(handler); }

  /** 
   * Logs a CONFIG-level message.
   * 
   * @param msg the message to be logged.
   */
  public void config(String msg)
  { log(null, Level.CONFIG, null, null, null, msg, null, null); }

  /** 
   * Logs a FINER-level message
   * identifying the entry to a method with no parameters.
   * 
   * @param sourceClass 
   * @param sourceMethod 
   * @see java.util.logging.Logger#logp(java.util.logging.Level,
   * java.lang.String, java.lang.String, java.lang.String)
   */
  public void entering(String sourceClass, String sourceMethod)
  { log(null, Level.FINER, sourceClass, sourceMethod, null, "ENTRY", null, null); }

  /** 
   * Logs a FINER-level message 
   * identifying the entry to a method with a single parameter.
   * 
   * @param sourceClass 
   * @param sourceMethod 
   * @param param
   * @see java.util.logging.Logger#logp(java.util.logging.Level,
   * java.lang.String, java.lang.String, java.lang.String)
   * @see java.util.logging.Logger#entering(java.lang.String,
   * java.lang.String, java.lang.Object)
   */
  public void entering(String sourceClass, String sourceMethod, Object param)
  { log(null, Level.FINER, sourceClass, sourceMethod, null, "ENTRY {0}",
      new Object[] { param }, null); }

  /** 
   * Logs a FINER-level message 
   * identifying the entry to a method with an array of parameters.
   * 
   * @param sourceClass 
   * @param sourceMethod 
   * @param params
   * @see java.util.logging.Logger#logp(java.util.logging.Level,
   * java.lang.String, java.lang.String, java.lang.String)
   * @see java.util.logging.Logger#entering(java.lang.String,
   * java.lang.String, java.lang.Object[])
   */
  public void entering(String sourceClass, String sourceMethod, Object[] params)
  {
    String msg = "ENTRY";
    // One placeholder is added per parameter: three parameters give "ENTRY {0} {1} {2}", and an
    // empty array gives "ENTRY". A null array fails on params.length.
    for (int i = 0; i < params.length; i++)
      msg += " {" + i + "}"; 
    // FINER is the level the JDK Logger uses for entering, exiting and throwing records.
    log(null, Level.FINER, sourceClass, sourceMethod, null, msg, params, null);
  }


  /** 
   * Logs a FINER-level message.
   * identifying the return from a method with no parameters.
   * 
   * @param sourceClass 
   * @param sourceMethod 
   * @see java.util.logging.Logger#logp(java.util.logging.Level,
   * java.lang.String, java.lang.String, java.lang.String)
   */
  public void exiting(String sourceClass, String sourceMethod)
  { log(null, Level.FINER, sourceClass, sourceMethod, null, "RETURN", null, null); }

  /** 
   * Logs a FINER-level message 
   * identifying the return from a method returning the specified object.
   * 
   * @param sourceClass 
   * @param sourceMethod 
   * @param result
   * @see java.util.logging.Logger#logp(java.util.logging.Level,
   * java.lang.String, java.lang.String, java.lang.String)
   */
  public void exiting(String sourceClass, String sourceMethod, Object result)
  { log(null, Level.FINER, sourceClass, sourceMethod, null, "RETURN {0}",
      new Object[] { result }, null); }

  /** 
   * Logs a FINE-level message.
   * 
   * @param msg the message to be logged.
   */
  public void fine(String msg)
  { log(null, Level.FINE, null, null, null, msg, null, null); }

  /** 
   * Logs a FINER-level message.
   * 
   * @param msg the message to be logged.
   */
  public void finer(String msg)
  { log(null, Level.FINER, null, null, null, msg, null, null); }

  /** 
   * Logs a FINEST-level message.
   * 
   * @param msg the message to be logged.
   */
  public void finest(String msg)
  { log(null, Level.FINEST, null, null, null, msg, null, null); }

  /** 
   * Obtains the filter associated with this logger.
   * 
   * @return the filter.
   */
  public Filter getFilter()
  { return m_Logger.getFilter(); }

  /** 
   * Obtains the handlers associated with this logger.
   * 
   * @return an array of logging handlers.
   */
  public Handler[] getHandlers()
  { return m_Logger.getHandlers(); }

  /** 
   * Obtains the logging level of this logger.
   * 
   * @return the logging level.
   */
  public Level getLevel()
  { return m_Logger.getLevel(); }

  /** 
   * Obtains the fully qualified name of this logger.
   * 
   * @return the logger name.
   */
  public String getName()
  { return m_Logger.getName(); }

  /** 
   * Obtains the parent of this logger.
   * 
   * @return the parent, or <code>null</code> if none, such as
   * for the root logger.
   */
  public Logger getParent()
  {
    Logger parent = m_Logger.getParent();
    // The parent is wrapped through getLogger, so callers get the cached OracleLogger for that
    // name. The root has the empty name and wraps as getLogger(""). Null is returned only above
    // the root.
    return parent == null ? null : OracleLogger.getLogger(parent.getName());
  }

  /**
   * Obtains the resource bundle object used for
   * message localization.
   *
   * @return the resource bundle, which may be <code>null</code>.
   */
  public ResourceBundle getResourceBundle()
  { return m_Logger.getResourceBundle(); }

  /**
   * Obtains the associated resource bundle name.
   *
   * @return the bundle name, which may be <code>null</code>.
   */
  public String getResourceBundleName()
  { return m_Logger.getResourceBundleName(); }

  /** 
   * Obtains the parent handler usage indicator for this logger.
   * 
   * @return whether output is also sent to the parent's handlers.
   */
  public boolean getUseParentHandlers()
  { return m_Logger.getUseParentHandlers(); }

  /** 
   * Logs a INFO-level message.
   * 
   * @param msg the message to be logged.
   */
  public void info(String msg)
  { log(null, Level.INFO, null, null, null, msg, null, null); }

  /**
   * Determines whether the specified logging level is currently
   * enabled for output.
   *
   * @param level the logging level.
   * @return whether the level is enabled.
   */
  public boolean isLoggable(Level level)
  { return m_Logger.isLoggable(level); }

  /** 
   * Logs a message with no parameters and the given level.
   * 
   * @param level the logging level.
   * @param msg the message to be logged.
   */
  public void log(Level level, String msg)
  { log(null, level, null, null, null, msg, null, null); }

  /** 
   * Logs a parameterized message with the given level.
   * 
   * @param level the logging level.
   * @param msg a string describing the log record, including
   * parameter placeholders for format conversion.
   * @param param the message parameter with which the
   * descriptive string is parameterized.
   * @see java.text.MessageFormat
   */
  public void log(Level level, String msg, Object param)
  { log(null, level, null, null, null, msg, new Object[] { param }, null); }

  /** 
   * Logs a parameterized message with the given level.
   * 
   * @param level the logging level.
   * @param msg a string describing the log record, including
   * parameter placeholders for format conversion.
   * @param params an array of parameters with which the
   * descriptive string is parameterized.
   * @see java.text.MessageFormat
   */
  public void log(Level level, String msg, Object[] params)
  { log(null, level, null, null, null, msg, params, null); }

  /** 
   * Logs a message identifying a thrown error,
   * along with the given logging level.
   * 
   * @param level the logging level.
   * @param msg the message to be logged.
   * @param t the thrown error for describing the log record.
   */
  public void log(Level level, String msg, Throwable t)
  { log(null, level, null, null, null, msg, null, t); }

  /** 
   * Logs a log record that has been provided externally.
   * 
   * @param record the log record.
   */
  public void log(LogRecord record)
  { m_Logger.log(record); }

  /** 
   * Logs a simple message string identifying the class
   * and method responsible, along with the given level.
   * 
   * @param level the logging level.
   * @param sourceClass
   * @param sourceMethod
   * @param msg the message to be logged.
   * @see java.util.logging.Logger#logp(java.util.logging.Level,
   * java.lang.String, java.lang.String, java.lang.String)
   */
  public void logp(Level level, String sourceClass, String sourceMethod, String msg)
  { log(null, level, sourceClass, sourceMethod, null, msg, null, null); }

  /** 
   * Logs a parameterized message identifying the class
   * and method responsible, along with the given level.
   * 
   * @param level the logging level.
   * @param sourceClass
   * @param sourceMethod
   * @param msg a string describing the log record, including a placeholder
   * for a parameter that will be formatted when the message is logged.
   * @param param the message parameter with which the string is parameterized.
   * @see java.text.MessageFormat
   */
  public void logp(Level level, String sourceClass, String sourceMethod, String msg, Object param)
  { log(null, level, sourceClass, sourceMethod, null, msg, new Object[] { param }, null); }

  /** 
   * Logs a parameterized message identifying the class
   * and method responsible, along with the given level.
   * 
   * @param level the logging level.
   * @param sourceClass
   * @param sourceMethod
   * @param msg a string describing the log record, including placeholders
   * for parameters that will be formatted when the message is logged.
   * @param params an array of parameters with which the string is parameterized.
   * @see java.text.MessageFormat
   */
  public void logp(Level level, String sourceClass, String sourceMethod, String msg, Object[] params)
  { log(null, level, sourceClass, sourceMethod, null, msg, params, null); }

  /** 
   * Logs a message identifying the class and method responsible,
   * along with the given level.
   * 
   * @param level the logging level.
   * @param sourceClass
   * @param sourceMethod
   * @param msg the message to be logged.
   * @param t the thrown error for describing the log record.
   * @see java.util.logging.Logger#logp(java.util.logging.Level,
   * java.lang.String, java.lang.String, java.lang.String)
   */
  public void logp(Level level, String sourceClass, String sourceMethod, String msg, Throwable t)
  { log(null, level, sourceClass, sourceMethod, null, msg, null, t); }

  /** 
   * Logs a message identifying the class, method, and resource
   * bundle responsible, along with the given level.
   * 
   * This method does not support the use of a resource bundle
   * separate from the one associated with the logger.
   * 
   * @param level the logging level.
   * @param sourceClass
   * @param sourceMethod
   * @param bundleName
   * @param msg the message to be logged.
   * @throws java.lang.UnsupportedOperationException if <code>bundleName</code>
   * is not <code>null</code> and the level is enabled.
   * @see OracleLogRecord
   */
  public void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg)
  { log(null, level, sourceClass, sourceMethod, bundleName, msg, null, null); }

  /** 
   * Logs a parameterized message identifying the class, method, and resource
   * bundle responsible, along with the given level.
   * 
   * This method does not support the use of a resource bundle
   * separate from the one associated with the logger.
   * 
   * @param level the logging level.
   * @param sourceClass
   * @param sourceMethod
   * @param bundleName
   * @param msg a string describing the log record, including a placeholder
   * for a parameter that will be formatted when the message is logged.
   * @param param the parameter with which the string is parameterized.
   * @throws java.lang.UnsupportedOperationException if <code>bundleName</code>
   * is not <code>null</code> and the level is enabled.
   * @see OracleLogRecord
   * @see java.text.MessageFormat
   */
  public void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg, Object param)
  { log(null, level, sourceClass, sourceMethod, bundleName, msg,  new Object[] { param }, null); }

  /** 
   * Logs a parameterized message identifying the class, method, and resource
   * bundle responsible, along with the given level.
   * 
   * This method does not support the use of a resource bundle
   * separate from the one associated with the logger.
   * 
   * @param level the logging level.
   * @param sourceClass
   * @param sourceMethod
   * @param bundleName
   * @param msg a string describing the log record, including placeholders
   * for parameters that will be formatted when the message is logged.
   * @param params an array of parameters with which the string is parameterized.
   * @throws java.lang.UnsupportedOperationException if <code>bundleName</code>
   * is not <code>null</code> and the level is enabled.
   * @see OracleLogRecord
   * @see java.text.MessageFormat
   */
  public void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg, Object[] params)
  { log(null, level, sourceClass, sourceMethod, bundleName, msg, params, null); }

  /** 
   * Logs a message identifying the class and method responsible,
   * along with the given level.
   * 
   * This method does not support the use of a resource bundle
   * separate from the one associated with the logger.
   * 
   * @param level the logging level.
   * @param sourceClass
   * @param sourceMethod
   * @param bundleName
   * @param msg the message to be logged.
   * @param t the thrown error for describing the log record.
   * @throws java.lang.UnsupportedOperationException if <code>bundleName</code>
   * is not <code>null</code> and the level is enabled.
   * @see OracleLogRecord
   */
  public void logrb(Level level, String sourceClass, String sourceMethod, String bundleName, String msg, Throwable t)
  { log(null, level, sourceClass, sourceMethod, bundleName, msg, null, t); }

  /** 
   * Removes a logger handler.
   * 
   * @param handler the handler to be removed.
   * @throws java.lang.SecurityException if there is a
   * security manager and the caller does not have <code>LoggingPermission("control")</code>.
   */
  public void removeHandler(Handler handler)
    throws SecurityException
  { m_Logger.removeHandler(handler); }

  /** 
   * Sets a log filter, controlling which entries are
   * forwarded to handlers.
   * 
   * @param newFilter the filter.
   * @throws java.lang.SecurityException if there is a
   * security manager and the caller does not have <code>LoggingPermission("control")</code>.
   */
  public void setFilter(Filter newFilter)
    throws SecurityException
  { m_Logger.setFilter(newFilter); }

  /** 
   * Sets the desired logging level.
   * 
   * @param newLevel the logging level.
   * @throws java.lang.SecurityException if there is a
   * security manager and the caller does not have <code>LoggingPermission("control")</code>.
  */
  public void setLevel(Level newLevel)
    throws SecurityException
  { m_Logger.setLevel(newLevel); }

  /** 
   * Sets the parent of this logger.
   * 
   * @param logger the logger to which this will be the child.
   * @throws java.lang.UnsupportedOperationException always.
   */
  public void setParent(Logger logger)
  { throw new UnsupportedOperationException(); }

  /** 
   * Sets the parent handler usage policy for this logger.
   * 
   * @param useParentHandlers whether output is also sent to the
   * parent's handlers.
   */
  public void setUseParentHandlers(boolean useParentHandlers)
  { m_Logger.setUseParentHandlers(useParentHandlers); }

  /** 
   * Logs a SEVERE-level message.
   * 
   * @param msg the message to be logged.
   */
  public void severe(String msg)
  { log(null, Level.SEVERE, null, null, null, msg, null, null); }

  /** 
   * Logs a FINER-level message identifying a thrown error
   * from a method.
   * 
   * @param sourceClass
   * @param sourceMethod
   * @param t the thrown error for describing the log record.
   * @see java.util.logging.Logger#logp(java.util.logging.Level,
   * java.lang.String, java.lang.String, java.lang.String)
   */
  public void throwing(String sourceClass, String sourceMethod, Throwable t)
  { log(null, Level.FINER, sourceClass, sourceMethod, null, "THROW", null, t); }

  /** 
   * Logs a WARNING-level message.
   * 
   * @param msg the message to be logged.
   */
  public void warning(String msg)
  { log(null, Level.WARNING, null, null, null, msg, null, null); }

  /**
   * Compares two loggers for equivalence.
   *
   * @return whether the two loggers are equivalent, i.e. each
   * represents the same underlying logger.
   */
  public boolean equals(Object obj)
  {
    // Equality follows the underlying logger, and hashCode below uses the same object to stay
    // consistent with it.
    return obj != null && obj instanceof OracleLogger &&
      m_Logger.equals(((OracleLogger)obj).m_Logger);
  }

  /**
   * Obtains a hash code that represents this logger.
   *
   * @return the hash code.
   */
  public int hashCode()
  { return m_Logger.hashCode(); }

  /**
   * Obtains the string description of this logger.
   *
   * @return the logger's string.
   */
  public String toString()
  { return m_Logger.toString(); }

  /**
   * Provides logging support, allowing an OracleLogRecord
   * to be used as a logged entity.
   *
   * @param session the session used for log record reporting.
   * @param level the logging level.
   * @param sourceClass the source class name, or <code>null</code> if
   * not specified.
   * @param sourceMethod the source method name, or <code>null</code> if
   * not specified.
   * @param bundleName the name of a resource bundle used for localization,
   * or <code>null</code> if not specified.
   * @param msg  the message to log.
   * @param params the array of parameters to the message, or <code>null</code>
   * if no parameters are specified.
   * @param thrown the throwable to be logged, or <code>null</code> if not
   * specified.
   */
  private void log(OracleSessionImpl session,
                   Level level,
                   String sourceClass,
                   String sourceMethod,
                   String bundleName,
                   String msg,
                   Object[] params,
                   Throwable thrown) {
    // The level test comes first, so a disabled level costs no prefix concatenation or record
    // allocation. For the same reason, an explicit bundle name raises
    // UnsupportedOperationException only when the level is enabled.
    if (m_Logger.isLoggable(level)) {

      // If an associated session has been provided, prefix all
      // log entries with the session-specific prefix.
      if (session != null)
        msg = session.getLoggingPrefix() + msg;

      Logger target;
      LogRecord lr = new OracleLogRecord(level, msg);
      // The record carries the underlying logger's name, which is also this wrapper's name.
      lr.setLoggerName(m_Logger.getName());

      // Source class and method are set only when given, and stay unset otherwise.
      if (sourceClass != null)
        lr.setSourceClassName(sourceClass);

      if (sourceMethod != null)
        lr.setSourceMethodName(sourceMethod);

      // Rejected only after the enabled check, so a disabled logrb call with a bundle name returns
      // silently.
      if (bundleName != null)
        throw new UnsupportedOperationException("Explicit specification of resource bundle names not supported");
      else
      {
        // Use the resource bundle of the nearest logger
        // in the hierarchy that has one.
        for (target = m_Logger; target != null; target = target.getParent())
        {
          // Walks from m_Logger up to the root, and the first logger with a bundle name supplies
          // both name and bundle. A bundle set only on "a" serves records from "a.b.c". If no
          // logger has one, the record has no bundle and the message is used literally.
          bundleName = target.getResourceBundleName();
          if (bundleName != null) {
            lr.setResourceBundleName(bundleName);
            lr.setResourceBundle(target.getResourceBundle());
            break;
          }
        }
      }

      // params and thrown may be null, leaving the record without parameters or a stack trace.
      lr.setParameters(params);
      lr.setThrown(thrown);
      // Dispatches through the overridden log(LogRecord) to m_Logger, which applies its own filter
      // and hands the record to its handlers and its parents' handlers.
      log(lr); 
    }
  }



  /**
   * The underlying Java logging library instance.
   */
  private final Logger m_Logger;

  /**
   * All named loggers obtained through <code>getLogger</code>.
   */
  private static HashMap s_LoggersByName =
    new HashMap();

  /**
   * Line-separation characters.
   */
  private static final String s_LineSeparator =
    System.getProperty("line.separator");

  /**
   * A resource for thread synchronization.
   */
  private static final Boolean s_Synchronizer =
    new Boolean(false);
}
