/*
 * Represents an expanded name as a namespace URI plus local part, and converts between it and the
 * prefixed JCR string form. Conversion in either direction goes through a prefix/URI lookup on a
 * session, its transient layer, or the repository namespace registry. The QName holds no prefix,
 * so the same instance renders differently under different mappings. Parsing first runs verifyName
 * to find the colon and reject malformed input, then resolves the prefix; rendering resolves the
 * URI to a prefix and joins the two in toName. Equality and hashing use only the URI and local
 * part, and predefined names are kept as constants.
 */
package oracle.jcr.impl;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * A qualified name: a namespace URI and a local part. The JCR form of the
 * name ("prefix:localPart") depends on the namespace mappings of a session
 * or repository; the <code>QName</code> itself does not.
 */
public final class QName {

    /**
     * Namespace URIs used to build the constants below. Names are matched by URI, so these
     * strings, and not any prefix, decide which names are equal.
     */
    private static final String JCR = "http://www.jcp.org/jcr/1.0";
    private static final String NT = "http://www.jcp.org/jcr/nt/1.0";
    private static final String SV = "http://www.jcp.org/jcr/sv/1.0";
    private static final String OJCR = "http://xmlns.oracle.com/jcr/1.0";
    private static final String ORA = "http://xmlns.oracle.com/xdb";
    private static final String FN = "http://www.w3.org/2005/xpath-functions";
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    private static final String XQX = "http://www.w3.org/2005/XQueryX";

    /**
     * Predefined names meant to be compared with equals against names parsed at run time. For
     * example, valueOf("jcr:content", s) equals QNAME_JCRCONTENT whenever the session maps the
     * prefix jcr to the same URI as the JCR constant.
     */
    public static final QName QNAME_JCRCONTENT = new QName(JCR, "content");
    public static final QName QNAME_JCRDATA = new QName(JCR, "data");
    public static final QName QNAME_JCRPRIMARYTYPE = new QName(JCR, "primaryType");
    public static final QName QNAME_JCRUUID = new QName(JCR, "uuid");
    public static final QName QNAME_JCRXMLTEXT = new QName(JCR, "xmltext");
    public static final QName QNAME_JCRXMLCHARACTERS = new QName(JCR, "xmlcharacters");
    public static final QName QNAME_JCRROOT = new QName(JCR, "root");
    public static final QName QNAME_JCRPATH = new QName(JCR, "path");
    public static final QName QNAME_JCRSCORE = new QName(JCR, "score");
    public static final QName QNAME_JCRLIKE = new QName(JCR, "like");
    public static final QName QNAME_JCRCONTAINS = new QName(JCR, "contains");
    public static final QName QNAME_JCRRESOURCE = new QName(JCR, "resource");

    public static final QName QNAME_NTBASE = new QName(NT, "base");
    public static final QName QNAME_NTFILE = new QName(NT, "file");
    public static final QName QNAME_NTFOLDER = new QName(NT, "folder");
    public static final QName QNAME_NTHIERARCHYNODE = new QName(NT, "hierarchyNode");
    public static final QName QNAME_NTRESOURCE = new QName(NT, "resource");
    public static final QName QNAME_NTUNSTRUCTURED = new QName(NT, "unstructured");

    public static final QName QNAME_SVNODE = new QName(SV, "node");
    public static final QName QNAME_SVPROPERTY = new QName(SV, "property");
    public static final QName QNAME_SVNAME = new QName(SV, "name");
    public static final QName QNAME_SVTYPE = new QName(SV, "type");
    public static final QName QNAME_SVVALUE = new QName(SV, "value");

    public static final QName QNAME_OJCRLINKS = new QName(OJCR, "links");
    public static final QName QNAME_OJCRFOLDERLINK = new QName(OJCR, "folderLink");
    public static final QName QNAME_OJCRLINKPROPERTIES = new QName(OJCR, "linkProperties");
    public static final QName QNAME_OJCRSYMBOLICLINK = new QName(OJCR, "symbolicLink");
    public static final QName QNAME_OJCRXMLCONTENT = new QName(OJCR, "xmlContent");
    public static final QName QNAME_OJCRXMLTEXT = new QName(OJCR, "xmlText");
    public static final QName QNAME_OJCRLOCALNAME = new QName(OJCR, "localname");
    public static final QName QNAME_OJCRNOSUCHNODE = new QName(OJCR, "noSuchNode");

    public static final QName QNAME_ORAMATCHES = new QName(ORA, "matches");
    public static final QName QNAME_ORAPATH = new QName(ORA, "path");
    public static final QName QNAME_ORAXQINSTANCEOFONLY = new QName(ORA, "instanceof-only");

