package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

// SKELETON
public class PathStep extends Expr {
  public PathStep(int a0, String a1, String a2, PredicateSet a3)  { super(); throw new UnsupportedOperationException(); }
  public boolean getHasNodeTest() { throw new UnsupportedOperationException(); }
  public OXMLSequenceType seqType;
  public PredicateSet predicateSet;
  public String name;
  public String nameSpace;
  public boolean anyNode;
  public boolean reorder;
  public int nodeType;
  public void eval(QueryState a0) { throw new UnsupportedOperationException(); }
  public void setAnyNode(boolean a0) { throw new UnsupportedOperationException(); }
  public void setHasNodeTest() { throw new UnsupportedOperationException(); }
  public void setNodeType(int a0) { throw new UnsupportedOperationException(); }
  public void setPredicateSet(PredicateSet a0) { throw new UnsupportedOperationException(); }
  public void setReorder(boolean a0) { throw new UnsupportedOperationException(); }
  public void setSequenceType(OXMLSequenceType a0) { throw new UnsupportedOperationException(); }
  public oracle.xml.parser.v2.XMLNode toXML() { throw new UnsupportedOperationException(); }
  public OXMLSequence Evaluate(QueryState qs) { throw new UnsupportedOperationException(); }
}
