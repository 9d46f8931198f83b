/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLComment is
 * a comment node on Apache Xerces' DOM (CommentImpl), made by XMLDocument for parsed
 * and built nodes alike.
 */
package oracle.xml.parser.v2;

public class XMLComment extends org.apache.xerces.dom.CommentImpl implements XMLNode {
  protected XMLComment(org.apache.xerces.dom.CoreDocumentImpl d, String data) { super(d, data); }
}
