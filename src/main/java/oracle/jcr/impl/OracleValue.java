/*
 * Base for repository values: subclasses supply the string form, the stream form and the type
 * code, while the other typed getters here refuse conversion by default and throw a
 * ValueFormatException that quotes the string form. coerceType builds a value of another type
 * through the shared value factory, and getXMLSchemaString renders a value as text for a schema
 * type ID, going through coerceType for the date types. Two flags make reading and streaming
 * exclusive: the first verifyCanRead call turns streaming off, the first verifyCanStream call
 * turns reading off, and the blocked side then throws IllegalStateException.
 */
package oracle.jcr.impl;

import static javax.jcr.PropertyType.BINARY;
import static javax.jcr.PropertyType.BOOLEAN;
import static javax.jcr.PropertyType.DATE;
import static javax.jcr.PropertyType.DOUBLE;
import static javax.jcr.PropertyType.LONG;
import static javax.jcr.PropertyType.NAME;
import static javax.jcr.PropertyType.PATH;
import static javax.jcr.PropertyType.REFERENCE;
import static javax.jcr.PropertyType.STRING;

import java.io.InputStream;
import java.util.Calendar;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;

public abstract class OracleValue implements Value { 



  /**
   * Factory used by coerceType and getXMLSchemaString to build converted values and format dates;
   * set once in the constructor, which asserts it is not null.
   */
  private OracleValueFactory m_ValueFactory;
  /**
   * Both flags start true and each verify method clears the other one, so after the first check
   * only one access style stays usable for this instance.
   */
  private boolean m_CanStream;
  private boolean m_CanRead;






  protected OracleValue(OracleValueFactory valueFactory)
  {
    assert valueFactory != null;

    m_ValueFactory = valueFactory;
    m_CanStream= true;
    m_CanRead= true;
  }







  public abstract String getString()
       throws ValueFormatException,  IllegalStateException,
       RepositoryException;


  public abstract InputStream getStream()
       throws IllegalStateException,
       RepositoryException;


  /**
   * Default conversion: after the read check it always throws, so a subclass that can yield a long
   * must override it; the same holds for getDouble, getDate, getBoolean and the NAME, PATH and
   * REFERENCE getters below.
   */
  public long getLong()
       throws ValueFormatException,  IllegalStateException,
       RepositoryException
  {
    verifyCanRead();
    throw ExceptionFactory.valueFormat(getString() + " as LONG");
  }


  public double getDouble()
       throws ValueFormatException,  IllegalStateException,
       RepositoryException
  {
    verifyCanRead();
    throw ExceptionFactory.valueFormat(getString() + " as DOUBLE");
  }


  public Calendar getDate()
       throws ValueFormatException,  IllegalStateException,
       RepositoryException
  {
    verifyCanRead();
    throw ExceptionFactory.valueFormat(getString() + " as DATE");
  }


  public boolean getBoolean()
       throws ValueFormatException,  IllegalStateException,
       RepositoryException
  {
    verifyCanRead();
    throw ExceptionFactory.valueFormat(getString() + " as BOOLEAN");
  }


  public abstract int getType();






  /**
   * Protected, so these getters are reached from this package or subclasses, which includes
   * coerceType.
   */
  protected QName getName()
       throws ValueFormatException,  IllegalStateException,
       RepositoryException
  {
    verifyCanRead();
    throw ExceptionFactory.valueFormat(getString() + " as NAME");
  }


  protected Path getPath()
       throws ValueFormatException,  IllegalStateException,
       RepositoryException
  {
    verifyCanRead();
    throw ExceptionFactory.valueFormat(getString() + " as PATH");
  }


  protected String getReference()
       throws ValueFormatException,  IllegalStateException,
       RepositoryException
  {
    verifyCanRead();
    throw ExceptionFactory.valueFormat(getString() + " as REFERENCE");
  }






  protected OracleValueFactory getValueFactory()
  {
    return m_ValueFactory;
  }







  /**
   * Returns this unchanged when the type already matches; otherwise builds a new value of the
   * requested type. For LONG, DOUBLE and DATE, a STRING or BINARY source is passed as text with
   * the target type so the factory parses it: the string "42" coerced to LONG becomes
   * createValue("42", LONG). Other sources use the typed getter, which throws ValueFormatException
   * unless the subclass overrides it.
   */
  public OracleValue coerceType(int type)
    throws RepositoryException
  {
    Value v= this;
    int thisType= getType();
    if (thisType != type) {
      switch (type) {
      case STRING:
        v= m_ValueFactory.createValue(getString());
        break;
      case BINARY:
        v= m_ValueFactory.createValue(getStream());
        break;
      case LONG:
        if (thisType == STRING || thisType == BINARY)
          v= m_ValueFactory.createValue(getString(), LONG);
        else
          v= m_ValueFactory.createValue(getLong());
        break;
      case DOUBLE:
        if (thisType == STRING || thisType == BINARY)
          v= m_ValueFactory.createValue(getString(), DOUBLE);
        else
          v= m_ValueFactory.createValue(getDouble());
        break;
      case DATE:
        if (thisType == STRING || thisType == BINARY)
          v= m_ValueFactory.createValue(getString(), DATE);
        else
          v= m_ValueFactory.createValue(getDate());
        break;
      case BOOLEAN:
        v= m_ValueFactory.createValue(getBoolean());
        break;
      case NAME:
        v= m_ValueFactory.createValue(getName());
        break;
      case PATH:
        v= m_ValueFactory.createValue(getPath());
        break;
      case REFERENCE:
        v= m_ValueFactory.createValue(getReference());
        break;
      // An unknown type code is a caller error, not a format error, hence IllegalArgumentException
      // rather than ValueFormatException.
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    // The cast relies on the factory returning OracleValue instances.
    return (OracleValue) v;
  }




  public String getXMLSchemaString(int builtInTypeID)
    throws RepositoryException
  {
  	String s;

    switch (builtInTypeID)
    {
      // date and time schema types
      case 7:
      case 8:
      case 9:
        // coerceType returns this for a value already of type DATE, so the cast assumes DATE
        // values are DateValue instances; its time zone flag is handed to the formatter with the
        // schema type ID.
        DateValue dateValue = (DateValue) coerceType(DATE);


        s = m_ValueFactory.toDateTimeString(
              dateValue.getDate(),
              builtInTypeID,
              dateValue.isTimeZoneSuppressed());
        break;


      // hex encoded binary
      case 15:
        // The binary schema forms encode the raw stream rather than the string form, so these
        // cases go through the stream side of the read/stream flags.
        s = OracleValueFactory.toHexString(getStream());
        break;


      // base64 encoded binary
      case 16:
        s = OracleValueFactory.toBase64String(getStream());
        break;



      default:
        s = getString();
        break;
    }
    return s;
  }









  /**
   * Throws if a read check already ran; otherwise it disables reads, so a later verifyCanRead on
   * this instance throws, while repeated verifyCanStream calls stay allowed.
   */
  protected void verifyCanStream()
  {
    if (!m_CanStream)
    {
      throw new IllegalStateException("Value must be reacquired");
    }
       m_CanRead= false;
  }





  protected void verifyCanRead()
  {
    if (!m_CanRead)
    {
      throw new IllegalStateException("Value must be reacquired");
    }

  m_CanStream= false;
  }


}
