/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). DOMParser parses
 * an XML document into an XMLDocument (so every node is this package's own node type), handing the
 * work to Apache Xerces' DOM parser. Whitespace-only text can be dropped; external entities go
 * through the caller's entity resolver; validation mode 3 validates against the XMLSchema given
 * (recording schema defaults and type annotations). The attribute keys the callers use are
 * accepted: "...SchemaPSVI" (type annotations, which Xerces records whenever it validates),
 * "...PartialDOM" and "...PageManager" (the lazy DOM: the document is handed to the page manager,
 * which keeps it whole in memory).
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import oracle.xml.parser.schema.XMLSchema;

import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DOMParser {

  /** validation against the schema given by setXMLSchema */
  static final int SCHEMA_VALIDATION = 3;

  private final org.apache.xerces.parsers.DOMParser parser = new org.apache.xerces.parsers.DOMParser();
  private final Map<String, Object> attributes = new HashMap<String, Object>();
  private boolean preserveWhitespace = true;
  private int validationMode;
  private XMLSchema schema;
  private XMLDocument document;

  public DOMParser() {
    try {
      parser.setProperty("http://apache.org/xml/properties/dom/document-class-name", XMLDocument.class.getName());
      parser.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
      parser.setFeature("http://apache.org/xml/features/dom/create-entity-ref-nodes", false);
      // CDATA sections are read as the text they hold, joined with the text around them.
      parser.setFeature("http://apache.org/xml/features/create-cdata-nodes", false);
    } catch (SAXException e) {
      throw new IllegalStateException(e);
    }
    // Validity errors do not stop the parse (validate expressions report them); broken XML does.
    parser.setErrorHandler(new ErrorHandler() {
      public void warning(SAXParseException e) { }
      public void error(SAXParseException e) { }
      public void fatalError(SAXParseException e) throws SAXException { throw e; }
    });
  }

  public void setPreserveWhitespace(boolean preserve) {
    preserveWhitespace = preserve;
  }

  public void setEntityResolver(EntityResolver resolver) {
    parser.setEntityResolver(resolver);
  }

  public void setValidationMode(int mode) {
    validationMode = mode;
  }

  public void setXMLSchema(XMLSchema schema) {
    this.schema = schema;
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }

  public void parse(InputStream in) throws IOException, SAXException {
    parse(new InputSource(in));
  }

  public void parse(Reader in) throws IOException, SAXException {
    parse(new InputSource(in));
  }

  public XMLDocument getDocument() {
    return document;
  }

  private void parse(InputSource in) throws IOException, SAXException {
    boolean validate = (validationMode == SCHEMA_VALIDATION && schema != null);
    parser.setFeature("http://xml.org/sax/features/validation", validate);
    parser.setFeature("http://apache.org/xml/features/validation/schema", validate);
    parser.setProperty("http://apache.org/xml/properties/internal/grammar-pool",
                       validate ? schema.getGrammarPool() : null);
    parser.parse(in);
    document = (XMLDocument) parser.getDocument();
    parser.dropDocumentReferences();
    // A DOCTYPE is no node of the query data model: the document keeps none (entity references
    // are replaced by their text, as the features above ask).
    if (document.getDoctype() != null)
      document.removeChild(document.getDoctype());
    if (!preserveWhitespace)
      dropWhitespace(document);
    if (Boolean.TRUE.equals(attributes.get("oracle.xml.parser.DOMParser.PartialDOM")))
      ((PageManager) attributes.get("oracle.xml.parser.DOMParser.PageManager")).hold(document);
  }

  /** Removes the text nodes that hold whitespace only. */
  private static void dropWhitespace(Node n) {
    Node k = n.getFirstChild();
    while (k != null) {
      Node next = k.getNextSibling();
      if (k.getNodeType() == Node.TEXT_NODE) {
        if (isWhitespace(k.getNodeValue()))
          n.removeChild(k);
      } else if (k.getNodeType() == Node.ELEMENT_NODE) {
        dropWhitespace(k);
      }
      k = next;
    }
  }

  static boolean isWhitespace(String s) {
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != ' ' && c != '\t' && c != '\n' && c != '\r')
        return false;
    }
    return true;
  }
}
