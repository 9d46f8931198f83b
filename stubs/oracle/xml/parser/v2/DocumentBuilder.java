/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). DocumentBuilder is
 * a SAX ContentHandler that builds an XMLDocument from the events it receives (elements with their
 * namespaces and attributes, text, processing instructions); getDocument returns it.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class DocumentBuilder extends DefaultHandler {

  private XMLDocument document;
  private Node current;
  private final StringBuilder text = new StringBuilder();
  /** prefix, uri pairs mapped for the next element */
  private final List<String> mappings = new ArrayList<String>();

  public DocumentBuilder() { }

  public XMLDocument getDocument() {
    return document;
  }

  public void startDocument() {
    document = new XMLDocument();
    current = document;
    text.setLength(0);
    mappings.clear();
  }

  public void endDocument() {
    flush();
  }

  public void startPrefixMapping(String prefix, String uri) {
    mappings.add(prefix);
    mappings.add(uri);
  }

  public void startElement(String uri, String localName, String qName, Attributes atts) {
    flush();
    Element e = document.createElementNS(nsOrNull(uri), qName.length() > 0 ? qName : localName);
    for (int i = 0; i < mappings.size(); i += 2) {
      String p = mappings.get(i);
      e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, p.length() == 0 ? "xmlns" : "xmlns:" + p, mappings.get(i + 1));
    }
    mappings.clear();
    for (int i = 0; i < atts.getLength(); i++) {
      String name = atts.getQName(i).length() > 0 ? atts.getQName(i) : atts.getLocalName(i);
      String ns = (name.equals("xmlns") || name.startsWith("xmlns:")) ? XMLConstants.XMLNS_ATTRIBUTE_NS_URI : nsOrNull(atts.getURI(i));
      e.setAttributeNS(ns, name, atts.getValue(i));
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

  public void processingInstruction(String target, String data) {
    flush();
    current.appendChild(document.createProcessingInstruction(target, data));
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
