package oracle.jcr.impl.nodetype;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.nodetype.NoSuchNodeTypeException;
import javax.jcr.version.OnParentVersionAction;

import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.OracleLogger;
import oracle.jcr.impl.OracleValueFactory;
import oracle.jcr.impl.QName;

/**
 ** JCR-style Node Type Definition parser.
 **
 ** Grammar:  (may be incomplete, the parsing code is authoritative)
 **
 **	Definitions ::= Version Definition*
 **
 **	Definition ::= NodeTypeName
 **		Supertypes
 **		IsMixin
 **		HasOrderableChildNodes
 **		PrimaryItemName
 **		ChildNodeDefinition*
 **		PropertyDefinition*
 **
 **	ChildNodeDefinition ::=
 **		ChildNodeDefinition
 **		Name
 **		RequiredPrimaryTypes
 **		DefaultPrimaryType
 **		AutoCreated
 **		Mandatory
 **		OnParentVersion
 **		Protected
 **		SameNameSiblings
 **
 **	PropertyDefinition ::=
 **		PropertyDefinition
 **		Name
 **		RequiredType
 **		ValueConstraints
 **		DefaultValues
 **		AutoCreated
 **		Mandatory
 **		OnParentVersion
 **		Protected
 **		Multiple
 **/

public class JCRNodeTypeParser
{
	/** Logger */
	private static final OracleLogger s_Logger = OracleLogger.getLogger(JCRNodeTypeParser.class);

	/** Manager */
	private RepositoryNodeTypeManager m_NodeTypeManager;

	/** Reader */
	private LineNumberReader m_In;
	/**
	 * One-line pushback buffer. When m_LastLineInConsumed is false, the next readLine() returns
	 * m_LastLineIn instead of reading from m_In.
	 */
	private String m_LastLineIn;
	private boolean m_LastLineInConsumed;

	/** NodeType datas */
	private HashMap  m_NodeTypeDatasByQName;

	/** Node definitions */
	private HashMap  m_RequiredPrimaryTypesByNodeDefinition;
	/**
	 * Primary type names are resolved only after the whole input has been read. This lets a child
	 * node definition name a node type that appears later in the same input.
	 */
	private HashMap  m_DefaultPrimaryTypesByNodeDefinition;

	/** Value factory */
	private final OracleValueFactory m_ValueFactory;

	/**
	 ** Parses JCR-style node type definitions.
	 ** @param nodeTypeManager  the repository manager that the node types are intended
	 **             to be stored in.
	 ** @param in the Reader used to read the document stream
	 ** @return a HashMap containing the registered node type data, keyed by
	 ** their QName.
	 ** @exception RepositoryException if an error occurs
	 **/
	public static HashMap parse (RepositoryNodeTypeManager nodeTypeManager, Reader in)
		throws RepositoryException
	{
		// A new parser is made for each call, because all parse state lives in instance fields.
		JCRNodeTypeParser parser = new JCRNodeTypeParser(nodeTypeManager);
		return parser.parse(in);
	}

	/**
	 ** Private constructor.
	 **/
	private JCRNodeTypeParser (RepositoryNodeTypeManager nodeTypeManager)
	{
		assert nodeTypeManager != null;
		m_NodeTypeManager = nodeTypeManager;
		m_ValueFactory = new OracleValueFactory(null);
	}

