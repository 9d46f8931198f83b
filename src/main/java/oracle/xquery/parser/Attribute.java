package oracle.xquery.parser;

import java.util.ArrayList;

/**
 * An attribute of a direct element constructor: its children are the attributeName and then the
 * value parts, attributeValue texts and enclosed expressions, in order.
 */
public class Attribute extends SimpleNode
{
  public Attribute(XPath p, int i)
  {
    super(p, i);
    name = "attributeConstructor";
  }

  /**
   * True for a namespace declaration attribute, xmlns or xmlns:prefix.
   */
  boolean isNamespaceDecl()
  {
    String n = ((SimpleNode) children[0]).text;
    return n.equals("xmlns") || n.startsWith("xmlns:");
  }

  /**
   * The attributes under list, namespace declarations first: the compiler resolves the names of
   * the other attributes against them.
   */
  static Attribute[] declarationsFirst(SimpleNode list)
  {
    ArrayList<Attribute> a = new ArrayList<Attribute>();
    for (int pass = 0; pass < 2; pass++)
      for (int i = 0; i < list.jjtGetNumChildren(); i++)
      {
        Attribute at = (Attribute) list.jjtGetChild(i);
        if (at.isNamespaceDecl() == (pass == 0))
          a.add(at);
      }
    return a.toArray(new Attribute[a.size()]);
  }
}
