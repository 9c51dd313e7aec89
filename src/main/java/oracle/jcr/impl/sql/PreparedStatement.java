/*
 * Presents a JDBC prepared statement under java.sql.PreparedStatement by passing it to the
 * Statement base constructor and forwarding each call through the inherited
 * getPreparedStatement(). Parameter setters, batching and execution all reach the same driver
 * statement, so bindings made here persist until cleared or replaced, as the driver defines. Only
 * executeQuery wraps its result, in this package's ResultSet; update counts, metadata and the
 * execute flag come back unchanged. Connection in this package builds these wrappers from its
 * prepareStatement overloads.
 */
package oracle.jcr.impl.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Calendar;

/**
   A wrapper for {@link java.sql.PreparedStatement JDBC prepared statements}.
*/

public class PreparedStatement extends Statement
  implements java.sql.PreparedStatement {

  /**
   * Accepting only java.sql.PreparedStatement ensures the statement held by the base class is a
   * prepared one, which every forwarding call below needs.
   */
  public PreparedStatement(java.sql.PreparedStatement statement) {
    super(statement);
  }

  /**
   * This is the only execution path here that wraps its result. The rows come from the SQL fixed
   * when the driver prepared the statement, together with the current bindings.
   */
  public java.sql.ResultSet executeQuery() throws SQLException {
    // Wrap a JDBC result set
    return new ResultSet(getPreparedStatement().executeQuery());
  }

  /**
   * Returns the driver's row count unchanged; for SQL that returns nothing, JDBC defines the count
   * as zero.
   */
  public int executeUpdate() throws SQLException {
    return getPreparedStatement().executeUpdate();
  }

  /**
   * parameterIndex is one-based, as in every setter here; sqlType is a java.sql.Types code telling
   * the driver what kind of NULL to bind.
   */
  public void setNull(int parameterIndex, int sqlType) throws SQLException {
    getPreparedStatement().setNull(parameterIndex, sqlType);
  }

  public void setBoolean(int parameterIndex, boolean x) throws SQLException {
    getPreparedStatement().setBoolean(parameterIndex, x);
  }

  public void setByte(int parameterIndex, byte x) throws SQLException {
    getPreparedStatement().setByte(parameterIndex, x);
  }

  public void setShort(int parameterIndex, short x) throws SQLException {
    getPreparedStatement().setShort(parameterIndex, x);
  }

  public void setInt(int parameterIndex, int x) throws SQLException {
    getPreparedStatement().setInt(parameterIndex, x);
  }

  public void setLong(int parameterIndex, long x) throws SQLException {
    getPreparedStatement().setLong(parameterIndex, x);
  }

  public void setFloat(int parameterIndex, float x) throws SQLException {
    getPreparedStatement().setFloat(parameterIndex, x);
  }

  public void setDouble(int parameterIndex, double x) throws SQLException {
    getPreparedStatement().setDouble(parameterIndex, x);
  }

  /**
   * Each typed setter forwards the value as given; any conversion to the SQL type happens in the
   * driver when it sends the parameter.
   */
  public void setBigDecimal(int parameterIndex, BigDecimal x)
    throws SQLException {
    getPreparedStatement().setBigDecimal(parameterIndex, x);
  }

  public void setString(int parameterIndex, String x) throws SQLException {
    getPreparedStatement().setString(parameterIndex, x);
  }

  public void setBytes(int parameterIndex, byte[] x) throws SQLException {
    getPreparedStatement().setBytes(parameterIndex, x);
  }

  public void setDate(int parameterIndex, java.sql.Date x) throws SQLException {
    getPreparedStatement().setDate(parameterIndex, x);
  }

  public void setTime(int parameterIndex, java.sql.Time x) throws SQLException {
    getPreparedStatement().setTime(parameterIndex, x);
  }

  public void setTimestamp(int parameterIndex, java.sql.Timestamp x)
    throws SQLException {
    getPreparedStatement().setTimestamp(parameterIndex, x);
  }

  /**
   * length is the number of bytes to take from the stream, which the driver reads as needed rather
   * than at this call.
   */
  public void setAsciiStream(int parameterIndex, java.io.InputStream x, int length)
    throws SQLException {
    getPreparedStatement().setAsciiStream(parameterIndex, x, length);
  }

  public void setUnicodeStream(int parameterIndex, java.io.InputStream x, int length)
    throws SQLException {
    getPreparedStatement().setUnicodeStream(parameterIndex, x, length);
  }

  public void setBinaryStream(int parameterIndex, java.io.InputStream x, int length)
    throws SQLException {
    getPreparedStatement().setBinaryStream(parameterIndex, x, length);
  }

  /**
   * Clears every bound value on the driver statement at once, so a reused statement starts with no
   * parameters set.
   */
  public void clearParameters() throws SQLException {
    getPreparedStatement().clearParameters();
  }

  /**
   * targetSqlType is a java.sql.Types code and the driver converts x to that type; the
   * two-argument form below lets the driver pick the type from x's Java class.
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType)
    throws SQLException {
    getPreparedStatement().setObject(parameterIndex, x, targetSqlType);
  }

  public void setObject(int parameterIndex, Object x) throws SQLException {
    getPreparedStatement().setObject(parameterIndex, x);
  }

  /**
   * Returns true when the first result is a result set, false for an update count or no result.
   */
  public boolean execute() throws SQLException {
    return getPreparedStatement().execute();
  }

  /**
   * Adds the current bindings to the driver's batch. They stay set afterwards, so the next row
   * needs to overwrite only the values that change.
   */
  public void addBatch() throws SQLException {
    getPreparedStatement().addBatch();
  }

  public void setCharacterStream(int parameterIndex, java.io.Reader reader, int length)
    throws SQLException {
    getPreparedStatement().setCharacterStream(parameterIndex, reader, length);
  }

  public void setRef(int parameterIndex, Ref x) throws SQLException {
    getPreparedStatement().setRef(parameterIndex, x);
  }

  public void setBlob(int parameterIndex, Blob x) throws SQLException {
    getPreparedStatement().setBlob(parameterIndex, x);
  }

  public void setClob(int parameterIndex, Clob x) throws SQLException {
    getPreparedStatement().setClob(parameterIndex, x);
  }

  public void setArray(int parameterIndex, Array x) throws SQLException {
    getPreparedStatement().setArray(parameterIndex, x);
  }

  /**
   * Describes the columns the query will return, straight from the driver and unwrapped; a driver
   * may return null if it cannot tell before execution.
   */
  public ResultSetMetaData getMetaData() throws SQLException {
    return getPreparedStatement().getMetaData();
  }

  /**
   * The Calendar supplies the time zone the driver uses to build the value, instead of the JVM
   * default.
   */
  public void setDate(int parameterIndex, java.sql.Date x, Calendar cal)
    throws SQLException {
    getPreparedStatement().setDate(parameterIndex, x, cal);
  }

  public void setTime(int parameterIndex, java.sql.Time x, Calendar cal)
    throws SQLException {
    getPreparedStatement().setTime(parameterIndex, x, cal);
  }

  public void setTimestamp(int parameterIndex, java.sql.Timestamp x, Calendar cal)
    throws SQLException {
    getPreparedStatement().setTimestamp(parameterIndex, x, cal);
  }

  /**
   * The typeName variant serves user-defined and REF types, where the driver needs the SQL type's
   * name as well as its Types code.
   */
  public void setNull(int parameterIndex, int sqlType, String typeName)
    throws SQLException {
    getPreparedStatement().setNull(parameterIndex, sqlType, typeName);
  }

  public void setURL(int parameterIndex, java.net.URL x) throws SQLException {
    getPreparedStatement().setURL(parameterIndex, x);
  }

  /**
   * Parameter metadata is returned unwrapped, straight from the driver.
   */
  public ParameterMetaData getParameterMetaData() throws SQLException {
    return getPreparedStatement().getParameterMetaData();
  }

  public void setRowId(int parameterIndex, RowId x) throws SQLException {
    getPreparedStatement().setRowId(parameterIndex, x);
  }

  public void setNString(int parameterIndex, String value) throws SQLException {
    getPreparedStatement().setNString(parameterIndex, value);
  }

  /**
   * length counts characters for Reader arguments and bytes for InputStream arguments; the
   * long-length overloads below mirror the older int-length ones.
   */
  public void setNCharacterStream(int parameterIndex, Reader value, long length)
    throws SQLException {
    getPreparedStatement().setNCharacterStream(parameterIndex, value, length);
  }

  public void setNClob(int parameterIndex, NClob value) throws SQLException {
    getPreparedStatement().setNClob(parameterIndex, value);
  }

  public void setClob(int parameterIndex, Reader reader, long length)
    throws SQLException {
    getPreparedStatement().setClob(parameterIndex, reader, length);
  }

  public void setBlob(int parameterIndex, InputStream inputStream, long length)
    throws SQLException {
    getPreparedStatement().setBlob(parameterIndex, inputStream, length);
  }

  public void setNClob(int parameterIndex, Reader reader, long length)
    throws SQLException {
    getPreparedStatement().setNClob(parameterIndex, reader, length);
  }

  public void setSQLXML(int parameterIndex, SQLXML xmlObject)
    throws SQLException {
    getPreparedStatement().setSQLXML(parameterIndex, xmlObject);
  }

  /**
   * scaleOrLength is the number of digits after the decimal point for DECIMAL and NUMERIC, or the
   * data length for InputStream and Reader values, as JDBC defines.
   */
  public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
    throws SQLException {
    getPreparedStatement().setObject(parameterIndex, x, targetSqlType, scaleOrLength);
  }

  public void setAsciiStream(int parameterIndex, java.io.InputStream x, long length)
    throws SQLException {
    getPreparedStatement().setAsciiStream(parameterIndex, x, length);
  }

  public void setBinaryStream(int parameterIndex, java.io.InputStream x, long length)
    throws SQLException {
    getPreparedStatement().setBinaryStream(parameterIndex, x, length);
  }

  public void setCharacterStream(int parameterIndex, java.io.Reader reader, long length)
    throws SQLException {
    getPreparedStatement().setCharacterStream(parameterIndex, reader, length);
  }

  /**
   * Without a length, the driver reads the stream to its end; some drivers handle this less
   * efficiently than a known length.
   */
  public void setAsciiStream(int parameterIndex, java.io.InputStream x)
    throws SQLException {
    getPreparedStatement().setAsciiStream(parameterIndex, x);
  }

  public void setBinaryStream(int parameterIndex, java.io.InputStream x)
    throws SQLException {
    getPreparedStatement().setBinaryStream(parameterIndex, x);
  }

  public void setCharacterStream(int parameterIndex, java.io.Reader reader)
    throws SQLException {
    getPreparedStatement().setCharacterStream(parameterIndex, reader);
  }

  public void setNCharacterStream(int parameterIndex, Reader value)
    throws SQLException {
    getPreparedStatement().setNCharacterStream(parameterIndex, value);
  }

  /**
   * Unlike setCharacterStream, the Clob setters tell the driver the value must be sent to the
   * server as a CLOB.
   */
  public void setClob(int parameterIndex, Reader reader) throws SQLException {
    getPreparedStatement().setClob(parameterIndex, reader);
  }

  public void setBlob(int parameterIndex, InputStream inputStream)
    throws SQLException {
    getPreparedStatement().setBlob(parameterIndex, inputStream);
  }

  /**
   * The NClob setters likewise mark the data as national-character CLOB content.
   */
  public void setNClob(int parameterIndex, Reader reader) throws SQLException {
    getPreparedStatement().setNClob(parameterIndex, reader);
  }
}
