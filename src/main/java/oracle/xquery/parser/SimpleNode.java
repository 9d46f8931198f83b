package oracle.xquery.parser;

import org.xml.sax.Attributes;

/**
 * A node of the parse tree. Each node stands for one element of the query's XML form: its name is
 * the node type's name in the grammar, or one the parser gives it. dumpSAX replays the node through
 * XQXGen as the start tag with its attributes, its text, its children and the end tag. A node
 * without a name sends only its text and its children.
 */
public class SimpleNode implements Node
{
  protected Node parent;
  protected Node[] children;
  protected int id;
  protected XPath parser;

  String name;
  Attributes attrs;
  String text;

  public SimpleNode(int i)
  {
    id = i;
    if (i >= 0)
      name = XPathTreeConstants.jjtNodeName[i];
  }

  public SimpleNode(XPath p, int i)
  {
    this(i);
    parser = p;
  }

  /**
   * The node factory of the parser: the attributes of a direct element constructor and their
   * list have classes of their own.
   */
  public static Node jjtCreate(XPath p, int id)
  {
    if (id == XPathTreeConstants.JJTATTRIBUTELIST)
      return new AttributeList(p, id);
    if (id == XPathTreeConstants.JJTATTRIBUTE)
      return new Attribute(p, id);
    return new SimpleNode(p, id);
  }

  public void jjtOpen() { }

  public void jjtClose() { }

  public void jjtSetParent(Node n) { parent = n; }

  public Node jjtGetParent() { return parent; }

  public void jjtAddChild(Node n, int i)
  {
    if (children == null)
      children = new Node[i + 1];
    else if (i >= children.length)
    {
      Node[] c = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i) { return children[i]; }

  public int jjtGetNumChildren() { return (children == null) ? 0 : children.length; }

  public int getId() { return id; }

  public String toString()
  {
    StringBuilder s = new StringBuilder((name == null) ? "" : name);
    for (int i = 0; attrs != null && i < attrs.getLength(); i++)
      s.append(" ").append(attrs.getQName(i)).append("=\"").append(attrs.getValue(i)).append("\"");
    if (text != null)
      s.append(" \"").append(text).append("\"");
    return s.toString();
  }

  public void dump(String prefix)
  {
    System.out.println(prefix + toString());
    for (int i = 0; i < jjtGetNumChildren(); i++)
      ((SimpleNode) children[i]).dump(prefix + " ");
  }

  public void dumpSAX(XQXGen g)
  {
    if (name != null)
      g.startElement(name, attrs);
    if (text != null)
      g.characters(text);
    for (int i = 0; i < jjtGetNumChildren(); i++)
      ((SimpleNode) children[i]).dumpSAX(g);
    if (name != null)
      g.endElement(name);
  }
}
