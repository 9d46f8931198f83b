package oracle.xquery.parser;

// SKELETON
public class SimpleNode {
  public SimpleNode(int i) { }
  public SimpleNode(XPath p, int i) { }
}
