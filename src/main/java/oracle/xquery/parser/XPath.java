package oracle.xquery.parser;

// SKELETON
public class XPath {
  public static void generateXQX(java.io.InputStream in, XQXGen g) throws Exception { throw new UnsupportedOperationException(); }
  public static void generateXQX(java.io.Reader in, XQXGen g) throws Exception { throw new UnsupportedOperationException(); }
}
