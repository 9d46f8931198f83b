package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

/**
 * The context item "." . As a path step it is self::node(), whose context items must all be nodes
 * (XP0019); as an expression, for example the lead of "./a" or in a predicate, it is the context
 * item, of any kind.
 */
public class Dot extends PathStep
{
  public Dot()
  {
    super(11, null, null, null);
    setAnyNode(true);
  }

  public void eval(QueryState qs)
  {
    OXMLItemList l = qs.getContextItemList();
    for (int j = 0; j < l.getLength(); j++)
      if (l.getItem(qs, j).getPrimitiveType() != OXMLItem.NODE)
        throw new XQException(XQMesg.getInstance().getMessage0("XP0019"));
    super.eval(qs);
  }

  /**
   * The context item; when there is none, the items of the context item list.
   */
  public OXMLSequence Evaluate(QueryState qs)
  {
    OXMLItem ci = qs.getContextItem();
    if (ci == null)
    {
      OXMLItemList l = qs.getContextItemList();
      if (l == null)
        return qs.createSequence();
      return toSequence(qs, l);
    }
    OXMLItem item = qs.createItem();
    item.copyItem(ci);
    return qs.createSequence(item);
  }

  public XMLNode toXML()
  {
    return toXML("Dot");
  }
}
