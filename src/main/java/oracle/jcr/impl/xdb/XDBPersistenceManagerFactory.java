package oracle.jcr.impl.xdb;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Credentials;
import javax.jcr.LoginException;
import javax.jcr.RepositoryException;
import javax.jcr.SimpleCredentials;

import oracle.jcr.impl.DOMUtilities;
import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleLogger;
import oracle.jcr.impl.OracleRepositoryImpl;
import oracle.jcr.impl.sql.Connection;
import oracle.jcr.spi.PersistenceManager;
import oracle.jcr.spi.PersistenceManagerFactory;
import oracle.jcr.xdb.JDBCConnectionCredentials;
import oracle.jcr.xdb.XDBRepositoryConfiguration;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Element;

/**
 * Hands out persistence managers and caches SQL statement text for them. All state is guarded by
 * one lock.
 */
public class XDBPersistenceManagerFactory implements PersistenceManagerFactory {

  /**
     The relative path of an XML resource defining the SQL statements
     for this factory's persistence managers.
  */

  public final static String SQLSTATEMENTS_PATH =
    "oracle/jcr/impl/admin/resource/SQLStatements.xml";

  /**
     The logger.
  */

  private final static OracleLogger 
    s_Logger = OracleLogger.getLogger(XDBPersistenceManagerFactory.class);

  /**
     A synchronization object guarding the state of this factory.
  */

  private final Boolean m_Synchronizer = new Boolean(false);

  /**
     A mapping of statement names to statement text.
  */

  private HashMap m_StatementsByName  /* <String,String> */;

  /**
     Construct and initialize the object.
  */

  public XDBPersistenceManagerFactory() {
    // The statement cache starts empty and is filled by the first getSQLStatement call.
    synchronized(m_Synchronizer) {
      m_StatementsByName = null;
    }
  }

  /**
     Create and return a new persistence manager.

     @see javax.jcr.Repository#login()
     @see javax.jcr.Repository#login(Credentials)

     @param repository The repository to associate the persistence
     manager with.

     @param credentials The credentials indicating the database
     identity to be used.

     @exception LoginException if the credentials type is
     unsupported.

     @exception RepositoryException if the repository is otherwise
     unavailable.

     @return A persistence manager.
  */

  public PersistenceManager 
    createPersistenceManager(OracleRepositoryImpl repository,
                             Credentials credentials)
    throws LoginException,
           RepositoryException {
    PersistenceManager persistenceManager;
    synchronized(m_Synchronizer) {
      assert repository != null;
      assert credentials != null;
      Connection connection = null;
      // Simple credentials open a new connection from the configured data source using the user ID
      // and password.
      if (credentials instanceof SimpleCredentials) {
        SimpleCredentials sc = (SimpleCredentials) credentials;
        String userID = sc.getUserID();
        String password = new String(sc.getPassword());
        try {
          // The repository configuration is expected to be an
          // XDBRepositoryConfiguration.
          XDBRepositoryConfiguration repositoryConfiguration =
            (XDBRepositoryConfiguration) repository.getRepositoryConfiguration();
          // Connect to the database
          java.sql.Connection conn = 
            repositoryConfiguration.getDataSource().getConnection(userID,
                                                                  password);
          connection = new Connection(conn);
          // Auto-commit is turned off here, so changes wait for an explicit commit.
          connection.setAutoCommit(false);
        }
        catch (SQLException e) {
          throw ExceptionFactory.login(e);
        }
      }
      else if (credentials instanceof JDBCConnectionCredentials) {
        // A caller-supplied connection is wrapped as is, and its auto-commit setting is left
        // untouched.
        java.sql.Connection conn = 
          ((JDBCConnectionCredentials) credentials).getConnection();
        assert conn != null;
        connection = new Connection(conn);
      }
      else {
        // Any other credentials type is reported as a login failure.
        throw 
          ExceptionFactory
          .login("Unsupported credentials type: " +
                 credentials.getClass().getName());
      }
      assert connection != null;
      persistenceManager = new XDBPersistenceManager(this, 
                                                     connection, 
                                                     true);
    }
    return persistenceManager; 
  }

