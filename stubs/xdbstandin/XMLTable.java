/*
 * Part of the stand-in for Oracle Database with XML DB, which can't run here: XMLTABLE over the
 * node-hierarchy document of a PATH_VIEW row, its XQuery run by Saxon-HE, with the Oracle XQuery
 * functions JCR queries use (ora:path, ora:matches, ora:instanceof-only).
 *
 * Saxon-HE is not schema-aware, and the stand-in does not validate documents against their
 * schemas. Where a query uses XML Schema types, they are told by element name and xsi:type:
 * "import schema" declarations are dropped (their prefixes kept), schema-element(N) tests the
 * name N, and element(N, T) becomes element(N)[ora:instanceof-only(., "T")]. An element is of
 * type T if its xsi:type names T or, without xsi:type, if a registered schema declares an
 * element of its name (global, or local by its form) of type T; derivation is not followed.
 */
package xdbstandin;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XQueryExecutable;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import xdbstandin.QueryEvaluator.PathRow;
import xdbstandin.State.Link;
import xdbstandin.State.Property;
import xdbstandin.State.Resource;

/**
   An XMLTABLE: an XQuery, with namespaces declared, run with a node-hierarchy document as
   context item; a row per item of its result, with the columns that XQuery paths from the item
   give (NULL for none, ORA-19279 for more than one).
*/

final class XMLTable {

  static final String JCR = "http://www.jcp.org/jcr/1.0";

  static final String NT = "http://www.jcp.org/jcr/nt/1.0";

  static final String OJCR = "http://xmlns.oracle.com/jcr/1.0";

  static final String ORA = "http://xmlns.oracle.com/xdb";

  private static final String XMLNS = "http://www.w3.org/2000/xmlns/";

  private static final String XSD = "http://www.w3.org/2001/XMLSchema";

  private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

  /**
     An import schema declaration of the prolog.
  */

  private static final Pattern s_Import =
    Pattern.compile("\\s*import\\s+schema\\s+(?:namespace\\s+([^\\s=]+)\\s*=\\s*\"([^\"]*)\""
                    + "|default\\s+element\\s+namespace\\s+\"[^\"]*\")\\s+at\\s+\"[^\"]*\"\\s*;");

  /**
     A string literal of an XQuery.
  */

  private static final Pattern s_Literal = Pattern.compile("\"(?:[^\"]|\"\")*\"|'(?:[^']|'')*'");

  private static final Pattern s_SchemaElementTest =
    Pattern.compile("(?<![\\w.-])schema-element\\(\\s*([^\\s()]+)\\s*\\)");

  private static final Pattern s_TypedElementTest =
    Pattern.compile("(?<![\\w.-])element\\(\\s*([^\\s(),]+)\\s*,\\s*([^\\s(),?]+)\\s*\\??\\s*\\)");

  /**
     How resource dates are written: xs:dateTime in UTC, to the millisecond.
  */

  private static final DateTimeFormatter s_DateTime =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  private final XQueryExecutable m_Query;

  private final List<String> m_ColumnNames;

  private final List<XQueryExecutable> m_Columns = new ArrayList<>();

  /**
     Compiles the XQuery and the column paths; ORA-19114 if they are not XQuery.

     @param namespaces The XMLNAMESPACES declarations, URIs by prefix.
     @param xquery The XQuery.
     @param columnNames The column names.
     @param columnPaths The column paths.
  */

  XMLTable(Context context, Map<String, String> namespaces, String xquery,
           List<String> columnNames, List<String> columnPaths) throws SQLException {
    m_ColumnNames = columnNames;
    Map<String, String> declared = new LinkedHashMap<>(namespaces);
    String query = withoutSchemaTypes(xquery, declared);
    XQueryCompiler compiler = context.m_Processor.newXQueryCompiler();
    compiler.setErrorList(new ArrayList<>());
    for (Map.Entry<String, String> e : declared.entrySet())
      compiler.declareNamespace(e.getKey(), e.getValue());
    try {
      m_Query = compiler.compile(query);
      for (String path : columnPaths)
        m_Columns.add(compiler.compile(path));
    }
    catch (SaxonApiException e) {
      SQLException e2 = Database.error(19114, "error during parsing the XQuery expression: "
                                       + e.getMessage());
      e2.initCause(e);
      throw e2;
    }
  }

  /**
     Returns the rows for a node-hierarchy document: the values of the columns by name. The
     context item is the document's element, as XMLElement gives it, in its document.
  */

