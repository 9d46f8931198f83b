package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;

// SKELETON
public class PredicatedExpr extends Expr {
  public PredicatedExpr(Expr a0, PredicateSet a1)  { super(); throw new UnsupportedOperationException(); }
  public oracle.xml.parser.v2.XMLNode toXML() { throw new UnsupportedOperationException(); }
  public OXMLSequence Evaluate(QueryState qs) { throw new UnsupportedOperationException(); }
}
