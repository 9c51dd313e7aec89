/*
 * Stand-in for oracle.xquery.exec.XQueryUtils of Oracle's XQuery engine, which can't be had
 * here: the escaping of character data that the project calls.
 */
package oracle.xquery.exec;

/**
   Helpers for writing XML text.
*/

public class XQueryUtils {

  private XQueryUtils() {
  }

  /**
     Returns the characters escaped for use as the text of an element: {@code &}, {@code <}
     and {@code >} become entity references, and a carriage return a character reference so
     that it survives parsing.
  */

  public static String convertString(char[] ch, int start, int length) {
    StringBuilder text = new StringBuilder(length + 16);
    for (int i = start; i < start + length; i++) {
      char c = ch[i];
      switch (c) {
      case '&':
        text.append("&amp;");
        break;
      case '<':
        text.append("&lt;");
        break;
      case '>':
        text.append("&gt;");
        break;
      case '\r':
        text.append("&#13;");
        break;
      default:
        text.append(c);
      }
    }
    return text.toString();
  }
}
