package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

/**
 * The expressions on sequence types. type 1 "kids[0] instance of seqType", 2 "cast as", 3
 * "castable as", 4 "treat as", 5 typeswitch. The kids of a typeswitch are the operand, then a
 * (Variable, return expression) pair for each case, the Variable carrying the case's type, then
 * the default clause: its return expression alone, or its untyped Variable and the expression.
 */
public class TypeOp extends Expr
{
  private static final String[] TYPES = { "", "instance-of", "cast", "castable", "treat",
    "typeswitch" };

  private byte type;
  private OXMLSequenceType seqType;

  public TypeOp(byte type, Expr expr, OXMLSequenceType seqType)
  {
    super(expr);
    this.type = type;
    this.seqType = seqType;
  }

  public TypeOp(byte type, Expr[] exprs)
  {
    super(exprs);
    this.type = type;
  }

  public TypeOp()
  {
  }

  public OXMLSequence Evaluate(QueryState qs)
  {
    OXMLSequence s = kids[0].Evaluate(qs);
    switch (type)
    {
      case 1:
        return booleanResult(qs, s.isOfType(seqType));
      case 2:
        return cast(qs, s);
      case 3:
        boolean ok = true;
        try
        {
          cast(qs, s);
        }
        catch (XQException e)
        {
          ok = false;
        }
        return booleanResult(qs, ok);
      case 4:
        if (!s.isOfType(seqType))
          throw new XQException(qs.getMesg().getMessage1("XP0006", "treat as " + seqType));
        s.setKnownType(seqType);
        return s;
      case 5:
        return typeswitch(qs, s);
      default:
        throw new XQException(qs.getMesg().getMessage1("XQE-0001", "TypeOp - unknown operator"));
    }
  }

  private OXMLSequence booleanResult(QueryState qs, boolean b)
  {
    OXMLItem item = qs.createItem();
    item.setBoolean(OXMLSequenceType.TBOOLEAN, b);
    OXMLSequence res = qs.createSequence(item);
    res.setKnownType(OXMLSequenceType.TBOOLEAN);
    return res;
  }

  /**
   * The operand atomized to at most one value and converted to the target type; an empty operand
   * gives the empty sequence when the type allows it (as in "cast as xs:integer?").
   */
  private OXMLSequence cast(QueryState qs, OXMLSequence s)
  {
    OXMLSequence atomized = s.atomize();
    if (!atomized.next())
    {
      if (atomized.isOfType(seqType))
        return qs.createSequence();
      throw new XQException(qs.getMesg().getMessage1("XP0006", "cast as " + seqType));
    }
    OXMLItem value = atomized.getItem();
    if (atomized.next())
      throw new XQException(qs.getMesg().getMessage1("XP0006", "cast as " + seqType));
    OXMLItem item = qs.createItem();
    item.copyItem(value);
    XQueryUtils.convert(item, seqType.getItemType());
    return qs.createSequence(item);
  }

  /**
   * The return expression of the first case whose type the operand matches, else of the default
   * clause, with the clause's variable bound to the operand.
   */
  private OXMLSequence typeswitch(QueryState qs, OXMLSequence s)
  {
    int n = kids.length;
    int dflt = defaultClause();
    for (int i = 1; i < dflt; i += 2)
    {
      Variable v = (Variable) kids[i];
      if (s.isOfType(v.getDefinedType()))
      {
        v.setValue(s, qs);
        return kids[i + 1].Evaluate(qs);
      }
    }
    if (dflt == n - 2)
      ((Variable) kids[dflt]).setValue(s, qs);
    return kids[n - 1].Evaluate(qs);
  }

  /**
   * Where the default clause of a typeswitch starts: it is one expression, or a variable and an
   * expression.
   */
  private int defaultClause()
  {
    int n = kids.length;
    return ((n - 1) % 2 == 1) ? n - 1 : n - 2;
  }

  public int getDatatype()
  {
    if (type == 1 || type == 3)
      return OXMLItem.BOOLEAN;
    return super.getDatatype();
  }

  /**
   * The sequence types are written as their text (seqType), for reading, and as what restores
   * them: the kind of item (empty, item, node with its node kind, atomic with its type code) and
   * the occurrence. Names in node tests (element(a)) and schema types are not restored; a schema
   * type comes back as the built-in type it derives from. A typeswitch writes the types of its
   * cases in CaseType elements, in order.
   */
  public XMLNode toXML()
  {
    XMLElement e = (XMLElement) getDoc().createElement("TypeOp");
    e.setAttribute("type", TYPES[type]);
    if (seqType != null)
      typeToXML(e, seqType);
    toXMLKids(e);
    if (type == 5)
      // the case variables only (kids[1], kids[3], ... before the default clause): a return
      // expression that is a typed variable is no case
      for (int i = 1; i < defaultClause(); i += 2)
        if (kids[i] instanceof Variable && ((Variable) kids[i]).getDefinedType() != null)
        {
          XMLElement c = (XMLElement) getDoc().createElement("CaseType");
          typeToXML(c, ((Variable) kids[i]).getDefinedType());
          e.appendChild(c);
        }
    return e;
  }

  public ConvertXML fromXML(XMLElement e)
  {
    String s = e.getAttribute("type");
    for (int i = 1; i < TYPES.length; i++)
      if (TYPES[i].equals(s))
        type = (byte) i;
    if (e.hasAttribute("seqType"))
      seqType = typeFromXML(e);
    fromXMLKids(e);
    if (type == 5)
    {
      // the CaseType elements give the types of the case variables, the pairs before the default
      int i = 1;
      int dflt = defaultClause();
      for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        if (c instanceof XMLElement && ((XMLElement) c).getTagName().equals("CaseType")
            && i < dflt)
        {
          ((Variable) kids[i]).userSpecifiedType = typeFromXML((XMLElement) c);
          i += 2;
        }
    }
    return this;
  }

  private static void typeToXML(XMLElement e, OXMLSequenceType t)
  {
    e.setAttribute("seqType", t.toString());
    if (t.isEmptySequence())
      e.setAttribute("kind", "empty");
    else if (t.isNode())
    {
      e.setAttribute("kind", "node");
      e.setAttribute("code", String.valueOf(t.getNodeKind()));
    }
    else if (t.isAtomic())
    {
      e.setAttribute("kind", "atomic");
      e.setAttribute("code", String.valueOf(t.getPrimitiveType()));
    }
    else
      e.setAttribute("kind", "item");
    e.setAttribute("occurrence", String.valueOf(t.getOccurrence()));
  }

  private static OXMLSequenceType typeFromXML(XMLElement e)
  {
    String kind = e.getAttribute("kind");
    if (kind.equals("empty"))
      return OXMLSequenceType.EMPTY_SEQUENCE;
    int occurrence = Integer.parseInt(e.getAttribute("occurrence"));
    if (kind.equals("item"))
      return OXMLSequenceType.ITEM_ONE.withOccurrence(occurrence);
    int code = Integer.parseInt(e.getAttribute("code"));
    if (kind.equals("node"))
      return OXMLSequenceType.createNodeType(code, occurrence);
    return OXMLSequenceType.createAtomicType(code, occurrence);
  }
}
