/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: a simple type definition, handing on to a Xerces XSSimpleTypeDefinition (and
 * to its org.apache.xerces.impl.dv.XSSimpleType for validation).
 */
package oracle.xml.parser.schema;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.util.NamespaceSupport;
import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSObjectList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;
import org.xml.sax.SAXException;

/**
   A simple type definition. The built-in types have ids (see {@link #getBuiltInId()}) and
   are shared by every schema set.
*/

public class XSDSimpleType extends XSDNode {

  /**
     The local names of the built-in types, indexed by built-in id; 42 and 43 are unused.
  */

  private static final String[] s_BuiltInNames = {
    "anySimpleType", "string", "boolean", "float", "double", "decimal", "duration",
    "dateTime", "time", "date", "gYearMonth", "gYear", "gMonthDay", "gDay", "gMonth",
    "hexBinary", "base64Binary", "anyURI", "QName", "NOTATION", "integer",
    "nonPositiveInteger", "long", "negativeInteger", "int", "short", "byte",
    "nonNegativeInteger", "unsignedLong", "unsignedInt", "unsignedShort", "unsignedByte",
    "positiveInteger", "normalizedString", "token", "language", "Name", "NCName", "ID",
    "NMTOKEN", "ENTITY", "IDREF", null, null, "NMTOKENS", "IDREFS", "ENTITIES"
  };

  /**
     The index in {@link #getFacets()} of each Xerces facet kind, in the order of
     s_FacetKinds.
  */

  private static final int[] s_FacetIndices = { 0, 5, 6, 1, 2, 3, 4, 7, 8, 9 };

  /**
     The single-valued Xerces facet kinds.
  */

  private static final short[] s_FacetKinds = {
    XSSimpleTypeDefinition.FACET_WHITESPACE, XSSimpleTypeDefinition.FACET_TOTALDIGITS,
    XSSimpleTypeDefinition.FACET_FRACTIONDIGITS, XSSimpleTypeDefinition.FACET_MININCLUSIVE,
    XSSimpleTypeDefinition.FACET_MINEXCLUSIVE, XSSimpleTypeDefinition.FACET_MAXINCLUSIVE,
    XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE, XSSimpleTypeDefinition.FACET_LENGTH,
    XSSimpleTypeDefinition.FACET_MAXLENGTH, XSSimpleTypeDefinition.FACET_MINLENGTH
  };

  /**
     The index of the enumeration facet in {@link #getFacets()}.
  */

  private static final int s_EnumerationIndex = 10;

  /**
     The index of the pattern facet in {@link #getFacets()}.
  */

  private static final int s_PatternIndex = 11;

  /**
     The built-in types by id.
  */

  private static final XSDSimpleType[] s_BuiltInTypes =
    new XSDSimpleType[s_BuiltInNames.length];

  /**
     The built-in types by local name.
  */

  private static final Map<String, XSDSimpleType> s_BuiltInDatatypes;

  /**
     The built-in ids by local name.
  */

  private static final Map<String, Integer> s_BuiltInIds = new HashMap<String, Integer>();

  static {
    Map<String, XSDSimpleType> types = new HashMap<String, XSDSimpleType>();
    for (int id = 0; id < s_BuiltInNames.length; id++)
      if (s_BuiltInNames[id] != null) {
        XSSimpleTypeDefinition definition = (XSSimpleTypeDefinition)
          SchemaGrammar.SG_SchemaNS.getGlobalTypeDecl(s_BuiltInNames[id]);
        s_BuiltInTypes[id] = new XSDSimpleType(null, definition);
        types.put(s_BuiltInNames[id], s_BuiltInTypes[id]);
        s_BuiltInIds.put(s_BuiltInNames[id], id);
      }
    s_BuiltInDatatypes = Collections.unmodifiableMap(types);
  }

  /**
     The Xerces definition.
  */

  private final XSSimpleTypeDefinition m_Type;

  XSDSimpleType(XMLSchema schema, XSSimpleTypeDefinition type) {
    super(schema, type.getName(), type.getNamespace());
    m_Type = type;
  }

  /**
     Returns the built-in type with the given id, or null for an unused id.
  */

  public static XSDSimpleType getBuiltInType(int id) {
    return id >= 0 && id < s_BuiltInTypes.length ? s_BuiltInTypes[id] : null;
  }

  /**
     Returns every built-in simple type, anySimpleType among them, by local name.
  */

  public static Map<String, XSDSimpleType> getBuiltInDatatypes() {
    return s_BuiltInDatatypes;
  }

  /**
     Returns the shared wrapper of a built-in type, or null for any other type.
  */

  static XSDSimpleType builtIn(XSSimpleTypeDefinition type) {
    return isBuiltIn(type) ? s_BuiltInDatatypes.get(type.getName()) : null;
  }

  public boolean isBuiltInDataType() {
    return isBuiltIn(m_Type);
  }

  /**
     Returns the base type, or null when it is no simple type (for anySimpleType).
  */

  public XSDSimpleType getBase() {
    XSTypeDefinition base = m_Type.getBaseType();
    if (base == null || base == m_Type
        || base.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE)
      return null;
    return wrap((XSSimpleTypeDefinition) base);
  }

  /**
     Returns the variety: "atomic" (anySimpleType too), "list" or "union".
  */

  public String getVariety() {
    switch (m_Type.getVariety()) {
    case XSSimpleTypeDefinition.VARIETY_LIST:
      return "list";
    case XSSimpleTypeDefinition.VARIETY_UNION:
      return "union";
    default:
      return "atomic";
    }
  }

  /**
     Returns the member types of a union, empty for the other varieties.
  */