  List<Map<String, String>> rows(XdmNode document) throws SQLException {
    List<Map<String, String>> rows = new ArrayList<>();
    try {
      XQueryEvaluator query = m_Query.load();
      query.setContextItem(document.axisIterator(Axis.CHILD).next());
      for (XdmItem item : query.evaluate()) {
        Map<String, String> row = new HashMap<>();
        for (int i = 0; i < m_Columns.size(); i++) {
          XQueryEvaluator column = m_Columns.get(i).load();
          column.setContextItem(item);
          XdmValue value = column.evaluate();
          if (value.size() > 1)
            throw Database.error(19279, "XPTY0004 - XQuery dynamic type mismatch: expected "
                                 + "singleton sequence - got multi-item sequence");
          String text = value.size() == 0 ? null : value.itemAt(0).getStringValue();
          row.put(m_ColumnNames.get(i), text == null || text.isEmpty() ? null : text);
        }
        rows.add(row);
      }
    }
    catch (SaxonApiException e) {
      SQLException e2 = Database.error(19112, "error raised during evaluation: " + e.getMessage());
      e2.initCause(e);
      throw e2;
    }
    return rows;
  }

  /**
     Rewrites the schema-aware parts of an XQuery for Saxon-HE (see the top of this file), and
     adds the prefixes of the schema imports to the namespaces.
  */

  static String withoutSchemaTypes(String xquery, Map<String, String> namespaces) {
    Matcher m = s_Import.matcher(xquery);
    int start = 0;
    while (m.find(start) && m.start() == start) {
      if (m.group(1) != null)
        namespaces.put(m.group(1), m.group(2));
      start = m.end();
    }
    String body = xquery.substring(start);
    StringBuilder sb = new StringBuilder();
    Matcher literal = s_Literal.matcher(body);
    int end = 0;
    while (literal.find()) {
      sb.append(withoutTypeTests(body.substring(end, literal.start()))).append(literal.group());
      end = literal.end();
    }
    return sb.append(withoutTypeTests(body.substring(end))).toString();
  }

  private static String withoutTypeTests(String text) {
    // A schema-aware processor would also let schema-element(N) match elements of N's substitution
    // group; the rewrite matches the name N only.
    text = s_SchemaElementTest.matcher(text).replaceAll("element($1)");
    return s_TypedElementTest.matcher(text)
      .replaceAll("element($1)[Q{" + ORA + "}instanceof-only(., \"$2\")]");
  }

  // -----------------------------------------------------------------------------------------------

  /**
     What the XMLTABLEs of one statement share: a Saxon processor with the Oracle XQuery
     functions, the node-hierarchy documents built, and the element types of the registered
     schemas.
  */

  static final class Context {

    final Processor m_Processor = new Processor(false);

    private final State m_State;

    private final Database m_Database;

    /**
       The documents built, by PATH_VIEW row.
    */

    private final Map<PathRow, XdmNode> m_Documents = new IdentityHashMap<>();

    /**
       The types ({uri}local) the registered schemas declare elements ({uri}local) of; made on
       first use.
    */

    private Map<String, Set<String>> m_ElementTypes;

    Context(State state, Database database) {
      m_State = state;
      m_Database = database;
      m_Processor.registerExtensionFunction(
        new Function(this, "path", SequenceType.OPTIONAL_STRING, SequenceType.OPTIONAL_NODE));
      // This takes only the text and the pattern, where Oracle's ora:matches also takes an
      // optional match-parameter string; the pattern is read as a java.util.regex expression.
      m_Processor.registerExtensionFunction(
        new Function(this, "matches", SequenceType.SINGLE_BOOLEAN, SequenceType.OPTIONAL_STRING,
                     SequenceType.SINGLE_STRING));
      m_Processor.registerExtensionFunction(
        new Function(this, "instanceof-only", SequenceType.SINGLE_BOOLEAN,
                     SequenceType.NODE_SEQUENCE, SequenceType.SINGLE_STRING));
    }

    /**
       Returns the node-hierarchy document of a PATH_VIEW row: jcr:resource, the file, folder
       or symbolic link, with its properties as attributes; in it jcr:content with its
       properties, the custom properties, ojcr:links with an ojcr:folderLink per folder link and,
       for XML content, ojcr:xmlContent holding the document element. Text that is only
       whitespace is left out, as the project reads XML.
    */

