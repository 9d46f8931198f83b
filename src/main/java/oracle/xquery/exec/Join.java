/*
 * Represents a join of several node sources with let bindings, a filter and an output variable.
 * optimize turns it into an executable plan by chaining the sources left to right with nested-loop
 * joins under a FilterProject, while toSql writes it as one simple query whose later sources are
 * lateral subqueries. A Join itself cannot be iterated.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xquery.XQException;
import oracle.xquery.parser.XQXGen;

// Join Expression

public class Join extends NodeSource
{
    public Join(NodeSource[] sources, LetExpr[] lets, 
              Expr filter, LetExpr ov)
    {
      super(sources,ov);
      setLetExprs(lets);
      setFilter(filter);
    }

    public Join()
    {
    }

    public XMLNode toXML()
    {
        XMLElement e = (XMLElement) 
                 NodeSource.getDoc().createElement("Join");
        toXMLDefault(e);
        toXMLOutput(e);
        return e;
    }

    public void toSql(XQXGen gen)
    {
    	gen.startElement("simpleQuery");
    	{//write select List
    	    gen.startElement("selectList");
    	    {
    	    	gen.startElement("selectItem");
    	    	getOutVariable().toSqlDefn(gen);
    	    	getOutVariable().toSqlAlias(gen);
    	    	gen.endElement("selectItem");
    	    }
    	    gen.endElement("selectList");
    	}
    	gen.startElement("fromList");
    	// The first source becomes a plain subquery; every later source is written as lateral so
    	// it can refer to the aliases of the sources before it.
    	for (int i=0; i<kids.length; i++)
    	{
    		gen.startElement("fromItem");
    		{
    			if (i == 0)
    			{
    				gen.startElement("fromSubquery");
    				kids[i].toSql(gen);
    				gen.endElement("fromSubquery");
    			}
    			else
    			{
    				gen.startElement("lateralSubquery");
    				kids[i].toSql(gen);
    				gen.endElement("lateralSubquery");
    			}
    			kids[i].getOutVariable().toSqlAlias(gen);
    		}
    		gen.endElement("fromItem");
    	}
    	gen.endElement("fromList");
    	toSqlFilter(gen);
    	gen.endElement("simpleQuery");
    }

    // Default behavior is to chain all the kids with nested loop joins
    // and wrap the result in a FilterProject
    //
    private NodeSource defaultOptimize()
    {
      // Connect the Left and Right 
      //   
      NodeSource exec = kids[0];
      
      // Left-deep chain: sources A, B, C become NLJ(NLJ(A, B), C).
      for (int i=1; i < kids.length; i++)
        exec = new NLJ(exec,kids[i]);
      
      // Now wrap the NLJ in a FilterProject
      FilterProject fprj = 
        new FilterProject(exec, getFilter(), (LetExpr)getOutVariable());
      
      fprj.setLetExprs(getLetExprs());
      
      return fprj;
    }

    
    
    /**
     * The returned FilterProject replaces this node in the plan, so getNSIterator, which always
     * throws, is reached only if a caller iterates a Join that was never optimized.
     */
    public NodeSource optimize(oracle.xquery.exec.OptimizeContext opc)
    {  
      // Now optimize kids, lets, filter and outvar
      super.optimize(opc);
      
      return defaultOptimize();
    }

    private void Usage()
    {
        String msg =
          "Join: operation not supported";
        throw new XQException(msg);
    }

    public NodeSourceIterator getNSIterator( QueryState qs )
    {
        Usage();
        return null;
    }
}
