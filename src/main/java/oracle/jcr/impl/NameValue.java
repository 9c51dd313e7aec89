package oracle.jcr.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

/**
 *  An implementation of javax.jcr.Value that stores NAME values.
 *  NAME values can be converted to STRING, and to PATH when a session is available.
  */
public class NameValue extends OracleValue
{

  /**
   * The name value.
   */
  private final QName m_Value;

  /**
   * Lazily initialized stream.
   */
  private InputStream m_Stream;

  /**
   * Construct a name value with a given value.
   *
   * @param valueFactory a factory to which this value can remain attached or null.
   * @param value the value to use.
   */
  protected NameValue(OracleValueFactory valueFactory, QName value)
  {
    super(valueFactory);
    assert value != null;
    m_Value = value;
    m_Stream = null;
  }

  /**
   * {@inheritDoc}
   */
  public String getString() throws ValueFormatException, IllegalStateException, RepositoryException
  {
    verifyCanRead();
    // The string form uses the prefix mapping of the factory's session.
    return m_Value.getName(getValueFactory().getSession());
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
        // The stream is built once, using the session mapping current at the first call, and is
        // reused afterwards.
        m_Stream = new ByteArrayInputStream(m_Value.getName(getValueFactory().getSession()).getBytes("UTF-8"));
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
  public int getType()
  {
    return PropertyType.NAME;
  }

  /**
   * {@inheritDoc}
   */
  protected QName getName()
    throws ValueFormatException, IllegalStateException, RepositoryException
  {
    verifyCanRead();
    return m_Value;
  }

  /**
   * {@inheritDoc}
   */
  protected Path getPath()
    throws ValueFormatException, IllegalStateException, RepositoryException
  {
    verifyCanRead();
    OracleSessionImpl session = getValueFactory().getSession();
    // Without a session the name cannot be turned into a path. This throws IllegalStateException,
    // not ValueFormatException.
    if (session == null)
    {
      throw new IllegalStateException("Require session context to create a PATH value");      
    }
    Path path = Path.createPath(m_Value.getName(session), session);
    path.validate(); // basic validation
    return path;
  }

  /**
   * Compute the hash code
   *
   * @return the hash code.
   */
  public int hashCode()
  {
    // Hashing and equality use the QName, not the prefixed string, so prefix mappings do not
    // affect them.
    return m_Value.hashCode();
  }

  /**
   * Equality test.
   *
   * @return true if equal, false otherwise.
   */
  public boolean equals(Object obj)
  {
    return obj != null && obj instanceof NameValue && ((NameValue) obj).m_Value.equals(m_Value);
  }

}
