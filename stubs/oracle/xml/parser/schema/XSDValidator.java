/*
 * Stand-in for the outside package oracle.xml.parser.schema (XML Schema support). XSDValidator
 * validates a DOM document or element against the schema set as property "fixedSchema", handing
 * the work to javax.xml.validation (Apache Xerces' validator). Property "validationMode" is the
 * String "strict" (the default) or "lax": lax validates an element only when the schema declares
 * it. Errors go to the XMLError set by setError (validation goes on); with none, the first error
 * is thrown.
 */
package oracle.xml.parser.schema;

import java.io.IOException;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Validator;

import oracle.xml.parser.v2.XMLError;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XSDValidator {

  private XMLSchema schema;
  private Object mode = "strict";
  private XMLError error;

  public XSDValidator() { }

  public void setError(XMLError error) {
    this.error = error;
  }

  public void setXMLProperty(String name, Object value) {
    if (name.equals("fixedSchema"))
      schema = (XMLSchema) value;
    else if (name.equals("validationMode"))
      mode = value;
  }

  /**
   * Validates the node (a document or an element), building the validated copy, with schema
   * defaults and type annotations, into result (an empty document, or a fragment for an element).
   * Returns false, building nothing, when lax validation finds no declaration for the element.
   */
  public boolean validate(Node node, Node result) throws SAXException, IOException {
    if ("lax".equals(mode)) {
      Element e = (node.getNodeType() == Node.DOCUMENT_NODE) ? ((Document) node).getDocumentElement() : (Element) node;
      if (!schema.isElementDeclared(e.getNamespaceURI(), e.getLocalName()))
        return false;
    }
    Validator v = schema.getSchema().newValidator();
    if (error != null)
      v.setErrorHandler(error);
    v.validate(new DOMSource(node), new DOMResult(result));
    return true;
  }
}