    XdmNode document(PathRow row) throws SQLException {
      XdmNode node = m_Documents.get(row);
      if (node != null)
        return node;
      Document document = newDocument();
      Element root = element(document, document, JCR, "jcr:resource");
      root.setAttributeNS(XMLNS, "xmlns:jcr", JCR);
      root.setAttributeNS(XMLNS, "xmlns:nt", NT);
      root.setAttributeNS(XMLNS, "xmlns:ojcr", OJCR);
      Resource r = row.m_Resource;
      if (r == null) {
        attribute(root, JCR, "jcr:primaryType", "ojcr:symbolicLink");
        attribute(root, JCR, "jcr:created", dateTime(row.m_Link.m_Created));
        attribute(root, JCR, "jcr:content", row.m_Link.m_Target);
      }
      else {
        attribute(root, JCR, "jcr:primaryType", r.m_Container ? "nt:folder" : "nt:file");
        attribute(root, JCR, "jcr:uuid", r.m_ID);
        attribute(root, JCR, "jcr:created", dateTime(r.m_CreationDate));
        Element content = element(document, root, JCR, "jcr:content");
        attribute(content, JCR, "jcr:primaryType", "nt:resource");
        attribute(content, JCR, "jcr:uuid", "CO-" + r.m_ID);
        attribute(content, JCR, "jcr:mimeType", r.m_ContentType);
        attribute(content, JCR, "jcr:encoding", r.m_CharacterSet);
        attribute(content, JCR, "jcr:lastModified", dateTime(r.m_ModificationDate));
        if (!r.m_Container)
          attribute(content, JCR, "jcr:data", String.valueOf(content(r).length));
        attribute(content, OJCR, "ojcr:owner", r.m_Owner);
        attribute(content, OJCR, "ojcr:creator", r.m_Creator);
        attribute(content, OJCR, "ojcr:lastModifier", r.m_LastModifier);
        attribute(content, OJCR, "ojcr:author", r.m_Author);
        attribute(content, OJCR, "ojcr:comment", r.m_Comment);
        attribute(content, OJCR, "ojcr:displayName", r.m_DisplayName);
        attribute(content, OJCR, "ojcr:language", r.m_Language);
        for (Property property : r.m_Properties)
          content.appendChild(imported(document, Handlers.parse(property.m_XML)));
        Element links = element(document, content, OJCR, "ojcr:links");
        attribute(links, JCR, "jcr:primaryType", "ojcr:links");
        for (Resource folder : m_State.m_Resources.values())
          if (folder.m_Links != null)
            for (Map.Entry<String, Link> e : folder.m_Links.entrySet())
              if (r.m_ID.equals(e.getValue().m_ResID)) {
                Element link = element(document, links, OJCR, "ojcr:folderLink");
                attribute(link, JCR, "jcr:primaryType", "ojcr:linkProperties");
                attribute(link, OJCR, "ojcr:linkType", "Hard");
                attribute(link, OJCR, "ojcr:linkSource", folder.m_ID);
                attribute(link, OJCR, "ojcr:linkTarget", r.m_ID);
                attribute(link, OJCR, "ojcr:linkName", e.getKey());
              }
        Document xml = xmlContent(r);
        if (xml != null) {
          Element xmlContent = element(document, content, OJCR, "ojcr:xmlContent");
          attribute(xmlContent, JCR, "jcr:primaryType", "nt:unstructured");
          if (xml.getDocumentElement() != null)
            xmlContent.appendChild(imported(document, xml));
        }
      }
      try {
        node = m_Processor.newDocumentBuilder().build(new DOMSource(document));
      }
      catch (SaxonApiException e) {
        throw new IllegalStateException(e);
      }
      m_Documents.put(row, node);
      return node;
    }

    /**
       Returns whether an element is of a type ({uri}local), by xsi:type or by the declarations
       of its name.
    */

    boolean isOfType(NodeInfo element, String type) throws SQLException {
      String xsiType = element.getAttributeValue(XSI, "type");
      if (xsiType != null) {
        String lexical = xsiType.trim();
        int colon = lexical.indexOf(':');
        NamespaceUri uri = element.getAllNamespaces()
          .getURIForPrefix(colon < 0 ? "" : lexical.substring(0, colon), true);
        return type.equals(clark(uri == null ? "" : uri.toString(),
                                 lexical.substring(colon + 1)));
      }
      Set<String> types = elementTypes().get(clark(element.getURI(), element.getLocalPart()));
      return types != null && types.contains(type);
    }

