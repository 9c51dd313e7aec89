package oracle.jcr.impl.query;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.query.InvalidQueryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleSessionImpl;

/**
 * Creates queries for one session. Stored queries are not supported, and XPath is the only
 * language.
 */
public class OracleQueryManager implements QueryManager
{
  private final OracleSessionImpl m_Session;
  
  public OracleQueryManager(final OracleSessionImpl session)
  {    
    assert session != null;

    m_Session = session;
  }

  /**
   * Implements {@link
   * javax.jcr.query.QueryManager#createQuery}.
   * Create a new query by specifying the query statement itself and the
   * language in which the query is stated. If the query statement is
   * syntactically invalid, given the language specified, an
   * InvalidQueryException is thrown.  
   *
   * @param statement the query statement.
   * @param language the syntax of the query statement.
   */
  public Query createQuery(final String statement, final String language)
         throws InvalidQueryException,
                RepositoryException
  {
    m_Session.verifyConnected();
    // Nulls are rejected explicitly here, because OracleQueryImpl only asserts them and assertions
    // may be disabled.
    if (statement == null)
    {
      throw new NullPointerException("statement");
    }
    if (language == null)
    {
      throw new NullPointerException("language");
    }
    
    final OracleQueryImpl query =
      new OracleQueryImpl(m_Session, statement, language);
    // Parsing at creation makes a bad statement fail in createQuery rather than in execute. It
    // also guarantees that property columns are set before a result reads their length.
    query.parse();
    return query;
  }

  /**
   * Implements {@link
   * javax.jcr.query.QueryManager#getQuery}.
   * Stored queries are not supported, so this method never returns
   * normally; it throws an
   * <code>javax.jcr.UnsupportedRepositoryOperationException</code>.
   *
   * @param node A Node that is an nt:query node.
   */
  public Query getQuery(final Node node)
         throws InvalidQueryException,
                RepositoryException
  {
    m_Session.verifyConnected();
    
    throw ExceptionFactory.unsupportedRepositoryOperation();
  }

  /**
   * Implements {@link
   * javax.jcr.query.QueryManager#getSupportedQueryLanguages}.
   * Returns a string array containing the constants naming the supported languages.
   */
  public String[] getSupportedQueryLanguages() throws RepositoryException
  {
    m_Session.verifyConnected();
    
    // This must stay in step with the language check in the OracleQueryImpl constructor.
    return new String[] { Query.XPATH };
  }

  public String toString()
  {
    return "QueryManager-" + m_Session.getSessionID();
  }
}
