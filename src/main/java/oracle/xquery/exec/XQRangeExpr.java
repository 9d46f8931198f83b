package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;

/**
 * The range expression "kids[0] to kids[1]": the integers from the first to the second, empty
 * when either operand is empty or the first is greater. Each operand is atomized and must be at
 * most one integer (an untyped value is converted), else XP0006.
 */
public class XQRangeExpr extends Expr
{
  public XQRangeExpr(Expr from, Expr to)
  {
    super(from, to);
  }

  public XQRangeExpr()
  {
  }

  public OXMLSequence Evaluate(QueryState qs)
  {
    OXMLItem from = getBound(qs, kids[0]);
    OXMLItem to = getBound(qs, kids[1]);
    OXMLSequence res = qs.createSequence();
    if (from == null || to == null)
      return res;
    long last = to.getInt();
    for (long i = from.getInt(); i <= last; i++)
    {
      OXMLItem item = qs.createItem();
      item.setInt(OXMLSequenceType.TINTEGER, (int) i);
      res.appendItem(item);
    }
    return res;
  }

  private OXMLItem getBound(QueryState qs, Expr e)
  {
    OXMLSequence s = e.Evaluate(qs).atomize();
    if (!s.next())
      return null;
    OXMLItem item = s.getItem();
    if (s.next())
      throw new XQException(qs.getMesg().getMessage0("XP0006"));
    if (FNUtil.isUntypedAtomic(item))
      XQueryUtils.convert(item, OXMLSequenceType.TINTEGER);
    else if (!item.matchesType(OXMLSequenceType.TINTEGER))
      throw new XQException(qs.getMesg().getMessage0("XP0006"));
    return item;
  }

  public int getDatatype()
  {
    return OXMLItem.INTEGER;
  }

  public XMLNode toXML()
  {
    XMLElement e = (XMLElement) getDoc().createElement("XQRangeExpr");
    toXMLKids(e);
    return e;
  }
}
