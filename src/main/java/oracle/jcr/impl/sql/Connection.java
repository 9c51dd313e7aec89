/*
 * Presents a JDBC connection under the java.sql.Connection interface by forwarding each call to
 * one underlying connection fixed at construction. The statement factories wrap the driver's
 * result in this package's Statement, PreparedStatement or CallableStatement, so SQL run through
 * this object goes through those wrappers. All other calls, including metadata, savepoints, LOB
 * factories and client info, return the driver's objects unchanged. Two extra methods create
 * Oracle temporary LOBs on the same connection. Identity methods also defer to the underlying
 * connection, so two wrappers of one connection compare equal.
 */
package oracle.jcr.impl.sql;

import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
   A wrapper for {@link java.sql.Connection JDBC connections}.
*/

public class Connection implements java.sql.Connection {

  /**
     The JDBC connection.
  */

  private final java.sql.Connection m_Connection;

  /**
   * Rejects null at once so that every delegating method below can dereference the field without
   * its own check; the exception message names the offending argument.
   */
  public Connection(java.sql.Connection connection) {
    if (connection == null)
      throw new NullPointerException("connection");
    m_Connection = connection;
  }

  /**
   * Only the statement is wrapped; if the driver's createStatement throws, the exception
   * propagates unchanged and no wrapper is built.
   */
  public java.sql.Statement createStatement() throws SQLException {
    // Wrap a JDBC statement
    return new Statement(m_Connection.createStatement());
  }

  public java.sql.PreparedStatement prepareStatement(String sql)
    throws SQLException {
    // Wrap a JDBC statement
    return new PreparedStatement(m_Connection.prepareStatement(sql));
  }

  /**
   * Callable statements get their own wrapper type, as the java.sql.CallableStatement return type
   * requires.
   */
  public java.sql.CallableStatement prepareCall(String sql) throws SQLException {
    // Wrap a JDBC statement
    return new CallableStatement(m_Connection.prepareCall(sql));
  }

  public String nativeSQL(String sql) throws SQLException {
    return m_Connection.nativeSQL(sql);
  }

  /**
   * Transaction control passes straight through; this wrapper keeps no transaction state of its
   * own, so auto-commit, commit and rollback reflect only the driver connection.
   */
  public void setAutoCommit(boolean autoCommit) throws SQLException {
    m_Connection.setAutoCommit(autoCommit);
  }

  public boolean getAutoCommit() throws SQLException {
    return m_Connection.getAutoCommit();
  }

  public void commit() throws SQLException {
    m_Connection.commit();
  }

  public void rollback() throws SQLException {
    m_Connection.rollback();
  }

  /**
   * Closing releases the driver connection itself, not merely this wrapper; the wrapper has no
   * separate state to reset.
   */
  public void close() throws SQLException {
    m_Connection.close();
  }

  public boolean isClosed() throws SQLException {
    return m_Connection.isClosed();
  }

  /**
   * Metadata is not wrapped, so callers receive the driver's own object.
   */
  public DatabaseMetaData getMetaData() throws SQLException {
    return m_Connection.getMetaData();
  }

  public void setReadOnly(boolean readOnly) throws SQLException {
    m_Connection.setReadOnly(readOnly);
  }

  public boolean isReadOnly() throws SQLException {
    return m_Connection.isReadOnly();
  }

  public void setCatalog(String catalog) throws SQLException {
    m_Connection.setCatalog(catalog);
  }

  public String getCatalog() throws SQLException {
    return m_Connection.getCatalog();
  }

  public void setTransactionIsolation(int level) throws SQLException {
    m_Connection.setTransactionIsolation(level);
  }

  public int getTransactionIsolation() throws SQLException {
    return m_Connection.getTransactionIsolation();
  }

  public SQLWarning getWarnings() throws SQLException {
    return m_Connection.getWarnings();
  }

  public void clearWarnings() throws SQLException {
    m_Connection.clearWarnings();
  }

