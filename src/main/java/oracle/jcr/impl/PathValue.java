/*
 * Wraps a Path as a JCR PATH-typed value: getString returns Path.toString, getStream encodes that
 * text as UTF-8 bytes, and getName narrows the path to one QName where possible. Reads first pass
 * the base class's verifyCanRead or verifyCanStream checks.
 */
package oracle.jcr.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

public class PathValue
  extends OracleValue
{
  private final Path m_Value;
  /**
   * Built on the first getStream call and kept, so later calls return the same stream object.
   */
  private InputStream m_Stream;

  protected PathValue(OracleValueFactory valueFactory, Path value)
  {
    super(valueFactory);
    
    assert value != null;
    
    m_Value = value;
    m_Stream = null;
  }
  
  public String getString()
    throws ValueFormatException, IllegalStateException, RepositoryException
  {
    verifyCanRead();
    
    return m_Value.toString();
  }
  
  public InputStream getStream()
    throws IllegalStateException, RepositoryException
  {
    verifyCanStream();

    if (m_Stream == null)
    {
      try
      {
        m_Stream = new ByteArrayInputStream(m_Value.toString().getBytes("UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
        throw ExceptionFactory.repository(e);
      }
    }
    return m_Stream;
  }
  
  public int getType()
  {
    return PropertyType.PATH;
  }

  protected QName getName()
    throws ValueFormatException, IllegalStateException, RepositoryException
  {
    verifyCanRead();
    
    QName qname = null;
    
    // Only a one-segment QName path with index 1 converts: "a" and "a[1]" both give QName a, while
    // "a[2]", "a/b" and "." reach the ValueFormatException below.
    if (m_Value.size() == 1)
    {
      Path.Segment segment = m_Value.firstSegment();
      if (segment instanceof Path.QNameSegment)
      {
        Path.QNameSegment qnameSegment = (Path.QNameSegment)segment;
        if (qnameSegment.getIndex() == 1)
          qname = qnameSegment.getQName();
      }
    }
    
    if (qname == null)
      throw ExceptionFactory.valueFormat(getString() + " as NAME");
    return qname;
  }
  
  protected Path getPath()
    throws ValueFormatException, IllegalStateException, RepositoryException
  {
    verifyCanRead();
    
    return m_Value;
  }
  
  /**
   * Hash and equality delegate to Path, so two values match when their paths have the same
   * segments and absoluteness.
   */
  public int hashCode()
  {
    return m_Value.hashCode();
  }
  
  public boolean equals(Object obj)
  {
    return obj != null
        && obj instanceof PathValue
        && ((PathValue)obj).m_Value.equals(m_Value);
  }

}
