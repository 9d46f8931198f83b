/*
 * Stand-in for the outside package oracle.xml.parser.schema (XML Schema support). XSDBuilder builds
 * an XMLSchema from a schema document given by URL or as a Reader, handing the work to
 * javax.xml.validation with Apache Xerces' schema factory. Imported and included schema documents
 * are fetched through the builder's entity resolver when one is set (else by their location).
 * Errors are recorded in the builder's XMLError when one is set, and make build throw XSDException.
 */
package oracle.xml.parser.schema;

import java.io.Reader;
import java.net.URI;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import oracle.xml.parser.v2.XMLError;

import org.apache.xerces.dom.DOMInputImpl;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XSDBuilder {

  static final String XERCES_SCHEMA_FACTORY = "org.apache.xerces.jaxp.validation.XMLSchemaFactory";

  private EntityResolver resolver;
  private XMLError error;

  public XSDBuilder() { }

  public void setEntityResolver(EntityResolver resolver) {
    this.resolver = resolver;
  }

  public void setError(XMLError error) {
    this.error = error;
  }

  /** Builds from schema text; the second argument, when given, is its base URI. */
  public XMLSchema build(Reader in, String baseURI) throws XSDException {
    return build(new StreamSource(in, baseURI));
  }

  /**
   * Builds from the schema document at the URL. The namespace is the one the query imports; the
   * document itself says which namespace it describes.
   */
  public XMLSchema build(String namespace, URL url) throws XSDException {
    return build(new StreamSource(url.toExternalForm()));
  }

  private XMLSchema build(Source source) throws XSDException {
    try {
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI,
                                                        XERCES_SCHEMA_FACTORY, XSDBuilder.class.getClassLoader());
      factory.setErrorHandler(new ErrorHandler() {
        public void warning(SAXParseException e) { }
        public void error(SAXParseException e) throws SAXException { fail(e); }
        public void fatalError(SAXParseException e) throws SAXException { fail(e); }
      });
      if (resolver != null)
        factory.setResourceResolver(new ResolverAdapter(resolver));
      return new XMLSchema(factory.newSchema(source));
    } catch (Exception e) {
      throw new XSDException(e);
    }
  }

  private void fail(SAXParseException e) throws SAXException {
    if (error != null)
      error.error(e);
    throw e;
  }

  /** Lets a SAX entity resolver fetch the schema documents that imports and includes name. */
  private static class ResolverAdapter implements LSResourceResolver {
    private final EntityResolver resolver;

    ResolverAdapter(EntityResolver resolver) {
      this.resolver = resolver;
    }

    public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
      try {
        String location = (systemId != null && baseURI != null) ? new URI(baseURI).resolve(systemId).toString() : systemId;
        InputSource in = resolver.resolveEntity(publicId, location);
        if (in == null)
          return null;
        DOMInputImpl input = new DOMInputImpl(publicId, in.getSystemId() != null ? in.getSystemId() : location, baseURI);
        input.setByteStream(in.getByteStream());
        input.setCharacterStream(in.getCharacterStream());
        input.setEncoding(in.getEncoding());
        return input;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
