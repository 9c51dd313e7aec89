/*
 * Presents a JDBC result set through a class of its own that the rest of the package can hand out
 * in place of the driver's object. The constructor takes the driver's result set, rejects null,
 * and keeps it for the life of the wrapper. Every later call reads from or writes to that one
 * object, so cursor position, pending row updates, warnings and open or closed state all live
 * there and none here. getStatement is the only method that adds a layer, returning the owning
 * statement wrapped in this package's Statement type. Equality, hash code and text form all come
 * from the wrapped result set.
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
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.util.Calendar;

/**
   A wrapper for {@link java.sql.ResultSet JDBC result sets}.
*/

public class ResultSet implements java.sql.ResultSet {

  /**
     The JDBC result set.
  */

  private final java.sql.ResultSet m_ResultSet;

  /**
   * Holds the given reference, not a copy, so code that still holds the same driver object and
   * moves its cursor also moves this wrapper's cursor.
   */
  public ResultSet(java.sql.ResultSet resultSet) {
    // Failing at construction keeps the final field non-null, so no later method needs its own
    // null check; the exception message names the rejected parameter.
    if (resultSet == null)
      throw new NullPointerException("resultSet");
    m_ResultSet = resultSet;
  }

  /**
   * Each call advances the wrapped cursor by one row and returns false once it passes the last
   * row; on a fresh result set the first call moves from before the first row onto row 1.
   */
  public boolean next() throws SQLException {
    return m_ResultSet.next();
  }

  /**
   * Closes the wrapped result set itself, so the driver frees its resources. The wrapper keeps the
   * reference and no closed flag of its own, so later calls reach the closed driver object, which
   * under JDBC answers most of them with SQLException.
   */
  public void close() throws SQLException {
    m_ResultSet.close();
  }

  /**
   * Reports on the column read last through the wrapped set. The getters below forward without
   * extra reads, so calling getInt(3) and then this tells whether column 3 held SQL NULL and the
   * returned 0 stands for it.
   */
  public boolean wasNull() throws SQLException {
    return m_ResultSet.wasNull();
  }

  /**
   * Column indexes are 1-based as in JDBC, so getString(1) reads the first column. An index of 0
   * or past the column count is passed on unchecked and left to the driver to reject.
   */
  public String getString(int columnIndex) throws SQLException {
    return m_ResultSet.getString(columnIndex);
  }

  public boolean getBoolean(int columnIndex) throws SQLException {
    return m_ResultSet.getBoolean(columnIndex);
  }

  public byte getByte(int columnIndex) throws SQLException {
    return m_ResultSet.getByte(columnIndex);
  }

  public short getShort(int columnIndex) throws SQLException {
    return m_ResultSet.getShort(columnIndex);
  }

  /**
   * Primitive getters return 0, or false, for SQL NULL rather than failing, so wasNull is the only
   * way to tell a stored zero from a missing value.
   */
  public int getInt(int columnIndex) throws SQLException {
    return m_ResultSet.getInt(columnIndex);
  }

  public long getLong(int columnIndex) throws SQLException {
    return m_ResultSet.getLong(columnIndex);
  }

  public float getFloat(int columnIndex) throws SQLException {
    return m_ResultSet.getFloat(columnIndex);
  }

  public double getDouble(int columnIndex) throws SQLException {
    return m_ResultSet.getDouble(columnIndex);
  }

  /**
   * The scale overload is the deprecated form in java.sql.ResultSet. The driver applies the scale,
   * so scale 2 asks for a value with two digits after the point.
   */
  public BigDecimal getBigDecimal(int columnIndex, int scale)
    throws SQLException {
    return m_ResultSet.getBigDecimal(columnIndex, scale);
  }

  public byte[] getBytes(int columnIndex) throws SQLException {
    return m_ResultSet.getBytes(columnIndex);
  }

  public java.sql.Date getDate(int columnIndex) throws SQLException {
    return m_ResultSet.getDate(columnIndex);
  }

  public java.sql.Time getTime(int columnIndex) throws SQLException {
    return m_ResultSet.getTime(columnIndex);
  }

  public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException {
    return m_ResultSet.getTimestamp(columnIndex);
  }

