/*
 * Evaluates a unary plus or minus over one operand: the operand is atomized and may hold at most
 * one item, an untyped atomic item is converted to a double, and a minus sign negates the item
 * before it is wrapped in a new sequence.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;

public class UnaryExpr extends Expr {

   private boolean isNegative;

   /**
    * Constructor
    */

   public UnaryExpr(boolean isNegative, Expr opnd) {
       super(opnd);
       this.isNegative = isNegative;
   }

   /**
    * XSU XML Serialization.
    */

   @Override
   public XMLNode toXML() {
       XMLElement xml = (XMLElement)getDoc().createElement("UnaryExpr");
       // The sign is serialized as the attribute "signe" holding "-" or "+".
       xml.setAttribute("signe",isNegative ? "-":"+");
       toXMLKids(xml);
       return xml;
   }

   public ConvertXML fromXML(XMLElement xml) {
       isNegative = xml.getAttribute("signe").equals("-");
       fromXMLKids(xml);
       return this;
   }

   /**
    * Query Execution
    */
   @Override
   public OXMLSequence Evaluate( QueryState qs) {
       OXMLSequence opnd = kids[0].Evaluate(qs).atomize();
       // An empty operand returns that empty sequence unchanged, and a second item raises XP0006.
       if ( !opnd.next() )
           return opnd;
       OXMLItem item = opnd.getItem();
       if ( opnd.next())
           throw new XQException(qs.getMesg().getMessage0("XP0006"));
       if (FNUtil.isUntypedAtomic(item))
           XQueryUtils.convert(item, OXMLSequenceType.TDOUBLE);
       if (isNegative)
           item.negate();
       OXMLSequence oxq = qs.createSequence();
       oxq.appendItem(item);
       return oxq;
   }
}
