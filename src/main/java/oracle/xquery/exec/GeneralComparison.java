/*
 * Evaluates an XQuery general comparison between two operand expressions and emits its SQL form.
 * Evaluate atomizes both operands and tests every left item against every right item, returning
 * true at the first pair that satisfies the operator; compareItem picks a common type for each
 * pair before XQueryUtils.compareValue runs. The operator is held as an int code that is converted
 * to and from its string name for XML, string and SQL output. getPositionTest lets callers find a
 * constant bound on position() in a predicate.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.parser.XQXGen;

/**
 * Process XQuery general comparison expressions
 */
public class GeneralComparison extends Expr
{
    /**
     * Operator code; XQueryUtils.typeToString and typeFromString map it to and from the name
     * written into the XML, string and SQL forms.
     */
    private int type;

    public XMLNode toXML()
    {
        XMLElement e = (XMLElement)
            Expr.getDoc().createElement("GenComp");
        e.setAttribute("type", XQueryUtils.typeToString(type, false));
        toXMLKids(e);
        return e;
    }

    public void getStrRep(StringBuffer sb)
    {
        toKidsStrRep(sb, XQueryUtils.typeToString(type, false));
    }

  public void toSql(XQXGen gen)
  {
    // The two operand datatypes decide the SQL shape: only when both are nodes is the XMLRelop
    // wrapper used, and any other mix compares the scalar forms of the two operands.
    int type_l = kids[0].getDatatype();
    int type_r = kids[1].getDatatype();
    gen.startElement("function", XQXGen.createAttrs("name", XQueryUtils.typeToString(type, false), "infix", "true"));
    if (type_l == OXMLItem.NODE && type_r == OXMLItem.NODE)
    {
      // XML/XML
      gen.startElement("function", XQXGen.createAttrs("name", "XMLRelop"));
      toSqlDefault(gen);
      gen.endElement("function");
      // The outer comparison function gets XMLRelop's result as its left operand and the constant
      // 0 as its right operand.
      ConstantExpr.toSql(gen, 0);
    }
    else
    {
      // atomic/atomic or node value/atomic value
      kids[0].toSqlScalar(gen);
      kids[1].toSqlScalar(gen);
    }
    gen.endElement("function");
  }

  public void toSql_LATER(XQXGen gen)
  {
    gen.startElement("function", XQXGen.createAttrs("name", XQueryUtils.typeToString(type, false), "infix", "true"));
    toSqlDefault(gen);
    gen.endElement("function");
  }
  public int getDatatype()
  {
    return OXMLItem.BOOLEAN;
  }

    public ConvertXML fromXML(XMLElement e)
    {
        type = XQueryUtils.typeFromString(e.getAttribute("type"));
        fromXMLKids(e);
        return this;
    }

    public GeneralComparison(int type, Expr left, Expr right)
    {
        super(left,right);
        this.type = type;
    }

    public GeneralComparison()
    {
    }

    public OXMLSequence Evaluate( QueryState qs )
    {
        // Both sides are atomized first, so nodes take part through their typed or untyped values.
        OXMLSequence r1=kids[0].Evaluate(qs).atomize();
        OXMLSequence r2=kids[1].Evaluate(qs).atomize();

        OXMLItemList il1 = XQueryUtils.getItemList(r1);
        OXMLItemList il2 = XQueryUtils.getItemList(r2);

        // An empty operand on either side makes the comparison false without running any item
        // comparison, e.g. () = 1 yields false.
        if(il1.getLength()==0 || il2.getLength()==0)
        {
            qs.returnSequence(r1);
            qs.returnSequence(r2);
            OXMLItem item = qs.createItem();
            item.setBoolean(OXMLSequenceType.TBOOLEAN, false);
            return qs.createSequence(item);
        }

        OXMLItem res = compareItemLists(qs, il1, il2);

        qs.returnSequence(r1);
        qs.returnSequence(r2);


        OXMLSequence result = qs.createSequence(res);
        // Only this path marks the result as boolean-typed; the early false return above leaves
        // the known type unset.
        result.setKnownType(OXMLSequenceType.TBOOLEAN);
        return result;
    }