  public Vector<XSDSimpleType> getMemberTypes() {
    Vector<XSDSimpleType> members = new Vector<XSDSimpleType>();
    XSObjectList list = m_Type.getMemberTypes();
    if (list != null)
      for (int i = 0; i < list.getLength(); i++)
        members.add(wrap((XSSimpleTypeDefinition) list.item(i)));
    return members;
  }

  /**
     Returns the item type of a list (restrictions of lists too), or null.
  */

  public XSDSimpleType getItemType() {
    return wrap(m_Type.getItemType());
  }

  /**
     Returns the id of the nearest built-in type this type derives from: 0 anySimpleType
     (for user-defined lists and unions), 1 string, 2 boolean, 3 float, 4 double,
     5 decimal, 6 duration, 7 dateTime, 8 time, 9 date, 10 gYearMonth, 11 gYear,
     12 gMonthDay, 13 gDay, 14 gMonth, 15 hexBinary, 16 base64Binary, 17 anyURI, 18 QName,
     19 NOTATION, 20 integer, 21 nonPositiveInteger, 22 long, 23 negativeInteger, 24 int,
     25 short, 26 byte, 27 nonNegativeInteger, 28 unsignedLong, 29 unsignedInt,
     30 unsignedShort, 31 unsignedByte, 32 positiveInteger, 33 normalizedString, 34 token,
     35 language, 36 Name, 37 NCName, 38 ID, 39 NMTOKEN, 40 ENTITY, 41 IDREF, 44 NMTOKENS,
     45 IDREFS, 46 ENTITIES.
  */

  public int getBuiltInId() {
    XSSimpleTypeDefinition builtIn = builtInAncestor(m_Type);
    return builtIn == null ? 0 : s_BuiltInIds.get(builtIn.getName());
  }

  /**
     Returns the facets by index: 0 whiteSpace, 1 minInclusive, 2 minExclusive,
     3 maxInclusive, 4 maxExclusive, 5 totalDigits, 6 fractionDigits, 7 length,
     8 maxLength, 9 minLength, 10 enumeration, 11 pattern; null where absent. Only facets
     that user-defined types declare are given, not those inherent in the built-in type
     derived from; of several pattern steps, the most derived one.
  */

  public XSDConstrainingFacet[] getFacets() {
    XSDConstrainingFacet[] facets = new XSDConstrainingFacet[12];
    XSSimpleTypeDefinition builtIn = builtInAncestor(m_Type);
    for (int i = 0; i < s_FacetKinds.length; i++) {
      short kind = s_FacetKinds[i];
      if (!m_Type.isDefinedFacet(kind))
        continue;
      String value = m_Type.getLexicalFacetValue(kind);
      if (builtIn != null && builtIn.isDefinedFacet(kind)
          && value != null && value.equals(builtIn.getLexicalFacetValue(kind)))
        continue;
      facets[s_FacetIndices[i]] = new XSDConstrainingFacet(value, null);
    }
    if (m_Type.isDefinedFacet(XSSimpleTypeDefinition.FACET_ENUMERATION)) {
      StringList list = m_Type.getLexicalEnumeration();
      Vector<String> values = new Vector<String>(list.getLength());
      for (int i = 0; i < list.getLength(); i++)
        values.add(list.item(i));
      facets[s_EnumerationIndex] = new XSDConstrainingFacet(null, values);
    }
    // Xerces lists the pattern steps most derived first, the built-in ones last
    StringList patterns = m_Type.getLexicalPattern();
    int builtInSteps = builtIn == null ? 0 : builtIn.getLexicalPattern().getLength();
    if (patterns.getLength() > builtInSteps)
      facets[s_PatternIndex] = new XSDConstrainingFacet(patterns.item(0), null);
    return facets;
  }

  /**
     Checks a lexical value against this type, facets included; null stands for "".
     Entities and IDs aren't looked up, and a prefix of a QName is taken as declared.

     @throws SAXException if the value isn't valid.
  */

  public void validateValue(String value) throws SAXException {
    ValidationState context = new ValidationState();
    context.setExtraChecking(false);
    context.setFacetChecking(true);
    context.setNamespaceSupport(new NamespaceSupport() {
        public String getURI(String prefix) {
          String uri = super.getURI(prefix);
          return uri == null && prefix != null && prefix.length() > 0
            ? "urn:x-prefix:" + prefix : uri;
        }
      });
    try {
      ((XSSimpleType) m_Type).validate(value == null ? "" : value, context,
                                       new ValidatedInfo());
    }
    catch (InvalidDatatypeValueException e) {
      throw new SAXException("Invalid value '" + value + "' for type " + this + ": "
                             + e.getMessage(), e);
    }
  }

  /**
     Returns the wrapper of a related type.
  */

  private XSDSimpleType wrap(XSSimpleTypeDefinition type) {
    if (type == null)
      return null;
    XSDSimpleType builtIn = builtIn(type);
    return builtIn != null ? builtIn : m_Schema.simpleType(type);
  }

  /**
     Returns the nearest built-in type the given type derives from (itself if built-in).
  */

  private static XSSimpleTypeDefinition builtInAncestor(XSSimpleTypeDefinition type) {
    XSTypeDefinition t = type;
    while (t != null && t.getTypeCategory() == XSTypeDefinition.SIMPLE_TYPE) {
      if (isBuiltIn((XSSimpleTypeDefinition) t))
        return (XSSimpleTypeDefinition) t;
      XSTypeDefinition base = t.getBaseType();
      t = base == t ? null : base;
    }
    return null;
  }

  private static boolean isBuiltIn(XSSimpleTypeDefinition type) {
    return !type.getAnonymous() && XSD_NS.equals(type.getNamespace())
      && s_BuiltInIds.containsKey(type.getName());
  }
}
