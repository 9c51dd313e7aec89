/*
 * Part of the stand-in for Oracle Database with XML DB, which can't run here: one execution of a
 * named statement, with its binds and results.
 */
package xdbstandin;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
   One execution of a named statement: what it was given, the time it ran at, and what it gave
   back.
*/

final class Call {

  /**
     Where new resource ids come from.
  */

  private static final SecureRandom s_Random = new SecureRandom();

  /**
     The statement's name, SQL text and placeholder texts.
  */

  final String m_Name;

  final String m_SQL;

  final List<String> m_Args;

  /**
     The IN binds by position (index 0 unused): String, byte[] (a BLOB) or String (a CLOB).
  */

  final Object[] m_Binds;

  /**
     The database, the account (upper case) and the state the statement works on.
  */

  final Database m_Database;

  final String m_User;

  State m_State;

  /**
     The time of the execution.
  */

  final Timestamp m_Now = new Timestamp(System.currentTimeMillis());

  /**
     The rows of a query, null if the statement is none.
  */

  List<Object[]> m_Rows;

  /**
     The OUT parameters by position: a String, or a List of rows for a cursor.
  */

  final Map<Integer, Object> m_Out = new HashMap<>();

  /**
     The update count.
  */

  int m_Count;

  Call(Database database, String user, Catalogue.Match match, String sql, Object[] binds,
       State state) {
    m_Database = database;
    m_User = user;
    m_Name = match.m_Name;
    m_Args = match.m_Args;
    m_SQL = sql;
    m_Binds = binds;
    m_State = state;
  }

  /**
     Returns a new resource id: 16 random bytes as 32 upper-case hex digits.
  */

  static String newID() {
    byte[] bytes = new byte[16];
    s_Random.nextBytes(bytes);
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes)
      sb.append(String.format("%02X", b & 0xFF));
    return sb.toString();
  }

  /**
     Returns the String bound at a position.
  */

  String string(int index) throws SQLException {
    Object value = m_Binds[index];
    if (value != null && !(value instanceof String))
      throw Database.error(932, "inconsistent datatypes at bind " + index);
    return (String) value;
  }

  /**
     Returns the BLOB bytes bound at a position.
  */

  byte[] bytes(int index) throws SQLException {
    Object value = m_Binds[index];
    if (value != null && !(value instanceof byte[]))
      throw Database.error(932, "inconsistent datatypes at bind " + index);
    return (byte[]) value;
  }

  /**
     Returns the query's rows, made on first use.
  */

  List<Object[]> rows() {
    if (m_Rows == null)
      m_Rows = new ArrayList<>();
    return m_Rows;
  }
}