    private OXMLItem compareItemLists(QueryState qs, OXMLItemList il1, OXMLItemList il2)
    {

        int n1 = il1.getLength();
        int n2 = il2.getLength();

        // One result item is reused for every pair; each compareItem call overwrites it, so after
        // a full scan with no match it holds the last pair's false.
        OXMLItem res = qs.createItem();

        for(int p1=0; p1<n1; p1++)
        {
            OXMLItem i1 = il1.getItem(qs, p1);
            for(int p2=0; p2<n2; p2++)
            {
              // Existential semantics: for (1,2) = (2,3) the pairs 1/2 and 1/3 give false, 2/2
              // gives true, and the method returns after three comparisons without trying 2/3.
              compareItem(qs, i1, il2.getItem(qs, p2), res);
              if(res.getBoolean())
              {
                return res;
              }
            }
        }

        return res;
        
    }

    private void compareItem(QueryState qs, OXMLItem i1, OXMLItem i2, OXMLItem res)
    {
        // Untyped left item: it is cast to double against a numeric, to string against another
        // untyped item, and otherwise to the right item's type; casting a copy leaves i1
        // unchanged.
        if( i1.matchesType(OXMLSequenceType.TUNTYPED))
        {
            if(i2.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
            {
                OXMLItem item = qs.createItem();
                item.copyItem(i1);
                XQueryUtils.convert(item, OXMLSequenceType.TDOUBLE);
                XQueryUtils.compareValue(item, i2, type, res);
                return;
            }
            else if(i2.matchesType(OXMLSequenceType.TUNTYPED))
            {
                OXMLItem item1 = qs.createItem();
                item1.copyItem(i1);
                XQueryUtils.convert(item1, OXMLSequenceType.TSTRING);
                OXMLItem item2 = qs.createItem();
                item2.copyItem(i2);
                XQueryUtils.convert(item2, OXMLSequenceType.TSTRING);
                XQueryUtils.compareValue(item1, item2, type, res);
                return;
            }
            else
            {
                OXMLItem item = qs.createItem();
                item.copyItem(i1);
                XQueryUtils.convert(item, i2.getItemType());
                XQueryUtils.compareValue(item, i2, type, res);
            }
        }
        else
        {
            // Mirror of the untyped-left rules for an untyped right item; when neither side is
            // untyped the items are compared as they are.
            if(i2.matchesType(OXMLSequenceType.TUNTYPED))
            {
                if(i1.matchesType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
                {
                    OXMLItem item = qs.createItem();
                    item.copyItem(i2);
                    XQueryUtils.convert(item, OXMLSequenceType.TDOUBLE);
                    XQueryUtils.compareValue(i1, item, type, res);
                    return;
                }
                else
                {
                    OXMLItem item = qs.createItem();
                    item.copyItem(i2);
                    XQueryUtils.convert(item, i1.getItemType());
                    XQueryUtils.compareValue(i1, item, type, res);
                    return;
                }
            }
            else
            {
                XQueryUtils.compareValue(i1, i2, type, res);
            }
        }
    }

    
    
	       /**
		 * Function that restricts the upperlimit of the 
		 * position expression. If the expression is of the 
		 * format position() Op constant expression(for eg. position()<3), this
		 * would return the integer 3 to represent the upper limit for the
	     * position expression or 0.
	     */
	        
	     public int getPositionTest()
	     {
		     // Fewer than two operands means there is no comparison to inspect, so no upper limit
		     // is reported.
		     if(kids == null || kids.length < 2)
	       		return 0;
	     
	     
	       Expr left = kids[0];
	       Expr right = kids[1];
	    
	     
	       // The operator codes accepted here differ from those in the mirrored branch below
	       // because the constant sits on the other side of position().
	       if(left instanceof ConstantExpr && right instanceof FunctionCall &&
	    	    (this.type == 210 || this.type == 214 || this.type == 215))
	        {
	        	FunctionCall f = (FunctionCall) right;
			
	            ConstantExpr ce = (ConstantExpr)left;
	            
	            // The function is matched by name only, in either the bare or the fn: prefixed
	            // spelling; any other function yields 0.
	            if(f.fd.getFunctionName().equals("position") || f.fd.getFunctionName().equals("fn:position"))
	        	{
	               return ce.getIntValue();
	        	}
	        }
	        else if(left instanceof FunctionCall && right instanceof ConstantExpr && 
				(this.type == 210 || this.type == 212 || this.type == 213))
	        {
	        	FunctionCall f = (FunctionCall) left;
	        	
	            ConstantExpr ce = (ConstantExpr)right;
	            if(f.fd.getFunctionName().equals("position") || f.fd.getFunctionName().equals("fn:position"))
	        	{
	               return ce.getIntValue();
	        	}
	        }
	        return 0;   // no upper limit
	    
	     }

}
