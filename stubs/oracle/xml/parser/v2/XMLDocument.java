/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLDocument is a
 * document node on Apache Xerces' DOM (DocumentImpl) whose factory methods make this package's own
 * node classes (XMLElement, XMLAttr, XMLText, XMLComment, XMLPI, XMLCDATA, XMLDocumentFragment).
 * The parsers here use it as their document class, and Xerces' import, adopt and clone go through
 * these factories, so every node met is an XMLNode.
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class XMLDocument extends org.apache.xerces.dom.DocumentImpl implements XMLNode {

  public XMLDocument() { }

  public Element createElement(String tagName) {
    return new XMLElement(this, null, tagName, local(tagName));
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) {
    return new XMLElement(this, namespaceURI, qualifiedName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName, String localpart) {
    return new XMLElement(this, namespaceURI, qualifiedName, localpart);
  }

  public Attr createAttribute(String name) {
    return new XMLAttr(this, null, name, local(name));
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
    return new XMLAttr(this, namespaceURI, qualifiedName);
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localpart) {
    return new XMLAttr(this, namespaceURI, qualifiedName, localpart);
  }

  public Text createTextNode(String data) {
    return new XMLText(this, data);
  }

  public CDATASection createCDATASection(String data) {
    return new XMLCDATA(this, data);
  }

  public Comment createComment(String data) {
    return new XMLComment(this, data);
  }

  public ProcessingInstruction createProcessingInstruction(String target, String data) {
    return new XMLPI(this, target, data);
  }

  public DocumentFragment createDocumentFragment() {
    return new XMLDocumentFragment(this);
  }

  /** A clone is an XMLDocument too (Xerces' own would make a plain DocumentImpl). */
  public Node cloneNode(boolean deep) {
    XMLDocument newdoc = new XMLDocument();
    cloneNode(newdoc, deep);
    return newdoc;
  }

  private static String local(String name) {
    return name.substring(name.indexOf(':') + 1);
  }
}
