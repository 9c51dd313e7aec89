package oracle.jcr.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Calendar;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

/**
 *  An implementation of javax.jcr.Value that stores LONG values in a lazy way.
 *  Integral strings too large for a long are kept as strings.
 */
public class LongValue extends OracleValue
{

  /**
   * The long value.
   */
  private final long m_Value;

  /**
   * The string form of the value.
   */
  private String m_StringValue;


  /**
   * Whether or not the long value was resolved.
   */
  private boolean m_ValueResolved;

  /**
   * Lazily initialized stream.
   */
  private InputStream m_Stream;

  /**
   * Construct a long value with a given long value.
   *
   * @param valueFactory a factory to which this value can remain attached or null.
   * @param value the value to use.
   */
  protected LongValue(OracleValueFactory valueFactory, long value)
  {
    super(valueFactory);
    m_Value = value;
    m_StringValue = null;
    m_ValueResolved = true;
    m_Stream = null;
  }

  /**
   * Construct a long value from an integral string value. Integers that do not fit
   * in a long are accepted, but cannot be read back as a long.
   *
   * @param valueFactory a factory to which this value can remain attached or null.
   * @param stringValue the integral string value.
   * @exception ValueFormatException if the value is not a whole integer.
   */
  protected LongValue(OracleValueFactory valueFactory, String stringValue) throws ValueFormatException
  {
    super(valueFactory);
    assert stringValue != null;
    long value = 0;
    boolean valueResolved = false;
    try
    {
      // Long.parseLong fails both on text that is not an integer and on integers outside the long
      // range.
      value = Long.parseLong(stringValue);
      valueResolved = true;
    }
    catch(NumberFormatException e)
    {
      // Let's see if it parses to a BigInteger
      try
      {
        // This is used only as a check. A value such as "9223372036854775808" is kept as a string
        // and getLong rejects it later. A value such as "1.5" fails here.
        new BigInteger(stringValue);
      }
      catch(NumberFormatException e2)
      {
        throw ExceptionFactory.valueFormat(stringValue + " as LONG");
      }
    }
    m_Value = value;
    // The original text is kept, so getString returns "007" as given even though the numeric value
    // is 7.
    m_StringValue = stringValue;
    m_ValueResolved = valueResolved;
    m_Stream = null;
  }

  /**
   * {@inheritDoc}
   */
  public String getString() throws ValueFormatException, IllegalStateException, RepositoryException
  {
    verifyCanRead();
    return _getString();
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getStream() throws IllegalStateException, RepositoryException
  {
    verifyCanStream();
    if (m_Stream == null)
    {
      try
      {
        // The stream is created once and then reused, so later calls return the same, possibly
        // already read, stream.
        m_Stream = new ByteArrayInputStream(_getString().getBytes("UTF-8"));
      }
      catch(UnsupportedEncodingException e)
      {
        throw ExceptionFactory.repository(e);
      }
    }
    return m_Stream;
  }

  /**
   * {@inheritDoc}
   */
  public long getLong() throws ValueFormatException, IllegalStateException, RepositoryException
  {
    verifyCanRead();
    if (!m_ValueResolved)
    {
      throw ExceptionFactory.valueFormat(m_StringValue + " as LONG");
    }
    return m_Value;
  }

  /**
   * {@inheritDoc}
   */
  public double getDouble() throws ValueFormatException, IllegalStateException, RepositoryException
  {
    verifyCanRead();
    return (double) getLong();
  }

  /**
   * {@inheritDoc}
   */
  public Calendar getDate() throws ValueFormatException, IllegalStateException, RepositoryException
  {
    verifyCanRead();
    Calendar cal = Calendar.getInstance();
    // The long is read as milliseconds since the epoch, in the default time zone. Unresolved big
    // values throw here.
    cal.setTimeInMillis(getLong());
    return cal;
  }

  /**
   * {@inheritDoc}
   */
  public int getType()
  {
    return PropertyType.LONG;
  }

  /**
   * Compute the hash code
   *
   * @return the hash code.
   */
  public int hashCode()
  {

    // Hashing the numeric value keeps "007" and 7 in one hash bucket, consistent with equals.
    return new BigInteger(_getString()).hashCode();
  }

  /**
   * Equality test.
   *
   * @return true if equal, false otherwise.
   */
  public boolean equals(Object obj)
  {
    return obj != null
      && obj instanceof LongValue
      && new BigInteger(((LongValue) obj)._getString()).equals(new BigInteger(_getString()));
  }

  /**
   * Without checks
   */
  private String _getString()
  {
    if (m_StringValue == null)
    {
      // m_StringValue is null only after the long constructor, which always sets resolved.
      assert m_ValueResolved;
      m_StringValue = Long.toString(m_Value);
    }
    return m_StringValue;
  }
}
