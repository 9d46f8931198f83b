package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xquery.parser.XQXGen;

/**
 * Nested-loop join: for each left row the right input is restarted and read to the end. The filter
 * is tested for every pair.
 */
public class NLJ extends NodeSource
{
  public XMLNode
  toXML()
  {
    XMLElement e = (XMLElement) getDoc().createElement("NLJ");

    // output attributes and children
    super.toXMLDefault(e);

    // output Variable (if present)
    super.toXMLOutput(e);

    // return XML format
    return (e);
  }
  
  public void
  toSql(XQXGen sqlgen)
  {
    sqlgen.startElement("simpleQuery");
    // The SQL form is select * over the two child subqueries, with the filter as the where clause.
    sqlgen.startElement("selectList", XQXGen.createAttrs("selectStar", "true"));
    sqlgen.endElement("selectList");
    sqlgen.startElement("fromList");
    
    sqlgen.startElement("fromItem");
    sqlgen.startElement("fromSubquery");
    kids[0].toSql(sqlgen);
    sqlgen.endElement("fromSubquery");
    sqlgen.endElement("fromItem");
    
    sqlgen.startElement("fromItem");
    sqlgen.startElement("fromSubquery");
    kids[1].toSql(sqlgen);
    sqlgen.endElement("fromSubquery");
    sqlgen.endElement("fromItem");
    
    sqlgen.endElement("fromList");
    
    super.toSqlFilter(sqlgen);
    
    sqlgen.endElement("simpleQuery");
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //
  // internal methods and iterators
  //
  //////////////////////////////////////////////////////////////////////////////
  public
  NLJ(NodeSource n1, NodeSource n2)
  {
    // There is no output variable of its own. Rows are exposed through the children's variables.
    super(n1, n2, null);
  }

  // only created from fromXML() for XML restore ... see NLJ.fromXML
  public
  NLJ()
  {
    super();
  }

  public static class NLJIterator extends NodeSourceIterator
  {
    NodeSourceIterator left, right;

    NLJIterator(NLJ root, QueryState qry)
    {
      super(root, qry);

      // create children NodeSourceIterator
      left  = root.kids[0].getNSIterator(qry);
      right = root.kids[1].getNSIterator(qry);
    }
    
    public void Start()
    {
      Trace.trace(1, this, "Entering Start");
      left.Start();

      // right is only started once a row has been fetched from the left (see Fetch)
      right.Close();
    }
    
    public boolean Started()
    {
      return left.Started();
    }
    
    public boolean Fetch()
    {
      // This flag is local, so it is false at the start of each call. A new call therefore carries
      // on the right scan for the current left row.
      boolean right_eof = false;
      
      while (true)
      {
        // When the right side is not started or is drained, advance the left and restart the
        // right. Left EOF ends the join.
        if (!right.Started() || right_eof)
        {
          Trace.trace(3, this, "Fetch: right not started/eof");
          
          // get the next from the left
          if (left.Fetch())
          {
            right.Start();
            right_eof = false;
            Trace.trace(2, this, "Fetch: re-starting right");
          }
          else 
          {
            Trace.trace(3, this, "Fetch: left EOF");
            return false;
          }
        }
        
        // get the next row from the right
        if (right.Fetch())
        {
          // The lets and the filter see the left and right variables as last fetched. Pairs that
          // fail are skipped.
          if (nodeSrc.EvaluateFilter(qryState)) 
          {
            Trace.trace(2, this, "Fetch: got row");
            return true;
          }
          
          Trace.trace(3, this, "Fetch: failed match");
          // loop back around and get another from the right
          continue;
        }
        
        // end right, go back to the left to get another row
        right_eof = true;
      }
    }

    /**
     * Called by the parent of this node that formed a closure around
     * this NodeSourceIterator (see NLJIterator for one) which has
     * started it.
     */
    public void Close()
    {
      Trace.trace(1, this, "Entering Close");

      left.Close();
      right.Close();
    }
  }

  public NodeSourceIterator getNSIterator(QueryState qry)
  {
    return new NLJIterator(this, qry);
  }
  
}
