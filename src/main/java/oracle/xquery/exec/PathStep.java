package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * One step of a path: an axis, a node test and a predicate set. Axis codes: 0 ancestor,
 * 1 ancestor-or-self, 2 attribute, 3 child, 4 descendant, 5 descendant-or-self, 6 following,
 * 7 following-sibling, 8 parent, 9 preceding, 10 preceding-sibling, 11 self. The node test is
 * either any node (anyNode), or a node kind (nodeType, the DOM node type numbers; 0 is the axis'
 * principal kind, element) with an optional name test (name, nameSpace; "*" is a wildcard, see
 * PathAxis.matchs) and an optional sequence type (seqType). reorder is set when the step's result
 * may come out of document order or with duplicates, so eval sorts it; a step that keeps it off
 * relies on its input being in document order.
 */
public class PathStep extends Expr
{
  private static final String[] AXES = { "ancestor", "ancestor-or-self", "attribute", "child",
    "descendant", "descendant-or-self", "following", "following-sibling", "parent", "preceding",
    "preceding-sibling", "self" };

  int axis;
  public String name;
  public String nameSpace;
  public PredicateSet predicateSet;
  public boolean anyNode;
  public int nodeType;
  public OXMLSequenceType seqType;
  public boolean reorder = true;
  private boolean hasNodeTest;
  private PathAxis axisWalker;

  public PathStep(int axis, String name, String nameSpace, PredicateSet predicateSet)
  {
    this.axis = axis;
    this.name = name;
    this.nameSpace = nameSpace;
    this.predicateSet = predicateSet;
  }

  public PathStep()
  {
  }

  public boolean getHasNodeTest()
  {
    return hasNodeTest;
  }

  public void setHasNodeTest()
  {
    hasNodeTest = true;
  }

  public void setAnyNode(boolean anyNode)
  {
    this.anyNode = anyNode;
  }

  public void setNodeType(int nodeType)
  {
    this.nodeType = nodeType;
  }

  public void setPredicateSet(PredicateSet predicateSet)
  {
    this.predicateSet = predicateSet;
  }

  public void setReorder(boolean reorder)
  {
    this.reorder = reorder;
  }

  public void setSequenceType(OXMLSequenceType seqType)
  {
    this.seqType = seqType;
  }

  /**
   * Replaces the context item list of the current focus with this step's result: the nodes
   * selected from every context node, in document order without duplicates.
   */
  public void eval(QueryState qs)
  {
    if (axisWalker == null)
      axisWalker = PathAxis.create(axis);
    axisWalker.getItemList(this, qs);
    // The walkers sort when reorder is set; the input may also have held a node twice.
    if (reorder)
      qs.getContextItemList().removeDuplicates();
  }

  /**
   * A step on its own, for example "@id" or "..", is taken from the context item (or, when
   * there is none, from the context item list).
   */
  public OXMLSequence Evaluate(QueryState qs)
  {
    OXMLItemList l = new OXMLItemList();
    OXMLItem ci = qs.getContextItem();
    if (ci != null)
    {
      if (ci.getPrimitiveType() == OXMLItem.NODE)
        l.addNode(ci.getNode());
      else
        l.addItem(ci);
    }
    else if (qs.getContextItemList() != null)
      l.addAll(qs.getContextItemList());

    Focus focus = qs.getFreeFocus();
    focus.setContextItemList(l);
    qs.pushFocus(focus);
    try
    {
      eval(qs);
      l = qs.getContextItemList();
    }
    finally
    {
      qs.returnFocus(qs.popFocus());
    }
    return toSequence(qs, l);
  }

  /**
   * A new sequence holding the items of l.
   */
  static OXMLSequence toSequence(QueryState qs, OXMLItemList l)
  {
    OXMLSequence s = qs.createSequence();
    for (int i = 0; i < l.getLength(); i++)
    {
      OXMLItem item = qs.createItem();
      item.copyItem(l.getItem(qs, i));
      s.appendItem(item);
    }
    return s;
  }

  /**
   * The step as XPath text, with its predicates, for the path handed to the database (XpathExpr
   * puts a slash before each step; xpPushdownRewrite takes only steps with neither a node test
   * nor predicates, toSql takes any).
   */
  public void getStrRep(StringBuffer buf)
  {
    if (anyNode && name == null)
    {
      if (axis == 11)
        buf.append('.');
      else if (axis == 8)
        buf.append("..");
      else
        buf.append(AXES[axis]).append("::node()");
    }
    else
    {
      if (axis == 2)
        buf.append('@');
      else if (axis != 3)
        buf.append(AXES[axis]).append("::");
      if (name == null)
        buf.append('*');
      else
        buf.append(name);
    }
    if (predicateSet != null)
      predicateSet.getStrRep(buf);
  }

  public XMLNode toXML()
  {
    return toXML("PathStep");
  }

  // Dot and DotDot write the same under their own names
  final XMLNode toXML(String tag)
  {
    XMLElement e = (XMLElement) getDoc().createElement(tag);
    e.setAttribute("axis", AXES[axis]);
    if (name != null)
      e.setAttribute("name", name);
    if (nameSpace != null)
      e.setAttribute("namespace", nameSpace);
    if (anyNode)
      e.setAttribute("anyNode", "true");
    if (nodeType != 0)
      e.setAttribute("nodeType", String.valueOf(nodeType));
    if (hasNodeTest)
      e.setAttribute("hasNodeTest", "true");
    e.setAttribute("reorder", reorder ? "true" : "false");
    if (predicateSet != null)
      e.appendChild(predicateSet.toXML());
    return e;
  }

  /**
   * Restores what toXML writes. The sequence type of an element(), attribute() or
   * document-node() test has no XML form and is not restored.
   */
  public ConvertXML fromXML(XMLElement e)
  {
    String s = e.getAttribute("axis");
    for (int i = 0; i < AXES.length; i++)
      if (AXES[i].equals(s))
        axis = i;
    if (e.hasAttribute("name"))
      name = e.getAttribute("name");
    if (e.hasAttribute("namespace"))
      nameSpace = e.getAttribute("namespace");
    if (e.getAttribute("anyNode").equals("true"))
      anyNode = true;
    if (e.hasAttribute("nodeType"))
      nodeType = Integer.parseInt(e.getAttribute("nodeType"));
    if (e.getAttribute("hasNodeTest").equals("true"))
      hasNodeTest = true;
    if (e.getAttribute("reorder").equals("false"))
      reorder = false;
    for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof XMLElement)
        predicateSet = (PredicateSet) Expr.CreateFromXML((XMLElement) c);
    return this;
  }
}
