package oracle.xquery.func;

import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xquery.exec.Expr;
import oracle.xquery.exec.Variable;

// SKELETON
public class FunctionDefn {
  public FunctionDefn(String a0, String a1)  { throw new UnsupportedOperationException(); }
  public FunctionDefn(String a0, String a1, OXMLFunction a2)  { throw new UnsupportedOperationException(); }
  public Expr getFunctionExpr() { throw new UnsupportedOperationException(); }
  public OXMLFunction getFunctionObj() { throw new UnsupportedOperationException(); }
  public OXMLSequenceType getReturnType() { throw new UnsupportedOperationException(); }
  public String getFunctionName() { throw new UnsupportedOperationException(); }
  public String getNamespace() { throw new UnsupportedOperationException(); }
  public Variable[] getParameters() { throw new UnsupportedOperationException(); }
  public boolean isExternalFunction() { throw new UnsupportedOperationException(); }
  public void setExternalFunction(boolean a0) { throw new UnsupportedOperationException(); }
  public void setFunctionExpr(Expr a0) { throw new UnsupportedOperationException(); }
  public void setParameters(Variable[] a0) { throw new UnsupportedOperationException(); }
  public void setReturnType(OXMLSequenceType a0) { throw new UnsupportedOperationException(); }
}
