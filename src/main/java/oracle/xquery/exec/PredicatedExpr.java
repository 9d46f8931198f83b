package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * A filter expression: a primary expression with predicates, such as $x[1] or (1, 2, 3)[. > 1].
 * kids[0] is the expression and kids[1] its PredicateSet, applied to the whole sequence in its
 * order.
 */
public class PredicatedExpr extends Expr
{
  public PredicatedExpr(Expr expr, PredicateSet predicates)
  {
    super(expr, predicates);
  }

  public PredicatedExpr()
  {
  }

  public OXMLSequence Evaluate(QueryState qs)
  {
    OXMLSequence s = kids[0].Evaluate(qs);
    // a list of its own, so that filtering leaves the evaluated sequence alone
    OXMLItemList l = new OXMLItemList();
    l.addAll(XQueryUtils.getItemList(s));
    ((PredicateSet) kids[1]).filter(l, qs);
    return PathStep.toSequence(qs, l);
  }

  public XMLNode toXML()
  {
    XMLElement e = (XMLElement) getDoc().createElement("PredicatedExpr");
    toXMLKids(e);
    return e;
  }
}
