/*
 * Stand-in for Oracle JDBC's oracle.sql.CLOB, which can't be had here: a temporary
 * CLOB held in memory, with the members the project calls.
 */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
   A temporary character large object held in memory.
*/

public class CLOB implements Clob {

  /**
     The duration of a temporary CLOB that lives as long as the session.
  */

  public static final int DURATION_SESSION = 10;

  /**
     The content; null once freed.
  */

  private StringBuilder m_Chars = new StringBuilder();

  /**
     Whether the CLOB is open.
  */

  private boolean m_Open;

  /**
     Creates a new, empty temporary CLOB.
  */

  public static CLOB createTemporary(Connection connection, boolean cache,
                                     int duration) {
    return new CLOB();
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

  public void freeTemporary() {
    m_Chars = null;
  }

  public void free() {
    freeTemporary();
  }

  public long length() throws SQLException {
    return chars().length();
  }

  public String getSubString(long pos, int length) throws SQLException {
    int start = (int) pos - 1;
    return chars().substring(start, Math.min(chars().length(), start + length));
  }

  public Reader getCharacterStream() throws SQLException {
    return new StringReader(chars().toString());
  }

  public Reader getCharacterStream(long pos, long length) throws SQLException {
    return new StringReader(getSubString(pos, (int) length));
  }

  public InputStream getAsciiStream() throws SQLException {
    return new ByteArrayInputStream(
      chars().toString().getBytes(StandardCharsets.US_ASCII));
  }

  public int setString(long pos, String str) throws SQLException {
    return setString(pos, str, 0, str.length());
  }

  public int setString(long pos, String str, int offset, int len)
    throws SQLException {
    int start = (int) Math.max(pos, 1) - 1;
    if (start > chars().length())
      m_Chars.setLength(start);
    m_Chars.replace(start, Math.min(m_Chars.length(), start + len),
                    str.substring(offset, offset + len));
    return len;
  }

  /**
     Returns a writer that writes from the given position; 0 and 1 both mean the start.
  */

  public Writer setCharacterStream(final long pos) throws SQLException {
    chars();
    return new Writer() {
      private long m_Position = Math.max(pos, 1);

      public void write(char[] cbuf, int off, int len) throws java.io.IOException {
        try {
          m_Position += setString(m_Position, new String(cbuf, off, len));
        }
        catch (SQLException e) {
          throw new java.io.IOException(e);
        }
      }

      public void flush() {
      }

      public void close() {
      }
    };
  }

  public OutputStream setAsciiStream(long pos) throws SQLException {
    throw new SQLFeatureNotSupportedException("setAsciiStream");
  }

  public void truncate(long len) throws SQLException {
    chars().setLength((int) len);
  }

  public long position(String searchstr, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException("position");
  }

  public long position(Clob searchstr, long start) throws SQLException {
    throw new SQLFeatureNotSupportedException("position");
  }

  private StringBuilder chars() throws SQLException {
    if (m_Chars == null)
      throw new SQLException("The temporary CLOB has been freed");
    return m_Chars;
  }
}
