package oracle.xquery.comp;

import oracle.xquery.exec.Expr;
import oracle.xquery.exec.Variable;

// SKELETON
public class CompStack {
  public CompStack()  { throw new UnsupportedOperationException(); }
  public Expr[] closeExprNodeScope() { throw new UnsupportedOperationException(); }
  public Expr[] popExprNodes(int a0) { throw new UnsupportedOperationException(); }
  public Object peekNode() { throw new UnsupportedOperationException(); }
  public Object popNode() { throw new UnsupportedOperationException(); }
  public Object[] closeNodeScope() { throw new UnsupportedOperationException(); }
  public Object[] popNodes(int a0) { throw new UnsupportedOperationException(); }
  public String[] closeStrNodeScope() { throw new UnsupportedOperationException(); }
  public String[] popStrNodes(int a0) { throw new UnsupportedOperationException(); }
  public Variable[] closeVariableNodeScope() { throw new UnsupportedOperationException(); }
  public boolean empty() { throw new UnsupportedOperationException(); }
  public int nodeArity() { throw new UnsupportedOperationException(); }
  public void openNodeScope() { throw new UnsupportedOperationException(); }
  public void pushNode(Object a0) { throw new UnsupportedOperationException(); }
}
