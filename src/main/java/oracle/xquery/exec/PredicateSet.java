package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;

// SKELETON
public class PredicateSet extends Expr {
  public PredicateSet()  { super(); throw new UnsupportedOperationException(); }
  public int getPositionTest() { throw new UnsupportedOperationException(); }
  public void addPredicate(Predicate a0) { throw new UnsupportedOperationException(); }
  public void filter(OXMLItemList a0, QueryState a1) { throw new UnsupportedOperationException(); }
  public oracle.xml.parser.v2.XMLNode toXML() { throw new UnsupportedOperationException(); }
  public OXMLSequence Evaluate(QueryState qs) { throw new UnsupportedOperationException(); }
}
