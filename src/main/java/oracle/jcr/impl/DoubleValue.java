package oracle.jcr.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

/**
 * An <code>OracleValue</code> for type <code>Double</code>.
 */
public class DoubleValue
    extends OracleValue
{
    private final double m_Value;
    private String m_StringValue;
    private InputStream m_Stream;

    /**
     * Constructor.
     * 
     * @param valueFactory The Oracle value factory that created this object.
     * @param value The value.
     */
    protected DoubleValue(OracleValueFactory valueFactory, double value)
    {
        super(valueFactory);
        m_Value = value;
        m_StringValue = null;
        m_Stream = null;
    }

    /**
     * Constructor.
     * 
     * @param valueFactory The Oracle value factory that created this object.
     * @param stringValue String form of this property value. The string must not be null.
     * @throws ValueFormatException If stringValue is invalid.
     */
    protected DoubleValue(OracleValueFactory valueFactory, String stringValue)
        throws ValueFormatException
    {
        super(valueFactory);
        assert stringValue != null;
        double value = 0;
        try {
            value = Double.parseDouble(stringValue);
        }
        catch (NumberFormatException e) {
            // Double.parseDouble also accepts "NaN", "Infinity", surrounding whitespace and a
            // trailing d or f.
            throw ExceptionFactory.valueFormat(stringValue + " as DOUBLE");
        }
        m_Value = value;
        // The caller's text is kept as given rather than normalised, which affects equals and
        // hashCode.
        m_StringValue = stringValue;
        m_Stream = null;
    }

    //
    // ---- javax.jcr.Value methods --------------------------------------------------------------------------------
    //

    /**
     * @see javax.jcr.Value#getString()
     */
    public String getString()
        throws ValueFormatException, IllegalStateException, RepositoryException
    {
        verifyCanRead();
        return _getString();
    }

    /**
     * @see javax.jcr.Value#getStream()
     */
    public InputStream getStream()
        throws IllegalStateException, RepositoryException
    {
        verifyCanStream();
        if (m_Stream == null) {
            try {
                // Cached, so every call returns the same stream.
                m_Stream = new ByteArrayInputStream(_getString().getBytes("UTF-8"));
            }
            catch (UnsupportedEncodingException e) {
                throw ExceptionFactory.repository(e);
            }
        }
        return m_Stream;
    }

    /**
     * @see javax.jcr.Value#getLong()
     */
    public long getLong()
        throws ValueFormatException, IllegalStateException, RepositoryException
    {
        verifyCanRead();
        // Truncates toward zero. NaN gives 0, and values beyond the long range clamp to
        // Long.MIN_VALUE or Long.MAX_VALUE.
        return (long) m_Value;
    }

    /**
     * @see javax.jcr.Value#getDouble()
     */
    public double getDouble()
        throws ValueFormatException, IllegalStateException, RepositoryException
    {
        verifyCanRead();
        return m_Value;
    }

    /**
     * @see javax.jcr.Value#getDate()
     */
    public Calendar getDate()
        throws ValueFormatException, IllegalStateException, RepositoryException
    {
        verifyCanRead();
        Calendar cal = Calendar.getInstance();
        // Treats the value as epoch milliseconds, dropping any fraction, in the default time zone.
        cal.setTimeInMillis((long) m_Value);
        return cal;
    }

    /**
     * @see javax.jcr.Value#getType()
     */
    public int getType()
    {
        return PropertyType.DOUBLE;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // Hash and equality go by string form. DoubleValue("1") and DoubleValue("1.0") are
        // unequal, though getDouble agrees, and NaN equals NaN.
        return _getString().hashCode();
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object obj)
    {
        return obj != null //
            && obj instanceof DoubleValue //
            && ((DoubleValue) obj)._getString().equals(_getString());
    }

    //
    // ---- Other methods ------------------------------------------------------------------------------------------
    //

    /**
     * Internal implementation of <code>getString</code>.
     * 
     * @return The value as a <code>String</code> value.
     */
    private String _getString()
    {
        if (m_StringValue == null) {
            // For example, 1e10 becomes "1.0E10".
            m_StringValue = Double.toString(m_Value);
        }
        return m_StringValue;
    }

}