  /**
   * The type and concurrency codes are the ResultSet constants, passed through without validation;
   * an unsupported combination is left to the driver to reject or downgrade with a warning.
   */
  public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency)
    throws SQLException {
    // Wrap a JDBC statement
    return new Statement(m_Connection.createStatement(resultSetType, resultSetConcurrency));
  }

  public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException {
    // Wrap a JDBC statement
    return new PreparedStatement(m_Connection.prepareStatement(sql, resultSetType, resultSetConcurrency));
  }

  public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
    throws SQLException {
    // Wrap a JDBC statement
    return new CallableStatement(m_Connection.prepareCall(sql, resultSetType, resultSetConcurrency));
  }

  public java.util.Map<String, Class<?>> getTypeMap() throws SQLException {
    return m_Connection.getTypeMap();
  }

  public void setTypeMap(java.util.Map<String, Class<?>> map)
    throws SQLException {
    m_Connection.setTypeMap(map);
  }

  public void setHoldability(int holdability) throws SQLException {
    m_Connection.setHoldability(holdability);
  }

  public int getHoldability() throws SQLException {
    return m_Connection.getHoldability();
  }

  /**
   * Savepoints come from the driver unwrapped, so rollback(Savepoint) and releaseSavepoint can
   * hand them back to the same driver connection without conversion.
   */
  public Savepoint setSavepoint() throws SQLException {
    return m_Connection.setSavepoint();
  }

  public Savepoint setSavepoint(String name) throws SQLException {
    return m_Connection.setSavepoint(name);
  }

  public void rollback(Savepoint savepoint) throws SQLException {
    m_Connection.rollback(savepoint);
  }

  public void releaseSavepoint(Savepoint savepoint) throws SQLException {
    m_Connection.releaseSavepoint(savepoint);
  }

  public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException {
    // Wrap a JDBC statement
    return new Statement(m_Connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
  }

  public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException {
    // Wrap a JDBC statement
    return new PreparedStatement(m_Connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
  }

  public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability)
    throws SQLException {
    // Wrap a JDBC statement
    return new CallableStatement(m_Connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability));
  }

  public java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
    throws SQLException {
    // Wrap a JDBC statement
    return new PreparedStatement(m_Connection.prepareStatement(sql, autoGeneratedKeys));
  }

  public java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes)
    throws SQLException {
    // Wrap a JDBC statement
    return new PreparedStatement(m_Connection.prepareStatement(sql, columnIndexes));
  }

  public java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames)
    throws SQLException {
    // Wrap a JDBC statement
    return new PreparedStatement(m_Connection.prepareStatement(sql, columnNames));
  }

  /**
   * The standard LOB factories return driver objects directly, unlike createTemporaryBLOB and
   * createTemporaryCLOB below, which use the Oracle temporary LOB API.
   */
  public Clob createClob() throws SQLException {
    return m_Connection.createClob();
  }

  public Blob createBlob() throws SQLException {
    return m_Connection.createBlob();
  }

  public NClob createNClob() throws SQLException {
    return m_Connection.createNClob();
  }

  public SQLXML createSQLXML() throws SQLException {
    return m_Connection.createSQLXML();
  }

  /**
   * JDBC defines timeout in seconds, with zero meaning no limit and a negative value rejected; the
   * driver performs the check itself.
   */
  public boolean isValid(int timeout) throws SQLException {
    return m_Connection.isValid(timeout);
  }

  /**
   * Declared with the narrower SQLClientInfoException the interface requires, so the driver's
   * failure reaches callers with its per-property failure details intact.
   */
  public void setClientInfo(String name, String value)
    throws SQLClientInfoException {
    m_Connection.setClientInfo(name, value);
  }

  public void setClientInfo(Properties properties) throws SQLClientInfoException {
    m_Connection.setClientInfo(properties);
  }

  public String getClientInfo(String name) throws SQLException {
    return m_Connection.getClientInfo(name);
  }

  public Properties getClientInfo() throws SQLException {
    return m_Connection.getClientInfo();
  }

  public Array createArrayOf(String typeName, Object[] elements)
    throws SQLException {
    return m_Connection.createArrayOf(typeName, elements);
  }

  public Struct createStruct(String typeName, Object[] attributes)
    throws SQLException {
    return m_Connection.createStruct(typeName, attributes);
  }

  public void setSchema(String schema) throws SQLException {
    m_Connection.setSchema(schema);
  }

  public String getSchema() throws SQLException {
    return m_Connection.getSchema();
  }

  /**
   * Both abort and setNetworkTimeout hand the caller's executor to the driver, which runs its work
   * on it; the milliseconds value is forwarded unchecked.
   */
  public void abort(Executor executor) throws SQLException {
    m_Connection.abort(executor);
  }

  public void setNetworkTimeout(Executor executor, int milliseconds)
    throws SQLException {
    m_Connection.setNetworkTimeout(executor, milliseconds);
  }

  public int getNetworkTimeout() throws SQLException {
    return m_Connection.getNetworkTimeout();
  }

  /**
     Creates a temporary BLOB on this connection.
  */

  public BLOB createTemporaryBLOB() throws SQLException {
    // The true argument asks for a cached LOB, and DURATION_SESSION keeps it alive until the
    // database session ends unless it is freed earlier. It is created on the driver connection
    // directly, not through this wrapper.
    return BLOB.createTemporary(m_Connection, true, BLOB.DURATION_SESSION);
  }

  /**
     Creates a temporary CLOB on this connection.
  */

  public CLOB createTemporaryCLOB() throws SQLException {
    // Uses the same caching and session lifetime as createTemporaryBLOB, for character data.
    return CLOB.createTemporary(m_Connection, true, CLOB.DURATION_SESSION);
  }

  /**
   * Unwrapping is answered by the driver connection alone, so the results describe the driver
   * object's own interfaces.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return m_Connection.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return m_Connection.isWrapperFor(iface);
  }

  public String toString() {
    return m_Connection.toString();
  }

  /**
   * Uses the underlying connection's hash so it agrees with equals, which also compares underlying
   * connections.
   */
  public int hashCode() {
    return m_Connection.hashCode();
  }

  /**
   * Equality holds for any two wrappers, subclasses included, around equal driver connections. A
   * raw driver connection never equals a wrapper, even when it is the very object the wrapper
   * holds.
   */
  public boolean equals(Object obj) {
    return obj != null
      && obj instanceof Connection
      && m_Connection.equals(((Connection)obj).m_Connection);
  }
}