  /**
   * Streams from the stream getters belong to the current row of the wrapped set. JDBC expects
   * them to be read fully before the next getter call or cursor move, since either may close them.
   */
  public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException {
    return m_ResultSet.getAsciiStream(columnIndex);
  }

  public java.io.InputStream getUnicodeStream(int columnIndex)
    throws SQLException {
    return m_ResultSet.getUnicodeStream(columnIndex);
  }

  public java.io.InputStream getBinaryStream(int columnIndex)
    throws SQLException {
    return m_ResultSet.getBinaryStream(columnIndex);
  }

  /**
   * The label overloads look the column up by its SQL label in the driver; when labels repeat,
   * JDBC uses the first match. findColumn below gives the same lookup as an index.
   */
  public String getString(String columnLabel) throws SQLException {
    return m_ResultSet.getString(columnLabel);
  }

  public boolean getBoolean(String columnLabel) throws SQLException {
    return m_ResultSet.getBoolean(columnLabel);
  }

  public byte getByte(String columnLabel) throws SQLException {
    return m_ResultSet.getByte(columnLabel);
  }

  public short getShort(String columnLabel) throws SQLException {
    return m_ResultSet.getShort(columnLabel);
  }

  public int getInt(String columnLabel) throws SQLException {
    return m_ResultSet.getInt(columnLabel);
  }

  public long getLong(String columnLabel) throws SQLException {
    return m_ResultSet.getLong(columnLabel);
  }

  public float getFloat(String columnLabel) throws SQLException {
    return m_ResultSet.getFloat(columnLabel);
  }

  public double getDouble(String columnLabel) throws SQLException {
    return m_ResultSet.getDouble(columnLabel);
  }

  public BigDecimal getBigDecimal(String columnLabel, int scale)
    throws SQLException {
    return m_ResultSet.getBigDecimal(columnLabel, scale);
  }

  public byte[] getBytes(String columnLabel) throws SQLException {
    return m_ResultSet.getBytes(columnLabel);
  }

  public java.sql.Date getDate(String columnLabel) throws SQLException {
    return m_ResultSet.getDate(columnLabel);
  }

  public java.sql.Time getTime(String columnLabel) throws SQLException {
    return m_ResultSet.getTime(columnLabel);
  }

  public java.sql.Timestamp getTimestamp(String columnLabel) throws SQLException {
    return m_ResultSet.getTimestamp(columnLabel);
  }

  public java.io.InputStream getAsciiStream(String columnLabel)
    throws SQLException {
    return m_ResultSet.getAsciiStream(columnLabel);
  }

  public java.io.InputStream getUnicodeStream(String columnLabel)
    throws SQLException {
    return m_ResultSet.getUnicodeStream(columnLabel);
  }

  public java.io.InputStream getBinaryStream(String columnLabel)
    throws SQLException {
    return m_ResultSet.getBinaryStream(columnLabel);
  }

  /**
   * Warnings gather on the wrapped result set, and the returned chain is the driver's own object.
   * clearWarnings below empties it, so later calls return null until new warnings arrive.
   */
  public SQLWarning getWarnings() throws SQLException {
    return m_ResultSet.getWarnings();
  }

  public void clearWarnings() throws SQLException {
    m_ResultSet.clearWarnings();
  }

  public String getCursorName() throws SQLException {
    return m_ResultSet.getCursorName();
  }

  /**
   * Unlike getStatement, the metadata comes back as the driver's object with no wrapper, so column
   * counts and types are read directly from it.
   */
  public ResultSetMetaData getMetaData() throws SQLException {
    return m_ResultSet.getMetaData();
  }

  /**
   * Without a map or class, the driver picks the Java type from the column's SQL type; the
   * overloads further down let the caller steer that choice.
   */
  public Object getObject(int columnIndex) throws SQLException {
    return m_ResultSet.getObject(columnIndex);
  }

  public Object getObject(String columnLabel) throws SQLException {
    return m_ResultSet.getObject(columnLabel);
  }

  /**
   * Turns a label into its 1-based index, for example to read the same column on many rows by
   * index after one lookup. An unknown label makes the driver throw SQLException.
   */
  public int findColumn(String columnLabel) throws SQLException {
    return m_ResultSet.findColumn(columnLabel);
  }