    private Map<String, Set<String>> elementTypes() throws SQLException {
      if (m_ElementTypes == null) {
        m_ElementTypes = new HashMap<>();
        for (String schema : m_Database.m_Schemas.values())
          declarations(Handlers.parse(schema).getDocumentElement());
      }
      return m_ElementTypes;
    }

    /**
       Notes the element declarations of a schema with their named types; one without type or
       anonymous type is of xs:anyType.
    */

    private void declarations(Element schema) {
      String targetNamespace = schema.getAttribute("targetNamespace");
      boolean qualified = "qualified".equals(schema.getAttribute("elementFormDefault"));
      List<Element> elements = new ArrayList<>();
      descendants(schema, elements);
      for (Element declaration : elements) {
        if (!declaration.hasAttribute("name"))
          continue;
        String form = declaration.getAttribute("form");
        boolean global = declaration.getParentNode() == schema;
        String namespace = global || form.equals("qualified") || form.isEmpty() && qualified
          ? targetNamespace : "";
        String type = declaration.getAttribute("type");
        String typeName;
        if (!type.isEmpty()) {
          int colon = type.indexOf(':');
          String uri = declaration.lookupNamespaceURI(colon < 0 ? null : type.substring(0, colon));
          typeName = clark(uri == null ? "" : uri, type.substring(colon + 1));
        }
        else if (!hasChild(declaration, "complexType") && !hasChild(declaration, "simpleType"))
          typeName = clark(XSD, "anyType");
        else
          continue;
        m_ElementTypes.computeIfAbsent(clark(namespace, declaration.getAttribute("name")),
                                       k -> new HashSet<>()).add(typeName);
      }
    }

    private static void descendants(Element element, List<Element> declarations) {
      for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element) {
          if (XSD.equals(n.getNamespaceURI()) && "element".equals(n.getLocalName()))
            declarations.add((Element) n);
          descendants((Element) n, declarations);
        }
    }

