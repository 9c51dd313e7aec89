/*
 * Stand-in for Oracle XDK's oracle.xml.parser.v2.XSLProcessor, which can't be had here:
 * runs XSLT 1.0 stylesheets with the JDK's javax.xml.transform.
 */
package oracle.xml.parser.v2;

import java.io.PrintWriter;
import java.io.StringReader;
import java.util.logging.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

/**
   An XSLT processor.

   <p>A JAXP transformation starts at the root of its source, and the JDK's XSLTC
   copies a DOMSource's node into a tree of its own, without the node's document. To
   process an element in its document, as the current node with its ancestors and
   siblings around it, the whole document is transformed, with the stylesheet
   imported by a small one whose template for the root applies the imported templates
   to the element at the position, in document order, that a parameter gives.</p>
*/

public class XSLProcessor {

  /**
     Where warnings go.
  */

  private static final Logger s_Logger = Logger.getLogger(XSLProcessor.class.getName());

  /**
     The URI by which the starting stylesheet imports the stylesheet compiled.
  */

  private static final String s_StylesheetURI =
    "urn:oracle.xml.parser.v2.XSLProcessor:stylesheet";

  /**
     The name of the parameter giving the position of the element to process.
  */

  private static final String s_PositionParameter =
    "oracle.xml.parser.v2.XSLProcessor.position";

  /**
     The stylesheet that starts processing at the element.
  */

  private static final String s_StartingStylesheet =
    "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
    "<xsl:import href='" + s_StylesheetURI + "'/>" +
    "<xsl:param name='" + s_PositionParameter + "'/>" +
    "<xsl:template match='/'>" +
    "<xsl:apply-templates select='(//*)[position() = $" + s_PositionParameter + "]'/>" +
    "</xsl:template>" +
    "</xsl:stylesheet>";

  /**
     Logs warnings, if shown, and throws errors.
  */

  private final ErrorListener m_ErrorListener = new ErrorListener() {

    public void warning(TransformerException e) {
      if (m_ShowWarnings)
        s_Logger.warning(e.getMessageAndLocation());
    }

    public void error(TransformerException e) throws TransformerException {
      throw e;
    }

    public void fatalError(TransformerException e) throws TransformerException {
      throw e;
    }
  };

  /**
     Whether warnings are logged.
  */

  private boolean m_ShowWarnings;

  /**
     Sets whether warnings are logged.
  */

  public void showWarnings(boolean show) {
    m_ShowWarnings = show;
  }

  /**
     Compiles a stylesheet.

     @param stylesheet The stylesheet document.
     @return The compiled stylesheet.
     @throws TransformerException If the stylesheet is in error.
  */

  public XSLStylesheet newXSLStylesheet(XMLDocument stylesheet) throws TransformerException {
    TransformerFactory factory = TransformerFactory.newDefaultInstance();
    factory.setErrorListener(m_ErrorListener);
    factory.setURIResolver((href, base) ->
                           s_StylesheetURI.equals(href) ? new DOMSource(stylesheet) : null);
    return new XSLStylesheet
      (factory.newTemplates(new StreamSource(new StringReader(s_StartingStylesheet))));
  }

  /**
     Processes an element of a document with a stylesheet: the element is the current
     node, in its document.

     @param stylesheet The compiled stylesheet.
     @param element The element.
     @param out The writer the result is written to.
     @throws TransformerException If the transformation fails.
  */

  public void processXSL(XSLStylesheet stylesheet, XMLElement element, PrintWriter out)
      throws TransformerException {
    // Count the elements up to this one, in document order from the root of its tree
    Node root = element;
    int position = 1;
    for (Node parent; (parent = root.getParentNode()) != null; root = parent) {
      for (Node sibling = root.getPreviousSibling(); sibling != null;
           sibling = sibling.getPreviousSibling())
        position += countElements(sibling);
      if (parent.getNodeType() == Node.ELEMENT_NODE)
        position++;
    }
    Transformer transformer = stylesheet.getTemplates().newTransformer();
    transformer.setErrorListener(m_ErrorListener);
    transformer.setParameter(s_PositionParameter, Integer.valueOf(position));
    transformer.transform(new DOMSource(root), new StreamResult(out));
  }

  /**
     Counts the elements in a subtree.
  */

  private static int countElements(Node node) {
    int count = node.getNodeType() == Node.ELEMENT_NODE ? 1 : 0;
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      count += countElements(child);
    return count;
  }
}
