package oracle.xquery.exec;


// SKELETON
public class FnCallResolver {
  public FnCallResolver(String a0, String a1, int a2, FunctionCall a3)  { throw new UnsupportedOperationException(); }
  public FunctionCall fc;
  public String namespaceName;
  public String prefixName;
  public int numargs;
}
