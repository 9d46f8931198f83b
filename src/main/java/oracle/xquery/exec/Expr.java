/*
 * Base class for every node of the query expression tree. Each node holds an array of child
 * expressions, and setup points each child's parent back at it. Subclasses supply Evaluate and
 * toXML. The default EvaluateUsingIterator drains getIterator into a new sequence, while the
 * default getIterator evaluates eagerly and walks the resulting item list. Because these two
 * defaults call each other, a subclass must override getIterator or give Evaluate its own body.
 * Nodes convert to and from XML elements through ConvertXMLUtils and describe SQL through XQXGen.
 * All nodes share one static XMLDocument and one static HashMap.
 */
package oracle.xquery.exec;

import java.util.HashMap;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;
import oracle.xquery.parser.XQXGen;

public abstract class Expr implements ConvertXML
{
	/**
	 * Child expressions in evaluation and output order. It is null for nodes built with no
	 * children, and setup replaces the whole array.
	 */
	Expr kids[];
	Expr parent;
	/**
	 * The one document that every node's toXML uses to create elements. It is static, so all
	 * instances share it.
	 */
	private static XMLDocument xmldoc = new XMLDocument(); 
	/**
	 * A single map shared by all expressions through getSymbolTable. Nothing in this class reads
	 * or writes it.
	 */
	private static HashMap symtab = new HashMap();

        protected static final XMLDocument getDoc(){
	   return xmldoc;
	}

        protected static final HashMap getSymbolTable(){
	   return symtab;
	}

	public static Expr[] createArray(Expr kid1)
	{
		Expr[] karray = new Expr[1];
		karray[0] = kid1;
		return karray;
	}

	public static Expr[] createArray(Expr kid1, Expr kid2)
	{
		Expr[] karray = new Expr[2];
		karray[0] = kid1;
		karray[1] = kid2;
		return karray;
	}

	public static Expr[] createArray(Expr kid1, Expr kid2, Expr kid3)
	{
		Expr[] karray = new Expr[3];
		karray[0] = kid1;
		karray[1] = kid2;
		karray[2] = kid3;
		return karray;
	}

//Converter
	public static Expr CreateFromXML(XMLElement xmlelm)
	{ return (Expr)ConvertXMLUtils.createFromXML(xmlelm,false); }
	
	/**
	 * Delegates to fromXML, so a subclass that overrides fromXML changes both entry points.
	 */
	public ConvertXML DefinitionFromXML(XMLElement xmlelem)
	{ return fromXML(xmlelem); }

	/**
	 * The default rebuilds only the children and returns this same instance rather than a new
	 * node.
	 */
	public ConvertXML fromXML(XMLElement xmlelm)
	{
		fromXMLKids(xmlelm);
		return this;
	}
	
	/**
	 * The default throws an XQException naming the concrete class, so any node that is printed
	 * must override this.
	 */
	public void getStrRep(StringBuffer s)
	{
		throw new XQException(" Class " + this.getClass().getName() + " does not implement the getStrRep method ");
	}

	public abstract XMLNode  toXML();

	public final void toXMLKids(XMLNode xmlelm) {
		ConvertXMLUtils.toXMLKids(xmldoc, xmlelm, kids);
	}
		
	/**
	 * If the element has no child elements, setup is not called and kids keeps its previous value.
	 * Each converted child is cast to Expr, which throws ClassCastException if a child element is
	 * not an expression.
	 */
	public final void fromXMLKids(XMLElement xmlelm) {
		Expr fs[] = null;
		ConvertXML kids[] = ConvertXMLUtils.fromXMLKids(this, xmlelm);
		if ((kids != null) && (kids.length > 0)) {
			fs = new Expr[kids.length];
			for (int i = 0;i < kids.length; i++) fs[i] = (Expr)kids[i];
			setup(fs);
		}
	}

	/**
	 * Joins the children with the operator, putting a space on each side of it. For example, kids
	 * a, b, c with "+" give "a + b + c". At least one child is required: an empty array fails at
	 * kids[0], and a null array fails at kids.length.
	 */
	public final void toKidsStrRep(StringBuffer s, String opStr) {
		int len = kids.length;
		int i = 0;
		while(i<(len-1)) {
			kids[i].getStrRep(s);
			s.append(" "); s.append(opStr); s.append(" ");
			i++;
		}
		kids[i].getStrRep(s);
	}
	
	public Expr[] getKids() {
		return kids;
	}

	/**
	 * Stores the given array itself and sets every element's parent to this node. A null array
	 * leaves kids null, and a null element fails with NullPointerException.
	 */
	public void setup(Expr ch[]) {
		kids = ch;
		if (kids != null) {
			for (int i = 0; i < kids.length; i++)
				kids[i].parent = this;
		}
	}
	
