package oracle.jcr.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

/**
 * An <code>OracleValue</code> for type <code>Date</code>.
 */
public class DateValue
    extends OracleValue
{
    // Either a date with optional time, or a time alone, followed by an optional timezone
    private static final Pattern s_DateTimePattern = Pattern
        .compile("(?:([+-])?(\\d{4,})-(\\d\\d)-(\\d\\d)(?:T(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d*))?)?|(?:(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d*))?)?)((?:[+-]\\d\\d:\\d\\d)|Z)?");

    /**
     * At least one of m_Value and m_StringValue is set at construction. The other is derived
     * lazily and cached.
     */
    private Calendar m_Value;
    private String m_StringValue;
    private boolean m_SuppressTimeZone;
    /**
     * getStream hands out this same stream on every call, so later readers see only what earlier
     * ones left unread.
     */
    private InputStream m_Stream;

    /**
     * Constructor.
     * 
     * @param valueFactory The value factory that created this value.
     * @param value The <code>Calendar</code> value.
     */
    protected DateValue(OracleValueFactory valueFactory, Calendar value)
    {
        super(valueFactory);
        assert value != null;
        m_Value = value;
        m_StringValue = null;
        m_SuppressTimeZone = false;
        m_Stream = null;
    }

    /**
     * Constructor.
     * 
     * @param valueFactory The Oracle value factory that created this object.
     * @param stringValue String form of this property value. The string must not be null.
     * @param validate If true, then stringValue is validated and a ValueFormatException thrown if appropriate. If false, then no validation is performed (the caller should be sure that stringValue is valid).
     * @throws ValueFormatException If validate is true and stringValue is invalid.
     */
    protected DateValue(OracleValueFactory valueFactory, String stringValue, boolean validate)
        throws ValueFormatException
    {
        super(valueFactory);
        assert stringValue != null;
        Calendar value = null;
        m_SuppressTimeZone = false;
        // Without validation, m_Value stays null and the string is first parsed in _getDate. A bad
        // string then fails at the first getDate, hashCode or equals.
        if (validate) {
            value = parseDateTimeString(stringValue);
        }
        m_Value = value;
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
        // Milliseconds since the epoch.
        return getDate().getTimeInMillis();
    }

    /**
     * @see javax.jcr.Value#getDouble()
     */
    public double getDouble()
        throws ValueFormatException, IllegalStateException, RepositoryException
    {
        verifyCanRead();
        return getDate().getTimeInMillis();
    }

    /**
     * @see javax.jcr.Value#getDate()
     */
    public Calendar getDate()
        throws ValueFormatException, IllegalStateException, RepositoryException
    {
        verifyCanRead();
        return _getDate();
    }

    /**
     * @see javax.jcr.Value#getType()
     */
    public int getType()
    {
        return PropertyType.DATE;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        try {
            // Keeps the low 32 bits of the millisecond instant, consistent with equals.
            return (int) _getDate().getTimeInMillis();
        }
        catch (ValueFormatException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @see java.lang.Object#equals(Object)
     */
    public boolean equals(Object obj)
    {
        try {
            // Compares instants only, so "10:00:00Z" and "11:00:00+01:00" are equal.
            return obj != null //
                && obj instanceof DateValue //
                && ((DateValue) obj)._getDate().getTimeInMillis() == _getDate().getTimeInMillis();
        }
        catch (ValueFormatException e) {
            throw new RuntimeException(e);
        }
    }

    //
    // ---- Other methods ------------------------------------------------------------------------------------------
    //

    /**
     * Internal implementation of <code>getString</code>.
     * 
     * @return The value as a string value.
     */
    private String _getString()
    {
        if (m_StringValue == null) {
            m_StringValue = getValueFactory().toDateTimeString(m_Value, 7, false);
        }
        return m_StringValue;
    }

    /**
     * Internal implementation of <code>getDate</code>.
     * 
     * @return The value as a <code>Calendar</code> value.
     * @throws ValueFormatException If the current string value cannot be made into a <code>Calendar</code> value.
     */
    private Calendar _getDate()
        throws ValueFormatException
    {
        if (m_Value == null) {
            m_Value = parseDateTimeString(m_StringValue);
        }
        return m_Value;
    }

    /**
     * Parse a <code>DATETIME</code> or <code>TIME</code> string.
     * 
     * @param value A non-null <code>DATETIME</code> or <code>TIME</code> string.
     * @return The value as a <code>Calendar</code> object.
     * @throws ValueFormatException If an invalid format.
     */
    private Calendar parseDateTimeString(String value)
        throws ValueFormatException
    {
        assert value != null;

        Matcher m = s_DateTimePattern.matcher(value);
        // Both halves of the pattern are optional, so an empty string or a lone "Z" still matches.
        // Requiring a year (group 2) or an hour (group 9) rejects those.
        if (m.matches() && (m.group(2) != null || m.group(9) != null)) {
            GregorianCalendar cal = new GregorianCalendar();
            // Use Gregorian rules for every date, with no Julian cutover, so years before 1582 are
            // not shifted.
            cal.setGregorianChange(new Date(Long.MIN_VALUE));
            // Clears the current time, so a time-only value gets the epoch date, 1970-01-01, for
            // its unset date fields.
            cal.clear();
            // Non-lenient mode makes an out-of-range field, such as month 13 or 30 February, fail
            // at getTimeInMillis below instead of rolling over.
            cal.setLenient(false);
            
            String s;
            
            s = m.group(2);
            if (s != null) {
                // yyyyMMddHHmmss
                cal.set(Calendar.YEAR, Integer.parseInt(s));
                // Calendar months are zero-based, so "03" becomes 2.
                cal.set(Calendar.MONTH, Integer.parseInt(m.group(3)) - 1);
                cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(4)));
                
                s = m.group(1);
                // A leading '-' selects BC, and the year digits are kept as written.
                cal.set(Calendar.ERA, (s == null || s.equals("+")) ? GregorianCalendar.AD : GregorianCalendar.BC);
                
                s = m.group(5);
                if (s != null) {
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s));
                    cal.set(Calendar.MINUTE, Integer.parseInt(m.group(6)));
                    cal.set(Calendar.SECOND, Integer.parseInt(m.group(7)));
                    s = m.group(8);
                    if (s != null) {
                        // Pad to at least three digits, then keep the first three. For example
                        // ".5" gives 500 ms and ".123456" gives 123, so extra digits are
                        // truncated, not rounded. A bare "." yields 0.
                        s += "000"; // convert from arbitrary length to millis
                        cal.set(Calendar.MILLISECOND, Integer.parseInt(s.substring(0, 3)));
                    }
                }
            } else {
                // HHmmss
                cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(9)));
                cal.set(Calendar.MINUTE, Integer.parseInt(m.group(10)));
                cal.set(Calendar.SECOND, Integer.parseInt(m.group(11)));
                s = m.group(12);
                if (s != null) {
                    s += "000"; // convert from arbitrary length to millis
                    cal.set(Calendar.MILLISECOND, Integer.parseInt(s.substring(0, 3)));
                }
            }
            
            // timezone
            s = m.group(13);
            // Only a missing zone counts as suppressed. "Z" is not.
            m_SuppressTimeZone = (s == null);
            if (s != null && !s.equals("Z")) {
                // GMT-08:00
                s = "GMT" + s.substring(0, 3) + s.substring(4);
            } else {
                s = "GMT";
            }
            TimeZone tz = TimeZone.getTimeZone(s);
            cal.setTimeZone(tz);
            try {
                cal.getTimeInMillis(); // rejects an out-of-range field
            }
            catch (IllegalArgumentException e) {
                throw ExceptionFactory.valueFormat(value + " as DATE");
            }
            // Lenient again, so callers can adjust fields on the returned Calendar without range
            // checks.
            cal.setLenient(true);
            
            return cal;
        } else {
            throw ExceptionFactory.valueFormat(value + " as DATE");
        }
    }

    /**
     * Query whether timezone information is suppressed (per ISO_8601 it may be left off).
     * 
     * @return the m_SuppressTimeZone
     * @throws RepositoryException If the value cannot be read or parsed.
     */
    protected boolean isTimeZoneSuppressed() throws RepositoryException
    {
        // The flag is only set while parsing. A value built from a Calendar never parses, so it
        // always reports false.
        getDate(); // parsing the string sets m_SuppressTimeZone
        return m_SuppressTimeZone;
    }

}
