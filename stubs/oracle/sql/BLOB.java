/*
 * Stand-in for Oracle JDBC's oracle.sql.BLOB, which can't be had here: a temporary
 * BLOB held in memory, with the members the project calls.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
   A temporary binary large object held in memory.
*/

public class BLOB implements Blob {

  /**
     The duration of a temporary BLOB that lives as long as the session.
  */

  public static final int DURATION_SESSION = 10;

  /**
     The content; null once freed.
  */

  private byte[] m_Bytes = new byte[0];

  /**
     Whether the BLOB is open.
  */

  private boolean m_Open;

  /**
     Creates a new, empty temporary BLOB.
  */

  public static BLOB createTemporary(Connection connection, boolean cache,
                                     int duration) {
    return new BLOB();
  }

  public void open(int mode) {
    m_Open = true;
  }

  public boolean isOpen() {
    return m_Open;
  }

  public void close() {
    m_Open = false;
  }

  public int getBufferSize() {
    return 32768;
  }

  public void freeTemporary() {
    m_Bytes = null;
  }

  public void free() {
    freeTemporary();
  }

  public long length() throws SQLException {
    return bytes().length;
  }

  public byte[] getBytes(long pos, int length) throws SQLException {
    int start = (int) pos - 1;
    return Arrays.copyOfRange(bytes(), start,
                              Math.min(bytes().length, start + length));
  }

  public InputStream getBinaryStream() throws SQLException {
    return new ByteArrayInputStream(bytes());
  }

  public InputStream getBinaryStream(long pos, long length)
    throws SQLException {
    return new ByteArrayInputStream(getBytes(pos, (int) length));
  }

  public int setBytes(long pos, byte[] bytes) throws SQLException {
    return setBytes(pos, bytes, 0, bytes.length);
  }

  public int setBytes(long pos, byte[] bytes, int offset, int len)
    throws SQLException {
    int start = (int) Math.max(pos, 1) - 1;
    if (start + len > bytes().length)
      m_Bytes = Arrays.copyOf(m_Bytes, start + len);
    System.arraycopy(bytes, offset, m_Bytes, start, len);
    return len;
  }

  /**
     Returns a stream that writes from the given position; 0 and 1 both mean the start.
  */

  public OutputStream setBinaryStream(final long pos) throws SQLException {
    bytes();
    return new OutputStream() {
      private long m_Position = Math.max(pos, 1);

      public void write(int b) throws java.io.IOException {
        write(new byte[] { (byte) b }, 0, 1);
      }

      public void write(byte[] b, int off, int len) throws java.io.IOException {
        try {
          m_Position += setBytes(m_Position, b, off, len);
        }
        catch (SQLException e) {
          throw new java.io.IOException(e);
        }
      }
    };
  }

  public void truncate(long len) throws SQLException {
    m_Bytes = Arrays.copyOf(bytes(), (int) len);
  }

  public long position(byte[] pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException("position");
  }

  public long position(Blob pattern, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException("position");
  }

  private byte[] bytes() throws SQLException {
    if (m_Bytes == null)
      throw new SQLException("The temporary BLOB has been freed");
    return m_Bytes;
  }
}
