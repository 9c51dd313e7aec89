/*
 * Wraps an immutable string as a JCR value and converts it on demand to other property types. Each
 * accessor runs a check inherited from the superclass before it parses or returns the stored text.
 * Dates are converted by asking the owning value factory for a DATE value built from the same
 * string. Names and paths also need the factory's session and fail without one. Equality and
 * hashing use only the string content.
 */
package oracle.jcr.impl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

/**
 * A string Value returned by the OracleValueFactory
 * 
 * 
 */
public class StringValue extends OracleValue {
	
	private final String m_Value;
	/**
	 * Built on the first getStream call and then cached, so every later call returns the same
	 * stream object, including its current read position.
	 */
	private InputStream m_Stream;

	/**
	 * Construct a value. This is defined as protected to be referenced
	 * by OracleValueFactory only.
	 * 
	 * @param valueFactory the value factory through which further type conversion functions can be used.
	 * @param value a non-null string containing the value
	 */
	protected StringValue( OracleValueFactory valueFactory, String value ) {
		super(valueFactory);
		assert value != null; 
		m_Value = value;
		m_Stream = null;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see javax.jcr.Value#getString()
	 */
	@Override
	public String getString() throws ValueFormatException, IllegalStateException, RepositoryException {
		verifyCanRead();
		return m_Value;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see javax.jcr.Value#getStream()
	 */
	@Override
	public InputStream getStream() throws IllegalStateException, RepositoryException {
		verifyCanStream();
		if ( m_Stream == null ) {
			try {
				// Encodes as UTF-8, so a character such as "é" becomes two bytes in the stream.
				m_Stream = new ByteArrayInputStream( m_Value.getBytes("UTF-8") );
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch is not
				// expected to run.
				throw ExceptionFactory.repository( e );
			}
		} 
		return m_Stream;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see javax.jcr.Value#getLong()
	 */
	@Override
	public long getLong() throws ValueFormatException, IllegalStateException, RepositoryException {
		verifyCanRead();
		try {
			// Long.parseLong accepts an optional sign but no spaces or decimal point, so "12.0"
			// fails and is reported as "12.0 as LONG".
			return Long.parseLong(m_Value);
		} catch( NumberFormatException e ) {
			throw ExceptionFactory.valueFormat(m_Value+" as LONG");
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see javax.jcr.Value#getDouble()
	 */
	@Override
	public double getDouble() throws ValueFormatException, IllegalStateException, RepositoryException {
		verifyCanRead();
		try {
			// Double.parseDouble ignores leading and trailing whitespace and accepts exponents, so
			// "1e3" yields 1000.0.
			return Double.parseDouble(m_Value);
		} catch( NumberFormatException e ) {
			throw ExceptionFactory.valueFormat(m_Value+" as DOUBLE");
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see javax.jcr.Value#getDate()
	 */
	@Override
	public Calendar getDate() throws ValueFormatException, IllegalStateException, RepositoryException {
		verifyCanRead();
		return getValueFactory().createValue(m_Value, PropertyType.DATE).getDate();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see javax.jcr.Value#getBoolean()
	 */
	@Override
	public boolean getBoolean() throws ValueFormatException, IllegalStateException, RepositoryException {
		verifyCanRead();
		// Boolean.valueOf never fails; it gives true only for "true" in any letter case, so text
		// such as "yes" or "1" gives false.
		return Boolean.valueOf(m_Value);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * @see javax.jcr.Value#getType()
	 */
	@Override
	public int getType() {
		return PropertyType.STRING;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected QName getName() throws ValueFormatException, IllegalStateException, RepositoryException {
		verifyCanRead();
		OracleSessionImpl session = getValueFactory().getSession();
		if ( session == null ) {
			throw new IllegalStateException("Require session context to create a NAME value");
		}
		return QName.valueOf(m_Value, session);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Path getPath() throws ValueFormatException, IllegalStateException, RepositoryException {
		verifyCanRead();
		OracleSessionImpl session = getValueFactory().getSession();
		if ( session == null ) {
			throw new IllegalStateException("Require session context to create a PATH value");
		}
		Path	path = Path.createPath(m_Value, session);
		
		// Validate path
		path.validate();
		
		return path;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getReference() throws ValueFormatException, IllegalStateException, RepositoryException {
		verifyCanRead();
		// Returns the raw string without checking that it names an existing node.
		return m_Value;
	}
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
    	return m_Value.hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
        // Only another StringValue with equal text matches, which keeps this consistent with
        // hashCode; a value of another type holding the same text is not equal.
        return ( obj != null 
        		&& obj instanceof StringValue
        		&& ((StringValue) obj).m_Value.equals(m_Value)
        );
    }

}
