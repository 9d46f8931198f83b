package oracle.xquery.exec;


// SKELETON
public class DotDot extends PathStep {
  public DotDot()  { super(0, null, null, null); throw new UnsupportedOperationException(); }
  public void eval(QueryState a0) { throw new UnsupportedOperationException(); }
}
