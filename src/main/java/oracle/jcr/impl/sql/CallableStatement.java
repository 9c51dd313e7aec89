/*
 * Wraps a JDBC callable statement and forwards each CallableStatement method unchanged to the
 * object returned by the inherited getCallableStatement. It adds no conversion, caching or error
 * handling, so every SQLException reaches the caller as the driver raised it. Use follows the JDBC
 * order: register OUT parameters, bind IN parameters, execute through the inherited
 * PreparedStatement methods, then read OUT values. After reading a primitive, call wasNull to
 * detect SQL NULL. Parameters are addressed either by 1-based index or by the name declared in the
 * stored procedure.
 */
package oracle.jcr.impl.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.util.Calendar;

/**
   A wrapper for {@link java.sql.CallableStatement JDBC callable statements}.
*/

public class CallableStatement extends PreparedStatement
  implements java.sql.CallableStatement {

  /**
   * Hands the driver statement to the PreparedStatement superclass. The constructor does no
   * checking of its own, so a null argument is passed on unchanged.
   */
  public CallableStatement(java.sql.CallableStatement statement) {
    super(statement);
  }

  /**
   * Must be called before execution for each OUT or INOUT parameter. sqlType is a java.sql.Types
   * code that fixes the JDBC type the matching getter reads.
   */
  public void registerOutParameter(int parameterIndex, int sqlType)
    throws SQLException {
    getCallableStatement().registerOutParameter(parameterIndex, sqlType);
  }

  /**
   * The scale applies to DECIMAL and NUMERIC parameters and gives the number of digits after the
   * decimal point that the value should carry.
   */
  public void registerOutParameter(int parameterIndex, int sqlType, int scale)
    throws SQLException {
    getCallableStatement().registerOutParameter(parameterIndex, sqlType, scale);
  }

  /**
   * Reports on the last OUT parameter read, so it must follow the getter it refers to. Primitive
   * getters such as getInt return 0 or false for SQL NULL, and only this call tells NULL apart
   * from a real zero.
   */
  public boolean wasNull() throws SQLException {
    return getCallableStatement().wasNull();
  }

  /**
   * Index-based getters read OUT parameters by their 1-based position in the call, the same
   * numbering used by registerOutParameter. Reading before execution, or reading an unregistered
   * parameter, fails in the driver with SQLException.
   */
  public String getString(int parameterIndex) throws SQLException {
    return getCallableStatement().getString(parameterIndex);
  }

  public boolean getBoolean(int parameterIndex) throws SQLException {
    return getCallableStatement().getBoolean(parameterIndex);
  }

  public byte getByte(int parameterIndex) throws SQLException {
    return getCallableStatement().getByte(parameterIndex);
  }

  public short getShort(int parameterIndex) throws SQLException {
    return getCallableStatement().getShort(parameterIndex);
  }

  public int getInt(int parameterIndex) throws SQLException {
    return getCallableStatement().getInt(parameterIndex);
  }

  public long getLong(int parameterIndex) throws SQLException {
    return getCallableStatement().getLong(parameterIndex);
  }

  public float getFloat(int parameterIndex) throws SQLException {
    return getCallableStatement().getFloat(parameterIndex);
  }

  public double getDouble(int parameterIndex) throws SQLException {
    return getCallableStatement().getDouble(parameterIndex);
  }

  /**
   * The result is given the requested number of fractional digits. The single-argument
   * getBigDecimal below returns the value at its full precision instead.
   */
  public BigDecimal getBigDecimal(int parameterIndex, int scale)
    throws SQLException {
    return getCallableStatement().getBigDecimal(parameterIndex, scale);
  }

  public byte[] getBytes(int parameterIndex) throws SQLException {
    return getCallableStatement().getBytes(parameterIndex);
  }

  public java.sql.Date getDate(int parameterIndex) throws SQLException {
    return getCallableStatement().getDate(parameterIndex);
  }

  public java.sql.Time getTime(int parameterIndex) throws SQLException {
    return getCallableStatement().getTime(parameterIndex);
  }

  public java.sql.Timestamp getTimestamp(int parameterIndex) throws SQLException {
    return getCallableStatement().getTimestamp(parameterIndex);
  }

  /**
   * Returns an object of the Java class that JDBC maps to the registered SQL type, so the runtime
   * class depends on the earlier registerOutParameter call.
   */
  public Object getObject(int parameterIndex) throws SQLException {
    return getCallableStatement().getObject(parameterIndex);
  }

  public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
    return getCallableStatement().getBigDecimal(parameterIndex);
  }

  /**
   * The map gives Java classes for SQL user-defined type names and is used instead of the
   * connection's type map for this call only.
   */
  public Object getObject(int parameterIndex, java.util.Map<String, Class<?>> map)
    throws SQLException {
    return getCallableStatement().getObject(parameterIndex, map);
  }

  public Ref getRef(int parameterIndex) throws SQLException {
    return getCallableStatement().getRef(parameterIndex);
  }

  public Blob getBlob(int parameterIndex) throws SQLException {
    return getCallableStatement().getBlob(parameterIndex);
  }

  public Clob getClob(int parameterIndex) throws SQLException {
    return getCallableStatement().getClob(parameterIndex);
  }

  public Array getArray(int parameterIndex) throws SQLException {
    return getCallableStatement().getArray(parameterIndex);
  }

  /**
   * The Calendar supplies the time zone used to build the value when the database stores none.
   * Without it, the driver uses the JVM's default zone.
   */
  public java.sql.Date getDate(int parameterIndex, Calendar cal)
    throws SQLException {
    return getCallableStatement().getDate(parameterIndex, cal);
  }

  public java.sql.Time getTime(int parameterIndex, Calendar cal)
    throws SQLException {
    return getCallableStatement().getTime(parameterIndex, cal);
  }

  public java.sql.Timestamp getTimestamp(int parameterIndex, Calendar cal)
    throws SQLException {
    return getCallableStatement().getTimestamp(parameterIndex, cal);
  }

  /**
   * typeName is the fully qualified SQL type name. It is needed for user-defined, REF and array
   * parameters, where the Types code alone does not identify the type.
   */
  public void registerOutParameter(int parameterIndex, int sqlType, String typeName)
    throws SQLException {
    getCallableStatement().registerOutParameter(parameterIndex, sqlType, typeName);
  }

  /**
   * Name-based overloads address the parameter by its declared name rather than by position;
   * otherwise they behave like the index-based overloads above.
   */
  public void registerOutParameter(String parameterName, int sqlType)
    throws SQLException {
    getCallableStatement().registerOutParameter(parameterName, sqlType);
  }

  public void registerOutParameter(String parameterName, int sqlType, int scale)
    throws SQLException {
    getCallableStatement().registerOutParameter(parameterName, sqlType, scale);
  }

  public void registerOutParameter(String parameterName, int sqlType, String typeName)
    throws SQLException {
    getCallableStatement().registerOutParameter(parameterName, sqlType, typeName);
  }

  public java.net.URL getURL(int parameterIndex) throws SQLException {
    return getCallableStatement().getURL(parameterIndex);
  }

  /**
   * Name-based setters bind IN or INOUT values before execution. A bound value stays in place
   * until it is changed or cleared, so executing again reuses it.
   */
  public void setURL(String parameterName, java.net.URL val) throws SQLException {
    getCallableStatement().setURL(parameterName, val);
  }

  /**
   * JDBC requires the parameter's Types code even when binding SQL NULL.
   */
  public void setNull(String parameterName, int sqlType) throws SQLException {
    getCallableStatement().setNull(parameterName, sqlType);
  }

  public void setBoolean(String parameterName, boolean x) throws SQLException {
    getCallableStatement().setBoolean(parameterName, x);
  }

  public void setByte(String parameterName, byte x) throws SQLException {
    getCallableStatement().setByte(parameterName, x);
  }

  public void setShort(String parameterName, short x) throws SQLException {
    getCallableStatement().setShort(parameterName, x);
  }

  public void setInt(String parameterName, int x) throws SQLException {
    getCallableStatement().setInt(parameterName, x);
  }

  public void setLong(String parameterName, long x) throws SQLException {
    getCallableStatement().setLong(parameterName, x);
  }

  public void setFloat(String parameterName, float x) throws SQLException {
    getCallableStatement().setFloat(parameterName, x);
  }

  public void setDouble(String parameterName, double x) throws SQLException {
    getCallableStatement().setDouble(parameterName, x);
  }

  public void setBigDecimal(String parameterName, BigDecimal x)
    throws SQLException {
    getCallableStatement().setBigDecimal(parameterName, x);
  }

  public void setString(String parameterName, String x) throws SQLException {
    getCallableStatement().setString(parameterName, x);
  }

  public void setBytes(String parameterName, byte[] x) throws SQLException {
    getCallableStatement().setBytes(parameterName, x);
  }

  public void setDate(String parameterName, java.sql.Date x) throws SQLException {
    getCallableStatement().setDate(parameterName, x);
  }

  public void setTime(String parameterName, java.sql.Time x) throws SQLException {
    getCallableStatement().setTime(parameterName, x);
  }

  public void setTimestamp(String parameterName, java.sql.Timestamp x)
    throws SQLException {
    getCallableStatement().setTimestamp(parameterName, x);
  }

  /**
   * The int length tells the driver how many bytes or characters to read from the stream; the
   * driver reads the stream itself.
   */
  public void setAsciiStream(String parameterName, java.io.InputStream x, int length)
    throws SQLException {
    getCallableStatement().setAsciiStream(parameterName, x, length);
  }

  public void setBinaryStream(String parameterName, java.io.InputStream x, int length)
    throws SQLException {
    getCallableStatement().setBinaryStream(parameterName, x, length);
  }

  /**
   * scale gives the digits after the decimal point for DECIMAL and NUMERIC targets, and the data
   * length for InputStream and Reader values. It is ignored for every other type.
   */
  public void setObject(String parameterName, Object x, int targetSqlType, int scale)
    throws SQLException {
    getCallableStatement().setObject(parameterName, x, targetSqlType, scale);
  }

  public void setObject(String parameterName, Object x, int targetSqlType)
    throws SQLException {
    getCallableStatement().setObject(parameterName, x, targetSqlType);
  }

  /**
   * With no target type given, the SQL type is inferred from the Java class of x by the standard
   * JDBC mapping.
   */
  public void setObject(String parameterName, Object x) throws SQLException {
    getCallableStatement().setObject(parameterName, x);
  }

  public void setCharacterStream(String parameterName, java.io.Reader reader, int length)
    throws SQLException {
    getCallableStatement().setCharacterStream(parameterName, reader, length);
  }

  public void setDate(String parameterName, java.sql.Date x, Calendar cal)
    throws SQLException {
    getCallableStatement().setDate(parameterName, x, cal);
  }

  public void setTime(String parameterName, java.sql.Time x, Calendar cal)
    throws SQLException {
    getCallableStatement().setTime(parameterName, x, cal);
  }

  public void setTimestamp(String parameterName, java.sql.Timestamp x, Calendar cal)
    throws SQLException {
    getCallableStatement().setTimestamp(parameterName, x, cal);
  }

  /**
   * typeName qualifies NULLs for user-defined and REF parameters, the same role it plays in
   * registerOutParameter.
   */
  public void setNull(String parameterName, int sqlType, String typeName)
    throws SQLException {
    getCallableStatement().setNull(parameterName, sqlType, typeName);
  }

  /**
   * Name-based getters mirror the index-based ones above, including returning 0 or false from
   * primitive getters when the value is SQL NULL.
   */
  public String getString(String parameterName) throws SQLException {
    return getCallableStatement().getString(parameterName);
  }

  public boolean getBoolean(String parameterName) throws SQLException {
    return getCallableStatement().getBoolean(parameterName);
  }

  public byte getByte(String parameterName) throws SQLException {
    return getCallableStatement().getByte(parameterName);
  }

  public short getShort(String parameterName) throws SQLException {
    return getCallableStatement().getShort(parameterName);
  }

  public int getInt(String parameterName) throws SQLException {
    return getCallableStatement().getInt(parameterName);
  }

  public long getLong(String parameterName) throws SQLException {
    return getCallableStatement().getLong(parameterName);
  }

  public float getFloat(String parameterName) throws SQLException {
    return getCallableStatement().getFloat(parameterName);
  }

  public double getDouble(String parameterName) throws SQLException {
    return getCallableStatement().getDouble(parameterName);
  }

  public byte[] getBytes(String parameterName) throws SQLException {
    return getCallableStatement().getBytes(parameterName);
  }

  public java.sql.Date getDate(String parameterName) throws SQLException {
    return getCallableStatement().getDate(parameterName);
  }

  public java.sql.Time getTime(String parameterName) throws SQLException {
    return getCallableStatement().getTime(parameterName);
  }

  public java.sql.Timestamp getTimestamp(String parameterName)
    throws SQLException {
    return getCallableStatement().getTimestamp(parameterName);
  }

  public Object getObject(String parameterName) throws SQLException {
    return getCallableStatement().getObject(parameterName);
  }

  public BigDecimal getBigDecimal(String parameterName) throws SQLException {
    return getCallableStatement().getBigDecimal(parameterName);
  }

  public Object getObject(String parameterName, java.util.Map<String, Class<?>> map)
    throws SQLException {
    return getCallableStatement().getObject(parameterName, map);
  }

  public Ref getRef(String parameterName) throws SQLException {
    return getCallableStatement().getRef(parameterName);
  }

  public Blob getBlob(String parameterName) throws SQLException {
    return getCallableStatement().getBlob(parameterName);
  }

  public Clob getClob(String parameterName) throws SQLException {
    return getCallableStatement().getClob(parameterName);
  }

  public Array getArray(String parameterName) throws SQLException {
    return getCallableStatement().getArray(parameterName);
  }

  public java.sql.Date getDate(String parameterName, Calendar cal)
    throws SQLException {
    return getCallableStatement().getDate(parameterName, cal);
  }

  public java.sql.Time getTime(String parameterName, Calendar cal)
    throws SQLException {
    return getCallableStatement().getTime(parameterName, cal);
  }

  public java.sql.Timestamp getTimestamp(String parameterName, Calendar cal)
    throws SQLException {
    return getCallableStatement().getTimestamp(parameterName, cal);
  }

  public java.net.URL getURL(String parameterName) throws SQLException {
    return getCallableStatement().getURL(parameterName);
  }

  /**
   * The RowId, national-character, NClob and SQLXML accessors that follow use the same index or
   * name addressing and also forward directly.
   */
  public RowId getRowId(int parameterIndex) throws SQLException {
    return getCallableStatement().getRowId(parameterIndex);
  }

  public RowId getRowId(String parameterName) throws SQLException {
    return getCallableStatement().getRowId(parameterName);
  }

  public void setRowId(String parameterName, RowId x) throws SQLException {
    getCallableStatement().setRowId(parameterName, x);
  }

  public void setNString(String parameterName, String value) throws SQLException {
    getCallableStatement().setNString(parameterName, value);
  }

  /**
   * The long length lets the caller declare sizes beyond the int range accepted by the older
   * int-length overloads.
   */
  public void setNCharacterStream(String parameterName, Reader value, long length)
    throws SQLException {
    getCallableStatement().setNCharacterStream(parameterName, value, length);
  }

  public void setNClob(String parameterName, NClob value) throws SQLException {
    getCallableStatement().setNClob(parameterName, value);
  }

  /**
   * If the declared length does not match the characters or bytes actually supplied, execution
   * fails with SQLException from the driver.
   */
  public void setClob(String parameterName, Reader reader, long length)
    throws SQLException {
    getCallableStatement().setClob(parameterName, reader, length);
  }

  public void setBlob(String parameterName, InputStream inputStream, long length)
    throws SQLException {
    getCallableStatement().setBlob(parameterName, inputStream, length);
  }

  public void setNClob(String parameterName, Reader reader, long length)
    throws SQLException {
    getCallableStatement().setNClob(parameterName, reader, length);
  }

  public NClob getNClob(int parameterIndex) throws SQLException {
    return getCallableStatement().getNClob(parameterIndex);
  }

  public NClob getNClob(String parameterName) throws SQLException {
    return getCallableStatement().getNClob(parameterName);
  }

  public void setSQLXML(String parameterName, SQLXML xmlObject)
    throws SQLException {
    getCallableStatement().setSQLXML(parameterName, xmlObject);
  }

  public SQLXML getSQLXML(int parameterIndex) throws SQLException {
    return getCallableStatement().getSQLXML(parameterIndex);
  }

  public SQLXML getSQLXML(String parameterName) throws SQLException {
    return getCallableStatement().getSQLXML(parameterName);
  }

  public String getNString(int parameterIndex) throws SQLException {
    return getCallableStatement().getNString(parameterIndex);
  }

  public String getNString(String parameterName) throws SQLException {
    return getCallableStatement().getNString(parameterName);
  }

  /**
   * Returns a Reader over the OUT value's characters, or null when the value is SQL NULL.
   */
  public java.io.Reader getNCharacterStream(int parameterIndex)
    throws SQLException {
    return getCallableStatement().getNCharacterStream(parameterIndex);
  }

  public java.io.Reader getNCharacterStream(String parameterName)
    throws SQLException {
    return getCallableStatement().getNCharacterStream(parameterName);
  }

  public java.io.Reader getCharacterStream(int parameterIndex)
    throws SQLException {
    return getCallableStatement().getCharacterStream(parameterIndex);
  }

  public java.io.Reader getCharacterStream(String parameterName)
    throws SQLException {
    return getCallableStatement().getCharacterStream(parameterName);
  }

  public void setBlob(String parameterName, Blob x) throws SQLException {
    getCallableStatement().setBlob(parameterName, x);
  }

  public void setClob(String parameterName, Clob x) throws SQLException {
    getCallableStatement().setClob(parameterName, x);
  }

  public void setAsciiStream(String parameterName, java.io.InputStream x, long length)
    throws SQLException {
    getCallableStatement().setAsciiStream(parameterName, x, length);
  }

  public void setBinaryStream(String parameterName, java.io.InputStream x, long length)
    throws SQLException {
    getCallableStatement().setBinaryStream(parameterName, x, length);
  }

  public void setCharacterStream(String parameterName, java.io.Reader reader, long length)
    throws SQLException {
    getCallableStatement().setCharacterStream(parameterName, reader, length);
  }

  /**
   * Setters without a length let the driver read until the end of the stream, so the size need not
   * be known in advance.
   */
  public void setAsciiStream(String parameterName, java.io.InputStream x)
    throws SQLException {
    getCallableStatement().setAsciiStream(parameterName, x);
  }

  public void setBinaryStream(String parameterName, java.io.InputStream x)
    throws SQLException {
    getCallableStatement().setBinaryStream(parameterName, x);
  }

  public void setCharacterStream(String parameterName, java.io.Reader reader)
    throws SQLException {
    getCallableStatement().setCharacterStream(parameterName, reader);
  }

  public void setNCharacterStream(String parameterName, Reader value)
    throws SQLException {
    getCallableStatement().setNCharacterStream(parameterName, value);
  }

  public void setClob(String parameterName, Reader reader) throws SQLException {
    getCallableStatement().setClob(parameterName, reader);
  }

  public void setBlob(String parameterName, InputStream inputStream)
    throws SQLException {
    getCallableStatement().setBlob(parameterName, inputStream);
  }

  public void setNClob(String parameterName, Reader reader) throws SQLException {
    getCallableStatement().setNClob(parameterName, reader);
  }

  /**
   * The Class argument requests conversion to that Java type. The driver throws SQLException when
   * it does not support the conversion.
   */
  public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
    return getCallableStatement().getObject(parameterIndex, type);
  }

  public <T> T getObject(String parameterName, Class<T> type)
    throws SQLException {
    return getCallableStatement().getObject(parameterName, type);
  }
}
