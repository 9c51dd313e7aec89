/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: one constraining facet of a simple type, read off a Xerces type definition.
 */
package oracle.xml.parser.schema;

import java.util.Vector;

/**
   A constraining facet of a simple type: one lexical value, or the values of an
   enumeration.
*/

public class XSDConstrainingFacet {

  /**
     The lexical value; null for an enumeration.
  */

  private final String m_LexicalValue;

  /**
     The lexical values of an enumeration; null for the other facets.
  */

  private final Vector<String> m_LexicalEnumeration;

  XSDConstrainingFacet(String lexicalValue, Vector<String> lexicalEnumeration) {
    m_LexicalValue = lexicalValue;
    m_LexicalEnumeration = lexicalEnumeration;
  }

  /**
     Returns the lexical value; null for an enumeration.
  */

  public String getLexicalValue() {
    return m_LexicalValue;
  }

  /**
     Returns the lexical values of an enumeration; null for the other facets.
  */

  public Vector<String> getLexicalEnumeration() {
    return m_LexicalEnumeration;
  }
}
