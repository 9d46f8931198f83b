/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLCDATA is
 * a CDATA-section node on Apache Xerces' DOM (CDATASectionImpl), made by XMLDocument for parsed
 * and built nodes alike.
 */
package oracle.xml.parser.v2;

public class XMLCDATA extends org.apache.xerces.dom.CDATASectionImpl implements XMLNode {
  protected XMLCDATA(org.apache.xerces.dom.CoreDocumentImpl d, String data) { super(d, data); }
}
