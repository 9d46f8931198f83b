/*
 * Computes a set difference of two inputs, left minus right, and with the full flag also the right
 * items missing from the left. The constructor wraps each input in a Scan feeding a SortNS keyed
 * on the scan's variable. MinusNSIterator then merges the two SortNS outputs by comparing one held
 * item with the next item read from the other input. Each returned row is a fresh single-item
 * sequence stored in this node's out variable. toXML and fromXML round-trip the flag as a "full"
 * attribute next to the shared NodeSource children and output. toSql expresses the same difference
 * as SQL minus set operations over the two scans.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.parser.XQXGen;

public class Minus extends NodeSource
{
  // when set, items of the right input missing from the left are returned too
  private boolean full;

  public XMLNode
  toXML()
  {
    XMLElement doc = (XMLElement) getDoc().createElement("Minus");
    doc.setAttribute("full", full ? "true" : "false");
    super.toXMLDefault(doc);
    super.toXMLOutput(doc);
    return doc;
  }
  
  public ConvertXML
  fromXML(XMLElement doc)
  {
    super.fromXML(doc);
    String s = doc.getAttribute("full");
    // A missing attribute or any value other than "true" leaves full false.
    this.full = s != null && s.equals("true");
    return this;
  }
  
  public void
  toSql(XQXGen sqlgen)
  {
    // Each child is a SortNS and kids[0].kids[0] is its Scan, so the SQL is built from the scans
    // without the sort layer; this depends on the kid layout set by the constructor.
    NodeSource left = kids[0].kids[0];
    NodeSource right = kids[1].kids[0];
    
    sqlgen.startElement("simpleQuery");
    sqlgen.startElement("selectList");
    sqlgen.startElement("selectItem");
    // The selected column is the left scan's variable, aliased as this node's out variable.
    left.getOutVariable().toSql(sqlgen);
    getOutVariable().toSqlAlias(sqlgen);
    sqlgen.endElement("selectItem");
    sqlgen.endElement("selectList");
    sqlgen.startElement("fromList");
    sqlgen.startElement("fromItem");
    sqlgen.startElement("fromSubquery");
    
    // With full the subquery is (left minus right) union all (right minus left). This union is
    // opened here and closed after the second minus.
    if(full){
      sqlgen.startElement("setOperation", 
        XQXGen.createAttrs("name", "union", "infix", "true", "all", "true"));
    }
    
    sqlgen.startElement("setOperation", 
      XQXGen.createAttrs("name", "minus", "infix", "true"));
    left.toSql(sqlgen);
    right.toSql(sqlgen);
    sqlgen.endElement("setOperation");
    
    if(full) {
      sqlgen.startElement("setOperation", 
        XQXGen.createAttrs("name", "minus", "infix", "true"));
      // The operands are swapped here, giving right minus left as the second branch of the union
      // all; the first endElement closes this minus and the second closes the union opened above.
      right.toSql(sqlgen);
      left.toSql(sqlgen);
      sqlgen.endElement("setOperation");
      sqlgen.endElement("setOperation");
    }
    
    sqlgen.endElement("fromSubquery");
    sqlgen.endElement("fromItem");
    sqlgen.endElement("fromList");
    
    sqlgen.endElement("simpleQuery");
  }
  
  //////////////////////////////////////////////////////////////////////////////
  //
  // internal methods and iterators
  //
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Minus is implemented with two sort operations for the two input NodeSources.
   * here we just initialize the Sort's and their Variables. When the "Minus" is run,
   * the NodeSourceIterator's for each Sort opeartion are used to "merge" their output
   * according to the minus semantics.
   */
  
  public Minus(QueryState qstate, Expr leftrel, Expr rightrel, Variable out, boolean full)
  {
    super(out);
    // Each key variable is bound by its Scan and used as both sort key and sorted payload, so
    // every sorted row carries just the one value being compared.
    Variable leftkey = new Variable(qstate);
    Variable rightkey = new Variable(qstate);
    
    Scan leftscan = new Scan(leftrel, leftkey);
    Scan rightscan = new Scan(rightrel, rightkey);
    
    Expr[] leftkeys = new Expr[] { leftkey };
    Expr[] leftnonkeys = new Expr[] { leftkey };
    Expr[] rightkeys = new Expr[] { rightkey };
    Expr[] rightnonkeys = new Expr[] { rightkey };
    Variable leftsort = new Variable(qstate);
    Variable rightsort = new Variable(qstate);
    
    SortNS leftsort_ns = new SortNS(leftscan, leftkeys, leftnonkeys, null, null, null, false, leftsort);
    SortNS rightsort_ns = new SortNS(rightscan, rightkeys, rightnonkeys, null, null, null, false, rightsort);
    
    // setKids also makes this node the parent of both sorts; the iterator and toSql both expect
    // exactly this two-child layout.
    setKids(NodeSource.createArray(leftsort_ns, rightsort_ns));
    
    this.full = full;
  }
  
  public static class MinusNSIterator extends NodeSourceIterator
  {
    private NodeSourceIterator left, right;
    
    private static class MinusStates {
      final static int NONE = 1;
      final static int LEFT = 2;
      final static int RIGHT = 3;
      final static int EOF = 4;
      final static int LEFT_EOF = 5;
      final static int RIGHT_EOF = 6;
    }
    
    private int state;
    
    /**
     * Created once per iterator and overwritten on each step: sort_current is the held item,
     * candidate the latest item read from the other input, and cmprRslt receives the boolean from
     * compareValue. Returned rows are copied into a new item because these buffers change on the
     * next fetch.
     */
    private OXMLItem sort_current, candidate, cmprRslt;
    
    MinusNSIterator(NodeSource ns, QueryState qstate)
    {
      super(ns,qstate);
      // The child iterators are created here but started only in Start, which also puts the merge
      // in state NONE.
      left = ns.kids[0].getNSIterator(qstate);
      right = ns.kids[1].getNSIterator(qstate);
      
      sort_current = qstate.createItem();
      candidate = qstate.createItem();
      cmprRslt = qstate.createItem();
    }
    
    public void Start()
    {
      left.Start();
      right.Start();
      state = MinusStates.NONE;
    }
    
    public boolean Started()
    {
      return (state != MinusStates.EOF);
    }
    
    /**
     * Merges the sorted output of the two inputs, comparing the current
     * item against the next candidate read from the other input.
     */
    public boolean Fetch()
    {
      // Each child's out variable holds the row its iterator fetched last, so reading it right
      // after a Fetch gives that input's current item.
      Variable left_var = nodeSrc.kids[0].getOutVariable();
      Variable right_var = nodeSrc.kids[1].getOutVariable();
      Variable outvar = nodeSrc.getOutVariable();
      
      while (true)
      {
        switch (state)
        {
          default:
          {
            continue;
          }
          case MinusStates.EOF:
          {
            return false;
          }
          case MinusStates.LEFT_EOF:
          {
            // Without full, nothing after the end of the left input is returned, so the iteration
            // ends.
            if (!((Minus)nodeSrc).full)
            {
              state = MinusStates.EOF;
              continue;
            }
            // With full, every remaining right item is returned as is, one per call.
            if (right.Fetch())
            {
              OXMLSequence seq = right_var.Evaluate(qryState);
              candidate.copyItem(XQueryUtils.getSingleItem(seq));
              qryState.returnSequence(seq);
              OXMLItem newitem = qryState.createItem();
              newitem.copyItem(candidate);
              outvar.setValue(qryState.createSequence(newitem), qryState);
              return true;
            }
            else 
            {
              state = MinusStates.EOF;
              continue;
            }
          }
          case MinusStates.RIGHT_EOF:
          {
            // The right input is exhausted, so every remaining left item is returned one per call,
            // with or without full.
            if (left.Fetch())
            {
              OXMLSequence seq = left_var.Evaluate(qryState);
              candidate.copyItem(XQueryUtils.getSingleItem(seq));
              qryState.returnSequence(seq);
              OXMLItem newitem = qryState.createItem();
              newitem.copyItem(candidate);
              outvar.setValue(qryState.createSequence(newitem), qryState);
              return true;
            }
            else
            {
              state = MinusStates.EOF;
              continue;
            }
          }
          case MinusStates.NONE:
          {
            // In NONE no item is held: the next left item becomes sort_current and the state moves
            // to LEFT, where right items are compared against it.
            if (left.Fetch()) // read current
            {
              OXMLSequence seq = left_var.Evaluate(qryState);
              sort_current.copyItem(XQueryUtils.getSingleItem(seq));
              qryState.returnSequence(seq);
              state = MinusStates.LEFT;
              continue;
            }
            else // left EOF
            {
              state = (((Minus)nodeSrc).full) ? MinusStates.LEFT_EOF : MinusStates.EOF;
              continue;
            }
          }
          case MinusStates.LEFT:
          {
            // we have current ...get candidate
            if (right.Fetch()) // read candidate
            {
              OXMLSequence seq = right_var.Evaluate(qryState);
              candidate.copyItem(XQueryUtils.getSingleItem(seq));
              qryState.returnSequence(seq);

              // When this comparison holds, the right candidate is missing from the left input: it is
              // returned only with full, and sort_current and state stay unchanged.
              sort_current.compareValue(candidate, 214, cmprRslt);
              if (cmprRslt.getBoolean())
              {
                OXMLItem newitem = qryState.createItem();
                newitem.copyItem(candidate);
                outvar.setValue(qryState.createSequence(newitem), qryState);
                if (((Minus)nodeSrc).full)
                  return(true);
                else
                  continue;
              }
              else {
                // If this comparison holds, the held left item is returned, the right candidate
                // becomes the held item and the state switches to RIGHT. If neither comparison
                // holds, both items are dropped and NONE reads a fresh left item.
                sort_current.compareValue(candidate, 212, cmprRslt);
                if (cmprRslt.getBoolean()) {
                  OXMLItem newitem = qryState.createItem();
                  newitem.copyItem(sort_current);
                  outvar.setValue(qryState.createSequence(newitem), qryState);
                  state = MinusStates.RIGHT;
                  sort_current.copyItem(candidate);
                  return true;
                }
                else {
                  // could remove duplicates here
                  state = MinusStates.NONE; // read the next and compare to current
                  continue;
                }
              }
            }
            else // right EOF
            {
              // With the right input exhausted, the held left item is returned now and RIGHT_EOF
              // drains the remaining left items.
              OXMLItem newitem = qryState.createItem();
              newitem.copyItem(sort_current);
              outvar.setValue(qryState.createSequence(newitem), qryState);
              state = MinusStates.RIGHT_EOF;
              return true;
            }
          }
          case MinusStates.RIGHT:
          {
            if (left.Fetch()) // read candidate
            {
              OXMLSequence seq = left_var.Evaluate(qryState);
              candidate.copyItem(XQueryUtils.getSingleItem(seq));
              qryState.returnSequence(seq);

              // Here the held item came from the right; when this comparison holds, the left
              // candidate is returned, with or without full, and the right item stays held.
              sort_current.compareValue(candidate, 214, cmprRslt);
              if (cmprRslt.getBoolean())
              {
                OXMLItem newitem = qryState.createItem();
                newitem.copyItem(candidate);
                outvar.setValue(qryState.createSequence(newitem), qryState);
                return true;
              }
              else {
                sort_current.compareValue(candidate, 212, cmprRslt);
                if (cmprRslt.getBoolean()) {
                  OXMLItem newitem = qryState.createItem();
                  newitem.copyItem(sort_current);
                  outvar.setValue(qryState.createSequence(newitem), qryState);
                  state = MinusStates.LEFT;
                  sort_current.copyItem(candidate);
                  // The held right item was set as output but is returned only with full; without
                  // full the loop goes on and a later row overwrites the out variable before any
                  // return.
                  if (((Minus)nodeSrc).full)
                    return(true);
                  else
                    continue;
                }
                else {
                  // could remove duplicates here
                  state = MinusStates.NONE; // read the next and compare to current
                  continue;
                }
              }
            }
            else  // EOF on left... return current then state = LEFT_EOF
            {
              // The held right item is returned only with full; LEFT_EOF then ends iteration unless
              // full.
              OXMLItem newitem = qryState.createItem();
              newitem.copyItem(sort_current);
              outvar.setValue(qryState.createSequence(newitem), qryState);
              state = MinusStates.LEFT_EOF;
              if (((Minus)nodeSrc).full)
                return(true);
              else
                continue;
            }
          }
        }
      }
    }

    /**
     * Closes both child iterators and sets the state to EOF.
     */
  public void Close()
  {
    Trace.trace(1, this, "Entering Close");
    
    left.Close();
    right.Close();
    // Setting EOF makes Started report false and makes any later Fetch return false at once.
    state = MinusStates.EOF;
  }
    
  }
  

  public NodeSourceIterator getNSIterator(QueryState qstate) 
  {
    // Each call builds a new iterator with its own child iterators, so separate iterations of one
    // Minus share no merge state.
    return(new MinusNSIterator(this,qstate));
  }
}
