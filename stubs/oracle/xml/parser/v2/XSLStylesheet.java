/*
 * Stand-in for Oracle XDK's oracle.xml.parser.v2.XSLStylesheet, which can't be had here:
 * a stylesheet compiled by XSLProcessor.
 */
package oracle.xml.parser.v2;

import javax.xml.transform.Templates;

/**
   A compiled stylesheet.
*/

public class XSLStylesheet {

  /**
     The compiled stylesheet.
  */

  private final Templates m_Templates;

  XSLStylesheet(Templates templates) {
    m_Templates = templates;
  }

  /**
     Returns the compiled stylesheet.
  */

  Templates getTemplates() {
    return m_Templates;
  }
}