    private static boolean hasChild(Element element, String localName) {
      for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element && XSD.equals(n.getNamespaceURI())
            && localName.equals(n.getLocalName()))
          return true;
      return false;
    }
  }

  // -----------------------------------------------------------------------------------------------

  /**
     An Oracle XQuery function of the ora namespace:
     <ul>
     <li>ora:path($node as node()?) as xs:string?: the node's path from its root,
     /{uri}local[n] steps (n its position among its siblings of that name), @{uri}local for an
     attribute, text()[n] for text;</li>
     <li>ora:matches($text as xs:string?, $regexp as xs:string) as xs:boolean: whether the regular
     expression matches in the text;</li>
     <li>ora:instanceof-only($nodes as node()*, $type as xs:string) as xs:boolean: whether an
     element of the nodes is of exactly the type the QName names (prefix as in the query).</li>
     </ul>
  */

  private static final class Function extends ExtensionFunctionDefinition {

    private final Context m_Context;

    private final String m_Name;

    private final SequenceType m_ResultType;

    private final SequenceType[] m_ArgumentTypes;

    Function(Context context, String name, SequenceType resultType,
             SequenceType... argumentTypes) {
      m_Context = context;
      m_Name = name;
      m_ResultType = resultType;
      m_ArgumentTypes = argumentTypes;
    }

    public StructuredQName getFunctionQName() {
      return new StructuredQName("ora", ORA, m_Name);
    }

    public SequenceType[] getArgumentTypes() {
      return m_ArgumentTypes;
    }

    public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
      return m_ResultType;
    }

    public ExtensionFunctionCall makeCallExpression() {
      return new Call(m_Context, m_Name);
    }
  }

  private static final class Call extends ExtensionFunctionCall {

    private final Context m_Context;

    private final String m_Name;

    /**
       The namespaces of the query, for instanceof-only.
    */

    private NamespaceResolver m_Namespaces;

    Call(Context context, String name) {
      m_Context = context;
      m_Name = name;
    }

    public void supplyStaticContext(StaticContext context, int locationId,
                                    Expression[] arguments) {
      m_Namespaces = context.getNamespaceResolver();
    }

    public void copyLocalData(ExtensionFunctionCall destination) {
      ((Call) destination).m_Namespaces = m_Namespaces;
    }

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
      Item first = arguments[0].head();
      switch (m_Name) {
        case "path":
          return first == null ? EmptySequence.getInstance()
            : new StringValue(path((NodeInfo) first));
        case "matches":
          return BooleanValue.get(first != null
                                  && Pattern.compile(arguments[1].head().getStringValue())
                                  .matcher(first.getStringValue()).find());
        default:
          return BooleanValue.get(instanceOfOnly(arguments[0],
                                                 arguments[1].head().getStringValue()));
      }
    }

    private boolean instanceOfOnly(Sequence nodes, String type)
      throws XPathException {
      int colon = type.indexOf(':');
      NamespaceUri uri = m_Namespaces.getURIForPrefix(colon < 0 ? "" : type.substring(0, colon),
                                                      false);
      if (uri == null)
        throw new XPathException("Undeclared prefix in type " + type, "XPST0081");
      String typeName = clark(uri.toString(), type.substring(colon + 1));
      SequenceIterator iterator = nodes.iterate();
      try {
        for (Item item; (item = iterator.next()) != null; )
          if (((NodeInfo) item).getNodeKind() == Type.ELEMENT
              && m_Context.isOfType((NodeInfo) item, typeName))
            return true;
      }
      catch (SQLException e) {
        throw new XPathException(e);
      }
      return false;
    }
  }

  /**
     Returns the ora:path of a node.
  */

  static String path(NodeInfo node) {
    StringBuilder sb = new StringBuilder();
    for (NodeInfo n = node; n != null && n.getNodeKind() != Type.DOCUMENT; n = n.getParent()) {
      String step;
      if (n.getNodeKind() == Type.ATTRIBUTE)
        step = "@" + clark(n.getURI(), n.getLocalPart());
      else {
        int index = 1;
        AxisIterator siblings = n.iterateAxis(AxisInfo.PRECEDING_SIBLING);
        for (NodeInfo s; (s = siblings.next()) != null; )
          if (s.getNodeKind() == n.getNodeKind()
              && (n.getNodeKind() != Type.ELEMENT || s.getFingerprint() == n.getFingerprint()))
            index++;
        step = (n.getNodeKind() == Type.ELEMENT ? clark(n.getURI(), n.getLocalPart())
                : n.getNodeKind() == Type.TEXT ? "text()" : "node()") + "[" + index + "]";
      }
      sb.insert(0, "/" + step);
    }
    return sb.toString();
  }

  static String clark(String uri, String local) {
    return uri == null || uri.isEmpty() ? local : "{" + uri + "}" + local;
  }

  // -----------------------------------------------------------------------------------------------
  // Building the documents

  /**
     Returns a resource's content bytes: binary, or the XML in its character set.
  */

  static byte[] content(Resource r) {
    if (r.m_XML != null)
      return r.m_XML.getBytes(charset(r.m_CharacterSet));
    return r.m_Binary == null ? new byte[0] : r.m_Binary;
  }

  /**
     Returns a resource's XML content parsed, empty if there is none, or null if its content
     type is not an XML one (ending /xml or +xml) or its content is not well-formed.
  */

  static Document xmlContent(Resource r) {
    if (r.m_Container || r.m_ContentType == null
        || !(r.m_ContentType.endsWith("/xml") || r.m_ContentType.endsWith("+xml")))
      return null;
    try {
      if (r.m_XML != null)
        return Handlers.parse(r.m_XML);
      if (r.m_Binary == null || r.m_Binary.length == 0)
        return newDocument();
      return Handlers.parse(new String(r.m_Binary, charset(r.m_CharacterSet)));
    }
    catch (SQLException e) {
      return null;
    }
  }

  static Charset charset(String name) {
    try {
      if (name != null && Charset.isSupported(name))
        return Charset.forName(name);
    }
    catch (IllegalArgumentException e) {
      // an illegal name: UTF-8
    }
    return StandardCharsets.UTF_8;
  }

  private static Document newDocument() {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().newDocument();
    }
    catch (ParserConfigurationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Element element(Document document, Node parent, String uri, String name) {
    Element element = document.createElementNS(uri, name);
    parent.appendChild(element);
    return element;
  }

  private static void attribute(Element element, String uri, String name, String value) {
    if (value != null)
      element.setAttributeNS(uri, name, value);
  }

  /**
     Returns the document element of a document imported into another, without the text that is
     only whitespace.
  */

  private static Node imported(Document into, Document document) {
    Node node = into.importNode(document.getDocumentElement(), true);
    stripWhitespace(node);
    return node;
  }

  private static void stripWhitespace(Node node) {
    for (Node n = node.getFirstChild(), next; n != null; n = next) {
      next = n.getNextSibling();
      if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
        node.removeChild(n);
      else
        stripWhitespace(n);
    }
  }

  private static String dateTime(Timestamp timestamp) {
    return timestamp == null ? null : s_DateTime.format(timestamp.toInstant());
  }
}
