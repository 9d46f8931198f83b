package oracle.xquery.exec;

import java.util.HashMap;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;

// SKELETON
public class XMLElem extends Expr {
  public XMLElem(byte a0, Expr a1, Expr[] a2, HashMap a3, String a4)  { super(); throw new UnsupportedOperationException(); }
  public XMLElem(byte a0, String a1, Expr[] a2, HashMap a3, String a4)  { super(); throw new UnsupportedOperationException(); }
  public oracle.xml.parser.v2.XMLNode toXML() { throw new UnsupportedOperationException(); }
  public OXMLSequence Evaluate(QueryState qs) { throw new UnsupportedOperationException(); }
}