	/**
	 ** Parses the definitions.
	 **
	 ** @param in the Reader to read from
	 **
	 ** @exception RepositoryException if an error occurs
	 **/
	private HashMap parse (Reader in)
		throws RepositoryException
	{
		assert in != null;
		m_In = new LineNumberReader(in);
		m_LastLineIn = null;
		// Marked consumed so that the first readLine() reads from the stream and not from the
		// empty buffer.
		m_LastLineInConsumed = true;
		m_NodeTypeDatasByQName = new HashMap();
		m_RequiredPrimaryTypesByNodeDefinition = new HashMap();
		m_DefaultPrimaryTypesByNodeDefinition = new HashMap();

		s_Logger.finer("Processing JCR-style node type definitions: first pass");
		try {

			String  version;
			NodeTypeData  nodeType;

			// Version
			version = readValue("Version");
			s_Logger.fine("JCRNodeTypes.def version "+version);

			// Definitions
			while ((nodeType = nextNodeType()) != null) {
				// A type is added only once it has been fully parsed. So it cannot name itself as
				// a supertype, and its supertypes must appear earlier in the input or already be
				// registered.
				m_NodeTypeDatasByQName.put(nodeType.getQName(), nodeType);
			}
		}
		catch (Exception e) {
			// Every failure in the first pass is wrapped with the current line number, including
			// IOException and runtime exceptions such as an unknown OnParentVersion name. Failures
			// in the second pass are thrown unwrapped and carry no line number.
			RepositoryException e2 =
				ExceptionFactory.repository(
					"Unable to parse node type definitions (line "+m_In.getLineNumber()+")", e);
			s_Logger.severe(e2);
			throw e2;
		}

		// Resolve the required & default primary types for the node definitions
		s_Logger.finer("Parsing JCR-style node type definitions: second pass");
		// HashMap order is unspecified, so when several names are unknown, which one is reported
		// is not fixed.
		Iterator iter = m_RequiredPrimaryTypesByNodeDefinition.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			NodeDefinitionData nodeDefinition = (NodeDefinitionData)entry.getKey();
			s_Logger.finest(
				"Processing required primary types for child node definition "+
				nodeDefinition.getName()+" of node type "+
				nodeDefinition.getDeclaringNodeType().getName());
			QName[] qnames = (QName[])entry.getValue();
			NodeTypeData[] nodeTypes = new NodeTypeData[qnames.length];
			for (int i = 0; i < qnames.length; i++) {
				NodeTypeData nodeType = getNodeTypeData(qnames[i]);
				if (nodeType != null) {
					nodeTypes[i] = nodeType;
				}
				else {
					throw ExceptionFactory.repository(
						"Unknown required primary type "+toName(qnames[i])+
						" for child node definition "+nodeDefinition.getName()+
						" of node type "+nodeDefinition.getDeclaringNodeType().getName());
				}
			}
			nodeDefinition.setRequiredPrimaryTypeDatas(nodeTypes);
		}
		iter = m_DefaultPrimaryTypesByNodeDefinition.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			NodeDefinitionData nodeDefinition = (NodeDefinitionData)entry.getKey();
			s_Logger.finest(
				"Processing default primary type for child node definition "+
				nodeDefinition.getName()+" of node type "+
				nodeDefinition.getDeclaringNodeType().getName());
			// The value is never null, because a null default type is never stored.
			QName qname = (QName)entry.getValue();
			NodeTypeData nodeType = getNodeTypeData(qname);
			if (nodeType != null) {
				nodeDefinition.setDefaultPrimaryTypeData(nodeType);
			}
			else {
				throw ExceptionFactory.repository(
					"Unknown default primary type "+toName(qname)+
					" for child node definition "+nodeDefinition.getName()+
					" of node type "+nodeDefinition.getDeclaringNodeType().getName());
			}
		}

		return m_NodeTypeDatasByQName;
	}

	/**
	 ** Returns the next node type definition, or null if there are no more.
	 **
	 ** @exception RepositoryException if an error occurs
	 **/
	private NodeTypeData nextNodeType ()
		throws IOException, RepositoryException
	{
		NodeTypeData nodeType = null;

		// Peek at the next line
		String text = readLine();
		if (text != null) {
			// Push back the line
			pushback();

			String      qnameText;
			QName       qname;
			String[]    supertypeNames;
			QName[]     supertypeQNames;
			NodeTypeData[]  supertypes;

			// QName
			readLine("NodeTypeName");
			qnameText = readLine();
			s_Logger.finest("Processing node type "+qnameText);
			qname = toQName(qnameText);
			// A duplicate is rejected whether it was parsed earlier in this input or is already
			// registered with the manager.
			if (getNodeTypeData(qname) == null) {
				nodeType = new NodeTypeData(m_NodeTypeManager, qname);
			}
			else {
				throw ExceptionFactory.repository(
					"Node type "+qnameText+" already registered");
			}

			// Supertypes
			readLine("Supertypes");
			// The supertype list has no name prefix, so an empty name is passed. A line of just
			// null has already become "" in readLine() and is rejected as having no values. No
			// supertypes is written as [].
			supertypeNames = readValues("");
			if (supertypeNames != null) {
				supertypeQNames = new QName[supertypeNames.length];
				supertypes = new NodeTypeData[supertypeNames.length];
				for (int i = 0; i < supertypeNames.length; i++) {
					supertypeQNames[i] = toQName(supertypeNames[i]);
					NodeTypeData supertype = getNodeTypeData(supertypeQNames[i]);
					if (supertype != null) {
						supertypes[i] = supertype;
					}
					else {
						throw ExceptionFactory.repository(
							"Unknown supertype: "+supertypeNames[i]);
					}
				}
			}
			else {
				throw ExceptionFactory.repository(
					"Supertypes unspecified for node type "+qnameText);
			}
			// Supertypes are resolved right away, unlike the primary types of child definitions.
			nodeType.setDeclaredSupertypeDatas(supertypes);

			// IsMixin
			readLine("IsMixin");
			qnameText = readLine();
			nodeType.setMixin(toBoolean(qnameText));

			// HasOrderableChildNodes
			readLine("HasOrderableChildNodes");
			qnameText = readLine();
			nodeType.setOrderableChildNodes(toBoolean(qnameText));

			// PrimaryItemName
			readLine("PrimaryItemName");
			qnameText = readLine();
			// A PrimaryItemName of null, empty or * gives a null QName, meaning there is no
			// primary item.
			nodeType.setPrimaryItemQName(toQName(qnameText));

			// Child node definitions
			ArrayList list = new ArrayList();
			NodeDefinitionData nodeDefinition;
			// All child node definitions must come before all property definitions. A
			// ChildNodeDefinition after a PropertyDefinition ends this type and then fails as a
			// bad NodeTypeName.
			while ((nodeDefinition = nextNodeDefinition(nodeType)) != null) {
				list.add(nodeDefinition);
			}
			nodeType.setDeclaredNodeDefinitionDatas(
				(NodeDefinitionData[])list.toArray(new NodeDefinitionData[0]));

			// Property definitions
			list = new ArrayList();
			PropertyDefinitionData propertyDefinition;
			while ((propertyDefinition = nextPropertyDefinition(nodeType)) != null) {
				list.add(propertyDefinition);
			}
			nodeType.setDeclaredPropertyDefinitionDatas(
				(PropertyDefinitionData[])list.toArray(new PropertyDefinitionData[0]));
		}

		return nodeType;
	}

	/**
	 ** Returns the next child node definition, or null if there are none.
	 **
	 ** @exception RepositoryException if an error occurs
	 **/
	private NodeDefinitionData nextNodeDefinition (NodeTypeData nodeType)
		throws IOException, RepositoryException
	{
		NodeDefinitionData nodeDefinition = null;

		// Check for more node definitions
		// Don't consume a line
		String text = readLine();
		// Pushing back right after readLine() is always allowed, so this only peeks. At end of
		// data it pushes back null.
		pushback();
		if (text != null && text.equals("ChildNodeDefinition")) {
			readLine("ChildNodeDefinition");
			String name = readValue("Name");
			QName  qname = toQName(name);
			nodeDefinition = new NodeDefinitionData(nodeType, qname);

			String[]    requiredPrimaryTypeNames;
			QName[] qnames;
			requiredPrimaryTypeNames = readValues("RequiredPrimaryTypes");
			if (requiredPrimaryTypeNames != null) {
				qnames = new QName[requiredPrimaryTypeNames.length];
				for (int i = 0; i < requiredPrimaryTypeNames.length; i++) {
					qname = toQName(requiredPrimaryTypeNames[i]);
					qnames[i] = qname;
				}
				// NodeDefinitionData does not override equals or hashCode. Each definition is
				// therefore its own key, even when two are equivalent.
				m_RequiredPrimaryTypesByNodeDefinition.put(nodeDefinition, qnames);
			}
			else {
				throw ExceptionFactory.repository(
					"Required primary types unspecified for child node definition "+
					name+" of node type "+nodeType.getName());
			}

			// Note: May not be a primary type at this time
			qname = toQName(readValue("DefaultPrimaryType"));
			if (qname != null) {
				m_DefaultPrimaryTypesByNodeDefinition.put(nodeDefinition, qname);
			}
			nodeDefinition.setAutoCreate(toBoolean(readValue("AutoCreated")));
			nodeDefinition.setMandatory(toBoolean(readValue("Mandatory")));
			nodeDefinition.setOnParentVersion(OnParentVersionAction.valueFromName(readValue("OnParentVersion")));
			nodeDefinition.setProtected(toBoolean(readValue("Protected")));
			nodeDefinition.setAllowSameNameSiblings(toBoolean(readValue("SameNameSiblings")));
		}

		return nodeDefinition;
	}

	/**
	 ** Reads the next PropertyDefinition section.
	 **
	 ** @exception RepositoryException if an error occurs
	 **/
	private PropertyDefinitionData nextPropertyDefinition (NodeTypeData nodeType)
		throws IOException, RepositoryException
	{
		PropertyDefinitionData propertyDefinition = null;

		// Check for more property definitions
		// Don't consume a line
		String text = readLine();
		pushback();
		if (text != null && text.equals("PropertyDefinition")) {
			readLine("PropertyDefinition");
			QName qname = toQName(readValue("Name"));
			propertyDefinition = new PropertyDefinitionData(nodeType, qname);

			String requiredTypeName = readValue("RequiredType");
			// PropertyType.valueFromName takes mixed-case names. For example STRING becomes String
			// and REFERENCE becomes Reference, while UNDEFINED maps to undefined.
			if (requiredTypeName.equals("UNDEFINED")) {
				requiredTypeName = "undefined";
			}
			else {
				requiredTypeName =
					requiredTypeName.substring(0,1).toUpperCase()+requiredTypeName.substring(1).toLowerCase();
			}
			propertyDefinition.setRequiredType(PropertyType.valueFromName(requiredTypeName));
			// A value of null is passed through as a null array, meaning no constraints.
			propertyDefinition.setValueConstraints(readValues("ValueConstraints"));
			String[] defaultValueStrings = readValues("DefaultValues");
			Value[] defaultValues = null;
			if (defaultValueStrings != null) {
				defaultValues = new Value[defaultValueStrings.length];
				for (int i = 0; i < defaultValueStrings.length; i++) {
					int defaultPropertyType = propertyDefinition.getRequiredType();
					// Defaults for an UNDEFINED property are created as STRING values.
					if (defaultPropertyType == PropertyType.UNDEFINED) {
						defaultPropertyType = PropertyType.STRING;
					}
					defaultValues[i] =
						m_ValueFactory.createValue(defaultValueStrings[i], defaultPropertyType);
				}
			}
			// Stays null when DefaultValues is null. [] gives an empty array.
			propertyDefinition.setDefaultValues(defaultValues);

			propertyDefinition.setAutoCreate(toBoolean(readValue("AutoCreated")));
			propertyDefinition.setMandatory(toBoolean(readValue("Mandatory")));
			propertyDefinition.setOnParentVersion(OnParentVersionAction.valueFromName(readValue("OnParentVersion")));
			propertyDefinition.setProtected(toBoolean(readValue("Protected")));
			propertyDefinition.setMultiple(toBoolean(readValue("Multiple")));
		}

		return propertyDefinition;
	}

	/**
	 ** Returns the registered or being-registered NodeTypeData for the
	 ** given QName, or null if none.
	 **/
	private NodeTypeData getNodeTypeData (QName qname)
		throws RepositoryException
	{
		// Check being-registered ones
		NodeTypeData nodeTypeData = (NodeTypeData)m_NodeTypeDatasByQName.get(qname);

		if (nodeTypeData == null) {
			// Check registered ones
			try {
				nodeTypeData = m_NodeTypeManager.getNodeType(qname);
			}
			catch (NoSuchNodeTypeException e) {
			}
		}

		return nodeTypeData;
	}

	/**
	 ** Returns the next line. The line is trimmed of surrounding whitespace,
	 ** and comments are removed. Returns null if end of data.
	 **
	 ** @exception IOException if an error occurs
	 **/
	private String readLine ()
		throws IOException
	{
		String line;
		if (m_LastLineInConsumed) {
			do {
				line = m_In.readLine();
				if (line != null) {
					// Remove comment
					int pos = line.indexOf("//");
					if (pos != -1) {
						line = line.substring(0, pos);
					}
					// Trim
					line = line.trim();
				}
			} while (line != null && line.length() == 0);
			// A line that is exactly null is read as "". toQName() then maps it to null, and
			// readValues("") rejects it.
			if (line != null && line.equals("null")) {
				line = "";
			}
			m_LastLineIn = line;
		}
		else {
			// This returns the pushed-back line, which may be null at end of data.
			line = m_LastLineIn;
		}
		m_LastLineInConsumed = true;

		return line;
	}

	/**
	 ** "Pushes back" the last line read. Note: only one level.
	 **/
	private void pushback ()
	{
		// Only one level is kept. A second pushback without a readLine() in between is an error.
		if (m_LastLineInConsumed) {
			m_LastLineInConsumed = false;
		}
		else {
			throw new IllegalStateException("Attempted to pushback more than one line");
		}
	}

	/**
	 ** Reads the next line and compares it with the given required text.
	 ** Throws an exception if the line does not exist, or does not match
	 ** the required text.
	 **
	 ** @exception IOException if an error occurs
	 ** @exception RepositoryException if an error occurs
	 **/
	private void readLine (String requiredText)
		throws IOException, RepositoryException
	{
		String text = readLine();

		if (text == null) {
			throw ExceptionFactory.repository(
				"Invalid syntax: premature end of data (expected "+requiredText+")");
		}
		else if (!text.equals(requiredText)) {
			throw ExceptionFactory.repository(
				"Invalid syntax: "+text+" (expected "+requiredText+")");
		}
	}

	/**
	 ** Returns the next line, expected to be of the form "name value",
	 ** returning the value. If there is no value, returns the empty
	 ** string; never returns null.
	 ** Note: we do not support values that contain carriage returns.
	 ** Quotes surrounding the value are removed, but not interior quotes.
	 **
	 ** @exception IOException if an error occurs
	 ** @exception RepositoryException if an error occurs
	 **/
	private String readValue (String name)
		throws IOException, RepositoryException
	{
		String value;

		String line = readLine();
		if (line == null) {
			throw ExceptionFactory.repository(
				"Invalid syntax: premature end of data (expected "+name+")");
		}
		else if (line.startsWith(name)) {
			value = "";
			if (line.length() > name.length()) {
				value = line.substring(name.length());
				// No whitespace = not name-value pair
				if (!Character.isWhitespace(value.charAt(0))) {
					throw ExceptionFactory.repository(
						"Invalid syntax: "+line+" (expected "+name+")");
				}
				// Value
				value = value.trim();
				// Remove quotes
				if (value.startsWith("\"") && value.endsWith("\"")) {
					// Only one pair of surrounding quotes is removed. For example, "a b" gives a
					// b.
					value = value.substring(1, value.length()-1);
				}
				// This runs after quote removal, so a quoted "null" also becomes "".
				if (value.equals("null")) {
					value = "";
				}
			}
		}
		else {
			throw ExceptionFactory.repository(
				"Invalid syntax: "+line+" (expected "+name+")");
		}

		return value;
	}

	/**
	 ** Returns the next line, expected to be of the form "name [values]",
	 ** returning the list of values. Returns null if the value is "null".
	 **
	 ** @exception IOException if an error occurs
	 ** @exception RepositoryException if an error occurs
	 **/
	private String[] readValues (String name)
		throws IOException, RepositoryException
	{
		String[] values = null;

		String line = readLine();
		if (line == null) {
			throw ExceptionFactory.repository(
				"Invalid syntax: premature end of data (expected "+name+")");
		}
		else if (line.startsWith(name)) {
			// Unlike readValue(), a name with nothing after it is an error, not an empty value.
			if (line.length() <= name.length()
					|| (name.length() > 0 && !Character.isWhitespace(line.charAt(name.length()))))
			{
				throw ExceptionFactory.repository(
					"Illegal syntax: "+line+" (no values)");
			}
			String value = line.substring(name.length()).trim();
			if (!value.equals("null")) {
				// Accepted forms: null gives a null array. [a "b c"] gives a and b c. [] gives an
				// empty array. An unbracketed text without quotes is one value, so x y gives the
				// single value x y.
				if (value.startsWith("[") && value.endsWith("]")) {
					value = value.substring(1, value.length()-1).trim();
				}
				else if (value.indexOf('"') != -1) {
					throw ExceptionFactory.repository(
						"Illegal syntax: "+line);
				}
				else {
					// Wrapping the text in quotes makes the loop below read it as one value,
					// spaces included.
					value = "\"" + value + "\"";
				}

				// Parse space separated values
				ArrayList list = new ArrayList();
				int length = value.length();
				for (int pos = 0; pos < length;) {
					char ch = value.charAt(pos);
					if (ch == '"') {
						int pos2 = value.indexOf('"', pos+1);
						// A closing quote must be followed by whitespace or the end of the list.
						// For example, "a"b is rejected.
						if (pos2 == -1 || (pos2 < length - 1
							&& !Character.isWhitespace(value.charAt(pos2+1))))
						{
							throw ExceptionFactory.repository(
								"Invalid syntax: "+line);
						}
						String value2 = value.substring(pos+1, pos2);
						if (value2.equals("null")) {
							value2 = "";
						}
						list.add(value2);
						pos = pos2+1;
					}
					else {
						// Parse to next whitespace character
						int pos2 = pos;
						// The first character is always taken, because pos2 is incremented before
						// the test.
						while (++pos2 < length
							&& !Character.isWhitespace(value.charAt(pos2))) {}
						String value2 = value.substring(pos, pos2);
						if (value2.equals("null")) {
							value2 = "";
						}
						list.add(value2);
						pos = pos2;
					}
					// Skip whitespace
					while (++pos < length && Character.isWhitespace(value.charAt(pos))) {}
				}

				values = (String[])list.toArray(new String[0]);
			}
		}
		else {
			throw ExceptionFactory.repository(
				"Invalid syntax: "+line+" (expected "+name+")");
		}

		return values;
	}

	/**
	 ** Converts the name to a QName.
	 **
	 ** @param name The name
	 **
	 ** @return The qname
	 ** @exception RepositoryException if an error occurs
	 **/
	private QName toQName (String name)
		throws RepositoryException
	{
		// Null, empty and * all map to null, which means "any name" or "none" depending on the
		// field.
		return (name == null || name.length() == 0 || name.equals("*"))
			? null
			: QName.valueOf(name, m_NodeTypeManager.getRepository());
	}

	/**
	 ** Returns the name of the QName.
	 **
	 ** @param qname the qname
	 ** @return its name
	 **/
	private String toName (QName qname)
		throws RepositoryException
	{
		// A null QName is shown as "*" in messages, with the quotes, matching the wildcard
		// notation.
		return (qname == null)
			? "\"*\""
			: qname.getName(m_NodeTypeManager.getRepository());
	}

	/**
	 ** Returns the Boolean equivalent of the String.
	 **
	 ** @param text The String
	 **
	 ** @return The Boolean equivalent of the String
	 **/
	private boolean toBoolean (String text)
	{
		// Only "true", in any case, gives true. Any other text, including typos and "", silently
		// gives false.
		return Boolean.valueOf(text);
	}

}