  /**
   * Character streams come from the driver with its decoding already applied, unlike the ASCII and
   * binary streams above, which yield bytes.
   */
  public java.io.Reader getCharacterStream(int columnIndex) throws SQLException {
    return m_ResultSet.getCharacterStream(columnIndex);
  }

  public java.io.Reader getCharacterStream(String columnLabel)
    throws SQLException {
    return m_ResultSet.getCharacterStream(columnLabel);
  }

  public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
    return m_ResultSet.getBigDecimal(columnIndex);
  }

  public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
    return m_ResultSet.getBigDecimal(columnLabel);
  }

  /**
   * The position tests ask the wrapped cursor; on a result set with no rows, JDBC has
   * isBeforeFirst and isAfterLast both return false.
   */
  public boolean isBeforeFirst() throws SQLException {
    return m_ResultSet.isBeforeFirst();
  }

  public boolean isAfterLast() throws SQLException {
    return m_ResultSet.isAfterLast();
  }

  public boolean isFirst() throws SQLException {
    return m_ResultSet.isFirst();
  }

  public boolean isLast() throws SQLException {
    return m_ResultSet.isLast();
  }

  /**
   * The moves from here through previous() need a scrollable wrapped result set. On one of
   * TYPE_FORWARD_ONLY, as getType below reports, the driver throws SQLException.
   */
  public void beforeFirst() throws SQLException {
    m_ResultSet.beforeFirst();
  }

  public void afterLast() throws SQLException {
    m_ResultSet.afterLast();
  }

  public boolean first() throws SQLException {
    return m_ResultSet.first();
  }

  public boolean last() throws SQLException {
    return m_ResultSet.last();
  }

  /**
   * The count is 1-based, and 0 means the cursor is on no row, such as before the first or after
   * the last.
   */
  public int getRow() throws SQLException {
    return m_ResultSet.getRow();
  }

  /**
   * Negative values count from the end, so absolute(-1) moves to the last row and absolute(0) to
   * before the first. The result tells whether the cursor now sits on a row.
   */
  public boolean absolute(int row) throws SQLException {
    return m_ResultSet.absolute(row);
  }

  /**
   * Moves by an offset from the current row, so relative(2) from row 3 lands on row 5 and
   * relative(-1) on row 2; relative(0) leaves the cursor where it is.
   */
  public boolean relative(int rows) throws SQLException {
    return m_ResultSet.relative(rows);
  }

  public boolean previous() throws SQLException {
    return m_ResultSet.previous();
  }

  /**
   * Fetch direction and size are hints to the driver about how it pulls rows. Setting them here
   * changes only the wrapped result set, and a fetch size of 0 leaves the choice to the driver.
   */
  public void setFetchDirection(int direction) throws SQLException {
    m_ResultSet.setFetchDirection(direction);
  }

  public int getFetchDirection() throws SQLException {
    return m_ResultSet.getFetchDirection();
  }

  public void setFetchSize(int rows) throws SQLException {
    m_ResultSet.setFetchSize(rows);
  }

  public int getFetchSize() throws SQLException {
    return m_ResultSet.getFetchSize();
  }

  /**
   * Type and concurrency come from the statement that produced the wrapped set; they tell whether
   * scrolling and the update methods below will be accepted.
   */
  public int getType() throws SQLException {
    return m_ResultSet.getType();
  }

  public int getConcurrency() throws SQLException {
    return m_ResultSet.getConcurrency();
  }

  /**
   * These report on the current row of the wrapped set and depend on the driver being able to
   * detect such changes.
   */
  public boolean rowUpdated() throws SQLException {
    return m_ResultSet.rowUpdated();
  }

  public boolean rowInserted() throws SQLException {
    return m_ResultSet.rowInserted();
  }

  public boolean rowDeleted() throws SQLException {
    return m_ResultSet.rowDeleted();
  }

  /**
   * Each update method changes only the current row, or the insert row, in the wrapped set.
   * Nothing reaches the database until updateRow or insertRow below, and cancelRowUpdates or a
   * cursor move before then drops the change.
   */
  public void updateNull(int columnIndex) throws SQLException {
    m_ResultSet.updateNull(columnIndex);
  }

  public void updateBoolean(int columnIndex, boolean x) throws SQLException {
    m_ResultSet.updateBoolean(columnIndex, x);
  }

  public void updateByte(int columnIndex, byte x) throws SQLException {
    m_ResultSet.updateByte(columnIndex, x);
  }

  public void updateShort(int columnIndex, short x) throws SQLException {
    m_ResultSet.updateShort(columnIndex, x);
  }

  public void updateInt(int columnIndex, int x) throws SQLException {
    m_ResultSet.updateInt(columnIndex, x);
  }

  public void updateLong(int columnIndex, long x) throws SQLException {
    m_ResultSet.updateLong(columnIndex, x);
  }

  public void updateFloat(int columnIndex, float x) throws SQLException {
    m_ResultSet.updateFloat(columnIndex, x);
  }

  public void updateDouble(int columnIndex, double x) throws SQLException {
    m_ResultSet.updateDouble(columnIndex, x);
  }

  public void updateBigDecimal(int columnIndex, BigDecimal x)
    throws SQLException {
    m_ResultSet.updateBigDecimal(columnIndex, x);
  }

  public void updateString(int columnIndex, String x) throws SQLException {
    m_ResultSet.updateString(columnIndex, x);
  }

  public void updateBytes(int columnIndex, byte[] x) throws SQLException {
    m_ResultSet.updateBytes(columnIndex, x);
  }

  public void updateDate(int columnIndex, java.sql.Date x) throws SQLException {
    m_ResultSet.updateDate(columnIndex, x);
  }

  public void updateTime(int columnIndex, java.sql.Time x) throws SQLException {
    m_ResultSet.updateTime(columnIndex, x);
  }

  public void updateTimestamp(int columnIndex, java.sql.Timestamp x)
    throws SQLException {
    m_ResultSet.updateTimestamp(columnIndex, x);
  }

  public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length)
    throws SQLException {
    m_ResultSet.updateAsciiStream(columnIndex, x, length);
  }

  public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length)
    throws SQLException {
    m_ResultSet.updateBinaryStream(columnIndex, x, length);
  }

  public void updateCharacterStream(int columnIndex, java.io.Reader x, int length)
    throws SQLException {
    m_ResultSet.updateCharacterStream(columnIndex, x, length);
  }

  /**
   * scaleOrLength is the number of digits after the point for decimal values and the length for
   * stream or reader values; the driver ignores it for other types.
   */
  public void updateObject(int columnIndex, Object x, int scaleOrLength)
    throws SQLException {
    m_ResultSet.updateObject(columnIndex, x, scaleOrLength);
  }

  public void updateObject(int columnIndex, Object x) throws SQLException {
    m_ResultSet.updateObject(columnIndex, x);
  }

  public void updateNull(String columnLabel) throws SQLException {
    m_ResultSet.updateNull(columnLabel);
  }

  public void updateBoolean(String columnLabel, boolean x) throws SQLException {
    m_ResultSet.updateBoolean(columnLabel, x);
  }

  public void updateByte(String columnLabel, byte x) throws SQLException {
    m_ResultSet.updateByte(columnLabel, x);
  }

  public void updateShort(String columnLabel, short x) throws SQLException {
    m_ResultSet.updateShort(columnLabel, x);
  }

  public void updateInt(String columnLabel, int x) throws SQLException {
    m_ResultSet.updateInt(columnLabel, x);
  }

  public void updateLong(String columnLabel, long x) throws SQLException {
    m_ResultSet.updateLong(columnLabel, x);
  }

  public void updateFloat(String columnLabel, float x) throws SQLException {
    m_ResultSet.updateFloat(columnLabel, x);
  }

  public void updateDouble(String columnLabel, double x) throws SQLException {
    m_ResultSet.updateDouble(columnLabel, x);
  }

  public void updateBigDecimal(String columnLabel, BigDecimal x)
    throws SQLException {
    m_ResultSet.updateBigDecimal(columnLabel, x);
  }

  public void updateString(String columnLabel, String x) throws SQLException {
    m_ResultSet.updateString(columnLabel, x);
  }

  public void updateBytes(String columnLabel, byte[] x) throws SQLException {
    m_ResultSet.updateBytes(columnLabel, x);
  }

  public void updateDate(String columnLabel, java.sql.Date x)
    throws SQLException {
    m_ResultSet.updateDate(columnLabel, x);
  }

  public void updateTime(String columnLabel, java.sql.Time x)
    throws SQLException {
    m_ResultSet.updateTime(columnLabel, x);
  }

  public void updateTimestamp(String columnLabel, java.sql.Timestamp x)
    throws SQLException {
    m_ResultSet.updateTimestamp(columnLabel, x);
  }

  public void updateAsciiStream(String columnLabel, java.io.InputStream x, int length)
    throws SQLException {
    m_ResultSet.updateAsciiStream(columnLabel, x, length);
  }

  public void updateBinaryStream(String columnLabel, java.io.InputStream x, int length)
    throws SQLException {
    m_ResultSet.updateBinaryStream(columnLabel, x, length);
  }

  public void updateCharacterStream(String columnLabel, java.io.Reader reader, int length)
    throws SQLException {
    m_ResultSet.updateCharacterStream(columnLabel, reader, length);
  }

  public void updateObject(String columnLabel, Object x, int scaleOrLength)
    throws SQLException {
    m_ResultSet.updateObject(columnLabel, x, scaleOrLength);
  }

  public void updateObject(String columnLabel, Object x) throws SQLException {
    m_ResultSet.updateObject(columnLabel, x);
  }

  /**
   * Sends the insert row, built after moveToInsertRow by the update calls, to the database; it
   * fails unless the cursor is on the insert row.
   */
  public void insertRow() throws SQLException {
    m_ResultSet.insertRow();
  }

  /**
   * Writes the pending updates of the current row to the database. The wrapped set needs this
   * order: move to the row, call the update methods, then call this.
   */
  public void updateRow() throws SQLException {
    m_ResultSet.updateRow();
  }

  /**
   * Deletes the current row from the wrapped set and the database; the cursor then sits on no
   * valid row until it is moved.
   */
  public void deleteRow() throws SQLException {
    m_ResultSet.deleteRow();
  }

  /**
   * Rereads the current row from the database, so updates not yet sent by updateRow are lost.
   */
  public void refreshRow() throws SQLException {
    m_ResultSet.refreshRow();
  }

  public void cancelRowUpdates() throws SQLException {
    m_ResultSet.cancelRowUpdates();
  }

  /**
   * Moves to a buffer row for building a new row. The wrapped set remembers the old position, and
   * moveToCurrentRow below returns to it.
   */
  public void moveToInsertRow() throws SQLException {
    m_ResultSet.moveToInsertRow();
  }

  public void moveToCurrentRow() throws SQLException {
    m_ResultSet.moveToCurrentRow();
  }

  /**
   * A new wrapper is built on each call, so two calls give distinct objects around the same driver
   * statement.
   */
  public java.sql.Statement getStatement() throws SQLException {
    // Wrap a JDBC statement
    java.sql.Statement statement = m_ResultSet.getStatement();
    // A result set not made by a statement, such as one from database metadata, has no statement
    // under JDBC; null is passed back then rather than a wrapper around it.
    return statement == null ? null : new Statement(statement);
  }

  /**
   * The map ties SQL user-defined type names to Java classes for custom mapping and is handed to
   * the driver as given.
   */
  public Object getObject(int columnIndex, java.util.Map<String, Class<?>> map)
    throws SQLException {
    return m_ResultSet.getObject(columnIndex, map);
  }

  /**
   * Ref, Blob, Clob and Array values are the driver's own objects, returned without a wrapper.
   */
  public Ref getRef(int columnIndex) throws SQLException {
    return m_ResultSet.getRef(columnIndex);
  }

  public Blob getBlob(int columnIndex) throws SQLException {
    return m_ResultSet.getBlob(columnIndex);
  }

  public Clob getClob(int columnIndex) throws SQLException {
    return m_ResultSet.getClob(columnIndex);
  }

  public Array getArray(int columnIndex) throws SQLException {
    return m_ResultSet.getArray(columnIndex);
  }

  public Object getObject(String columnLabel, java.util.Map<String, Class<?>> map)
    throws SQLException {
    return m_ResultSet.getObject(columnLabel, map);
  }

  public Ref getRef(String columnLabel) throws SQLException {
    return m_ResultSet.getRef(columnLabel);
  }

  public Blob getBlob(String columnLabel) throws SQLException {
    return m_ResultSet.getBlob(columnLabel);
  }

  public Clob getClob(String columnLabel) throws SQLException {
    return m_ResultSet.getClob(columnLabel);
  }

  public Array getArray(String columnLabel) throws SQLException {
    return m_ResultSet.getArray(columnLabel);
  }

  /**
   * The Calendar supplies the time zone the driver uses to build the value when the database
   * stores none, so the same stored value can yield a different instant for a different calendar.
   */
  public java.sql.Date getDate(int columnIndex, Calendar cal)
    throws SQLException {
    return m_ResultSet.getDate(columnIndex, cal);
  }

  public java.sql.Date getDate(String columnLabel, Calendar cal)
    throws SQLException {
    return m_ResultSet.getDate(columnLabel, cal);
  }

  public java.sql.Time getTime(int columnIndex, Calendar cal)
    throws SQLException {
    return m_ResultSet.getTime(columnIndex, cal);
  }

  public java.sql.Time getTime(String columnLabel, Calendar cal)
    throws SQLException {
    return m_ResultSet.getTime(columnLabel, cal);
  }

  public java.sql.Timestamp getTimestamp(int columnIndex, Calendar cal)
    throws SQLException {
    return m_ResultSet.getTimestamp(columnIndex, cal);
  }

  public java.sql.Timestamp getTimestamp(String columnLabel, Calendar cal)
    throws SQLException {
    return m_ResultSet.getTimestamp(columnLabel, cal);
  }

  public java.net.URL getURL(int columnIndex) throws SQLException {
    return m_ResultSet.getURL(columnIndex);
  }

  public java.net.URL getURL(String columnLabel) throws SQLException {
    return m_ResultSet.getURL(columnLabel);
  }

  public void updateRef(int columnIndex, java.sql.Ref x) throws SQLException {
    m_ResultSet.updateRef(columnIndex, x);
  }

  public void updateRef(String columnLabel, java.sql.Ref x) throws SQLException {
    m_ResultSet.updateRef(columnLabel, x);
  }

  public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
    m_ResultSet.updateBlob(columnIndex, x);
  }

  public void updateBlob(String columnLabel, java.sql.Blob x)
    throws SQLException {
    m_ResultSet.updateBlob(columnLabel, x);
  }

  public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
    m_ResultSet.updateClob(columnIndex, x);
  }

  public void updateClob(String columnLabel, java.sql.Clob x)
    throws SQLException {
    m_ResultSet.updateClob(columnLabel, x);
  }

  public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
    m_ResultSet.updateArray(columnIndex, x);
  }

  public void updateArray(String columnLabel, java.sql.Array x)
    throws SQLException {
    m_ResultSet.updateArray(columnLabel, x);
  }

  /**
   * RowId support depends on the driver and database; one without it throws
   * SQLFeatureNotSupportedException, a subclass of SQLException.
   */
  public RowId getRowId(int columnIndex) throws SQLException {
    return m_ResultSet.getRowId(columnIndex);
  }

  public RowId getRowId(String columnLabel) throws SQLException {
    return m_ResultSet.getRowId(columnLabel);
  }

  public void updateRowId(int columnIndex, RowId x) throws SQLException {
    m_ResultSet.updateRowId(columnIndex, x);
  }

  public void updateRowId(String columnLabel, RowId x) throws SQLException {
    m_ResultSet.updateRowId(columnLabel, x);
  }

  public int getHoldability() throws SQLException {
    return m_ResultSet.getHoldability();
  }

  /**
   * Answers from the wrapped set alone, so it turns true after close() above and also when the
   * driver closes the set on its own, such as when its statement is closed.
   */
  public boolean isClosed() throws SQLException {
    return m_ResultSet.isClosed();
  }

  /**
   * The N variants carry national character set data and otherwise act like updateString and the
   * other character update methods.
   */
  public void updateNString(int columnIndex, String nString) throws SQLException {
    m_ResultSet.updateNString(columnIndex, nString);
  }

  public void updateNString(String columnLabel, String nString)
    throws SQLException {
    m_ResultSet.updateNString(columnLabel, nString);
  }

  public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
    m_ResultSet.updateNClob(columnIndex, nClob);
  }

  public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
    m_ResultSet.updateNClob(columnLabel, nClob);
  }

  public NClob getNClob(int columnIndex) throws SQLException {
    return m_ResultSet.getNClob(columnIndex);
  }

  public NClob getNClob(String columnLabel) throws SQLException {
    return m_ResultSet.getNClob(columnLabel);
  }

  public SQLXML getSQLXML(int columnIndex) throws SQLException {
    return m_ResultSet.getSQLXML(columnIndex);
  }

  public SQLXML getSQLXML(String columnLabel) throws SQLException {
    return m_ResultSet.getSQLXML(columnLabel);
  }

  public void updateSQLXML(int columnIndex, SQLXML xmlObject)
    throws SQLException {
    m_ResultSet.updateSQLXML(columnIndex, xmlObject);
  }

  public void updateSQLXML(String columnLabel, SQLXML xmlObject)
    throws SQLException {
    m_ResultSet.updateSQLXML(columnLabel, xmlObject);
  }

  public String getNString(int columnIndex) throws SQLException {
    return m_ResultSet.getNString(columnIndex);
  }

  public String getNString(String columnLabel) throws SQLException {
    return m_ResultSet.getNString(columnLabel);
  }

  public java.io.Reader getNCharacterStream(int columnIndex) throws SQLException {
    return m_ResultSet.getNCharacterStream(columnIndex);
  }

  public java.io.Reader getNCharacterStream(String columnLabel)
    throws SQLException {
    return m_ResultSet.getNCharacterStream(columnLabel);
  }

  /**
   * The long-length overloads accept lengths beyond the int range; both these and the int forms
   * above send the given count of characters or bytes from the reader or stream.
   */
  public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length)
    throws SQLException {
    m_ResultSet.updateNCharacterStream(columnIndex, x, length);
  }

  public void updateNCharacterStream(String columnLabel, java.io.Reader reader, long length)
    throws SQLException {
    m_ResultSet.updateNCharacterStream(columnLabel, reader, length);
  }

  public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length)
    throws SQLException {
    m_ResultSet.updateAsciiStream(columnIndex, x, length);
  }

  public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length)
    throws SQLException {
    m_ResultSet.updateBinaryStream(columnIndex, x, length);
  }

  public void updateCharacterStream(int columnIndex, java.io.Reader x, long length)
    throws SQLException {
    m_ResultSet.updateCharacterStream(columnIndex, x, length);
  }

  public void updateAsciiStream(String columnLabel, java.io.InputStream x, long length)
    throws SQLException {
    m_ResultSet.updateAsciiStream(columnLabel, x, length);
  }

  public void updateBinaryStream(String columnLabel, java.io.InputStream x, long length)
    throws SQLException {
    m_ResultSet.updateBinaryStream(columnLabel, x, length);
  }

  public void updateCharacterStream(String columnLabel, java.io.Reader reader, long length)
    throws SQLException {
    m_ResultSet.updateCharacterStream(columnLabel, reader, length);
  }

  /**
   * Builds the BLOB value from the stream, reading the given number of bytes.
   */
  public void updateBlob(int columnIndex, InputStream inputStream, long length)
    throws SQLException {
    m_ResultSet.updateBlob(columnIndex, inputStream, length);
  }

  public void updateBlob(String columnLabel, InputStream inputStream, long length)
    throws SQLException {
    m_ResultSet.updateBlob(columnLabel, inputStream, length);
  }

  public void updateClob(int columnIndex, Reader reader, long length)
    throws SQLException {
    m_ResultSet.updateClob(columnIndex, reader, length);
  }

  public void updateClob(String columnLabel, Reader reader, long length)
    throws SQLException {
    m_ResultSet.updateClob(columnLabel, reader, length);
  }

  public void updateNClob(int columnIndex, Reader reader, long length)
    throws SQLException {
    m_ResultSet.updateNClob(columnIndex, reader, length);
  }

  public void updateNClob(String columnLabel, Reader reader, long length)
    throws SQLException {
    m_ResultSet.updateNClob(columnLabel, reader, length);
  }

  /**
   * The overloads without a length read the stream or reader to its end, leaving the driver to
   * handle the unknown amount of data.
   */
  public void updateNCharacterStream(int columnIndex, java.io.Reader x)
    throws SQLException {
    m_ResultSet.updateNCharacterStream(columnIndex, x);
  }

  public void updateNCharacterStream(String columnLabel, java.io.Reader reader)
    throws SQLException {
    m_ResultSet.updateNCharacterStream(columnLabel, reader);
  }

  public void updateAsciiStream(int columnIndex, java.io.InputStream x)
    throws SQLException {
    m_ResultSet.updateAsciiStream(columnIndex, x);
  }

  public void updateBinaryStream(int columnIndex, java.io.InputStream x)
    throws SQLException {
    m_ResultSet.updateBinaryStream(columnIndex, x);
  }

  public void updateCharacterStream(int columnIndex, java.io.Reader x)
    throws SQLException {
    m_ResultSet.updateCharacterStream(columnIndex, x);
  }

  public void updateAsciiStream(String columnLabel, java.io.InputStream x)
    throws SQLException {
    m_ResultSet.updateAsciiStream(columnLabel, x);
  }

  public void updateBinaryStream(String columnLabel, java.io.InputStream x)
    throws SQLException {
    m_ResultSet.updateBinaryStream(columnLabel, x);
  }

  public void updateCharacterStream(String columnLabel, java.io.Reader reader)
    throws SQLException {
    m_ResultSet.updateCharacterStream(columnLabel, reader);
  }

  public void updateBlob(int columnIndex, InputStream inputStream)
    throws SQLException {
    m_ResultSet.updateBlob(columnIndex, inputStream);
  }

  public void updateBlob(String columnLabel, InputStream inputStream)
    throws SQLException {
    m_ResultSet.updateBlob(columnLabel, inputStream);
  }

  public void updateClob(int columnIndex, Reader reader) throws SQLException {
    m_ResultSet.updateClob(columnIndex, reader);
  }

  public void updateClob(String columnLabel, Reader reader) throws SQLException {
    m_ResultSet.updateClob(columnLabel, reader);
  }

  public void updateNClob(int columnIndex, Reader reader) throws SQLException {
    m_ResultSet.updateNClob(columnIndex, reader);
  }

  public void updateNClob(String columnLabel, Reader reader) throws SQLException {
    m_ResultSet.updateNClob(columnLabel, reader);
  }

  /**
   * The driver converts the column to the requested class, for example a numeric column asked for
   * as Integer.class; if it cannot convert, SQLException is thrown.
   */
  public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
    return m_ResultSet.getObject(columnIndex, type);
  }

  public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
    return m_ResultSet.getObject(columnLabel, type);
  }

  /**
   * Forwards unwrap to the wrapped set, so the answer comes from the driver's object and the
   * objects it wraps; the wrapper itself is not part of that search.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return m_ResultSet.unwrap(iface);
  }

  /**
   * Likewise answers from the driver's object, with the same chain as unwrap above.
   */
  public boolean isWrapperFor(Class<?> iface) throws SQLException {
    return m_ResultSet.isWrapperFor(iface);
  }

  /**
   * The text is the driver's own, so log output shows the wrapped result set, not the wrapper.
   */
  public String toString() {
    return m_ResultSet.toString();
  }

  /**
   * Hashes the wrapped set, which keeps hashCode in step with equals below: two wrappers around
   * the same driver object give the same hash.
   */
  public int hashCode() {
    return m_ResultSet.hashCode();
  }

  /**
   * Two wrappers are equal when their wrapped result sets are equal; a driver result set that is
   * not an instance of this class fails the instanceof test, so it is never equal to a wrapper.
   */
  public boolean equals(Object obj) {
    return obj != null
      && obj instanceof ResultSet
      && m_ResultSet.equals(((ResultSet)obj).m_ResultSet);
  }
}
