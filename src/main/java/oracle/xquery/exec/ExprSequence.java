/*
 * Concatenates its child expressions as a lazy stream. The iterator drains each child's iterator
 * in order, closing it before opening the next. Evaluate materializes that stream through
 * EvaluateUsingIterator, and the node prints as a parenthesized, comma-separated list.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;

public class ExprSequence extends Expr 
{
	static class ExprSequenceIterator implements ExprResultIterator
	{
		ExprSequence parentExprSeq;
		/**
		 * Index of the child currently being drained.
		 */
		int curridx; 	// Set to -1 when at EOF
		ExprResultIterator currIter;
        QueryState qryState;
		
		public ExprSequenceIterator(ExprSequence parentExprSeq, QueryState qryState)
		{
			this.parentExprSeq = parentExprSeq;
			this.curridx = 0;
			this.currIter =  null ;
            this.qryState = qryState;
		}
		
		/**
		 * Must be called before Fetch: the constructor leaves currIter null, so Fetch would return
		 * false at once. With null kids, curridx becomes -1 and every Fetch returns false. A
		 * zero-length array fails at kids[0].
		 */
		public void Restart() 
		{
			// A new iterator is created on each restart.
			this.currIter = null;
			if (parentExprSeq.kids != null)
			{
				this.curridx = 0;
				this.currIter = parentExprSeq.kids[curridx].getIterator(this.qryState);
			}
			if (this.currIter == null)
			{
				this.curridx = -1;
			}
			else
				currIter.Restart();			
		}
		// Gets the current item from the list
		public boolean Fetch(OXMLItem item)
		{
			// Loops so that children yielding nothing are skipped. For example, kids (a, (), b)
			// return a's items, close the empty child at once, then return b's items.
			while (!this.Eof())
			{
				if (this.currIter == null)
					return false;
				if (this.currIter.Fetch(item))
					return true;
				else
				{
					// Go to the next Iterator, i.e Close this iterator
					// and Restart the next iterator
					this.currIter.Close();
					this.currIter = null;
					this.curridx++;
					// After the last child is exhausted, currIter stays null and curridx equals
					// the child count, so Eof holds from then on.
					if (this.curridx >= this.parentExprSeq.kids.length)
						return false;
					this.currIter = this.parentExprSeq.kids[curridx].getIterator(qryState);
					this.currIter.Restart();
				}
			}
			return false ;
		}
		
		public void Close() 
		{
            Trace.trace(1, this, "Entering Close");
			if (this.curridx >= 0 && this.curridx < this.parentExprSeq.kids.length)
			{
				if (this.currIter != null)
					this.currIter.Close() ;
			}
			this.currIter = null ;
		}
		
		private boolean Eof()
		{
			return ((this.curridx < 0) || (this.curridx >= this.parentExprSeq.kids.length)) ;
		}
		
	} // class

	/**
	 * Assigns kids directly instead of calling setup, so the children's parent fields are not set
	 * here.
	 */
	public ExprSequence(Expr[] kids)
	{
		this.kids = kids;
	}

	public ExprResultIterator getIterator(QueryState qryState)
	{
		return new ExprSequenceIterator(this, qryState) ;
	}
	
	public XMLNode toXML()
	{
		XMLElement xmlelm = (XMLElement) getDoc().createElement("ExprSequence");
		for(int i=0;kids != null && i<kids.length;i++) xmlelm.appendChild(kids[i].toXML());
		return xmlelm;
	}
	
	public OXMLSequence Evaluate(QueryState qryState) 
	{
		return this.EvaluateUsingIterator(qryState) ;
	}
	
	/**
	 * Requires non-null kids. For example, children printing 1 and 2 give "(1, 2)".
	 */
	public void getStrRep(StringBuffer stbuf)
	{
		stbuf.append("(") ;
		for (int i=0; i<kids.length; i++) {
			if (i > 0) stbuf.append(", ") ;
			StringBuffer kidBuf = new StringBuffer();
			kids[i].getStrRep(kidBuf);
			stbuf.append(kidBuf.toString()) ;
		}
		stbuf.append(")") ;
	}
	
	public String getStrRep()
	{
		StringBuffer stbuf = new StringBuffer("");
		getStrRep(stbuf);
		return stbuf.toString() ;
	}
	
	/**
	 * Delegates to the first child when it is a GeneralComparison or LogicalOp, and otherwise
	 * returns 0. It returns 0 for null kids, but an empty array fails at kids[0].
	 */
	public int getPositionTest()
	{
		if (kids == null) return 0;
		Expr kid0 = kids[0];
		if (kid0 instanceof GeneralComparison)
			return ((GeneralComparison)kid0).getPositionTest() ;
		else if (kid0 instanceof LogicalOp)
			return ((LogicalOp)kid0).getPositionTest() ;
		return 0;
	}

}
