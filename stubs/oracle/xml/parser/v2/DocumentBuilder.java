/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). DocumentBuilder is
 * a SAX ContentHandler that builds an XMLDocument from the events it receives (elements with their
 * attributes, and text); getDocument returns it.
 */
package oracle.xml.parser.v2;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentBuilder extends DefaultHandler {

  private XMLDocument document;
  private Node current;
  private final StringBuilder text = new StringBuilder();

  public DocumentBuilder() { }

  public XMLDocument getDocument() {
    return document;
  }

  public void startDocument() {
    document = new XMLDocument();
    current = document;
    text.setLength(0);
  }

  public void endDocument() {
    flush();
  }

  public void startElement(String uri, String localName, String qName, Attributes atts) {
    flush();
    Element e = document.createElementNS(nsOrNull(uri), qName.length() > 0 ? qName : localName);
    for (int i = 0; i < atts.getLength(); i++) {
      String name = atts.getQName(i).length() > 0 ? atts.getQName(i) : atts.getLocalName(i);
      e.setAttributeNS(nsOrNull(atts.getURI(i)), name, atts.getValue(i));
    }
    current.appendChild(e);
    current = e;
  }

  public void endElement(String uri, String localName, String qName) {
    flush();
    current = current.getParentNode();
  }

  public void characters(char[] ch, int start, int length) {
    text.append(ch, start, length);
  }

  private void flush() {
    if (text.length() == 0)
      return;
    current.appendChild(document.createTextNode(text.toString()));
    text.setLength(0);
  }

  private static String nsOrNull(String uri) {
    return (uri == null || uri.length() == 0) ? null : uri;
  }
}
