/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLText is
 * a text node on Apache Xerces' DOM (TextImpl), made by XMLDocument for parsed
 * and built nodes alike.
 */
package oracle.xml.parser.v2;

public class XMLText extends org.apache.xerces.dom.TextImpl implements XMLNode {
  protected XMLText(org.apache.xerces.dom.CoreDocumentImpl d, String data) { super(d, data); }
}
