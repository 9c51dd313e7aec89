package oracle.jcr.impl.xdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.NoSuchElementException;

import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.Path;
import oracle.jcr.impl.QName;
import oracle.jcr.impl.query.OracleQueryImpl;
import oracle.jcr.spi.ResourceNodePath;
import oracle.jcr.spi.ResourceNodePathIterator;

/**
   An iterator over the rows of a query's result set, each a
   {@link XDBResourceNodePath}.

   The columns of a row, as the statement <code>query</code> selects them:
   <ol>
   <li>the RESID of the resource, as 32 hex digits;</li>
   <li>the absolute path of the link;</li>
   <li>the link type (<code>Hard</code>, <code>Weak</code> or
   <code>Symbolic</code>);</li>
   <li>the path of the matching node in the resource's node hierarchy, as
   ora:path gives it (<code>/{uri}local[index]/...</code>, its first step the
   hierarchy node itself), or NULL for the hierarchy node;</li>
   <li>the score, or NULL.</li>
   </ol>
*/

public class XDBResourceNodePathIterator implements ResourceNodePathIterator {

  /**
     The query.
  */

  private final OracleQueryImpl m_Query;

  /**
     The statement, or null when closed or there are no results.
  */

  private PreparedStatement m_Statement;

  /**
     The result set, or null when closed or there are no results.
  */

  private ResultSet m_ResultSet;

  /**
     The row read ahead, or null.
  */

  private XDBResourceNodePath m_Next;

  /**
     The number of rows returned.
  */

  private long m_Position;

  protected XDBResourceNodePathIterator(OracleQueryImpl query,
                                        PreparedStatement stmt,
                                        ResultSet rset) {
    assert query != null;
    m_Query = query;
    m_Statement = stmt;
    m_ResultSet = rset;
  }

  public boolean hasNext() {
    // Reads ahead at most one row. While m_Next is held, repeated calls return true without moving
    // the cursor; once closed, they return false.
    if (m_Next == null && m_ResultSet != null) {
      try {
        if (m_ResultSet.next()) {
          m_Next = readRow();
        } else {
          // Closing as soon as the rows run out frees the statement without waiting for the caller
          // to close.
          close();
        }
      } catch (Exception e) {
        // Closed before rethrowing, so a failing row leaves no open cursor and later calls report
        // no more rows.
        close();
        throw new RuntimeException(e);
      }
    }
    return m_Next != null;
  }

  public ResourceNodePath nextResourceNodePath() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    ResourceNodePath resourceNodePath = m_Next;
    m_Next = null;
    // Counts rows handed out, not the row read ahead.
    m_Position++;
    return resourceNodePath;
  }

  public Object next() {
    return nextResourceNodePath();
  }

  public void skip(long skipNum) {
    // If fewer than skipNum rows remain, the rest are consumed and then NoSuchElementException is
    // thrown; zero or a negative count skips nothing.
    for (long i = 0; i < skipNum; i++) {
      nextResourceNodePath();
    }
  }

  public long getSize() {
    // The count is not known without reading every row, so the size is -1.
    return -1;
  }

  public long getPosition() {
    return m_Position;
  }

  public void remove() {
    throw new UnsupportedOperationException("remove");
  }

  public void close() {
    XDBPersistenceManager.close(m_ResultSet);
    XDBPersistenceManager.close(m_Statement);
    m_ResultSet = null;
    m_Statement = null;
  }

  /**
     Reads the current row.
  */

  private XDBResourceNodePath readRow()
    throws Exception {
    OracleSessionImpl session = m_Query.getSession();
    XDBPersistenceManager persistenceManager =
      (XDBPersistenceManager) session.getPersistenceManager();
    String resid = m_ResultSet.getString(1);
    Path path = Path.createAbsolutePath(m_ResultSet.getString(2), session);
    byte type = persistenceManager.getResourceType(m_ResultSet.getString(3), false);
    String nodePath = m_ResultSet.getString(4);
    String score = m_ResultSet.getString(5);
    // An empty or NULL score becomes null. A score that is not a number fails the row inside
    // hasNext.
    return new XDBResourceNodePath(
      persistenceManager.getResourceUUID(type, resid, path),
      null,
      toRelativePath(nodePath, session, persistenceManager),
      score == null || score.length() == 0 ? null : Double.valueOf(score));
  }

  /**
     Converts an ora:path below the hierarchy node into a relative node path.
  */

  private static Path toRelativePath(String nodePath,
                                     OracleSessionImpl session,
                                     XDBPersistenceManager persistenceManager) {
    // A NULL path means the hierarchy node itself, which is the empty relative path.
    Path path = Path.createRelativePath("", session);
    if (nodePath == null) {
      return path;
    }
    // Splits only on slashes outside braces, so "/{a/b}x[1]/y[2]" gives "", "{a/b}x[1]" and
    // "y[2]".
    String[] steps = nodePath.split("/(?![^{]*})");
    // steps[0] is empty and steps[1] the hierarchy node itself
    for (int i = 2; i < steps.length; i++) {
      String step = steps[i];
      int pos = step.lastIndexOf('[');
      // Takes the number between the last '[' and the final character, so "y[2]" gives 2.
      int index = Integer.parseInt(step.substring(pos + 1, step.length() - 1));
      String name = step.substring(0, pos);
      QName qname;
      if (name.equals("text()")) {
        qname = QName.QNAME_JCRXMLTEXT;
      } else {
        int end = name.indexOf('}');
        // A name without braces gets the empty namespace; "{u}y" gives namespace "u" and local
        // name "y".
        qname = new QName(end == -1 ? "" : name.substring(1, end),
                          persistenceManager.getJCRNameForXMLName(name.substring(end + 1)));
      }
      path = Path.createRelativePath(path, qname, index);
    }
    return path;
  }
}
