/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLAttr is an
 * attribute node on Apache Xerces' DOM (AttrNSImpl), made by XMLDocument for parsed and built
 * attributes alike. It keeps a primitive type id (the data model's type code of its value).
 */
package oracle.xml.parser.v2;

public class XMLAttr extends org.apache.xerces.dom.AttrNSImpl implements XMLNode {

  private int primitiveTypeId = -1;

  protected XMLAttr(org.apache.xerces.dom.CoreDocumentImpl d, String ns, String qname) {
    super(d, ns, qname);
  }

  protected XMLAttr(org.apache.xerces.dom.CoreDocumentImpl d, String ns, String qname, String local) {
    super(d, ns, qname, local);
  }

  /** Constructed attributes get 0 (untyped); -1 means none was set. */
  public void setPrimitiveTypeId(int id) {
    primitiveTypeId = id;
  }
}
