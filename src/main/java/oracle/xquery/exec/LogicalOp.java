/*
 * Models the and, or and not operators of an expression tree. Instances are written to XML and
 * rebuilt from it through a "type" attribute holding the upper-case name, plus the child
 * expressions. They are emitted to the SQL generator as function elements. Evaluate reads each
 * child's effective boolean value, stopping early for and/or, and wraps the outcome in a single
 * boolean item. getPositionTest lets a caller pull a position() value out of an and of two general
 * comparisons.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.parser.XQXGen;

public class LogicalOp extends Expr
{

 /**
  * Type codes start at 1, so every lookup subtracts one to index the name arrays; strings and
  * xpath_strs must stay in the same order as the codes.
  */
 public static class LogicalOpTypes {
    public final static int AND  = 1;
    public final static int OR   = 2;
    public final static int NOT  = 3;
    
    public final static String[] strings = {
                 "AND", "OR", "NOT" };
    
    public final static String[] xpath_strs = {
                 "and", "or", "not" };

    
    public final static String toXPathStr(int type) {
      return xpath_strs[type-1];
    }

    public final static String toString(int type) {
      return strings[type-1];
    }
    
    public final static int fromString(String value_str) {
      // Adds one to the index found for the name, inverting the type-1 offset used by toString, so
      // the "type" attribute written by toXML maps back in fromXML.
      return Utils.indexOf(strings, value_str) + 1;
    }
  }
  
   public XMLNode
  toXML()
  {
    XMLElement doc = (XMLElement) getDoc().createElement("LogicalOp");
    doc.setAttribute("type", LogicalOpTypes.toString(type));
    toXMLKids(doc);
    return doc;
  }
  
  public void
  getStrRep(StringBuffer sb)
  {
    super.toKidsStrRep(sb, LogicalOpTypes.toXPathStr(type));
  }
  
   public void
  toSql(XQXGen sqlgen)
  {
    // not takes only its first child in a plain function element; and/or become an infix function
    // named by the upper-case string, with every child emitted in turn.
    if (type == LogicalOpTypes.NOT) {
      sqlgen.startElement("function", 
        XQXGen.createAttrs("name", "not"));
      kids[0].toSql(sqlgen);
      sqlgen.endElement("function");
    }
    else {
      sqlgen.startElement("function", 
        XQXGen.createAttrs("name", LogicalOpTypes.toString(type), "infix", "true"));
      super.toSqlDefault(sqlgen);
      sqlgen.endElement("function");
    }
  }
  
  // the result of a logical operation is always a boolean
  public int
  getDatatype()
  {
    return OXMLItem.BOOLEAN;
  }

  public ConvertXML
  fromXML(XMLElement doc)
  {
    type = LogicalOpTypes.fromString(doc.getAttribute("type"));
    fromXMLKids(doc);
    return (this);
  }  
  
  //////////////////////////////////////////////////////////////////////////////
  //
  // logical and internal stuff below
  //
  //////////////////////////////////////////////////////////////////////////////
  private int        type;
  
  public LogicalOp(int type, Expr[] kids)
  {
    super(kids);
    this.type = type;
  }
  
  public LogicalOp(int type, Expr kid)
  {
    super(kid);
    this.type = type;
  }
  
  public LogicalOp(int type, Expr kid1, Expr kid2)
  {
    super(kid1, kid2);
    this.type = type;
  }
  
  // only used when restoring from XML ... see LogicalOp.fromXML
  public LogicalOp(){
  }
  
   public OXMLSequence
  Evaluate(QueryState qstate)
  {
    // b starts true, which is the answer for and when no child is false, including an and with no
    // children; or resets it to false, so an or with no children yields false.
    boolean b = true;
    OXMLSequence seq;
    
    switch (type)
    {
      case LogicalOpTypes.OR:
      {
        b = false;
        for(int i = 0; i < kids.length; i++) 
        {
          seq = kids[i].Evaluate(qstate);
          boolean ebval = seq.getEffectiveBooleanValue();
          // Each sequence goes back to the query state as soon as its boolean is read, before any
          // break, so no child result is kept.
          qstate.returnSequence(seq);
          // For or(false(), true(), X) the loop stops at the second child and X is never
          // evaluated.
          if (ebval) 
          {
            b = true;
            break;
          }
        }
        break;
      }
        
      case LogicalOpTypes.AND:
      {
        for(int i = 0; i < kids.length; i++) 
        {
          seq = kids[i].Evaluate(qstate);
          boolean ebval = seq.getEffectiveBooleanValue();
          qstate.returnSequence(seq);
          if (!ebval) 
          {
            b = false;
            break;
          }
        }
        break;
      }
        
      case LogicalOpTypes.NOT:
      {
        seq = kids[0].Evaluate(qstate);
        boolean ebval = seq.getEffectiveBooleanValue();
        qstate.returnSequence(seq);
        b = !ebval;
        break;
      }
    }

    OXMLItem item = qstate.createItem();
    item.setBoolean(OXMLSequenceType.TBOOLEAN, b);
    return qstate.createSequence(item);
  }
  
  /**
   * Determine if this filter contains a position() predicate and return it's computed
   * value.
   *
   * (double check this ...)
   * Note that the position predicate value may only occur in a filter clause belonging
   * Scan NodeSource's
   */
   public int
  getPositionTest()
  {
    // what happens with a:b[1][2] ???
    //         ==> results in 2 predicates on step
    //   and 2 filters: one on step and the other on descendent-of-self
    Expr f1=null, f2=null;
    // Only the first two children are examined; anything other than an and, or fewer than two
    // children, yields 0.
    if (kids != null && kids.length >= 2)
    {
      f1 = kids[0];
      f2 = kids[1];
    }
    else
      return(0);
    if (type == LogicalOpTypes.AND)
    {
      if (f1 instanceof GeneralComparison && f2 instanceof GeneralComparison)
      {
        int rslt1 = ((GeneralComparison) f1).getPositionTest();
        int rslt2 = ((GeneralComparison) f2).getPositionTest();
        // With both tests nonzero the smaller is returned: rslt1 = 3, rslt2 = 2 returns 2 here,
        // while rslt1 = 2, rslt2 = 5 fails this check and returns 2 below.
        if (rslt1 == 0 || rslt2 <= rslt1)
          return(rslt2);
        if (rslt2 == 0 || rslt1 <= rslt2)
          return(rslt1);
      }
    }

    return 0;
  }
  

}
