/*
 * Binds a variable to an expression and, at run time, stores that expression's value in the
 * query's runtime frame. setLetValue evaluates the bound expression, checks any user-declared type
 * and writes the result into the frame slot given by the variable's index. Datatype, type checking
 * and SQL generation all defer to the bound expression.
 */
package oracle.xquery.exec;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;
import oracle.xquery.parser.XQXGen;

public class LetExpr extends Variable
{
    private Expr letExpr;

    public XMLNode DefinitionToXML()
    {
        XMLElement e = (XMLElement)
            Expr.getDoc().createElement("LetExpr");
        e.setAttribute("name", qname.toString());
        e.appendChild(letExpr.toXML());
        return e;
    }

    public XMLNode toXML()
    {
        // Writes the inherited variable form rather than this class's LetExpr element carrying the
        // bound expression.
        return super.DefinitionToXML();
    }

    public ConvertXML DefinitionFromXML(XMLElement e)
    {
        String name = e.getAttribute("name");
        qname = XQueryUtils.createQNameFromString(null, name);
        letExpr = (Expr) ConvertXMLUtils.fromXMLUntag(e);
        // Registers this binding in the shared symbol table under the name string exactly as read
        // from the XML attribute.
        Expr.getSymbolTable().put(name, this);
        return this;
    }

    public void toSqlDefn(XQXGen gen)
    {
    	letExpr.toSql(gen);
    }
    public void toSql(XQXGen gen)
    {
      toSqlDefn(gen);
    }

    protected void toSqlSuper(XQXGen gen)
    {
        super.toSql(gen);
    }

    public void typeCheck()
    {
      letExpr.typeCheck();
    }

    public int getDatatype()
    {
      return letExpr.getDatatype();
    }

    public LetExpr( QueryState qs, Expr e, QName qname, int index )
    {
        super(qs,qname,index);
        letExpr = e;
    }

    public LetExpr( QueryState qs, Expr e, QName qname )
    {
        super(qs,qname);
        letExpr = e;
    }

    public LetExpr( QueryState qs, Expr e, QName qname, OXMLSequenceType decltype)
    {
        super(qs,qname,decltype);
        letExpr = e;
    }
    
    public LetExpr( QueryState qs, Expr e)
    {
        super(qs);
        letExpr = e;
    }
    
    public Expr optimize(oracle.xquery.exec.OptimizeContext opc)
    {
      // Simply pass down the opc and rewrite the nested letExpr
      letExpr = letExpr.optimize(opc);
      // Returns this rather than the optimized expression so the variable object itself stays the
      // same.
      return this;
    }

    public void setLetValue(QueryState qs)
    {
        OXMLSequence sequence = letExpr.Evaluate(qs);

        // With a declared type, a value that does not match fails with XP0006; without one the
        // sequence keeps whatever type it already had.
        if(userSpecifiedType != null) { 
            if(!sequence.isOfType(userSpecifiedType))
              throw new XQException(qs.getMesg().getMessage0("XP0006"));
            sequence.setKnownType(userSpecifiedType);
        }

        OXMLSequence[] Frame = qs.getRuntimeFrame();

        // Overwrites any earlier value in that slot of the current frame.
        Frame[valueIndex] = sequence;
    }
}
