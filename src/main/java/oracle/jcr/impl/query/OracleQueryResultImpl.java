package oracle.jcr.impl.query;

import java.util.HashMap;
import java.util.List;

import javax.jcr.ItemNotFoundException;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.RowIterator;

import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleNodeIterator;
import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.QName;
import oracle.jcr.query.OracleQueryResult;
import oracle.jcr.spi.ResourceNodePathIterator;

/**
 * Exactly one row source is non-null. A list can be read by getRows/getNodes any number of times.
 * A live iterator allows only one such call, and close() releases it.
 */
public class OracleQueryResultImpl implements OracleQueryResult
{
  private final OracleQueryImpl m_Query;
  private final String[] m_ColumnNames;
  private final HashMap m_ColumnIndicesByName;

  private List m_ResourceNodePathList;
  private ResourceNodePathIterator m_ResourceNodePathIterator;
  private boolean m_Consumed;
  private boolean m_Closed;
  
  protected OracleQueryResultImpl(final OracleQueryImpl query,
                                  final List resourceNodePathList)
            throws RepositoryException
  {
    this(query);
    
    assert resourceNodePathList != null;
    m_ResourceNodePathList = resourceNodePathList;
    m_ResourceNodePathIterator = null;
  }

  protected OracleQueryResultImpl(
    final OracleQueryImpl query,
    final ResourceNodePathIterator resourceNodePathIterator)
    throws RepositoryException
  {
    this(query);

    assert resourceNodePathIterator != null;
    m_ResourceNodePathList = null;
    m_ResourceNodePathIterator = resourceNodePathIterator;
  }

  /**
   * Sets query, column names and column indices.  Called by the two
   * other constructors that supply either a List or a
   * ResourceNodePathIterator as a source of results rows.
   *
   * Columns:
   *     [0]  jcr:path
   *     [1]  jcr:score
   *     [2]  property columns of the query (jcr:primaryType by default)
   */
  private OracleQueryResultImpl(final OracleQueryImpl query)
          throws RepositoryException
  {
    assert query != null;

    m_Query = query;
    m_Consumed = false;
    m_Closed = false;

    final QName[] propertyColumns =
      m_Query.getPropertyColumns();
    // Two fixed columns come before the property columns. For example, one property column gives
    // three names: path, score, property.
    m_ColumnNames =
      new String[propertyColumns.length + 2];
    m_ColumnIndicesByName =
      new HashMap();
    
    final OracleSessionImpl session = m_Query.getSession();

    QName qname;
    String name;
    
    qname = QName.QNAME_JCRPATH;
    name = qname.getName(session);
    m_ColumnNames[0] = name;
    // Names map to positions. If a property column resolves to a name already present, the later
    // put wins, and getColumnIndex returns the later position.
    m_ColumnIndicesByName.put(name, new Integer(0));
    
    qname = QName.QNAME_JCRSCORE;
    name = qname.getName(session);
    m_ColumnNames[1] = name;
    m_ColumnIndicesByName.put(name, new Integer(1));
    
    // Column names are resolved once, here, through the query's session. Rows read them back
    // through getColumnNames.
    for (int i = 0; i < propertyColumns.length; i++)
    {
      qname = propertyColumns[i];
      name = qname.getName(session);
      m_ColumnNames[i + 2] = name;
      m_ColumnIndicesByName.put(name, new Integer(i + 2));
    }
  }

  /**
   * Closes this query result and its underlying result iterator, if any.
   * Calling getRows or getNodes on a closed QueryResult throws
   * IllegalStateException.
   */
  public void close()
  {
    // A list-backed result only sets the flag. Its rows stay in memory, but getRows and getNodes
    // refuse to run after close.
    if (m_ResourceNodePathIterator != null)
    {
      m_ResourceNodePathIterator.close();
    }
    m_Closed = true;
  }

  /**
   * Implements {@link
   * javax.jcr.query.QueryResult#getColumnNames}.
   * Get the list of columns "selected" by the query.
   *
   * @return A String array of names of columns
   */
  public String[] getColumnNames() throws RepositoryException
  {
    // The internal array is returned. OracleRow depends on path sitting at [0] and score at [1].
    return m_ColumnNames;
  }

  /**
   * Implements {@link
   * javax.jcr.query.QueryResult#getRows}.
   * Get the result as a flat list of rows.
   *
   * @return A RowIterator.
   */
  public RowIterator getRows() throws RepositoryException
  {
    if (m_Closed)
    {
      throw new IllegalStateException("QueryResult closed");
    }
    
    final OracleRowIterator iterator;
    if (m_ResourceNodePathList != null)
    {
      iterator = new OracleRowIterator(this, m_ResourceNodePathList);
    }
    else
    {
      assert m_ResourceNodePathIterator != null;
      // A second iterator would share the partly read source, so an iterator-backed result serves
      // only one getRows or getNodes call.
      if (m_Consumed)
      {
        throw new IllegalStateException("QueryResult consumed by "+
                                        "previous invocation of getRows/getNodes");
      }
        
      iterator =
        new OracleRowIterator(this, m_ResourceNodePathIterator);
    }

    // The flag is also set for list-backed results but is checked only for the iterator case.
    m_Consumed = true;
    return iterator;
  }

  /**
   * Implements {@link
   * javax.jcr.query.QueryResult#getNodes}.
   * Get the result as a flat list of nodes.
   *
   * @return A NodeIterator.
   */
  public NodeIterator getNodes() throws RepositoryException
  {
    if (m_Closed)
    {
      throw new IllegalStateException("QueryResult closed");
    }
    
    final OracleNodeIterator iterator;
    if (m_ResourceNodePathList != null)
    {
      iterator = new OracleNodeIterator(m_ResourceNodePathList);
    }
    else
    {
      assert m_ResourceNodePathIterator != null;
      if (m_Consumed)
      {
        throw new IllegalStateException("QueryResult consumed by "+
                                        "previous invocation of getRows/getNodes");
      }
        
      iterator =
        new OracleNodeIterator(m_ResourceNodePathIterator);
    }

    m_Consumed = true;
    return iterator;
  }

  protected OracleQueryImpl getQuery()
  {
    return m_Query;
  }

  /**
   * An unknown name throws ItemNotFoundException rather than returning a sentinel index.
   */
  protected int getColumnIndex(final String columnName)
       throws ItemNotFoundException
  {
    assert columnName != null;
    final Object index = m_ColumnIndicesByName.get(columnName);
    if (index == null)
    {
      throw ExceptionFactory.itemNotFound("Invalid column name: " + columnName);
    }
    else
    {
      return ((Integer) index).intValue();
    }
  }
}
