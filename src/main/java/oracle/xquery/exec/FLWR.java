/*
 * FLWR expression built over a NodeSource tree that produces tuples and exposes an output
 * Variable. For each tuple fetched from the tree's iterator, the variable is evaluated and its
 * items are streamed out in order. It serializes as a FLWR element whose only child is the tree,
 * and fromXML rebuilds the tree and re-reads the variable from it. SQL generation aggregates the
 * variable with xmlagg over a subquery made from the tree.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.parser.XQXGen;

public class FLWR extends Expr
{
	/**
	 * The tree is not stored in kids, so Expr's child-walking defaults do not reach it; optimize
	 * and typeCheck are overridden here to visit it.
	 */
	private NodeSource nsTree;
	private Variable var;

	public XMLNode toXML()
	{
		XMLElement xmlelm = (XMLElement) getDoc().createElement("FLWR");
		xmlelm.appendChild(nsTree.toXML());
		return xmlelm;
	}
	
	public ConvertXML fromXML(XMLElement xmlelem) {
            // Expects the first child of the element to describe the node source tree.
            nsTree = (NodeSource)ConvertXMLUtils.createFromXML((XMLElement)xmlelem.getFirstChild(),false);
	    var = nsTree.getOutVariable();
	    return this;
        }

	/**
	 * Casts a multiset subquery of the tree to sys.XMLSequenceType and wraps the result in
	 * xmlconcat.
	 */
	public void toSqlAlternate(XQXGen xgen)
	{
		xgen.startElement("function", XQXGen.createAttrs("name", "xmlconcat"));
			xgen.startElement("cast"); 
				xgen.startElement("multisetSubquery", null);
				nsTree.toSql(xgen);
				xgen.endElement("multisetSubquery");
				xgen.startElement("castType");
					xgen.startElement("simpleIdentifier"); xgen.characters("sys"); xgen.endElement("simpleIdentifier");
					xgen.startElement("simpleIdentifier"); xgen.characters("XMLSequenceType"); xgen.endElement("simpleIdentifier");
				xgen.endElement("castType");
			xgen.endElement("cast");
		xgen.endElement("function"); 
	}

    public void toSqlQuery(XQXGen xgen, String alias)
    {
    	// With no alias, the tree's own query is emitted directly; with an alias, the base
    	// COLUMN_VALUE wrapper is used.
    	if (alias == null)
		nsTree.toSql(xgen);
	else
        	super.toSqlQuery(xgen, alias);
    }

	/**
	 * Emits a scalar subquery that selects xmlagg of the output variable from a subquery over the
	 * tree.
	 */
	public void toSql(XQXGen xgen)
	{
		xgen.startElement("scalarSubquery");
                xgen.startElement("simpleQuery");

		xgen.startElement("selectList");
                xgen.startElement("selectItem");
                xgen.startElement("function", XQXGen.createAttrs("name", "xmlagg"));
		var.toSql(xgen);
		xgen.endElement("function");
		xgen.endElement("selectItem");
                xgen.endElement("selectList");

                xgen.startElement("fromList");
                xgen.startElement("fromItem");
		xgen.startElement("fromSubquery");
		nsTree.toSql(xgen); 
		xgen.endElement("fromSubquery");
                xgen.endElement("fromItem");
                xgen.endElement("fromList");

                xgen.endElement("simpleQuery");
		xgen.endElement("scalarSubquery");
	}
	
	public void typeCheck()
	{
		nsTree.typeCheck();
	}
	static class FLWRIterator implements ExprResultIterator
	{
		FLWR flwr;
		NodeSourceIterator nsIter;
		OXMLSequence currSeq;
                QueryState qryState;
		
		/**
		 * Obtains the tree iterator but does not start it, so Restart must run before the first
		 * Fetch.
		 */
		FLWRIterator(FLWR flwr, QueryState qryState)
		{
			this.flwr = flwr;
                        this.qryState = qryState;
			nsIter = this.flwr.nsTree.getNSIterator(qryState);
			currSeq = null;
		}

		public void Restart() 
		{
			nsIter.Start() ;
			currSeq = null;
		}
		
		/**
		 * currSeq is null when the next tuple is needed. Tuples whose variable yields nothing are
		 * skipped by the loop. For example, tuples yielding (a, b), (), (c) stream a, b, c, and
		 * Fetch returns false once the tree is exhausted.
		 */
		public boolean Fetch(OXMLItem item)
		{
            Trace.trace(1, this, "FLWRIterator Fetch\n");
			for(;;) {
			if (currSeq == null) {
				if (!nsIter.Fetch())
					return false;
				currSeq = this.flwr.var.Evaluate(qryState);
                            }
			if (currSeq.next()) {
				item.copyItem(currSeq.getItem());
				return true;
			}
			currSeq = null;
			}
		}
		
		public void Close() 
		{
            Trace.trace(1, this, "Entering Close");
			nsIter.Close();
		}
	}

	public FLWR(NodeSource nsTree)
        {
		this.nsTree = nsTree;
		var = this.nsTree.getOutVariable();
        }
	/**
	 * Leaves nsTree and var null until fromXML sets them.
	 */
	public FLWR() {}

	public Variable getOutVar()
	{ return var; }

	public ExprResultIterator getIterator(QueryState qryState)
	{
		return new FLWRIterator(this, qryState);
	}

	public OXMLSequence Evaluate(QueryState qryState)
	{
		return EvaluateUsingIterator(qryState);
	}

	public Expr optimize(OptimizeContext optContext)
	{
		// Only the tree is replaced; var keeps the variable read when the node was built.
		nsTree = nsTree.optimize(optContext);
		return this;
	}
}
