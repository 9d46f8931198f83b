/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLElement is an
 * element node on Apache Xerces' DOM (ElementNSImpl), made by XMLDocument for parsed and built
 * elements alike. It adds getText and getChildrenByTagName; validateContent comes from XMLNode.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends org.apache.xerces.dom.ElementNSImpl implements XMLNode {

  protected XMLElement(org.apache.xerces.dom.CoreDocumentImpl d, String ns, String qname) {
    super(d, ns, qname);
  }

  protected XMLElement(org.apache.xerces.dom.CoreDocumentImpl d, String ns, String qname, String local) {
    super(d, ns, qname, local);
  }

  /** The element children (direct ones only) whose tag name is the given name. */
  public NodeList getChildrenByTagName(String name) {
    final List<Node> found = new ArrayList<Node>();
    for (Node k = getFirstChild(); k != null; k = k.getNextSibling())
      if (k.getNodeType() == ELEMENT_NODE && k.getNodeName().equals(name))
        found.add(k);
    return new NodeList() {
      public Node item(int i) { return (i >= 0 && i < found.size()) ? found.get(i) : null; }
      public int getLength() { return found.size(); }
    };
  }

  /** The text the element contains. */
  public String getText() {
    return getTextContent();
  }
}
