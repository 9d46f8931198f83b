package oracle.xml.parser.v2;

// SKELETON
public class XMLAttr extends org.apache.xerces.dom.AttrNSImpl implements XMLNode {
  protected XMLAttr(org.apache.xerces.dom.CoreDocumentImpl d, String ns, String qname) { super(d, ns, qname); }
  public void setPrimitiveTypeId(int a0) { throw new UnsupportedOperationException(); }
}