    public static final QName QNAME_FNBASEURI = new QName(FN, "base-uri");
    public static final QName QNAME_FNCOLLECTION = new QName(FN, "collection");
    public static final QName QNAME_FNDOC = new QName(FN, "doc");
    public static final QName QNAME_FNDOCAVAILABLE = new QName(FN, "doc-available");
    public static final QName QNAME_FNDOCUMENTURI = new QName(FN, "document-uri");
    public static final QName QNAME_FNROOT = new QName(FN, "root");
    public static final QName QNAME_FNSTATICBASEURI = new QName(FN, "static-base-uri");
    public static final QName QNAME_FNNODENAME = new QName(FN, "node-name");
    public static final QName QNAME_FNNAME = new QName(FN, "name");
    public static final QName QNAME_FNLOCALNAME = new QName(FN, "local-name");
    public static final QName QNAME_FNNAMESPACEURI = new QName(FN, "namespace-uri");
    public static final QName QNAME_FNTRUE = new QName(FN, "true");
    public static final QName QNAME_FNNOT = new QName(FN, "not");
    public static final QName QNAME_FNEMPTY = new QName(FN, "empty");

    public static final QName QNAME_XSDANYSIMPLETYPE = new QName(XSD, "anySimpleType");
    public static final QName QNAME_XSDBASE64BINARY = new QName(XSD, "base64Binary");

    public static final QName QNAME_XSITYPE = new QName(XSI, "type");
    public static final QName QNAME_XSISCHEMALOCATION = new QName(XSI, "schemaLocation");
    public static final QName QNAME_XSINONAMESPACESCHEMALOCATION =
        new QName(XSI, "noNamespaceSchemaLocation");

    /**
     * Element names of the XQueryX vocabulary. Local parts are compared case-sensitively, so
     * "Wildcard" and "QName" match only with exactly that capitalisation.
     */
    public static final QName QNAME_XQXMODULE = new QName(XQX, "module");
    public static final QName QNAME_XQXMAINMODULE = new QName(XQX, "mainModule");
    public static final QName QNAME_XQXPROLOG = new QName(XQX, "prolog");
    public static final QName QNAME_XQXQUERYBODY = new QName(XQX, "queryBody");
    public static final QName QNAME_XQXPATHEXPR = new QName(XQX, "pathExpr");
    public static final QName QNAME_XQXSTEPEXPR = new QName(XQX, "stepExpr");
    public static final QName QNAME_XQXXPATHAXIS = new QName(XQX, "xpathAxis");
    public static final QName QNAME_XQXNAMETEST = new QName(XQX, "nameTest");
    public static final QName QNAME_XQXWILDCARD = new QName(XQX, "Wildcard");
    public static final QName QNAME_XQXSTAR = new QName(XQX, "star");
    public static final QName QNAME_XQXQNAME = new QName(XQX, "QName");
    public static final QName QNAME_XQXELEMENTTEST = new QName(XQX, "elementTest");
    public static final QName QNAME_XQXELEMENTNAME = new QName(XQX, "elementName");
    public static final QName QNAME_XQXTYPENAME = new QName(XQX, "typeName");
    public static final QName QNAME_XQXNILLABLE = new QName(XQX, "nillable");
    public static final QName QNAME_XQXSCHEMAELEMENTTEST = new QName(XQX, "schemaElementTest");
    public static final QName QNAME_XQXANYKINDTEST = new QName(XQX, "anyKindTest");
    public static final QName QNAME_XQXTEXTTEST = new QName(XQX, "textTest");
    public static final QName QNAME_XQXFILTEREXPR = new QName(XQX, "filterExpr");
    public static final QName QNAME_XQXPREDICATES = new QName(XQX, "predicates");
    public static final QName QNAME_XQXCONTEXTITEMEXPR = new QName(XQX, "contextItemExpr");
    public static final QName QNAME_XQXFUNCTIONCALLEXPR = new QName(XQX, "functionCallExpr");
    public static final QName QNAME_XQXFUNCTIONNAME = new QName(XQX, "functionName");
    public static final QName QNAME_XQXARGUMENTS = new QName(XQX, "arguments");
    public static final QName QNAME_XQXSTRINGCONSTANTEXPR = new QName(XQX, "stringConstantExpr");
    public static final QName QNAME_XQXINTEGERCONSTANTEXPR = new QName(XQX, "integerConstantExpr");
    public static final QName QNAME_XQXVALUE = new QName(XQX, "value");
    public static final QName QNAME_XQXEQUALOP = new QName(XQX, "equalOp");
    public static final QName QNAME_XQXANDOP = new QName(XQX, "andOp");
    public static final QName QNAME_XQXOROP = new QName(XQX, "orOp");
    public static final QName QNAME_XQXFIRSTOPERAND = new QName(XQX, "firstOperand");
    public static final QName QNAME_XQXSECONDOPERAND = new QName(XQX, "secondOperand");
    public static final QName QNAME_XQXPARENTHESIZEDEXPR = new QName(XQX, "parenthesizedExpr");
    public static final QName QNAME_XQXSEQUENCEEXPR = new QName(XQX, "sequenceExpr");
    public static final QName QNAME_XQXPREFIX = new QName(XQX, "prefix");

