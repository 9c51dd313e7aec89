/*
 * Part of the stand-in for Oracle Database with XML DB, which can't run here: one logged-on
 * connection and its transaction, worked on a private copy of the committed state.
 */
package xdbstandin;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.List;

/**
   A connection's transaction. It reads the committed state until it first writes; then it works
   on its own copy. A commit publishes the copy, or, when another transaction has committed since
   the copy was taken, carries what this one changed onto that commit; a rollback drops the copy,
   a savepoint keeps a copy to return to. Each writing statement runs on a copy of its own, so one
   that fails leaves no trace.
*/

final class Session {

  /**
     The database and the account.
  */

  final Database m_Database;

  final String m_User;

  /**
     The private copy, null while the transaction has written nothing.
  */

  private State m_Work;

  /**
     The committed state the private copy was taken from.
  */

  private State m_Base;

  /**
     The savepoints of the transaction.
  */

  private final List<Mark> m_Marks = new ArrayList<>();

  /**
     The number of the next savepoint.
  */

  private int m_NextMark = 1;

  /**
     Whether each statement is committed as it runs.
  */

  boolean m_AutoCommit;

  Session(Database database, String user) {
    m_Database = database;
    m_User = user;
  }

  /**
     Runs a named statement on its binds.
  */

  Call run(Catalogue.Match match, String sql, Object[] binds) throws SQLException {
    synchronized (m_Database) {
      boolean ddl = match.m_Name.equals("registerSchema");
      if (ddl)
        commit();
      boolean writes = !ddl && Handlers.writes(match.m_Name);
      if (m_Work == null)
        m_Base = m_Database.m_Committed;
      // After this transaction's first write, its statements read only that copy and miss later
      // commits of other sessions, unlike Oracle, where each statement sees all that was committed
      // before it began.
      State state = m_Work != null ? m_Work : m_Base;
      Call call = new Call(m_Database, m_User, match, sql, binds, writes ? state.copy() : state);
      Handlers.run(call);
      if (writes) {
        m_Work = call.m_State;
        if (m_AutoCommit)
          commit();
      }
      return call;
    }
  }

  void commit() {
    synchronized (m_Database) {
      if (m_Work != null)
        m_Database.m_Committed = m_Database.m_Committed == m_Base
          ? m_Work : m_Work.carry(m_Base, m_Database.m_Committed);
      rollback();
    }
  }

  void rollback() {
    synchronized (m_Database) {
      m_Work = null;
      m_Marks.clear();
    }
  }

  Savepoint setSavepoint(String name) {
    synchronized (m_Database) {
      Mark mark = new Mark(m_NextMark++, name, m_Work);
      m_Marks.add(mark);
      return mark;
    }
  }

  void rollback(Savepoint savepoint) throws SQLException {
    synchronized (m_Database) {
      int index = m_Marks.indexOf(savepoint);
      if (index < 0)
        throw Database.error(1086, "savepoint never established in this session or is invalid");
      m_Marks.subList(index + 1, m_Marks.size()).clear();
      m_Work = ((Mark) savepoint).m_Work;
    }
  }

  /**
     A savepoint: the copy as it was, which no later statement changes.
  */

  private static final class Mark implements Savepoint {

    private final int m_ID;

    private final String m_Name;

    private final State m_Work;

    Mark(int id, String name, State work) {
      m_ID = id;
      m_Name = name;
      m_Work = work;
    }

    public int getSavepointId() throws SQLException {
      if (m_Name != null)
        throw new SQLException("A named savepoint has no id");
      return m_ID;
    }

    public String getSavepointName() throws SQLException {
      if (m_Name == null)
        throw new SQLException("An unnamed savepoint has no name");
      return m_Name;
    }
  }
}
