package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

/**
 * The predicates [p1][p2]... of a step or a filter expression; the predicate expressions are the
 * kids, applied in order. For each item, a predicate whose value is a single number selects the
 * item when the number equals the item's position; any other value selects it by its effective
 * boolean value.
 */
public class PredicateSet extends Expr
{
  private boolean optimized;

  public PredicateSet()
  {
  }

  public void addPredicate(Predicate p)
  {
    int n = (kids == null) ? 0 : kids.length;
    Expr[] k = new Expr[n + 1];
    if (n > 0)
      System.arraycopy(kids, 0, k, 0, n);
    k[n] = p.getExpr();
    setup(k);
  }

  /**
   * The highest position the first predicate can select, when it is a position test such as [2],
   * [position() < 3] or [position() = 2 and position() < 5]; 0 when it is none. A step can stop
   * collecting nodes after that many.
   */
  public int getPositionTest()
  {
    if (kids == null)
      return 0;
    Expr p = kids[0];
    if (p instanceof ConstantExpr && p.getDatatype() == OXMLItem.INTEGER)
      return ((ConstantExpr) p).getIntValue();
    if (p instanceof GeneralComparison)
      return ((GeneralComparison) p).getPositionTest();
    if (p instanceof LogicalOp)
      return ((LogicalOp) p).getPositionTest();
    if (p instanceof ExprSequence)
      return ((ExprSequence) p).getPositionTest();
    return 0;
  }

  /**
   * Keeps in list, in place, the items every predicate selects. Each predicate is evaluated with
   * a focus of its own: the item as context item (and as a one-item context list), its position
   * and the number of items the predicate is applied to.
   */
  public void filter(OXMLItemList list, QueryState qs)
  {
    if (kids == null)
      return;
    // The steps of a path are not reached by the tree's optimize, so the predicates are
    // optimized here, once, before their first use.
    if (!optimized)
    {
      optimize(null);
      optimized = true;
    }
    OXMLItemList in = new OXMLItemList();
    Focus focus = qs.getFreeFocus();
    qs.pushFocus(focus);
    try
    {
      for (int p = 0; p < kids.length && list.getLength() > 0; p++)
      {
        in.reset();
        in.addAll(list);
        list.reset();
        int size = in.getLength();
        for (int i = 0; i < size; i++)
        {
          OXMLItem item = in.getItem(qs, i);
          OXMLItemList one = new OXMLItemList();
          one.addItem(item);
          focus.setContextItem(item);
          focus.setContextItemList(one);
          focus.setContextPosition(i + 1);
          focus.setContextSize(size);

          OXMLSequence s = kids[p].Evaluate(qs);
          boolean keep;
          if (s.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
            keep = s.next() && s.getItem().getDouble() == (i + 1);
          else
            keep = s.getEffectiveBooleanValue();
          qs.returnSequence(s);
          if (keep)
            list.addItem(item);
        }
      }
    }
    finally
    {
      qs.returnFocus(qs.popFocus());
    }
  }

  /**
   * Predicates have no value of their own; they are applied through filter.
   */
  public OXMLSequence Evaluate(QueryState qs)
  {
    throw new XQException(qs.getMesg().getMessage1("XQE-0001", "PredicateSet.Evaluate"));
  }

  /** The predicates as XPath text, [p1][p2]... */
  public void getStrRep(StringBuffer buf)
  {
    for (int i = 0; kids != null && i < kids.length; i++)
    {
      buf.append('[');
      kids[i].getStrRep(buf);
      buf.append(']');
    }
  }

  public XMLNode toXML()
  {
    XMLElement e = (XMLElement) getDoc().createElement("PredicateSet");
    toXMLKids(e);
    return e;
  }
}