    /**
     * Never null, because the constructor turns a null URI into "". This lets equals, hashCode,
     * toString and the prefix lookups use the field directly.
     */
    private final String m_NamespaceURI;
    private final String m_LocalPart;

    /**
     * Creates a qualified name.
     *
     * @param namespaceURI The namespace URI; null stands for no namespace.
     * @param localPart The local part.
     */
    public QName(String namespaceURI, String localPart) {
        // The local part is checked here because equals, hashCode and toName dereference it
        // without any check of their own.
        if (localPart == null) {
            throw new NullPointerException("localPart");
        }
        // Normalising null to "" makes new QName(null, "a") equal to new QName("", "a"). The
        // no-namespace case then reaches the prefix lookups as the key "".
        m_NamespaceURI = namespaceURI == null ? "" : namespaceURI;
        m_LocalPart = localPart;
    }

    /**
     * Returns the namespace URI, "" for no namespace.
     */
    public String getNamespaceURI() {
        return m_NamespaceURI;
    }

    /**
     * Returns the local part.
     */
    public String getLocalPart() {
        return m_LocalPart;
    }

    /**
     * Returns the JCR name under the namespace mappings of a session.
     *
     * @throws RepositoryException if the namespace URI is not mapped.
     */
    public String getName(Session session)
        throws RepositoryException {
        // The session maps the URI to a prefix, and toName joins the two. An unmapped URI surfaces
        // as the RepositoryException thrown by that lookup.
        return toName(session.getNamespacePrefix(m_NamespaceURI));
    }

    /**
     * Returns the JCR name under the repository's namespace registry.
     *
     * @throws RepositoryException if the namespace URI is not registered.
     */
    public String getName(OracleRepositoryImpl repository)
        throws RepositoryException {
        // Resolves against the repository registry snapshot, not a session, so session-level
        // remappings play no part here. The registry throws NamespaceException for a URI it does
        // not hold.
        return toName(repository.getNamespaceRegistry()
                      .getNamespacePrefix(m_NamespaceURI));
    }

