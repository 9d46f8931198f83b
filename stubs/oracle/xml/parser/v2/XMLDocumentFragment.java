/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLDocumentFragment
 * is a document-fragment node on Apache Xerces' DOM (DocumentFragmentImpl), made by XMLDocument.
 */
package oracle.xml.parser.v2;

public class XMLDocumentFragment extends org.apache.xerces.dom.DocumentFragmentImpl implements XMLNode {
  protected XMLDocumentFragment(org.apache.xerces.dom.CoreDocumentImpl d) { super(d); }
}
