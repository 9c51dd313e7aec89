package oracle.jcr.impl.query;

import java.util.ArrayList;

import javax.jcr.ItemExistsException;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.UnsupportedRepositoryOperationException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;
import javax.jcr.version.VersionException;

import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleLogger;
import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.QName;
import oracle.jcr.query.OracleQuery;
import oracle.jcr.query.OracleQueryResult;
import oracle.jcr.spi.ResourceNodePathIterator;

/**
 * XPath query bound to one session. parse() resets the parsed form and property columns, then lets
 * the persistence manager fill them through setParsedQuery and setPropertyColumns.
 */
public class OracleQueryImpl
    implements OracleQuery
{
  private static final OracleLogger s_Logger =
    OracleLogger.getLogger(OracleQueryImpl.class);

  private final OracleSessionImpl m_Session;
  private final String m_Statement;

  private Object m_ParsedQuery;
  private QName[] m_PropertyColumns;

  public OracleQueryImpl(final OracleSessionImpl session,
                         final String statement,
                         final String language)
       throws RepositoryException
  {
    assert session != null;
    assert statement != null;
    assert language != null;
    
    // Any language other than XPath fails here at construction, so a created query is always
    // XPath.
    if (!language.equals(Query.XPATH))
    {
      throw ExceptionFactory.invalidQuery("Unsupported query language: " +
                                          language);
    }
      
    m_Session = session;
    m_Statement = statement;
    m_ParsedQuery = null;
    m_PropertyColumns = null;
  }

  /**
   * Execute this Query.
   *
   * @param willClose if true, the result reads rows lazily and must be
   *        closed by the caller; otherwise all rows are fetched at once.
   *
   * @return an instance of <code>javax.jcr.query.QueryResult</code>.
   */
  public OracleQueryResult execute(final boolean willClose)
         throws RepositoryException
  {
    m_Session.verifyConnected();
    
    s_Logger.fine(m_Session,
                  "Executing query: " + m_Statement);

    // The timing covers only the persistence manager's executeQuery call, not the fetching of
    // rows.
    final long startTime = System.currentTimeMillis();
    final ResourceNodePathIterator rnpi =
      m_Session.getPersistenceManager().executeQuery(this);
    final long totalTime = System.currentTimeMillis() - startTime;
    
    s_Logger.fine(m_Session,
                  "Query executed in " +
                  totalTime +
                  " ms");

    final OracleQueryResult queryResult;
    // On this branch the result takes over the open iterator. The caller must close the result, or
    // the iterator stays open.
    if (willClose)
    {
      // 'rnpi' will be closed when the OracleQueryResultImpl instance
      // is closed
      queryResult = new OracleQueryResultImpl(this, rnpi);
    }
    else
    {
      final long startTime2 = System.currentTimeMillis();
      final ArrayList list;
      // The finally block closes the iterator even if reading a row throws, so an eager result
      // never holds it open. An empty iterator gives an empty list.
      try
      {
        list = new ArrayList();
        while (rnpi.hasNext())
        {
          list.add(rnpi.nextResourceNodePath());
        }
      }
      finally
      {
        rnpi.close();
      }
      final long totalTime2 = System.currentTimeMillis() - startTime2;
      s_Logger.fine(m_Session,
                    list.size() +
                    " query results fetched in " +
                    totalTime2 +
                    " ms");
      queryResult = new OracleQueryResultImpl(this, list);
    }

    return queryResult;
  }

  /** 
   * Implements {@link
   * javax.jcr.query.Query#execute}. Execute the query and
   * return the result.
   */
  public QueryResult execute() throws RepositoryException
  {
    m_Session.verifyConnected();
    
    return execute(false);      
  }
 

  /**
   *Implements {@link
   * javax.jcr.query.Query#getStatement}.
   * Get the string representation of the query.
   *
   * @return the query statement
   *
   */
  public String getStatement()
  {
    m_Session.verifyConnected();

    return m_Statement;
  }

  /**
   * Implements {@link
   * javax.jcr.query.Query#getLanguage}.
   * Get the name of the query language.
   *
   */
  public String getLanguage()
  {
    m_Session.verifyConnected();

    return Query.XPATH;
  }

  /**
   * Implements {@link
   * javax.jcr.query.Query#getStoredQueryPath}.
   * Queries are never loaded from storage, so this always throws.
   *
   * @throws ItemNotFoundException - since the Query was not
   *         loaded from storage
   */
  public String getStoredQueryPath() throws ItemNotFoundException, RepositoryException
  {
    m_Session.verifyConnected();

    throw ExceptionFactory.itemNotFound("Query not stored");
  }

  /**
   * Implements {@link
   * javax.jcr.query.Query#storeAsNode}.
   * Storing queries as nodes is not supported.
   *
   * @param absPath the absolute path of a node under which to store the query.
   *
   * @throws UnsupportedRepositoryOperationException always.
   */
  public Node storeAsNode(final String absPath)
         throws ItemExistsException,
                PathNotFoundException,
                VersionException,
                ConstraintViolationException,
                LockException,
                UnsupportedRepositoryOperationException,
                RepositoryException
  {
    m_Session.verifyConnected();
    
    throw ExceptionFactory.unsupportedRepositoryOperation();
  }

  /**
   * Unlike the Query methods, this getter does no connection check.
   */
  public OracleSessionImpl getSession()
  {
    return m_Session;
  }

  /**
   * Clearing both fields first keeps values from an earlier parse from surviving if the
   * persistence manager does not set them again.
   */
  protected void parse() throws RepositoryException
  {
    m_ParsedQuery = null;
    m_PropertyColumns = null;

    s_Logger.fine(m_Session,
                  "Parsing query: " + m_Statement);

    final long startTime = System.currentTimeMillis();
    m_Session.getPersistenceManager().parseQuery(this);
    final long totalTime = System.currentTimeMillis() - startTime;
    
    s_Logger.fine(m_Session,
                  "Query parsed in " +
                  totalTime +
                  " ms");

    // Only null gets the default. With the default, a result has three columns: jcr:path,
    // jcr:score and jcr:primaryType. An empty array from the parser is kept as it is and gives
    // just the two fixed columns.
    if (m_PropertyColumns == null)
    {
      // Default is to include just the jcr:primaryType column
      // (after jcr:path and jcr:score).
      m_PropertyColumns =
        new QName[] { QName.QNAME_JCRPRIMARYTYPE };
    }
  }

  public void setParsedQuery(final Object parsedQuery)
  {
    m_ParsedQuery = parsedQuery;
  }

  public Object getParsedQuery()
  {
    return m_ParsedQuery;
  }

  /**
   * The array is stored as given. A result reads it when that result is constructed.
   */
  public void setPropertyColumns(final QName[] columns)
  {
    m_PropertyColumns = columns;
  }

  public QName[] getPropertyColumns()
  {
    return m_PropertyColumns;
  }
}