    /**
     * Returns the JCR name under the namespace mappings of a session,
     * throwing an unchecked exception if the namespace URI is not mapped.
     */
    public String getNameUnchecked(OracleSessionImpl session) {
        try {
            // Unlike getName(Session), this resolves through the session's transient layer. A
            // failed lookup is rethrown unchecked, with the {uri}local form from toString in the
            // message.
            return toName(session.getTransientLayer()
                          .getNamespacePrefix(m_NamespaceURI));
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to get the name of " + this,
                                            e);
        }
    }

    /**
     * Returns the JCR name under the repository's namespace registry,
     * throwing an unchecked exception if the namespace URI is not registered.
     */
    public String getNameUnchecked(OracleRepositoryImpl repository) {
        try {
            // Delegates to the checked getName and only changes the exception type, so the prefix
            // chosen is the same as in the checked variant.
            return getName(repository);
        } catch (RepositoryException e) {
            throw new IllegalStateException("Unable to get the name of " + this,
                                            e);
        }
    }

    /**
     * Parses a JCR name under the namespace mappings of a session.
     *
     * @throws javax.jcr.ValueFormatException if the name is invalid.
     * @throws javax.jcr.NamespaceException if the prefix is not mapped.
     */
    public static QName valueOf(String jcrName, OracleSessionImpl session)
        throws RepositoryException {
        // verifyName returns the colon index. For "nt:file", pos is 2, giving prefix "nt" and
        // local part substring(3) = "file". For "file", pos is -1, the prefix is "", and
        // substring(0) returns the whole string.
        int pos = verifyName(jcrName);
        String prefix = pos == -1 ? "" : jcrName.substring(0, pos);
        // The prefix must be mapped by the session, even when it is "", or getNamespaceURI throws.
        // An unprefixed name therefore takes whatever URI the session binds to the empty prefix.
        return new QName(session.getNamespaceURI(prefix),
                         jcrName.substring(pos + 1));
    }

    /**
     * Parses a JCR name under the repository's namespace registry.
     *
     * @throws javax.jcr.ValueFormatException if the name is invalid.
     * @throws javax.jcr.NamespaceException if the prefix is not registered.
     */
    public static QName valueOf(String jcrName, OracleRepositoryImpl repository)
        throws RepositoryException {
        // Same split as the session variant, but the prefix is resolved against the registry.
        // RepositoryNamespaceRegistry.getNamespaceURI throws NamespaceException when the prefix is
        // absent.
        int pos = verifyName(jcrName);
        String prefix = pos == -1 ? "" : jcrName.substring(0, pos);
        return new QName(repository.getNamespaceRegistry()
                         .getNamespaceURI(prefix),
                         jcrName.substring(pos + 1));
    }

    /**
     * Parses a JCR name under the namespace mappings of a session,
     * throwing <code>IllegalArgumentException</code> if it is invalid or its
     * prefix is not mapped.
     */
    public static QName valueOfUnchecked(String jcrName,
                                         OracleSessionImpl session) {
        // A syntax error from verifyName and an unmapped prefix from the transient layer both
        // arrive as RepositoryException. The single catch turns either into
        // IllegalArgumentException with the cause attached.
        try {
            int pos = verifyName(jcrName);
            String prefix = pos == -1 ? "" : jcrName.substring(0, pos);
            return new QName(session.getTransientLayer()
                             .getNamespaceURI(prefix),
                             jcrName.substring(pos + 1));
        } catch (RepositoryException e) {
            throw new IllegalArgumentException("Invalid name: " + jcrName, e);
        }
    }

    /**
     * Compares URI and local part exactly, with no case folding and no prefix resolution. Two
     * names written with different prefixes are equal when those prefixes map to the same URI.
     */
    public boolean equals(Object obj) {
        return obj != null
            && obj instanceof QName
            && ((QName) obj).m_NamespaceURI.equals(m_NamespaceURI)
            && ((QName) obj).m_LocalPart.equals(m_LocalPart);
    }

    public int hashCode() {
        // Built from the same two strings that equals compares, so equal names give equal hash
        // codes, as HashMap and HashSet keys require.
        return m_NamespaceURI.hashCode() * 31 + m_LocalPart.hashCode();
    }

    /**
     * Returns the name in the form {namespaceURI}localPart, or the local
     * part alone for no namespace.
     */
    public String toString() {
        // No-namespace names print bare, so new QName("", "a") prints "a", while a namespaced name
        // prints "{uri}a".
        return m_NamespaceURI.length() == 0 ?
            m_LocalPart :
            "{" + m_NamespaceURI + "}" + m_LocalPart;
    }

    private String toName(String prefix) {
        // An empty prefix yields just the local part, so a name whose URI maps to "" renders as
        // "x" and not ":x".
        return prefix.length() == 0 ? m_LocalPart : prefix + ":" + m_LocalPart;
    }

    /**
     * Verifies the syntax of a JCR name and returns the position of its
     * prefix separator, or -1 if it has no prefix.
     */
    private static int verifyName(String jcrName)
        throws RepositoryException {
        // Only the first colon splits the name. For "a:b:c", pos is 1, and the local part "b:c" is
        // rejected below by its own colon check.
        int pos = jcrName.indexOf(':');
        String localPart = jcrName.substring(pos + 1);
        // Rejects ":x" (pos 0) and "a:" or "" (empty local part). It also rejects "a:b:c", the
        // steps "." and "..", and a local part with leading or trailing characters that trim
        // strips, such as "a: x".
        if (pos == 0
            || localPart.length() == 0
            || localPart.indexOf(':') != -1
            || localPart.equals(".")
            || localPart.equals("..")
            || !localPart.trim().equals(localPart)) {
            throw ExceptionFactory.valueFormat("Invalid name: " + jcrName);
        }
        // Scans the whole name, prefix included. This loop is the prefix's only syntax check, so
        // "p q:x" passes verifyName and fails only if the prefix "p q" is unmapped.
        for (int i = 0; i < jcrName.length(); i++) {
            if ("/[]*|'\"".indexOf(jcrName.charAt(i)) != -1) {
                throw ExceptionFactory.valueFormat("Invalid name: " + jcrName);
            }
        }
        // Callers rely on -1 meaning no prefix, because substring(pos + 1) then starts at 0 and
        // keeps the whole name.
        return pos;
    }
}
