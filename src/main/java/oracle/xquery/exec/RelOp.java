/*
 * Implements a binary comparison node. Its only state is the operator code in type, and the two
 * operands are kids[0] and kids[1]. toXML, getStrRep and fromXML turn that code to text and back
 * through XQueryUtils. toSql emits the comparison as SQL-generation events. Evaluate computes the
 * result directly: it atomizes both operands to single items, converts untyped values to string
 * and compares them into one boolean item.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.parser.XQXGen;

public class RelOp extends Expr {

  // Relational Operator

  private int type; // type of operator (enumerated)
       
  public XMLNode toXML() {
    XMLElement el = (XMLElement) getDoc().createElement("RelOp");
    el.setAttribute("type",XQueryUtils.typeToString(type,true));
    toXMLKids(el);
    return el;
  }    

  public void getStrRep(StringBuffer str) {
   toKidsStrRep(str, XQueryUtils.typeToString(type,true));
  }
  
  public void toSql(XQXGen xmlgen) {
     // When both operands have the node datatype, the operands are wrapped in an XMLRelop function
     // call, and the outer infix function compares that call with the constant emitted by
     // ConstantExpr.toSql(xmlgen, 0). Otherwise each operand is emitted as a scalar directly under
     // the infix function.
     int leftType = kids[0].getDatatype();
     int rightType = kids[1].getDatatype();
     xmlgen.startElement("function", XQXGen.createAttrs("name", XQueryUtils.typeToString(type,true),
                                                        "infix", "true"));
     // both operands are XMLType
     if (leftType == OXMLItem.NODE  &&
         rightType == OXMLItem.NODE ) {
        xmlgen.startElement("function", XQXGen.createAttrs("name", "XMLRelop"));
        toSqlDefault(xmlgen);
        xmlgen.endElement("function");
        ConstantExpr.toSql(xmlgen, 0);
     }
     else {
       kids[0].toSqlScalar(xmlgen);
       kids[1].toSqlScalar(xmlgen);
     }
     // Closes the outer infix function opened before the branch, so both paths leave the generator
     // balanced.
     xmlgen.endElement("function");
  }
  
  /**
   * Emits the operator with its children in default form, without the scalar or XMLRelop handling
   * that toSql applies.
   */
  public void toSql_LATER(XQXGen xmlgen) {
     xmlgen.startElement("function", XQXGen.createAttrs("name", XQueryUtils.typeToString(type,true),
                                                        "infix", "true"));
     toSqlDefault(xmlgen);
     xmlgen.endElement("function");
   }   
  
  /**
   * Returns a fixed code whatever the operator or the operand types are.
   */
  public int getDatatype() {
    return OXMLItem.BOOLEAN;
  }

  /**
   * Restores the operator from the type attribute written by toXML, then rebuilds the children. It
   * returns this so the caller receives the filled node.
   */
  public ConvertXML fromXML(XMLElement el) {
    type = XQueryUtils.typeFromString(el.getAttribute("type"));
    fromXMLKids(el);
    return this;
  }

  public RelOp(int type, Expr left, Expr right) {
    super(left, right);
    this.type = type;
  }

  public RelOp() {}

  /**
   * Both operands are evaluated and atomized before either is reduced to one item. Untyped items
   * are converted to string in place, so two untyped values reach compareValue as strings.
   */
  public OXMLSequence Evaluate(QueryState qryState) {
     OXMLItem itemresult = qryState.createItem();
     OXMLSequence xqsleft = kids[0].Evaluate(qryState);
     OXMLSequence xqaleft = xqsleft.atomize();
     OXMLSequence xqsright = kids[1].Evaluate(qryState); 
     OXMLSequence xqaright = xqsright.atomize();

     OXMLItem left = XQueryUtils.getSingleItem(xqaleft );
     OXMLItem right = XQueryUtils.getSingleItem(xqaright );

     if (left.matchesType(OXMLSequenceType.TUNTYPED)) {
       XQueryUtils.convert(left, OXMLSequenceType.TSTRING);
     }

     if (right.matchesType(OXMLSequenceType.TUNTYPED)) {
       XQueryUtils.convert(right, OXMLSequenceType.TSTRING);
     }

     XQueryUtils.compareValue(left, right, type, itemresult);

     // After compareValue has written into itemresult, the four intermediate sequences are handed
     // back to qryState; only the new sequence wrapping itemresult escapes.
     qryState.returnSequence(xqsleft );
     qryState.returnSequence(xqsright);
     qryState.returnSequence(xqaleft );
     qryState.returnSequence(xqaright);

     OXMLSequence xqresult = qryState.createSequence(itemresult);
     // Marks the single result item's sequence as boolean, regardless of which operator ran.
     xqresult.setKnownType(OXMLSequenceType.TBOOLEAN);
     return xqresult;
  }
}
