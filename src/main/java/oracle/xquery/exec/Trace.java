package oracle.xquery.exec;


// SKELETON
public class Trace {
  public static void trace(int a0, Object a1, String a2) { throw new UnsupportedOperationException(); }
}
