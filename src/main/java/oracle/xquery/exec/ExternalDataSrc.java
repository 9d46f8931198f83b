/*
 * Expression whose items come from a pluggable XMLDataSource. On each Restart its child
 * expressions, if any, are evaluated, and one item from each is passed to the source's iterator as
 * its parameters. Optimizing this node turns off SQL pushdown in the context.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XMLDataSource;
import oracle.xquery.XMLDataSourceIterator;
import oracle.xquery.XQException;

public class ExternalDataSrc extends Expr
{
	XMLDataSource sourceClass;
	
	static class ExternalDataSrcIterator implements ExprResultIterator
	{
		ExternalDataSrc outerDataSrc;
		XMLDataSourceIterator sourceClassIterator;
		QueryState qryState;
		OXMLItem datasrcParameters[];

		/**
		 * Throws at once if no data source was given. It allocates one reusable parameter item per
		 * child and obtains the source iterator only once per node iterator.
		 */
		public ExternalDataSrcIterator(ExternalDataSrc outerDataSrc, QueryState qryState)
		{
			this.outerDataSrc = outerDataSrc;
			this.qryState = qryState;
			if (this.outerDataSrc.sourceClass == null)
				throw new XQException("Unable to find the data source") ;

			if (outerDataSrc.kids != null)
			{
				datasrcParameters = new OXMLItem[outerDataSrc.kids.length];
				for (int ii = 0; ii < outerDataSrc.kids.length; ii++)
				{
					datasrcParameters[ii] = this.qryState.createItem();
				}
			}
			this.sourceClassIterator = this.outerDataSrc.sourceClass.getIterator();
		}
		
		/**
		 * Parameters are re-evaluated on every restart, so each run sees their current values.
		 * With null kids, the source iterator starts with no parameters.
		 */
		public void Restart()
		{
			if (this.outerDataSrc.kids != null)
			{
				int kidCount = this.outerDataSrc.kids.length;
				String parameterStrings[] = new String[kidCount];
				for (int ii = 0; ii < kidCount; ii++)
				{
					OXMLSequence parameter = this.outerDataSrc.kids[ii].Evaluate(this.qryState);
					// Copies one item out of the parameter's sequence into the slot reserved for
					// it, then returns the sequence to the query state.
					datasrcParameters[ii].copyItem(XQueryUtils.getSingleItem(parameter));
					qryState.returnSequence(parameter) ;
				}
				sourceClassIterator.start(datasrcParameters);
			}
			else
				sourceClassIterator.start();
		}
		
		public boolean Fetch(OXMLItem item)
		{
			return sourceClassIterator.fetch(item);
		}
		
		public void Close() 
		{
			sourceClassIterator.close();
		}
		
	} // class
	
	public ExternalDataSrc(XMLDataSource sourceClass)
	{
		super();
		this.sourceClass = sourceClass;
	}
    
    public ExternalDataSrc(XMLDataSource sourceClass, Expr kids[])
    {
        super(kids);
        this.sourceClass = sourceClass;
    }

	public ExprResultIterator getIterator(QueryState qryState)
	{
		return new ExternalDataSrcIterator(this, qryState) ; 
	}

	/**
	 * Serializes only the data source name, so the child expressions are not written out.
	 */
	public XMLNode toXML()
	{
		XMLElement xmlelm = (XMLElement) getDoc().createElement("ExtrnlDS");
		xmlelm.appendChild((XMLNode)getDoc().createTextNode(sourceClass.getDataSourceName()));
		return xmlelm;
	}

	public Expr optimize(OptimizeContext optContext)
	{
		// Disabling pushdown here makes optimizedrv keep the tree instead of replacing it with an
		// SQL query.
		if (optContext != null) optContext.setXqPushdown(false);
		return super.optimize(optContext);
	}
	public OXMLSequence Evaluate(QueryState qryState)
	{
		return this.EvaluateUsingIterator(qryState) ;
	}
}
