package oracle.xquery.parser;

// SKELETON
public class Attribute {
  public void dump(String s) { }
  public void dumpSAX(XQXGen g) { }
}
