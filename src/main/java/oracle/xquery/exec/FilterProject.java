/*
 * Node source that filters the tuples of its single child and binds its output LetExpr for each
 * tuple that passes. Its iterator forwards Start, Started and Close to the child's iterator. Fetch
 * keeps pulling child tuples until one passes the filter. In SQL it selects the output variable's
 * definition from a subquery over the child and adds the filter.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xquery.parser.XQXGen;

public class FilterProject extends NodeSource
{
	public XMLNode toXML() 
	{ 
		XMLElement xmlelem = (XMLElement)getDoc().createElement("FilterProject");
		toXMLDefault(xmlelem);
		toXMLOutput(xmlelem);
		return xmlelem; 
	}
	public ConvertXML fromXML(XMLElement xmlelem) 
	{
		super.fromXML(xmlelem); 
		return this;
	}

	public void toSql(XQXGen xgen)
	{
		xgen.startElement("simpleQuery");
			xgen.startElement("selectList");
			xgen.startElement("selectItem");
			// The output variable's alias names the select item here and the from subquery below.
			getOutVariable().toSqlDefn(xgen);
			getOutVariable().toSqlAlias(xgen);
			xgen.endElement("selectItem");
			xgen.endElement("selectList");
			xgen.startElement("fromList");
			xgen.startElement("fromItem");
  			xgen.startElement("fromSubquery");
			kids[0].toSql(xgen); 
			xgen.endElement("fromSubquery");
			getOutVariable().toSqlAlias(xgen);
			xgen.endElement("fromItem");
			xgen.endElement("fromList");
		toSqlFilter(xgen);
		xgen.endElement("simpleQuery");
	}

	static public class FilterProjectIterator extends NodeSourceIterator
	{
		NodeSourceIterator childIter;
		
		FilterProjectIterator(FilterProject nodeSrc, QueryState qryState)
		{
			super(nodeSrc, qryState);
			this.childIter = nodeSrc.kids[0].getNSIterator(qryState);
		}
		
		public void Start()
		{
			this.childIter.Start();
		}
		
		public boolean Started()
		{
			return this.childIter.Started();
		}
		
		/**
		 * Evaluates the filter against the query state after each child fetch and skips failing
		 * tuples. Only a tuple that passes gets the output LetExpr bound through setLetValue.
		 * Returns false once the child is exhausted.
		 */
		public boolean Fetch()
		{
			for(;;)
			{
				if (!childIter.Fetch()) 
					return false;
				// See if this passes the filter
				if (!nodeSrc.EvaluateFilter(qryState)) {
					continue;
				}
				// we found the current item
				LetExpr le=(LetExpr)nodeSrc.getOutVariable();
				le.setLetValue(qryState); 
				return true;
			}
		}
		
		public void Close() 
		{
            Trace.trace(1, this, "Entering Close");
			this.childIter.Close();
		}
		
	}

	public NodeSourceIterator getNSIterator(QueryState qryState)
	{
		return new FilterProjectIterator(this, qryState) ;
	}
	
	/**
	 * The output variable must be a LetExpr, since Fetch casts it back to one.
	 */
	public FilterProject(NodeSource child, Expr filter, LetExpr outputVar)
	{
		super(child, outputVar) ;
		setFilter(filter);
	}
	
	public FilterProject() {}
}
