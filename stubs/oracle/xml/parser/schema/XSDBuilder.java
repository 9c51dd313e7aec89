/*
 * Stand-in for Oracle XDK's XML Schema classes (oracle.xml.parser.schema), which can't be
 * had here: the schema loader, handing on to Xerces' XMLSchemaLoader.
 */
package oracle.xml.parser.schema;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XMLSchemaLoader;
import org.apache.xerces.impl.xs.XSDDescription;
import org.apache.xerces.xni.XMLResourceIdentifier;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.parser.XMLEntityResolver;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
   Builds a schema set from a schema document and the documents it includes, imports and
   redefines. The entity resolver is given the literal schemaLocation of each of them;
   one it can't resolve is an error.
*/

public class XSDBuilder {

  /**
     The resolver of included and imported documents; null to let Xerces open them.
  */

  private EntityResolver m_EntityResolver;

  public void setEntityResolver(EntityResolver entityResolver) {
    m_EntityResolver = entityResolver;
  }

  /**
     Builds the schema set of the document read from the given reader.

     @param baseURL  the location of the document, or null.
  */

  public XMLSchema build(Reader in, URL baseURL) throws SAXException, IOException {
    if (in == null)
      throw new NullPointerException("in");
    return build(new XMLInputSource(null, baseURL == null ? null : baseURL.toString(),
                                    null, in, null));
  }

  /**
     Builds the schema set of the document the given input source supplies; a null
     input source (a document the caller couldn't resolve) is an IOException.
  */

  public XMLSchema build(InputSource in) throws SAXException, IOException {
    if (in == null)
      throw new IOException("No schema document to build");
    return build(toXMLInputSource(in, in.getSystemId(), null));
  }

  private XMLSchema build(XMLInputSource source) throws SAXException, IOException {
    // A fresh loader for each build: the entity resolver may build other schemas meanwhile
    XMLSchemaLoader loader = new XMLSchemaLoader();
    loader.setErrorHandler(new ErrorHandler());
    if (m_EntityResolver != null)
      loader.setEntityResolver(new Resolver(m_EntityResolver));
    try {
      SchemaGrammar grammar = (SchemaGrammar) loader.loadGrammar(source);
      if (grammar == null)
        throw new SAXException("No schema in " + source.getSystemId());
      return new XMLSchema(grammar.getTargetNamespace(), grammar.toXSModel());
    }
    catch (XNIException e) {
      Exception cause = e.getException();
      if (cause instanceof SAXException)
        throw (SAXException) cause;
      if (cause instanceof IOException)
        throw (IOException) cause;
      throw new SAXException(e.getMessage(), e);
    }
  }

  private static XMLInputSource toXMLInputSource(InputSource in, String systemId,
                                                 String baseSystemId) {
    XMLInputSource source = new XMLInputSource(in.getPublicId(), systemId, baseSystemId);
    source.setByteStream(in.getByteStream());
    source.setCharacterStream(in.getCharacterStream());
    source.setEncoding(in.getEncoding());
    return source;
  }

  /**
     Hands the literal location of included and imported documents to a SAX entity
     resolver.
  */

  private static class Resolver implements XMLEntityResolver {

    /**
       The SAX entity resolver.
    */

    private final EntityResolver m_EntityResolver;

    private Resolver(EntityResolver entityResolver) {
      m_EntityResolver = entityResolver;
    }

    public XMLInputSource resolveEntity(XMLResourceIdentifier id)
      throws XNIException, IOException {
      String literal = id.getLiteralSystemId();
      // An import without schemaLocation
      if (literal == null)
        return null;
      InputSource in;
      try {
        in = m_EntityResolver.resolveEntity(id.getPublicId(), literal);
      }
      catch (SAXException e) {
        throw new XNIException(e);
      }
      catch (IOException e) {
        // Thrown on, Xerces would only warn of the missing document
        throw new XNIException(e);
      }
      if (in == null) {
        if (!(id instanceof XSDDescription))
          return null;
        // Xerces would look for the document relative to the current directory
        throw new XNIException(new SAXException("Unable to resolve schema document "
                                                + literal));
      }
      return toXMLInputSource(in, in.getSystemId() == null ? literal : in.getSystemId(),
                              id.getBaseSystemId());
    }
  }

  /**
     Makes schema errors fail the build; warnings are ignored.
  */

  private static class ErrorHandler implements XMLErrorHandler {

    public void warning(String domain, String key, XMLParseException e) {
    }

    public void error(String domain, String key, XMLParseException e) {
      throw fail(e);
    }

    public void fatalError(String domain, String key, XMLParseException e) {
      throw fail(e);
    }

    private static XNIException fail(XMLParseException e) {
      SAXParseException cause =
        new SAXParseException(e.getMessage(), e.getPublicId(), e.getExpandedSystemId(),
                              e.getLineNumber(), e.getColumnNumber(), e);
      return new XNIException(cause);
    }
  }
}
