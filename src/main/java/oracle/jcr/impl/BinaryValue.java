/*
 * Holds a BINARY value backed either by a stream given at construction or by the UUID of a
 * resource whose content stream is loaded lazily through the session's transient layer. getString
 * reads that stream to its end once, decodes it with the stored character set and caches the text.
 * The long, double, date, boolean, name, path and reference getters all parse that cached text.
 * getStream hands out the same stream object that getString reads from, so the two share one read
 * position.
 */
package oracle.jcr.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.ValueFormatException;

import oracle.jcr.impl.xdb.XDBPersistenceManager;
import oracle.jcr.spi.Resource;

/**
 * A binary value.
 */
public class BinaryValue extends OracleValue {
    /**
     * Decoded text cache; null until getString has read the whole stream.
     */
    private String m_Value;
    /**
     * Content stream; for a UUID-backed value it stays null until _getStream first loads it.
     */
    private InputStream m_Stream;
    /**
     * Set only by the UUID constructor; null for a stream-backed value.
     */
    private String m_ResourceUUID;
    /**
     * Never null after construction, because both constructors substitute UTF-8 for a null
     * argument.
     */
    private final String m_CharacterSet;

    
    /**
     * Creates a binary instance.
     * 
     * @param valueFactory the value factory.
     * @param in the stream.
     * @param characterSet the character set. (May be <code>null</code>, in
     * which case UTF-8 will be assumed.)
     */
    protected BinaryValue(final OracleValueFactory valueFactory, final InputStream in,
            String characterSet) {
        super(valueFactory);
        assert in != null;
        // A null character set becomes UTF-8, so getString never passes a null charset name to
        // InputStreamReader.
        if (characterSet == null) {
            characterSet = "UTF-8";
        }
        m_Value = null;
        m_Stream = in;
        m_ResourceUUID = null;
        m_CharacterSet = characterSet;
    }
    
    /**
     * Creates a binary instance.
     * 
     * @param valueFactory the value factory.
     * @param resourceUUID the resource identifier.
     * @param characterSet the character set. (May be <code>null</code>, in
     * which case UTF-8 will be assumed.)
     */
    protected BinaryValue(final OracleValueFactory valueFactory,
            final String resourceUUID, String characterSet) {
        super(valueFactory);
        // These asserts run only when assertions are enabled; otherwise a null UUID is stored
        // unchecked.
        assert valueFactory != null;
        assert resourceUUID != null;
        if (characterSet == null) {
            characterSet = "UTF-8";
        }
        m_Value = null;
        m_Stream = null;
        m_ResourceUUID = resourceUUID;
        m_CharacterSet = characterSet;
    }    

    public String getString() throws ValueFormatException,
            IllegalStateException, RepositoryException {
        verifyCanRead();
        // Decoding happens only on the first call; later calls return the cached text without
        // touching the stream.
        if (m_Value == null) {
            InputStreamReader in = null;
            try {
                try {
                    in = new InputStreamReader(_getStream(), m_CharacterSet);
                } catch (UnsupportedEncodingException e) {
                    in = new InputStreamReader(_getStream(), "UTF-8");
                }
                // Reads 8192-char chunks until read returns -1; for example, 20000 chars take
                // reads of 8192, 8192 and 3616, then -1.
                char[] buffer = new char[8192];
                StringBuffer sb = new StringBuffer(buffer.length);
                while (true) {
                    int count = in.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    sb.append(buffer, 0, count);
                }
                // Set only after the full read, so an IOException midway leaves m_Value null and a
                // later call reads again.
                m_Value = sb.toString();
            } catch (IOException e) {
                throw ExceptionFactory.repository("Unable to get string value", e);
            } finally {
                // The reader is passed to close on both the success and failure paths.
                XDBPersistenceManager.close(in);
            }
        }
        return m_Value;
    }

    public InputStream getStream() throws IllegalStateException,
            RepositoryException {
        verifyCanStream();
        return _getStream();
    }

    public long getLong() throws ValueFormatException, IllegalStateException,
            RepositoryException {
        verifyCanRead();
        try {
            // Parses the decoded text: "42" gives 42, while "4.2" throws a NumberFormatException
            // that is reported as a ValueFormatException naming the text and LONG.
            return Long.parseLong(getString());
        } catch (NumberFormatException e) {
            throw ExceptionFactory.valueFormat(m_Value + " as LONG");
        }
    }

    public double getDouble() throws ValueFormatException,
            IllegalStateException, RepositoryException {
        verifyCanRead();
        try {
            // Same pattern as getLong: "1e3" gives 1000.0.
            return Double.parseDouble(getString());
        } catch (NumberFormatException e) {
            throw ExceptionFactory.valueFormat(m_Value + " as DOUBLE");
        }
    }

    public Calendar getDate() throws ValueFormatException,
            IllegalStateException, RepositoryException {
        verifyCanRead();
        // Builds a DATE value from the text through the value factory, so date format rules are
        // those of the factory.
        return getValueFactory().createValue(getString(), PropertyType.DATE).getDate();
    }

    public boolean getBoolean() throws ValueFormatException,
            IllegalStateException, RepositoryException {
        verifyCanRead();
        // Boolean.valueOf is true only for "true" in any case; any other text, such as "yes",
        // gives false without an error.
        return Boolean.valueOf(getString()).booleanValue();
    }

    public int getType() {
        return PropertyType.BINARY;
    }
    
    protected QName getName() throws ValueFormatException,
		IllegalStateException, RepositoryException
	{
		verifyCanRead();
		// Name prefixes are resolved against a session, so a factory without a session causes an
		// IllegalStateException.
		final OracleSessionImpl session = getValueFactory().getSession();
		if (session != null)
			return QName.valueOf(getString(), session);
		else
			throw new IllegalStateException(
					"Require session context to create a NAME value");
	}

	protected Path getPath() throws ValueFormatException,
			IllegalStateException, RepositoryException
	{
		verifyCanRead();
		final OracleSessionImpl session = getValueFactory().getSession();
		if (session != null)
		{
			final Path path = Path.createPath(getString(), session);
			// The path is parsed and then validated, so a malformed path fails here rather than
			// later.
			path.validate();
			return path;
		}
		else
			throw new IllegalStateException(
					"Require session context to create a PATH value");
	}

	protected String getReference() throws ValueFormatException,
			IllegalStateException, RepositoryException
	{
		verifyCanRead();
		// A reference is the raw text, with no lookup of the referenced node.
		return getString();
	}

	private InputStream _getStream() throws RepositoryException {
        // On the first call, looks the resource up by UUID in the session's transient layer and
        // keeps its content stream for reuse.
        if (m_Stream == null) {
            assert m_ResourceUUID != null;
            final OracleSessionImpl session = getValueFactory().getSession();
            final Resource resource =
                session.getTransientLayer().getResourceByUUID(m_ResourceUUID);
            m_Stream = resource.getContent();
        }
        return m_Stream;
    }
}
