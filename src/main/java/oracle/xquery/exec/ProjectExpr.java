package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;

// SKELETON
public class ProjectExpr extends LetExpr {
  public ProjectExpr(QueryState a0, Expr a1)  { super(a0, a1); throw new UnsupportedOperationException(); }
  public oracle.xml.parser.v2.XMLNode toXML() { throw new UnsupportedOperationException(); }
  public OXMLSequence Evaluate(QueryState qs) { throw new UnsupportedOperationException(); }
}