  /**
     Return the text of a SQL statement by name - probably with arguments
     inserted into it.

     SQLStatement text may contain keywords of the form "#n#" within
     it, which are to be replaced by the string representation of the
     <code>n</code>th (0, 1, 2...) element of the array of arguments

     @param connection The connection to the database in which the
     statement will used.
     
     @param statementName The name of the statement.

     @param args The optional array of arguments.

     @exception RepositoryException if a problem occurs.

     @return The retrieved statement.
  */

  protected String getSQLStatement(java.sql.Connection connection,
                                   String statementName, 
                                   String[] args) 
    throws RepositoryException {
    String statement;
    synchronized(m_Synchronizer) {
      assert connection != null;
      assert statementName != null;
      // The cache is loaded on first use under the same lock, so only one thread loads it. A
      // failed load leaves the map null, and the next call tries again.
      if (m_StatementsByName == null)
        loadSQLStatementCache(connection);
      statement = (String) m_StatementsByName.get(statementName);
      // Unknown names are logged and then thrown as an unchecked IllegalArgumentException, not a
      // RepositoryException.
      if (statement == null) {
        IllegalArgumentException e =
          new IllegalArgumentException("Unknown statement name: " + 
                                       statementName);
        s_Logger.warning(e);
        throw e;
      }
      if (args != null) {
        for (int i = 0; i < args.length; i++) {
          // Every occurrence of "#i#" is replaced, one index at a time. For example, "SELECT #0#
          // FROM #1#" with {"a", "t"} gives "SELECT a FROM t". Each argument must be non-null.
          String s = "#" + i + "#";
          int from = 0;
          while (true) {
            int pos = statement.indexOf(s, from);
            if (pos == -1)
              break;
            statement = 
              statement.substring(0, pos) +
              args[i] +
              statement.substring(pos + s.length());
            // The search resumes after the inserted text, so an argument that contains its own
            // placeholder is not replaced again or looped on. Text inserted for index i is still
            // searched for higher indexes.
            from = pos + args[i].length();
          }
        }
      }
    }
    return statement;
  }

  /**
     Load the SQL statement cache.

     @param connection The JDBC connection with which to retrieve any
     dynamic SQL information.
  */

  private void loadSQLStatementCache(java.sql.Connection connection)
    throws RepositoryException {
    try {
      assert connection != null;
      s_Logger.fine("Loading SQL statement cache");
      // The statements come from the class path, loaded through XDBPersistenceManager's class
      // loader.
      DOMParser parser = DOMUtilities.getParser();
      ClassLoader cl = 
        XDBPersistenceManager.class.getClassLoader();
      InputStream in = null;
      try {
        in = cl.getResourceAsStream(SQLSTATEMENTS_PATH);
        parser.parse(in);
      }
      finally {
        // The stream is closed even when parsing fails.
        XDBPersistenceManager.close(in);
      }
      Element elem = 
        DOMUtilities.getElement(parser.getDocument(), "statements");
      String version = elem.getAttribute("version");
      s_Logger.fine("SQLStatements.xml version " + version);
      List statements = DOMUtilities.getElements(elem, "statement");
      HashMap statementsByName = new HashMap();
      for (Iterator iter = statements.iterator(); iter.hasNext(); ) {
        Element statement = (Element) iter.next();
        String name = statement.getAttribute("name");
        String value = DOMUtilities.getText(statement);
        s_Logger.finer("SQL statement " + name + "=" + value);
        // A duplicate statement name aborts the whole load. The field is assigned only after every
        // statement has been read, so a partial map is never published.
        if (statementsByName.put(name, value) != null)
          throw new IllegalStateException("Multiple statements named " +
                                          name);
      }
      m_StatementsByName = statementsByName;
    }
    catch (Exception e) {
      // Every failure, including a missing resource or a duplicate name, reaches the caller as a
      // RepositoryException.
      throw ExceptionFactory.repository("Unable to load SQL statement cache", 
                                        e);
    }
  }
}
