/*
 * Evaluates the XQuery node comparisons <<, >>, precedes, follows, is and isnot on one node from
 * each operand, giving a single boolean or an empty sequence. The operator is held as an int code
 * from OrderComparisonTypes. That class also maps the code to and from the text used by toXML,
 * fromXML, getStrRep and toSql, so the constants must line up with its strings array. Evaluation
 * folds the six operators into three comparison kinds passed to the item's compareNodes, and isnot
 * negates the is result.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;
import oracle.xquery.parser.XQXGen;

public
class OrderComparison extends Expr {
  /**
   * Operator code, one of the OrderComparisonTypes constants, set by the constructor or by
   * fromXML.
   */
  private int type;

  public static
  class OrderComparisonTypes {
    public final static int LTLT = 1;
    public final static int GTGT = 2;
    public final static int PRECEDES = 3;
    public final static int FOLLOWS = 4;
    public final static int IS = 5;
    public final static int ISNOT = 6;
    
    /**
     * Indexed by code minus one, so the constants must stay consecutive from 1 in this same order.
     */
    final static String[] strings = { "<<", ">>", "precedes", "follows",
                               "is", "isnot" };
    
    /**
     * Example: FOLLOWS is 4, so strings[3] gives "follows"; a code outside 1 to 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static String toString(int typeval) {
      return strings[typeval - 1];
    }
    
    /**
     * Inverse of toString: the array position is shifted up by one, so "is" at index 4 gives IS,
     * which is 5.
     */
    public final static int fromString(String str) {
      return (Utils.indexOf(strings, str) + 1);
    }
  }
  
  /**
   * Operands a and b are handed to Expr and are read back as kids[0] and kids[1].
   */
  public OrderComparison(int typeval, Expr a, Expr b) {
    super(a, b);
    this.type = typeval;
  }
  
  /**
   * Leaves type at its default until fromXML fills it.
   */
  public OrderComparison() {
  } // Empty Constructor
  
  public OXMLSequence Evaluate(QueryState context) {
    int kind = -1;
    OXMLSequence ans;
    // Both operands are evaluated before either is checked, so the right side is evaluated even
    // when the left turns out empty.
    OXMLSequence A = kids[0].Evaluate(context);
    OXMLSequence B = kids[1].Evaluate(context);
    // An empty operand makes the result the empty sequence, not false.
    if (A.next() == false)
      return context.createSequence();
    if (B.next() == false)
      return context.createSequence();
    OXMLItem a = A.getItem();
    OXMLItem b = B.getItem();
    
    //Throw Exception if there is more than one item
    if (A.next() == true) {
      throw new XQException(context.getMesg().getMessage0("XP0006"));
    }
    if (B.next() == true) {
      throw new XQException(context.getMesg().getMessage0("XP0006"));
    }

    // both operands must be nodes
    if (a.getPrimitiveType() != OXMLItem.NODE
        || b.getPrimitiveType() != OXMLItem.NODE) {
      throw new XQException(context.getMesg().getMessage0("XP0006"));
    }
    // LTLT and PRECEDES share one kind code, GTGT and FOLLOWS another, and IS and ISNOT a third;
    // the codes go straight to compareNodes, and kind stays -1 for any other type.
    switch (type) {
      case OrderComparisonTypes.LTLT:
      case OrderComparisonTypes.PRECEDES:
        kind = 222;
        break;
      case OrderComparisonTypes.GTGT:
      case OrderComparisonTypes.FOLLOWS:
        kind = 223;
        break;
      case OrderComparisonTypes.IS:
      case OrderComparisonTypes.ISNOT:
        kind = 208;
        break;
    }
    // compareNodes writes its boolean result into this fresh item from the state's pool.
    OXMLItem bo = context.createItem();
    a.compareNodes(b, kind, bo);
    // isnot reuses the is comparison and flips its boolean, so the two always give opposite
    // answers for the same pair of nodes.
    if (type == OrderComparisonTypes.ISNOT)
      bo.setBoolean(OXMLSequenceType.TBOOLEAN, !bo.getBoolean());
    ans = context.createSequence(bo);
    // Records the result's static type as boolean.
    ans.setKnownType(OXMLSequenceType.TBOOLEAN);
    return ans;
  }

  public int getDatatype() {
    return OXMLItem.BOOLEAN;
  }
  
  public XMLNode toXML() {
    XMLElement n = (XMLElement) getDoc().createElement("OrderComp");
    n.setAttribute("type", OrderComparisonTypes.toString(type));
    toXMLKids(n);
    return n;
  }
  
  public ConvertXML fromXML(XMLElement n) {
    type = OrderComparisonTypes.fromString(n.getAttribute("type"));
    fromXMLKids(n);
    return this;
  }
  
  public void getStrRep(StringBuffer sb) {
    toKidsStrRep(sb, OrderComparisonTypes.toString(type));
  }

  /**
   * When both operands are statically nodes, they are wrapped in an XMLRelop function followed by
   * the constant 0 as the operator's second argument; otherwise each operand is written in its
   * scalar SQL form.
   */
  public void toSql(XQXGen gen) {
    int lt = kids[0].getDatatype();
    int rt = kids[1].getDatatype();
    gen.startElement("function", XQXGen.createAttrs(
                     "name", OrderComparisonTypes.toString(type),
                     "infix", "true"));

    if (lt == OXMLItem.NODE && rt == OXMLItem.NODE) {
      gen.startElement("function", XQXGen.createAttrs("name", "XMLRelop"));
      toSqlDefault(gen);
      gen.endElement("function");
      ConstantExpr.toSql(gen, 0);
    } else {
      kids[0].toSqlScalar(gen);
      kids[1].toSqlScalar(gen);
    }
    
    gen.endElement("function");
  }

  /**
   * Writes the operator over the default SQL form of the operands, without the node-type branch
   * that toSql makes.
   */
  public void toSql_LATER(XQXGen gen) {
    gen.startElement("function", XQXGen.createAttrs(
                     "name", OrderComparisonTypes.toString(type),
                     "infix", "true"));
    toSqlDefault(gen);
    gen.endElement("function");
  }
}
