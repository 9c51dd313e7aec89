/*
 * Part of the stand-in for Oracle Database with XML DB, which can't run here: the JDBC connection,
 * statements and result sets the project uses, as java.lang.reflect.Proxy objects; any other
 * interface method fails with SQLFeatureNotSupportedException.
 */
package xdbstandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleTypes;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
   The JDBC objects of the stand-in.
*/

final class Jdbc {

  private Jdbc() {
  }

  /**
     Returns a connection for a session.
  */

  static Connection connection(Session session) {
    return proxy(Connection.class, new ConnectionHandler(session));
  }

  private static <T> T proxy(Class<T> type, InvocationHandler handler) {
    return type.cast(Proxy.newProxyInstance(Jdbc.class.getClassLoader(),
                                            new Class<?>[] { type }, handler));
  }

  /**
     What the proxies share: the Object methods, closing, and the failure for other methods.
  */

  private abstract static class Handler implements InvocationHandler {

    /**
       Whether the object is closed.
    */

    boolean m_Closed;

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      String name = method.getName();
      int count = args == null ? 0 : args.length;
      if (name.equals("toString") && count == 0)
        return describe();
      if (name.equals("hashCode") && count == 0)
        return System.identityHashCode(proxy);
      if (name.equals("equals") && count == 1 && method.getParameterTypes()[0] == Object.class)
        return proxy == args[0];
      if (name.equals("isClosed") && count == 0)
        return m_Closed;
      if (m_Closed && !name.equals("close"))
        throw closed();
      return call(name, count == 0 ? new Object[0] : args, method);
    }

    abstract Object call(String name, Object[] args, Method method) throws SQLException;

    abstract String describe();

    abstract SQLException closed();

