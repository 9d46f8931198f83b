package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

// SKELETON
public class TypeOp extends Expr {
  public TypeOp(byte a0, Expr a1, OXMLSequenceType a2)  { super(); throw new UnsupportedOperationException(); }
  public TypeOp(byte a0, Expr[] a1)  { super(); throw new UnsupportedOperationException(); }
  public oracle.xml.parser.v2.XMLNode toXML() { throw new UnsupportedOperationException(); }
  public OXMLSequence Evaluate(QueryState qs) { throw new UnsupportedOperationException(); }
}
