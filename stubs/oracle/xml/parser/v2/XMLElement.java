package oracle.xml.parser.v2;

import oracle.xml.parser.schema.XSDValidator;
import org.w3c.dom.NodeList;

// SKELETON
public class XMLElement extends org.apache.xerces.dom.ElementNSImpl implements XMLNode {
  protected XMLElement(org.apache.xerces.dom.CoreDocumentImpl d, String ns, String qname) { super(d, ns, qname); }
  public NodeList getChildrenByTagName(String a0) { throw new UnsupportedOperationException(); }
  public String getText() { throw new UnsupportedOperationException(); }
  public XMLNode validateContent(XSDValidator a0, boolean a1) throws Exception { throw new UnsupportedOperationException(); }
}
