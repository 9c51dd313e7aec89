/*
 * Wraps one fixed boolean as a JCR BOOLEAN value; its text and stream forms are "true" or "false",
 * and equality and hashing depend only on the flag.
 */
package oracle.jcr.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

/**
 * A boolean value.
 */
public class BooleanValue extends OracleValue
{

	private final boolean m_Value;
	/**
	 * Lazily built stream of the UTF-8 bytes of the text form.
	 */
	private InputStream m_Stream;
	
	/**
	 * Creates a boolean instance.
	 * 
	 * @param valueFactory the value factory.
	 * @param value the value.
	 */
	protected BooleanValue(OracleValueFactory valueFactory, boolean value)
	{
		super(valueFactory);
		m_Value = value;
		m_Stream = null;
	}

    public String getString() throws ValueFormatException,
            IllegalStateException, RepositoryException {
        verifyCanRead();
        return Boolean.toString(m_Value);
    }

	public InputStream getStream() throws IllegalStateException, RepositoryException
	{
		verifyCanStream();
		// Built once and reused, so repeated calls return the same ByteArrayInputStream at its
		// current position.
		if (m_Stream == null)
			try
			{
				m_Stream =
					new ByteArrayInputStream(Boolean.toString(m_Value).getBytes(
							"UTF-8"));
			}
			catch(UnsupportedEncodingException e)
			{
				// Every Java runtime must support UTF-8, so this branch is not expected to run.
				throw ExceptionFactory.repository(e);
			}
		return m_Stream;
	}

	public boolean getBoolean() throws ValueFormatException,
			IllegalStateException, RepositoryException
	{
		verifyCanRead();
		return m_Value;
	}

	public int getType()
	{
		return PropertyType.BOOLEAN;
	}

	public int hashCode()
	{
		// true hashes to 1 and false to 0, which matches equals.
		return m_Value ? 1 : 0;
	}

	public boolean equals(Object obj)
	{
		// Compares only the flag, so values from different factories with the same flag are equal.
		return obj != null && obj instanceof BooleanValue
				&& ((BooleanValue) obj).m_Value == m_Value;
	}
        
}