    static SQLException unsupported(Method method) {
      return new SQLFeatureNotSupportedException(
        method.getName() + " is not supported by the database stand-in");
    }
  }

  /**
     A connection: statements, transactions, savepoints.
  */

  private static final class ConnectionHandler extends Handler {

    private final Session m_Session;

    ConnectionHandler(Session session) {
      m_Session = session;
    }

    Object call(String name, Object[] args, Method method) throws SQLException {
      switch (name + "/" + args.length) {
        case "prepareStatement/1":
          return proxy(PreparedStatement.class,
                       new StatementHandler(m_Session, (String) args[0]));
        case "prepareCall/1":
          return proxy(CallableStatement.class,
                       new StatementHandler(m_Session, (String) args[0]));
        case "setAutoCommit/1":
          if ((Boolean) args[0] && !m_Session.m_AutoCommit)
            m_Session.commit();
          m_Session.m_AutoCommit = (Boolean) args[0];
          return null;
        case "getAutoCommit/0":
          return m_Session.m_AutoCommit;
        case "commit/0":
          m_Session.commit();
          return null;
        case "rollback/0":
          m_Session.rollback();
          return null;
        case "setSavepoint/0":
          return m_Session.setSavepoint(null);
        case "setSavepoint/1":
          return m_Session.setSavepoint((String) args[0]);
        case "rollback/1":
          m_Session.rollback((Savepoint) args[0]);
          return null;
        case "close/0":
          // Like Oracle's driver, closing commits what the transaction did
          if (!m_Closed) {
            m_Closed = true;
            m_Session.commit();
          }
          return null;
        default:
          throw unsupported(method);
      }
    }

    String describe() {
      return "connection to the " + m_Session.m_Database + " as " + m_Session.m_User;
    }

    SQLException closed() {
      return Database.error(17008, "Closed Connection");
    }
  }

  /**
     A prepared or callable statement: positional binds, OUT parameters, execution.
  */

  private static final class StatementHandler extends Handler {

    private final Session m_Session;

    private final String m_SQL;

    /**
       The named statement the SQL is.
    */

    private final Catalogue.Match m_Match;

    /**
       How many bind markers the SQL has.
    */

    private final int m_Markers;

    /**
       The IN binds and OUT types by position; index 0 unused.
    */

    private final Object[] m_Binds;

    private final boolean[] m_Bound;

    private final Map<Integer, Integer> m_OutTypes = new HashMap<>();

    /**
       The last execution.
    */

    private Call m_Call;

    StatementHandler(Session session, String sql) throws SQLException {
      m_Session = session;
      m_SQL = sql;
      m_Match = Catalogue.get().match(sql);
      m_Markers = markers(sql);
      m_Binds = new Object[m_Markers + 1];
      m_Bound = new boolean[m_Markers + 1];
    }

    Object call(String name, Object[] args, Method method) throws SQLException {
      switch (name + "/" + args.length) {
        case "setString/2":
          bind(args[0], args[1]);
          return null;
        case "setBlob/2":
          if (args[1] instanceof Blob || args[1] == null) {
            Blob blob = (Blob) args[1];
            bind(args[0], blob == null ? null : blob.getBytes(1, (int) blob.length()));
            return null;
          }
          break;
        case "setClob/2":
          if (args[1] instanceof Clob || args[1] == null) {
            Clob clob = (Clob) args[1];
            bind(args[0], clob == null ? null : clob.getSubString(1, (int) clob.length()));
            return null;
          }
          break;
        case "registerOutParameter/2":
          m_OutTypes.put(index(args[0]), (Integer) args[1]);
          m_Bound[index(args[0])] = true;
          return null;
        case "execute/0":
          return execute().m_Rows != null;
        case "executeQuery/0":
          List<Object[]> rows = execute().m_Rows;
          return results(rows == null ? Collections.<Object[]>emptyList() : rows);
        case "executeUpdate/0":
          return execute().m_Count;
        case "getObject/1":
          return out(args[0], true);
        case "getString/1":
          return out(args[0], false);
        // Closing only marks this statement as closed, so result sets it has returned stay open in
        // this stub, unlike JDBC, where closing a Statement also closes its current ResultSet.
        case "close/0":
          m_Closed = true;
          return null;
        default:
          break;
      }
      throw unsupported(method);
    }

    private void bind(Object index, Object value) throws SQLException {
      int i = index(index);
      m_Binds[i] = value;
      m_Bound[i] = true;
    }

    private int index(Object index) throws SQLException {
      if (!(index instanceof Integer) || (Integer) index < 1 || (Integer) index > m_Markers)
        throw Database.error(17003, "Invalid column index");
      return (Integer) index;
    }

    private Call execute() throws SQLException {
      for (int i = 1; i <= m_Markers; i++)
        if (!m_Bound[i])
          throw Database.error(17041, "Missing IN or OUT parameter at index:: " + i);
      m_Call = m_Session.run(m_Match, m_SQL, m_Binds.clone());
      return m_Call;
    }

    private Object out(Object index, boolean object) throws SQLException {
      int i = index(index);
      Integer type = m_OutTypes.get(i);
      if (type == null || m_Call == null)
        throw Database.error(17003, "Invalid column index");
      Object value = m_Call.m_Out.get(i);
      if (value instanceof List && type == OracleTypes.CURSOR && object) {
        @SuppressWarnings("unchecked")
        List<Object[]> rows = (List<Object[]>) value;
        return results(rows);
      }
      if (value == null || value instanceof String)
        return value;
      throw Database.error(17004, "Invalid column type");
    }

    String describe() {
      return "statement " + m_Match.m_Name + " on the " + m_Session.m_Database;
    }

    SQLException closed() {
      return Database.error(17009, "Closed Statement");
    }

    /**
       Counts the bind markers outside quoted literals.
    */

    private static int markers(String sql) {
      int count = 0;
      boolean quoted = false;
      for (char c : sql.toCharArray())
        if (c == '\'')
          quoted = !quoted;
        else if (c == '?' && !quoted)
          count++;
      return count;
    }
  }

  static ResultSet results(List<Object[]> rows) {
    return proxy(ResultSet.class, new ResultSetHandler(rows));
  }

  /**
     A result set over rows held in memory.
  */

  private static final class ResultSetHandler extends Handler {

    private final List<Object[]> m_Rows;

    /**
       The current row, from 1; 0 before the first.
    */

    private int m_Row;

    ResultSetHandler(List<Object[]> rows) {
      m_Rows = rows;
    }

    Object call(String name, Object[] args, Method method) throws SQLException {
      if (name.equals("next") && args.length == 0) {
        if (m_Row <= m_Rows.size())
          m_Row++;
        return m_Row <= m_Rows.size();
      }
      if (name.equals("close") && args.length == 0) {
        m_Closed = true;
        return null;
      }
      // Columns are read only by index here. A getter given a column label fails with
      // SQLFeatureNotSupportedException in this stub, unlike a JDBC ResultSet, which also accepts
      // column labels.
      if (args.length != 1 || !(args[0] instanceof Integer))
        throw unsupported(method);
      Object value = value((Integer) args[0]);
      switch (name) {
        case "getString":
          return value == null ? null : value.toString();
        case "getTimestamp":
          if (value == null || value instanceof Timestamp)
            return value;
          break;
        case "getBoolean":
          if (value == null || value instanceof Number)
            return value != null && ((Number) value).doubleValue() != 0;
          break;
        case "getLong":
          if (value == null || value instanceof Number)
            return value == null ? 0L : ((Number) value).longValue();
          break;
        case "getBlob":
          if (value == null || value instanceof byte[]) {
            if (value == null)
              return null;
            BLOB blob = BLOB.createTemporary(null, true, BLOB.DURATION_SESSION);
            blob.setBytes(1, (byte[]) value);
            return blob;
          }
          break;
        case "getClob":
          if (value == null || value instanceof String) {
            if (value == null)
              return null;
            CLOB clob = CLOB.createTemporary(null, true, CLOB.DURATION_SESSION);
            clob.setString(1, (String) value);
            return clob;
          }
          break;
        default:
          throw unsupported(method);
      }
      throw Database.error(17004, "Invalid column type");
    }

    private Object value(int column) throws SQLException {
      if (m_Row < 1 || m_Row > m_Rows.size())
        throw Database.error(17289, "Result set after last row or before first row");
      Object[] row = m_Rows.get(m_Row - 1);
      if (column < 1 || column > row.length)
        throw Database.error(17003, "Invalid column index");
      return row[column - 1];
    }

    String describe() {
      return "result set of " + m_Rows.size() + " rows";
    }

    SQLException closed() {
      return Database.error(17010, "Closed Resultset");
    }
  }
}