	public Expr(Expr ch[]) {
		setup(ch);
	}

	public Expr(Expr p) {
		Expr ch[] = new Expr[1];
		ch[0] = p;
		setup(ch);
	}

	public Expr(Expr c1, Expr c2) {
		Expr ch[] = new Expr[2];
		ch[0] = c1;
		ch[1] = c2;
		setup(ch);
	}
	public Expr() {
		setup(null);
	}
	
	public abstract OXMLSequence Evaluate(QueryState qs) ;
	
	/**
	 * Reuses one scratch item for every Fetch, so each fetched value is moved into a fresh item
	 * before it is appended. Node items take the node reference, and atomic items are copied
	 * whole. Any exception is rethrown wrapped in XQException.
	 */
	public OXMLSequence EvaluateUsingIterator(QueryState qryState)
	{
		ExprResultIterator eri = getIterator(qryState);
		OXMLSequence exprSeq = qryState.createSequence() ;
		OXMLItem oxmlItem = qryState.createItem();
		try {
			eri.Restart();
			while (eri.Fetch(oxmlItem))
			{
				if (oxmlItem.getPrimitiveType() == OXMLItem.NODE)
				{
					OXMLItem attrItem = qryState.createItem() ;
					attrItem.setNode(oxmlItem.getNode()) ;
					exprSeq.appendItem(attrItem) ;
				}
				else {
					OXMLItem atomicItem = qryState.createItem() ;
					atomicItem.copyItem(oxmlItem) ;
					exprSeq.appendItem(atomicItem) ;
				}
			}
			// The iterator is closed before the scratch item is handed back to the query state for
			// reuse.
			eri.Close();
			qryState.returnItem(oxmlItem) ;
			return exprSeq;
		}
		catch (Exception e)
		{
			throw new XQException(e, "Expr:EvaluateUsingIterator");
		}
	}
	public void toSql(XQXGen xgen)
	{ throw new XQException("toSql not implemented"); }
	
	/**
	 * Node-typed expressions are wrapped in an ExtractValue call with the path "//text()", so the
	 * SQL yields their text. Every other datatype is emitted as is.
	 */
	public void toSqlScalar(XQXGen xgen)
	{ 
		if (this.getDatatype() == OXMLItem.NODE)
		{ 
			xgen.startElement("function", XQXGen.createAttrs("name", "ExtractValue")); 
			toSql(xgen); 
			ConstantExpr.toSql(xgen, "//text()"); 
			xgen.endElement("function"); 
		} 
		else toSql(xgen);
	}

	/**
	 * Emits each child's SQL in order and adds nothing of its own. With no children it emits
	 * nothing.
	 */
	public void toSqlDefault(XQXGen xgen)
	{ 
		if (kids == null) return;
		for(int i=0;i<kids.length;i++) kids[i].toSql(xgen); 
	}

	/**
	 * Builds a simple query that selects this expression under the alias C from DUAL. Node-typed
	 * values are first wrapped in sys.xmltype.getclobval.
	 */
	public void toSqlDisplay(XQXGen xgen)
	{
		boolean isAttrib = (this.getDatatype() == OXMLItem.NODE); 
	
		xgen.startElement("simpleQuery");
		xgen.startElement("selectList");
		xgen.startElement("selectItem");
		if (isAttrib)
		{
			xgen.startElement("function", XQXGen.createAttrs("name", "sys.xmltype.getclobval"));
			toSql(xgen);
			xgen.endElement("function");
		}
		else toSql(xgen);
		xgen.startElement("alias"); xgen.characters("C"); xgen.endElement("alias");
		xgen.endElement("selectItem");
		xgen.endElement("selectList");
		xgen.startElement("fromList");
		xgen.startElement("fromItem");
		xgen.startElement("tableName");
		xgen.startElement("simpleIdentifier"); xgen.characters("DUAL"); xgen.endElement("simpleIdentifier");
		xgen.endElement("tableName");
		xgen.endElement("fromItem");
		xgen.endElement("fromList");
		xgen.endElement("simpleQuery");
	}
	/**
	 * Builds a query that selects COLUMN_VALUE, aliased only when alias is non-null, from a table
	 * expression over XMLSequence applied to this expression's SQL.
	 */
	public void toSqlQuery(XQXGen xgen, String alias)
	{
		xgen.startElement("simpleQuery");
			xgen.startElement("selectList");
			xgen.startElement("selectItem");
			xgen.startElement("variable");
				xgen.startElement("simpleIdentifier"); xgen.characters("COLUMN_VALUE"); xgen.endElement("simpleIdentifier");
			xgen.endElement("variable");
			if (alias != null)
			{
				xgen.startElement("alias"); xgen.characters(alias); xgen.endElement("alias");
			}
			xgen.endElement("selectItem");
			xgen.endElement("selectList");
			xgen.startElement("fromList");
			xgen.startElement("fromItem");
			xgen.startElement("tableExpr");
				xgen.startElement("function", XQXGen.createAttrs("name", "XMLSequence"));
					toSql(xgen);
				xgen.endElement("function");
			xgen.endElement("tableExpr");
			xgen.endElement("fromItem");
			xgen.endElement("fromList");
		xgen.endElement("simpleQuery");
	}
	
