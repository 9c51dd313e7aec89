package oracle.jcr.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.jcr.Node;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.ValueFormatException;

/**
 * The value factory of a session, creating the <code>OracleValue</code>
 * implementations, and converting values from and to their XML Schema
 * lexical forms.
 */
public class OracleValueFactory implements ValueFactory {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * The session, or null for values created without a session context.
     */
    private final OracleSessionImpl m_Session;

    /**
     * Creates a value factory.
     *
     * @param session The session, or null.
     */
    public OracleValueFactory(OracleSessionImpl session) {
        m_Session = session;
    }

    /**
     * Returns the session, or null if there is no session context.
     */
    public OracleSessionImpl getSession() {
        return m_Session;
    }

    /**
     * @inheritDoc
     */
    public Value createValue(String value) {
        return new StringValue(this, value);
    }

    /**
     * @inheritDoc
     */
    public Value createValue(String value, int type)
        throws ValueFormatException {
        try {
            switch (type) {
            case PropertyType.STRING:
                return new StringValue(this, value);
            case PropertyType.LONG:
                return new LongValue(this, value);
            case PropertyType.DOUBLE:
                return new DoubleValue(this, value);
            case PropertyType.DATE:
                return new DateValue(this, value, true);
            case PropertyType.BOOLEAN:
                // Boolean.valueOf gives false for any text other than "true" in any case, so no
                // input is rejected here.
                return new BooleanValue(this, Boolean.valueOf(value).booleanValue());
            case PropertyType.BINARY:
                return new BinaryValue(this,
                    new ByteArrayInputStream(value.getBytes("UTF-8")), "UTF-8");
            case PropertyType.NAME:
                return new NameValue(this, QName.valueOf(value, requireSession()));
            case PropertyType.PATH:
                Path path = Path.createPath(value, requireSession());
                path.validate();
                return new PathValue(this, path);
            case PropertyType.REFERENCE:
                return createReferenceValue(value);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } catch (ValueFormatException e) {
            // ValueFormatException is itself a RepositoryException, so it is caught first to pass
            // through unwrapped.
            throw e;
        } catch (RepositoryException e) {
            throw ExceptionFactory.valueFormat("Invalid value: " + value, e);
        } catch (IllegalArgumentException e) {
            // Only PATH turns an IllegalArgumentException into ValueFormatException; for other
            // types, including an unknown type, it propagates unchanged.
            if (type == PropertyType.PATH) {
                throw ExceptionFactory.valueFormat("Invalid path: " + value
                                                   + " (" + e.getMessage() + ")");
            }
            throw e;
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @inheritDoc
     */
    public Value createValue(long value) {
        return new LongValue(this, value);
    }

    /**
     * @inheritDoc
     */
    public Value createValue(double value) {
        return new DoubleValue(this, value);
    }

    /**
     * @inheritDoc
     */
    public Value createValue(boolean value) {
        return new BooleanValue(this, value);
    }

    /**
     * @inheritDoc
     */
    public Value createValue(Calendar value) {
        return new DateValue(this, value);
    }

    /**
     * @inheritDoc
     */
    public Value createValue(InputStream value) {
        return new BinaryValue(this, value, null);
    }

    /**
     * Creates a REFERENCE value holding the UUID of a node.
     */
    public Value createValue(Node value)
        throws RepositoryException {
        return createReferenceValue(value.getUUID());
    }

    /**
     * Creates a NAME value.
     */
    public Value createValue(QName value) {
        return new NameValue(this, value);
    }

    /**
     * Creates a PATH value.
     */
    public Value createValue(Path value) {
        return new PathValue(this, value);
    }

    /**
     * Converts the lexical form of an XML Schema built-in type to a value of
     * the corresponding property type.
     *
     * @param lexicalValue The lexical form.
     * @param builtInTypeID The built-in type ID, 0 for a value that is not
     * typed by a simple type.
     */
    public Value xmlSchemaStringToValue(String lexicalValue, int builtInTypeID)
        throws RepositoryException {
        if (builtInTypeID == 0) {
            return new StringValue(this, lexicalValue);
        }
        int type = DOMUtilities.getPropertyTypeForBuiltInType(builtInTypeID);
        // Non-string types are trimmed, so surrounding whitespace in the lexical form is ignored.
        // Strings keep theirs, and untyped values (ID 0) are returned as strings unchanged.
        String s = type == PropertyType.STRING ?
            lexicalValue : lexicalValue.trim();
        switch (type) {
        case PropertyType.BOOLEAN:
            // Only the four XML Schema boolean forms are accepted; "TRUE" or "yes" is rejected.
            if (!s.equals("true") && !s.equals("1")
                && !s.equals("false") && !s.equals("0")) {
                throw ExceptionFactory.valueFormat("Invalid boolean: " + s);
            }
            return new BooleanValue(this, s.equals("true") || s.equals("1"));
        case PropertyType.DOUBLE:
            // XML Schema spells infinity "INF" and "-INF", which are mapped here before the string
            // constructor is used.
            if (s.equals("INF")) {
                return new DoubleValue(this, Double.POSITIVE_INFINITY);
            } else if (s.equals("-INF")) {
                return new DoubleValue(this, Double.NEGATIVE_INFINITY);
            }
            return new DoubleValue(this, s);
        case PropertyType.BINARY:
            // ID 15 is parsed as hex, every other binary type as base64.
            byte[] bytes = builtInTypeID == 15 ?
                parseHexString(s) : parseBase64String(s);
            return new BinaryValue(this, new ByteArrayInputStream(bytes), null);
        case PropertyType.STRING:
            return new StringValue(this, s);
        default:
            return createValue(s, type);
        }
    }

    /**
     * Returns the XML Schema lexical form of a date, time or date and time.
     *
     * @param value The calendar.
     * @param builtInTypeID 7 (dateTime), 8 (time) or 9 (date).
     * @param suppressTimeZone Whether to leave out the time zone.
     */
    public String toDateTimeString(Calendar value, int builtInTypeID,
                                   boolean suppressTimeZone) {
        StringBuffer sb = new StringBuffer();
        if (builtInTypeID != 8) {
            // BC years get a leading minus with the year unchanged, so 1 BC prints as "-0001".
            if (value.get(Calendar.ERA) == GregorianCalendar.BC) {
                sb.append('-');
            }
            // Years are padded to four digits; larger years print in full.
            append(sb, value.get(Calendar.YEAR), 4).append('-');
            // Calendar months start at 0, so January is written as 01.
            append(sb, value.get(Calendar.MONTH) + 1, 2).append('-');
            append(sb, value.get(Calendar.DAY_OF_MONTH), 2);
        }
        if (builtInTypeID == 7) {
            sb.append('T');
        }
        if (builtInTypeID != 9) {
            append(sb, value.get(Calendar.HOUR_OF_DAY), 2).append(':');
            append(sb, value.get(Calendar.MINUTE), 2).append(':');
            append(sb, value.get(Calendar.SECOND), 2).append('.');
            append(sb, value.get(Calendar.MILLISECOND), 3);
        }
        if (!suppressTimeZone) {
            // The offset includes daylight saving, in minutes: +5:30 is 330 and prints "+05:30",
            // -3:30 is -210 and prints "-03:30". Zero prints "Z".
            int offset = (value.get(Calendar.ZONE_OFFSET)
                          + value.get(Calendar.DST_OFFSET)) / 60000;
            if (offset == 0) {
                sb.append('Z');
            } else {
                sb.append(offset < 0 ? '-' : '+');
                append(sb, Math.abs(offset) / 60, 2).append(':');
                append(sb, Math.abs(offset) % 60, 2);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a stream and returns its bytes as upper-case hex digits.
     */
    public static String toHexString(InputStream in)
        throws RepositoryException {
        return toHexString(readAll(in));
    }

    /**
     * Reads up to half the buffer's length of bytes from a stream and writes
     * them to the buffer as hex digits.
     *
     * @return the number of characters written, negated (or 0) if the end of
     * the stream was reached.
     */
    public static int toHexString(InputStream in, char[] buffer)
        throws RepositoryException {
        byte[] bytes = new byte[buffer.length / 2];
        int count = read(in, bytes);
        toHexString(bytes, count).getChars(0, count * 2, buffer, 0);
        // A buffer of 10 reads up to 5 bytes; reading only 3 writes 6 characters and returns -6.
        // An odd buffer length leaves the last character unused.
        return count == bytes.length ? count * 2 : -count * 2;
    }

    /**
     * Reads a stream and returns its bytes in base64.
     */
    public static String toBase64String(InputStream in)
        throws RepositoryException {
        return Base64.getEncoder().encodeToString(readAll(in));
    }

    /**
     * Reads up to three quarters of the buffer's length of bytes from a
     * stream and writes them to the buffer in base64.
     *
     * @return the number of characters written, negated (or 0) if the end of
     * the stream was reached.
     */
    public static int toBase64String(InputStream in, char[] buffer)
        throws RepositoryException {
        // Three bytes encode to four characters, so reading buffer.length / 4 * 3 bytes always
        // fits: a buffer of 10 takes 6 bytes and writes 8 characters. Full chunks are multiples of
        // 3 bytes and carry no padding, so successive chunks join into one valid base64 string.
        byte[] bytes = new byte[buffer.length / 4 * 3];
        int count = read(in, bytes);
        String s = Base64.getEncoder().encodeToString(
            Arrays.copyOf(bytes, count));
        s.getChars(0, s.length(), buffer, 0);
        // A stream whose length is an exact multiple of the chunk size returns a positive count on
        // its last chunk and 0 on the next call.
        return count == bytes.length ? s.length() : -s.length();
    }

    /**
     * Returns a string's UTF-8 bytes in base64.
     */
    public static String toBase64String(String s)
        throws RepositoryException {
        try {
            return Base64.getEncoder().encodeToString(s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw ExceptionFactory.repository(e);
        }
    }

    /**
     * Parses hex digits.
     *
     * @throws ValueFormatException if the string is not hex.
     */
    public static byte[] parseHexString(String s)
        throws RepositoryException {
        s = s.trim();
        // Odd lengths are rejected before parsing; upper and lower case digits are both accepted.
        if (s.length() % 2 != 0) {
            throw ExceptionFactory.valueFormat("Invalid hex string: " + s);
        }
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(s.charAt(2 * i), 16);
            int low = Character.digit(s.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw ExceptionFactory.valueFormat("Invalid hex string: " + s);
            }
            bytes[i] = (byte) (high * 16 + low);
        }
        return bytes;
    }

    /**
     * Parses base64, ignoring whitespace.
     *
     * @throws ValueFormatException if the string is not base64.
     */
    public static byte[] parseBase64String(String s)
        throws RepositoryException {
        try {
            // Whitespace, including line breaks, is removed first because the basic decoder
            // rejects it.
            return Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw ExceptionFactory.valueFormat("Invalid base64 string: " + s, e);
        }
    }

    private Value createReferenceValue(String uuid) {
        // The anonymous StringValue keeps the UUID text and only reports the REFERENCE type.
        return new StringValue(this, uuid) {
            public int getType() {
                return PropertyType.REFERENCE;
            }
        };
    }

    private OracleSessionImpl requireSession() {
        if (m_Session == null) {
            // NAME and PATH values need the session; a factory created with null cannot make them.
            throw new IllegalStateException("Require session context to create a NAME or PATH value");
        }
        return m_Session;
    }

    private static StringBuffer append(StringBuffer sb, int value, int digits) {
        String s = Integer.toString(value);
        for (int i = s.length(); i < digits; i++) {
            sb.append('0');
        }
        return sb.append(s);
    }

    private static String toHexString(byte[] bytes, int count) {
        char[] chars = new char[count * 2];
        for (int i = 0; i < count; i++) {
            chars[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    private static String toHexString(byte[] bytes) {
        return toHexString(bytes, bytes.length);
    }

    private static byte[] readAll(InputStream in)
        throws RepositoryException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        do {
            count = read(in, buffer);
            out.write(buffer, 0, count);
        } while (count == buffer.length);
        return out.toByteArray();
    }

    /**
     * Fills a buffer from a stream.
     *
     * @return the buffer's length if it was filled, else the number of bytes
     * read before the end of the stream.
     */
    private static int read(InputStream in, byte[] buffer)
        throws RepositoryException {
        int count = 0;
        try {
            int n = 0;
            // InputStream.read may return fewer bytes than asked, so this loops until the buffer
            // is full or the stream ends. A zero-length buffer returns 0 without reading.
            while (count < buffer.length
                   && (n = in.read(buffer, count, buffer.length - count)) != -1) {
                count += n;
            }
        } catch (IOException e) {
            throw ExceptionFactory.repository(e);
        }
        return count;
    }
}
