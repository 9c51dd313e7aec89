/*
 * Stand-in for Oracle Database with XML DB, which can't run here: one in-memory database per URL
 * in this JVM, with its accounts, its committed XML DB repository and its registered XML schemas.
 * It is reached through oracle.jdbc.pool.OracleDataSource.
 */
package xdbstandin;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
   An in-memory database: created empty, holding only the root folder "/", on the first connection
   to its URL. Its accounts are the USER=password lines of xdbstandin/accounts.properties.
*/

public final class Database {

  /**
     Where the accounts are.
  */

  static final String ACCOUNTS_PATH = "xdbstandin/accounts.properties";

  /**
     The databases by URL.
  */

  private static final Map<String, Database> s_Databases = new HashMap<>();

  /**
     The accounts: passwords by upper-case user name.
  */

  private static Map<String, String> s_Accounts;

  /**
     The URL naming this database.
  */

  private final String m_URL;

  /**
     The committed state; never changed in place, a commit puts another one.
  */

  State m_Committed;

  /**
     The registered XML schemas: schema text by schema URL.
  */

  final Map<String, String> m_Schemas = new LinkedHashMap<>();

  private Database(String url) {
    m_URL = url;
    m_Committed = new State(Call.newID(), "SYS", new Timestamp(System.currentTimeMillis()));
  }

  /**
     Returns the database a URL such as jdbc:oracle:thin:@localhost:1521:XE names.
  */

  public static synchronized Database forURL(String url) throws SQLException {
    // Unlike Oracle, nothing is contacted here. The URL is only a key, so two URLs naming the same
    // server reach two separate empty databases.
    if (url == null || !url.startsWith("jdbc:oracle:"))
      throw error(17067, "Invalid Oracle URL specified: " + url);
    Database database = s_Databases.get(url);
    if (database == null) {
      database = new Database(url);
      s_Databases.put(url, database);
    }
    return database;
  }

  /**
     Logs on: returns a connection working as the user, with auto-commit off.
  */

  public Connection connect(String user, String password) throws SQLException {
    String expected = user == null ? null : accounts().get(user.toUpperCase(Locale.ROOT));
    if (expected == null || !expected.equals(password))
      throw error(1017, "invalid username/password; logon denied");
    return Jdbc.connection(new Session(this, user.toUpperCase(Locale.ROOT)));
  }

  public String toString() {
    return "database stand-in " + m_URL;
  }

  private static synchronized Map<String, String> accounts() throws SQLException {
    if (s_Accounts == null) {
      Properties properties = new Properties();
      try (InputStream in = Database.class.getClassLoader().getResourceAsStream(ACCOUNTS_PATH)) {
        if (in == null)
          throw new SQLException("The database stand-in can't find " + ACCOUNTS_PATH);
        properties.load(in);
      }
      catch (java.io.IOException e) {
        throw new SQLException("The database stand-in can't read " + ACCOUNTS_PATH, e);
      }
      Map<String, String> accounts = new HashMap<>();
      for (String user : properties.stringPropertyNames())
        accounts.put(user.toUpperCase(Locale.ROOT), properties.getProperty(user));
      s_Accounts = accounts;
    }
    return s_Accounts;
  }

  /**
     Returns an SQLException as Oracle gives it: ORA-nnnnn messages, the vendor code, an SQL state.
  */

  static SQLException error(int code, String message) {
    String reason = code >= 17000 ? message : String.format("ORA-%05d: %s", code, message);
    String state = code == 1403 ? "02000" : code == 1017 ? "28000" : code >= 17000 ? "08000" : "72000";
    return new SQLException(reason, state, code);
  }
}
