/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLDocumentType
 * is the document-type node of a parsed document that has a DOCTYPE, on Apache Xerces' DOM
 * (DocumentTypeImpl), made by XMLDocument so that it too is an XMLNode.
 */
package oracle.xml.parser.v2;

public class XMLDocumentType extends org.apache.xerces.dom.DocumentTypeImpl implements XMLNode {
  protected XMLDocumentType(org.apache.xerces.dom.CoreDocumentImpl d, String name, String publicId, String systemId) {
    super(d, name, publicId, systemId);
  }
}
