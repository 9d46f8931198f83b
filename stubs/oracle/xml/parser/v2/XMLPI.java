/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLPI is a
 * processing-instruction node on Apache Xerces' DOM (ProcessingInstructionImpl), made by
 * XMLDocument for parsed and built nodes alike.
 */
package oracle.xml.parser.v2;

public class XMLPI extends org.apache.xerces.dom.ProcessingInstructionImpl implements XMLNode {
  protected XMLPI(org.apache.xerces.dom.CoreDocumentImpl d, String target, String data) { super(d, target, data); }
}
