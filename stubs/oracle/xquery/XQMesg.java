/*
 * Stand-in for the message bundle of Oracle's XQuery engine, which can't be had here:
 * the texts of the errors the XPath to XQueryX conversion reports.
 */
package oracle.xquery;

import java.util.Locale;

/**
   The messages of the XQuery stand-in. They are in English.
*/

public class XQMesg {

  private XQMesg() {
  }

  /**
     Returns the messages for a locale; null means the default. The messages are English
     whatever the locale.
  */

  public static XQMesg newInstance(Locale locale) {
    return new XQMesg();
  }

  /**
     Returns the text of a syntax error (XPath error code XPST0003) found at the given
     offset of the query.
  */

  String syntaxError(String query, int offset, String detail) {
    return "XPST0003: syntax error at character " + (offset + 1) + " of \"" + query +
      "\": " + detail;
  }
}
