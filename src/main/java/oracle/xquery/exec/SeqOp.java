/*
 * Evaluates the XQuery union, intersect and except operators over the two node sequences produced
 * by the first two kids. Evaluate runs both kids, then hands both results to one helper chosen by
 * type. Each helper loads nodes into TreeMaps ordered by document position, which drops duplicate
 * nodes and sorts them in one step. The helper appends the map's keys to the result and returns a
 * count, from which Evaluate sets the sequence's known type. Any non-node item raises XP0006. The
 * same type code also picks the name used in the XML plan form, the string form and the generated
 * SQL.
 */
package oracle.xquery.exec;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;
import oracle.xquery.parser.XQXGen;

/**
 * SeqOp - represents the union, intersect and except operations on sequences (e.g. /a/b | /a/c)
 */

public class SeqOp extends Expr
{
  /**
   * The operator codes double as indexes into types, so their values must stay in step with that
   * array's order.
   */
  public static final int OP_UNION = 0;
  public static final int OP_INTERSECT = 1;
  public static final int OP_EXCEPT = 2;

  /**
   * These names are written to the plan's "type" attribute, the string form and the SQL function
   * name; fromXML maps a name back to its index here.
   */
  static final String[] types = {"union", "intersect", "except"};

  private int type;

  public XMLNode
  toXML()
  {
    XMLElement node = (XMLElement)Expr.getDoc().createElement("SeqOp");

    node.setAttribute("type", types[type]);

    toXMLKids(node);
    return node;
  }

  public ConvertXML
  fromXML(XMLElement e)
  {
    // toXML writes the type; read it back
    type = java.util.Arrays.asList(types).indexOf(e.getAttribute("type"));
    return super.fromXML(e);
  }

  public void
  getStrRep(StringBuffer strbuf)
  {
    toKidsStrRep(strbuf, types[type]);
  }

  public void
  toSql(XQXGen gen)
  {
    gen.startElement("function", XQXGen.createAttrs("builtin", "true", "infix", "true", "name", types[type]));
    toSqlDefault(gen);
    gen.endElement("function");
  }

  public
  SeqOp(int type, Expr e1, Expr e2)
  {
    // Evaluate reads only kids[0] and kids[1], whichever constructor built the node.
    super(e1, e2);
    this.type = type;
  }

  public
  SeqOp(int type, Expr [] kids)
  {
    super(kids);
    this.type = type;
  }
  
  public
  SeqOp()
  {
    super();
  }

  public OXMLSequence
  Evaluate(QueryState qryState)
  {
    OXMLSequence result = qryState.createSequence();
    // Both operands are evaluated in full before the operator is applied, even when one of them
    // turns out empty.
    OXMLSequence left = kids[0].Evaluate(qryState);
    OXMLSequence right = kids[1].Evaluate(qryState);
    int new_size = 0;

    switch (type)
    {
      case OP_UNION:
        new_size = union(left, right, result, qryState);
        break;
      
      case OP_INTERSECT:
        new_size = intersect(left, right, result, qryState);
        break;
  
      case OP_EXCEPT:
        new_size = except(left, right, result, qryState);
        break;
    }

    // The count picks the static type: for example, a union yielding 3 nodes is marked
    // NODE_ONE_OR_MORE, and one yielding 0 is marked EMPTY_SEQUENCE.
    switch (new_size)
    {
    case 0:
      result.setKnownType(OXMLSequenceType.EMPTY_SEQUENCE);
      break;
    case 1:
      result.setKnownType(OXMLSequenceType.NODE_ONE);
      break;
    default:
      result.setKnownType(OXMLSequenceType.NODE_ONE_OR_MORE);
      break;
    }

    return result;
  }
  
  private int
  union(OXMLSequence left, OXMLSequence right, OXMLSequence result, QueryState qryState)
  {
    // Keys compare by document order, so a node found in both operands becomes one entry, and
    // iteration yields document order; for example, left (b, a) and right (c, a) give a, b, c.
    TreeMap treeMap = new TreeMap(new DocumentOrderComparator());
  
