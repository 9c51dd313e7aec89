package oracle.jcr.xdb;

import java.sql.Connection;

import javax.jcr.Credentials;
import javax.jcr.RepositoryException;

import oracle.jcr.impl.ExceptionFactory;

/**
 * Implementation of the JCR <code>Credentials</code> interface.<p>
 * <p>
 * This class wraps the supplied java.sql.Connection instance and makes it
 * available via its {@link #getConnection()} method.
 */
public class JDBCConnectionCredentials
  implements
    Credentials
{
  /*---------------------------------------------------------------------------
    Data members
    -------------------------------------------------------------------------*/

  /** The JDBC connection given in the constructor. */
  private final Connection m_Connection;

  /*---------------------------------------------------------------------------
    Constructors
    -------------------------------------------------------------------------*/

  /***
   * The one and only Constructor for class
   * {@link JDBCConnectionCredentials}.
   *
   * @param connection The JDBC connection; must be open and must not
   *                   auto-commit.
   *
   * @exception RepositoryException The connection is null, closed,
   *            auto-committing or could not be inspected.
   */
  public JDBCConnectionCredentials(
    final Connection connection)

    throws RepositoryException
  {
    super();

    // The catch below also receives the NullPointerException and repository exceptions thrown in
    // this block. Every failure, including a null connection, therefore reaches the caller through
    // ExceptionFactory.otherwiseFailed.
    try
    {
      if (connection == null)
      {
        throw new NullPointerException("connection");
      }
      // The closed check runs before the auto-commit check, so a closed connection fails with its
      // own message and getAutoCommit is never called on it.
      if (connection.isClosed())
      {
        throw ExceptionFactory.repository("Connection is closed");
      }
      if (connection.getAutoCommit())
      {
        throw ExceptionFactory.repository(
          "Connection must not auto-commit");
      }

      // The field is set only after every check has passed, so a constructed instance always holds
      // an open connection that did not auto-commit at construction.
      m_Connection = connection;
    }
    catch (final Exception e)
    {
      throw ExceptionFactory.otherwiseFailed(
        "Unable to construct JDBCConnectionCredentials", e);
    }
  }

  /*---------------------------------------------------------------------------
    Public methods
    -------------------------------------------------------------------------*/

  /***
   * Access method for the member m_Connection.
   *
   * @return The JDBC connection.
   */
  public Connection getConnection()
  {
    return m_Connection;
  }
}
