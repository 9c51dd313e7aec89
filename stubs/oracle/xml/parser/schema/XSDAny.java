/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: a wildcard, handing on to a Xerces XSWildcard.
 */
package oracle.xml.parser.schema;

/**
   A wildcard: the term of an element particle, or the attribute wildcard of a complex
   type (which occurs 0 to 1 times).
*/

public class XSDAny extends XSDNode {

  /**
     The minimum occurrences.
  */

  private final int m_MinOccurs;

  /**
     The maximum occurrences; Integer.MAX_VALUE for unbounded.
  */

  private final int m_MaxOccurs;

  XSDAny(XMLSchema schema, int minOccurs, int maxOccurs) {
    super(schema, null, null);
    m_MinOccurs = minOccurs;
    m_MaxOccurs = maxOccurs;
  }

  public int getMinOccurs() {
    return m_MinOccurs;
  }

  /**
     Returns the maximum occurrences; Integer.MAX_VALUE for unbounded.
  */

  public int getMaxOccurs() {
    return m_MaxOccurs;
  }
}
