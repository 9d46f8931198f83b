/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLNode is the
 * common type of every DOM node the stand-in makes: all node classes of this package (XMLDocument,
 * XMLElement, XMLAttr, XMLText, ...) extend Apache Xerces' DOM implementation and implement this
 * interface, so a cast to XMLNode holds for every node, parsed or built. It adds print (writes the
 * node as XML), getDocument and validateContent (schema validation through XSDValidator).
 */
package oracle.xml.parser.v2;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;

import oracle.xml.parser.schema.XSDValidator;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public interface XMLNode extends org.w3c.dom.Node {

  /** The document this node belongs to; a document is its own. */
  default Document getDocument() {
    return (getNodeType() == DOCUMENT_NODE) ? (Document) this : getOwnerDocument();
  }

  /**
   * Writes the node as XML, followed by a line end. Elements whose children are all markup are
   * indented; text is never altered. Namespace declarations missing from built trees are added.
   */
  default void print(PrintStream ps) throws java.io.IOException {
    StringBuilder sb = new StringBuilder();
    Deque<Map<String, String>> scopes = new ArrayDeque<Map<String, String>>();
    Map<String, String> top = new HashMap<String, String>();
    top.put("", "");
    top.put("xml", XMLConstants.XML_NS_URI);
    scopes.push(top);
    if (getNodeType() == DOCUMENT_NODE)
      sb.append("<?xml version=\"1.0\"?>\n");
    write(this, sb, scopes, 0);
    ps.print(sb.append('\n').toString());
    ps.flush();
  }

  /**
   * Validates this node (a document or an element) against the validator's schema, in its mode.
   * The result is a new, validated copy of the node (carrying schema defaults and type
   * annotations), or the node itself when lax validation finds no declaration for it. Errors go to
   * the validator's XMLError when one is set, otherwise the first error is thrown. The flag is not
   * needed here (the caller always passes true).
   */
  default XMLNode validateContent(XSDValidator validator, boolean flag) throws Exception {
    XMLDocument d = new XMLDocument();
    Node result = (getNodeType() == DOCUMENT_NODE) ? d : d.createDocumentFragment();
    if (!validator.validate(this, result))
      return this;
    if (result == d)
      return d;
    Node copy = result.getFirstChild();
    result.removeChild(copy);
    return (XMLNode) copy;
  }

  private static void write(Node n, StringBuilder sb, Deque<Map<String, String>> scopes, int depth) {
    switch (n.getNodeType()) {
    case DOCUMENT_NODE:
    case DOCUMENT_FRAGMENT_NODE:
      boolean first = true;
      for (Node k = n.getFirstChild(); k != null; k = k.getNextSibling()) {
        if (!first && n.getNodeType() == DOCUMENT_NODE)
          sb.append('\n');
        write(k, sb, scopes, depth);
        first = false;
      }
      break;
    case ELEMENT_NODE:
      writeElement(n, sb, scopes, depth);
      break;
    case ATTRIBUTE_NODE:
      sb.append(n.getNodeName()).append("=\"");
      escape(n.getNodeValue(), sb, true);
      sb.append('"');
      break;
    case TEXT_NODE:
      escape(n.getNodeValue(), sb, false);
      break;
    case CDATA_SECTION_NODE:
      sb.append("<![CDATA[").append(n.getNodeValue()).append("]]>");
      break;
    case COMMENT_NODE:
      sb.append("<!--").append(n.getNodeValue()).append("-->");
      break;
    case PROCESSING_INSTRUCTION_NODE:
      sb.append("<?").append(n.getNodeName());
      String data = n.getNodeValue();
      if (data != null && data.length() > 0)
        sb.append(' ').append(data);
      sb.append("?>");
      break;
    default:
      escape(n.getNodeValue(), sb, false);
    }
  }

  private static void writeElement(Node e, StringBuilder sb, Deque<Map<String, String>> scopes, int depth) {
    Map<String, String> outer = scopes.peek();
    Map<String, String> scope = new HashMap<String, String>(outer);
    StringBuilder attrs = new StringBuilder();
    NamedNodeMap atts = e.getAttributes();
    // declarations the element carries
    for (int i = 0; i < atts.getLength(); i++) {
      Attr a = (Attr) atts.item(i);
      String name = a.getName();
      if (name.equals("xmlns"))
        scope.put("", a.getValue());
      else if (name.startsWith("xmlns:"))
        scope.put(name.substring(6), a.getValue());
    }
    // declarations a built tree lacks, for the element and its prefixed attributes
    declare(e.getPrefix(), e.getNamespaceURI(), scope, attrs);
    for (int i = 0; i < atts.getLength(); i++) {
      Attr a = (Attr) atts.item(i);
      if (a.getPrefix() != null && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()))
        declare(a.getPrefix(), a.getNamespaceURI(), scope, attrs);
    }
    sb.append('<').append(e.getNodeName());
    for (int i = 0; i < atts.getLength(); i++) {
      Attr a = (Attr) atts.item(i);
      sb.append(' ').append(a.getName()).append("=\"");
      escape(a.getValue(), sb, true);
      sb.append('"');
    }
    sb.append(attrs);
    if (e.getFirstChild() == null) {
      sb.append("/>");
      return;
    }
    sb.append('>');
    boolean markupOnly = true;
    for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling())
      if (k.getNodeType() == TEXT_NODE || k.getNodeType() == CDATA_SECTION_NODE)
        markupOnly = false;
    scopes.push(scope);
    for (Node k = e.getFirstChild(); k != null; k = k.getNextSibling()) {
      if (markupOnly)
        indent(sb, depth + 1);
      write(k, sb, scopes, depth + 1);
    }
    scopes.pop();
    if (markupOnly)
      indent(sb, depth);
    sb.append("</").append(e.getNodeName()).append('>');
  }

  private static void declare(String prefix, String uri, Map<String, String> scope, StringBuilder attrs) {
    String p = (prefix == null) ? "" : prefix;
    String u = (uri == null) ? "" : uri;
    String bound = scope.get(p);
    if (u.equals(bound) || (bound == null && u.length() == 0))
      return;
    scope.put(p, u);
    attrs.append(p.length() == 0 ? " xmlns=\"" : " xmlns:" + p + "=\"");
    escape(u, attrs, true);
    attrs.append('"');
  }

  private static void indent(StringBuilder sb, int depth) {
    sb.append('\n');
    for (int i = 0; i < depth; i++)
      sb.append("  ");
  }

  private static void escape(String s, StringBuilder sb, boolean attr) {
    if (s == null)
      return;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&': sb.append("&amp;"); break;
      case '<': sb.append("&lt;"); break;
      case '>': sb.append("&gt;"); break;
      case '"': sb.append(attr ? "&quot;" : "\""); break;
      case '\n': sb.append(attr ? "&#10;" : "\n"); break;
      case '\r': sb.append("&#13;"); break;
      case '\t': sb.append(attr ? "&#9;" : "\t"); break;
      default: sb.append(c);
      }
    }
  }
}