    while (left.next())
    {
      OXMLItem item = left.getItem();
  
      if (FNUtil.isNode(item)) {
        treeMap.put(item, item);
      } else {
        throw new XQException(qryState.getMesg().getMessage0("XP0006"));
      }
    }
  
    while (right.next())
    {
      OXMLItem item = right.getItem();
  
      if (!FNUtil.isNode(item))
        throw new XQException(qryState.getMesg().getMessage0("XP0006"));

      treeMap.put(item, item);
    }

    int new_size = 0;
    Set key_set = treeMap.keySet();
    Iterator iter = key_set.iterator();
  
    // The returned count equals the number of items appended, which Evaluate uses to type the
    // result.
    while (iter.hasNext())
    {
      Object key = iter.next();
      result.appendItem((OXMLItem)key);
      new_size++;
    }

    return new_size;
  }
  
  class SameNodeComparator implements Comparator
  {
    public int
    compare(Object a, Object b)
    {
      if (((OXMLItem)a).getNode().isSameNode(((OXMLItem)b).getNode()))
        return 0;
      else
        return 1;
    }
  }

  class DocumentOrderComparator implements Comparator
  {
    public int
    compare(Object a, Object b)
    {
      // A result of 0 means the same node, which is how the TreeMaps below merge duplicates.
      return XQueryUtils.compareNodeOrder(((OXMLItem)a).getNode(), ((OXMLItem)b).getNode());
    }
  }

  private int
  intersect(OXMLSequence left, OXMLSequence right, OXMLSequence result, QueryState qryState)
  {
    int new_size = 0;

    // If either side is empty, the result is empty. These next() calls also move each sequence
    // onto its first item, which is why the loops below are do-while.
    if (left.next() && right.next())
    {
      TreeMap treeMap_l = new TreeMap(new DocumentOrderComparator());
      TreeMap treeMap_r = new TreeMap(new DocumentOrderComparator());
  
      do {
        OXMLItem item = left.getItem();

        if (FNUtil.isNode(item)) 
          treeMap_l.put(item, item);
        else 
          throw new XQException(qryState.getMesg().getMessage0("XP0006"));
      } while (left.next());
  
      do {
        OXMLItem item = right.getItem();

        if (!FNUtil.isNode(item))
          throw new XQException(qryState.getMesg().getMessage0("XP0006"));

        // Only right-side nodes also present on the left are kept; for example, left (a, b)
        // intersect right (b, c) gives b.
        if (treeMap_l.containsKey(item))
          treeMap_r.put(item, item);
      } while (right.next());
  
      Set key_set = treeMap_r.keySet();
      Iterator iter = key_set.iterator();

      while (iter.hasNext())
      {
        Object key = iter.next();
        result.appendItem((OXMLItem)key);
        new_size++;
      }
    }
    
    return new_size;
  }
  
  private int
  except(OXMLSequence left, OXMLSequence right, OXMLSequence result, QueryState qryState)
  {
    int new_size = 0;

    // An empty left side gives an empty result without reading the right side.
    if (!left.next())
      return new_size;
  
    TreeMap treeMap_r = new TreeMap(new DocumentOrderComparator());
    TreeMap treeMap_l = new TreeMap(new DocumentOrderComparator());
  
    // treeMap_r holds the right operand's nodes, and treeMap_l collects the left nodes not among
    // them.
    while (right.next())
    {
      OXMLItem item = right.getItem();

      if (FNUtil.isNode(item))
        treeMap_r.put(item, item);
      else
        throw new XQException(qryState.getMesg().getMessage0("XP0006"));
    }
  
    do {
      OXMLItem item = left.getItem();

      if (!FNUtil.isNode(item))
        throw new XQException(qryState.getMesg().getMessage0("XP0006"));

      // Left nodes found on the right are dropped; for example, left (a, b, c) except right (b)
      // gives a, c.
      if (!treeMap_r.containsKey(item))
        treeMap_l.put(item, item);
    } while (left.next());
  
    Set key_set = treeMap_l.keySet();
    Iterator iter = key_set.iterator();

    while (iter.hasNext())
    {
      Object key = iter.next();
      result.appendItem((OXMLItem)key);
      new_size++;
    }
    
    return new_size;
  }
}
