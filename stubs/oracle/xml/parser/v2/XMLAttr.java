/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLAttr is an
 * attribute node on Apache Xerces' DOM (AttrNSImpl), made by XMLDocument for parsed and built
 * attributes alike.
 */
package oracle.xml.parser.v2;

public class XMLAttr extends org.apache.xerces.dom.AttrNSImpl implements XMLNode {

  protected XMLAttr(org.apache.xerces.dom.CoreDocumentImpl d, String ns, String qname) {
    super(d, ns, qname);
  }

  protected XMLAttr(org.apache.xerces.dom.CoreDocumentImpl d, String ns, String qname, String local) {
    super(d, ns, qname, local);
  }

  /**
   * Constructed attributes get 0 (untyped), the data model's type code of their value. Nothing
   * here reads it (an attribute's typed value is its untyped string value), so it is not kept.
   */
  public void setPrimitiveTypeId(int id) {
  }
}
