/*
 * Represents an arithmetic operator whose operator code is kept through XML serialization, string
 * display and SQL generation, and is applied at evaluation to the results of the first two
 * children.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;
import oracle.xquery.parser.XQXGen;

public class ArithOp extends Expr
{
  /**
   * Operator constant, mapped to and from its text by XQueryUtils.getOperatorString and
   * getOperatorConstant, so the XML round trip keeps it.
   */
  private int type;

  public XMLNode toXML()
  {
    XMLElement el = (XMLElement) Expr.getDoc().createElement("ArithOp");
    el.setAttribute("type", XQueryUtils.getOperatorString(type));
    toXMLKids(el);
    return el;
  }

  public ConvertXML fromXML(XMLElement el)
  {
    type  = XQueryUtils.getOperatorConstant(el.getAttribute("type"));
    fromXMLKids(el);
    return this;
  }

  public void  getStrRep(StringBuffer resultBuf)
  {
    toKidsStrRep(resultBuf, XQueryUtils.getOperatorString(this.type));
  }

  public  int getDatatype()
  {
     return OXMLItem.DOUBLE;
  }

  public void toSql(XQXGen gen)
  {
        gen.startElement("function", XQXGen.createAttrs("builtin","true","infix","true", "name",XQueryUtils.getOperatorString(type)));
        toSqlDefault(gen);
        gen.endElement("function");
  }


  public  ArithOp(int type, Expr a)
  {
   super(a);
   this.type = type;
  }

  public  ArithOp(int type, Expr a, Expr b)
  {
    super(a,b);
    this.type = type;
  }

  public  ArithOp(int type, Expr[] a)
  {
   super(a);
   this.type = type;
  }

  public ArithOp()
  {
  }

  public OXMLSequence Evaluate(QueryState qs)
  {
    OXMLItem res = qs.createItem();
    // Each operand is evaluated and atomized. An empty operand makes the result empty, and an
    // operand with more than one item raises XP0006. Example: (1,2) + 3 fails, while () + 3 gives
    // ().
    OXMLSequence v1 = kids[0].Evaluate(qs).atomize();
    OXMLSequence v2 = kids[1].Evaluate(qs).atomize();
    if (!v1.next())
    {
       // Even on the empty path, the other operand's sequence is handed back to qs before
       // returning.
       qs.returnSequence(v2);
      return (qs.createSequence());
    }
    if (!v2.next())
    {
      qs.returnSequence(v1);
      return (qs.createSequence());
    }

    OXMLItem item1 = v1.getItem();
    OXMLItem item2 = v2.getItem();
    if (v1.next()) throw new XQException(qs.getMesg().getMessage0("XP0006"));
    if (v2.next()) throw new XQException(qs.getMesg().getMessage0("XP0006"));

/* untyped atomic operands are cast to double */
    if (FNUtil.isUntypedAtomic(item1)) {
	XQueryUtils.convert(item1, OXMLSequenceType.TDOUBLE); }

    if (FNUtil.isUntypedAtomic(item2)) {
	XQueryUtils.convert(item2, OXMLSequenceType.TDOUBLE); }

    // The result is written into res, then both operand sequences go back to qs.
    XQueryUtils.arithmetic(item1,item2,type,res);
    qs.returnSequence(v1);
    qs.returnSequence(v2);
    return (qs.createSequence(res));
  }
}
