package oracle.jcr.impl;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;

import oracle.xml.parser.schema.XSDSimpleType;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDOMImplementation;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Common utility methods for working with the W3C DOM.
 */
public class DOMUtilities
{
    /**
     * Keys are XML Schema built-in type names and values are JCR property type names. A type
     * absent here makes getPropertyTypeForBuiltInType throw.
     */
    private static final HashMap s_JCRPropertyTypeNamesForBuiltInTypes = new HashMap();
    static { String[][] map = new String[][] {
            { "anySimpleType", "String" },
            { "string", "String" },
            { "boolean", "Boolean" },
            { "decimal", "Double" },
            { "float", "Double" },
            { "double", "Double" },
            { "duration", "String" },
            { "dateTime", "Date" },
            { "time", "Date" },
            { "date", "Date" },
            { "gYearMonth", "String" },
            { "gYear", "String" },
            { "gMonthDay", "String" },
            { "gDay", "String" },
            { "gMonth", "String" },
            { "hexBinary", "Binary" },
            { "base64Binary", "Binary" },
            { "anyURI", "String" },
            { "QName", "String" },
            { "NOTATION", "String" },
            { "normalizedString", "String" },
            { "token", "String" },
            { "language", "String" },
            { "NMTOKEN", "String" },
            { "NMTOKENS", "String" },
            { "Name", "String" },
            { "NCName", "String" },
            { "ID", "String" },
            { "IDREF", "String" },
            { "IDREFS", "String" },
            { "ENTITY", "String" },
            { "ENTITIES", "String" },
            { "integer", "Long" },
            { "nonPositiveInteger", "Long" },
            { "negativeInteger", "Long" },
            { "long", "Long" },
            { "int", "Long" },
            { "short", "Long" },
            { "byte", "Long" },
            { "nonNegativeInteger", "Long" },
            { "unsignedLong", "Long" },
            { "unsignedInt", "Long" },
            { "unsignedShort", "Long" },
            { "unsignedByte", "Long" },
            { "positiveInteger", "Long" }
        };
        // A repeated key would overwrite the earlier entry.
        for (int i = 0; i < map.length; i++) {
            s_JCRPropertyTypeNamesForBuiltInTypes.put(map[i][0], map[i][1]);
        }
    }

    /**
     * Prevent instance creation.
     */
    private DOMUtilities()
    {
        super();
    }

    /**
     * Get a new DOM parser.
     * 
     * @return A new parser.
     */
    public static DOMParser getParser()
    {
        DOMParser parser = new DOMParser();
        parser.showWarnings(true);
        parser.setValidationMode(0);
        parser.setPreserveWhitespace(false);
        // CDATA sections stay separate nodes. Because CDATASection extends Text, mixing text and
        // CDATA gives getText more than one text child, and it throws.
        parser.retainCDATASection(true);
        return parser;
    }

    /**
     * Write a node to a string.
     * 
     * @param node The node to be written.
     * @return The string that was written.
     */
    public static String writeToString(Node node)
    {
        assert node != null;
        try {
            // The cast requires an Oracle DOM node, such as one from getParser or createDocument.
            // Any other implementation fails with ClassCastException.
            StringWriter sw = new StringWriter();
            ((XMLNode) node).print(sw);
            return sw.toString();
        }
        catch (IOException e) {
            // Rewrapped unchecked so callers of writeToString need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Write a node to a writer.
     * 
     * @param node The node to be written.
     * @param out The writer to write to.
     * @throws IOException For any I/O error.
     */
    public static void writeToWriter(Node node, BufferedWriter out)
        throws IOException
    {
        assert node != null;
        assert out != null;
        ((XMLNode) node).print(out);
    }

    /**
     * Create a new XML document
     * 
     * @return The document.
     */
    public static Document createDocument()
    {
        // Null namespace, name and doctype give a document with no root element. The caller must
        // append one.
        return new XMLDOMImplementation().createDocument(null, null, null);
    }

    /**
     * Find the element child of a node with a given name. An exception will be thrown if more than one such child is present.
     * 
     * @param node The node.
     * @param childName The element name.
     * @return The (single) child element if is present; null if not present.
     * @throws org.w3c.dom.DOMException If there is more than one child element of the specified name.
     */
    public static Element getElement(Node node, String childName)
        throws DOMException
    {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (childName == null) {
            throw new NullPointerException("childName");
        }

        Element element = null;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // getNodeName is the qualified name, including any prefix. Non-element nodes are
            // ignored.
            if (child instanceof Element && childName.equals(child.getNodeName())) {
                if (element != null) {
                    // Thrown at the second match, before the remaining children are scanned.
                    throw new DOMException(DOMException.NOT_FOUND_ERR, "More than one " //
                        + childName //
                        + " child of " //
                        + node.getNodeName());
                }
                element = (Element) child;
            }
        }
        return element;
    }

    /**
     * Get all element children of a node with a given name.
     * 
     * @param node The node.
     * @param childName The name.
     * @return A list of the children (which may be empty).
     */
    public static List getElements(Node node, String childName)
    {
        if (node == null) {
            throw new NullPointerException("node");
        }
        if (childName == null) {
            throw new NullPointerException("childName");
        }

        List elements = new ArrayList();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && childName.equals(child.getNodeName())) {
                // Kept in document order. The list is never null, only empty when nothing matches.
                elements.add(child);
            }
        }
        return elements;
    }

    /**
     * Get the text content of a node. An exception will be thrown if the node has more than one text child.
     * 
     * @param node The node.
     * @return The trimmed text content if it is present; otherwise null.
     * @throws org.w3c.dom.DOMException If node has more than one text child.
     */
    public static String getText(Node node)
    {
        if (node == null) {
            throw new NullPointerException("node");
        }

        String s = null;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Text inside nested elements is not collected, only direct text children.
            if (child instanceof Text) {
                if (s != null) {
                    throw new DOMException(DOMException.NOT_FOUND_ERR, "More than one text child of " //
                        + node.getNodeName());
                }
                // Trimmed, so a whitespace-only text child gives "" rather than null. Null means
                // there is no text child at all.
                s = child.getNodeValue().trim();
            }
        }
        return s;
    }

    /**
     * Get a JCR property type value for a built-in type.
     * 
     * @param builtInTypeID A built-in type ID.
     * @return A JCR property type value.
     * @throws RepositoryException If the conversion is not supported.
     */
    public static int getPropertyTypeForBuiltInType(int builtInTypeID)
        throws RepositoryException
    {
        XSDSimpleType builtInType = XSDSimpleType.getBuiltInType(builtInTypeID);
        String localPart = builtInType.getName();
        // For example "int" maps to "Long", so the result is PropertyType.LONG.
        String s = (String) s_JCRPropertyTypeNamesForBuiltInTypes.get(localPart);
        if (s == null) {
            throw ExceptionFactory.repository("Unable to determine property type for built-in type " //
                + localPart);
        }
        return PropertyType.valueFromName(s);
    }

}