	/**
	 * Cursor over an already materialized item list. eof is true from the start when the list is
	 * empty, and it becomes true once the index reaches the list's length.
	 */
	static public class ExprIterator implements ExprResultIterator
	{
		Expr expr;
		boolean eof;
		OXMLItemList itemList;
		int currIndex;
        QueryState qryState;
		
		public ExprIterator(Expr expr, OXMLItemList itemList, QueryState qryState)
		{
			this.expr = expr;
			this.itemList = itemList;
			this.eof = (this.itemList.getLength() == 0);
			this.currIndex = 0;
            this.qryState = qryState;
		}
		
		public void Restart() 
		{			
			this.eof = (this.itemList.getLength() == 0);
			this.currIndex = 0;
		}
		
		public boolean Fetch(OXMLItem oxmlItem)
		{
			if (this.eof) return false;
			// Copies the item into the caller's item, so the caller can keep or overwrite it. For
			// a list of length 2, indexes 0 and 1 are returned, eof is set after the second, and a
			// third Fetch returns false.
			oxmlItem.copyItem(this.itemList.getItem(this.qryState, this.currIndex));
			this.currIndex++;
			if (this.currIndex == this.itemList.getLength()) this.eof = true;
			return true;
		}
		
		public void Close() 
		{
            Trace.trace(1, this, "Entering Close");
			// Only marks eof; a later Restart rewinds to index 0 and does not re-evaluate.
			this.eof = true;
		}
	
	}

	/**
	 * Evaluates the whole expression once, up front, and iterates over the result. Restart
	 * therefore replays the same items.
	 */
	public ExprResultIterator getIterator(QueryState qryState)
	{
		OXMLSequence exprSeq = this.Evaluate(qryState) ;
		ExprIterator exprIterator = new ExprIterator(this, XQueryUtils.getItemList(exprSeq), qryState) ;
		return exprIterator ;
	}
	
	/**
	 * When attachSimpleQry is false, optimize runs with a null context and this tree is returned.
	 * Otherwise a fresh context is used. If pushdown is still enabled afterwards and the context
	 * holds a connection, the whole tree is replaced by an SQLQuery that runs "select
	 * XMLQuery(qryText) from dual", and that text is also printed to standard output.
	 */
	public Expr optimizedrv(String qryText, boolean attachSimpleQry)
	{
		OptimizeContext optContext = (attachSimpleQry ? new OptimizeContext() : null);
		optimize(optContext);
		if ((optContext != null) && optContext.xqPushdown && (optContext.sqlconn != null))
		{
			String simpleQueryText = "select XMLQuery("+qryText+") from dual";
			System.out.println(simpleQueryText);
			return new SQLQuery(optContext.sqlconn, simpleQueryText);
		}
		return this;
	}
	/**
	 * Replaces each child with whatever its own optimize returns, so a child may be swapped for a
	 * different node.
	 */
	public Expr optimize(OptimizeContext optContext)
	{
		if (kids == null) return this;
		for(int i=0;i<kids.length;i++) kids[i] = kids[i].optimize(optContext);
		return this;
	}
	
	public void typeCheck()
	{
		if (kids == null) return;
		for(int i=0;i<kids.length;i++) kids[i].typeCheck();
	}

	
	/**
	 * Node is the default datatype. toSqlScalar and toSqlDisplay use it to decide whether to add
	 * wrapping functions.
	 */
	public int getDatatype() { return OXMLItem.NODE; }

    public static class ExprTypes
    {
        public final static int VARIABLE = 1;
        public final static int CONSTANT = 2;
        public final static int LETEXPR = 3;
        public final static int FLWR = 4;
        public final static int XPATH = 5;
        public final static int XMLCONS = 6;
        public final static int RELOP = 7;
        public final static int LOGICALOP = 8;
        public final static int ARITHOP = 9;
    }
}
