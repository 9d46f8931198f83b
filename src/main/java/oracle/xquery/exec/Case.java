/*
 * Conditional expression whose children are the condition, the then-branch and an optional
 * else-branch. findBranch evaluates the condition once and picks the child index, which both
 * Evaluate and getIterator use.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;
import oracle.xquery.parser.XQXGen;

public class Case extends Expr
{

  public Case(Expr cond, Expr e1, Expr e2)
  {
    // Two children when there is no else-branch, three otherwise.
    Expr es[] = new Expr[(e2 == null) ? 2 : 3];
    es[0] = cond;
    es[1] = e1;
    if (e2 != null)
      es[2] = e2;
    setup(es);
  }
  
  public Case()
  {
  }

  public void toSql(XQXGen gen)
  {
    gen.startElement("case", null);
    for (int i = 0; i + 1 < kids.length; i += 2)
    {
      gen.startElement("when", null);
      kids[i].toSql(gen);
      gen.endElement("when");
       
      gen.startElement("then", null);
      kids[i + 1].toSql(gen);
      gen.endElement("then");
    }
    if (kids.length % 2 == 1)
    {
      gen.startElement("else", null);
      kids[kids.length - 1].toSql(gen);
      gen.endElement("else");
    }
    gen.endElement("case");
  }

  public  int getDatatype()
  {
    int type = 0;
    int i;
    for (i = 1; i < kids.length; i+= 2)
       type = XQueryUtils.getGeneralizedType(type, kids[i].getDatatype());
    if (kids.length % 2 == 1)
       type = XQueryUtils.getGeneralizedType(type, kids[kids.length - 1].getDatatype());
    return type;
  }

  public XMLNode toXML()
  {
    XMLElement el = (XMLElement) Expr.getDoc().createElement("Case");
    toXMLKids(el);
    return el;
  }

  private int findBranch(QueryState qs)
  {
    // Returns 1 when the condition's effective boolean value is true. When it is false, returns 2
    // if an else-branch exists and -1 if not. Any other child count raises XQE-0001. The condition
    // sequence goes back to qs before returning.
    OXMLSequence s0 = kids[0].Evaluate(qs);
    int i = -1;
    if (s0.getEffectiveBooleanValue())
        i = 1;
    else if (kids.length == 2)
        i = -1;
    else if (kids.length == 3)
      i = 2;
    else
      throw new XQException(qs.getMesg().getMessage1("XQE-0001", "Case-findBranch"));



    qs.returnSequence(s0);
    return i;
  }

  public OXMLSequence Evaluate(QueryState qs)
  {
    int i = findBranch(qs);
    
    OXMLSequence res = null;
    // When no branch is selected, the result is an empty sequence.
    if (i == -1)
      res = qs.createSequence();
    else
        res = kids[i].Evaluate(qs);
    return res;
  }

  public ExprResultIterator getIterator(QueryState qs)
  {
    int i = findBranch(qs);    
    ExprResultIterator res = null;
    // Returns null instead of an empty iterator when no branch applies, so callers must check for
    // it.
    if (i == -1)
      res = null;
    else
       res = kids[i].getIterator(qs);
    return res;
  }

}
