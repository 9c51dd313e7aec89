/*
 * Stand-in for Oracle XDK's oracle.xml.util.XMLUtil, which can't be had here:
 * XML name character tests by Xerces' XMLChar.
 */
package oracle.xml.util;

import org.apache.xerces.util.XMLChar;

/**
   XML character tests.
*/

public class XMLUtil {

  private XMLUtil() {
  }

  /**
     Tells whether a character may begin an XML name.
  */

  public static boolean isFirstNameChar(char ch) {
    return XMLChar.isNameStart(ch);
  }

  /**
     Tells whether a character may appear in an XML name.
  */

  public static boolean isNameChar(char ch) {
    return XMLChar.isName(ch);
  }
}
