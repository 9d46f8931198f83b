/*
 * Sorts rows from a child node source by key expressions for order by, or returns distinct key
 * values for group by when aggregation is set. The iterator's Start drains the child, keeps only
 * rows that pass this node's filter, and stores each row in a SortRec. A SortRec holds each key
 * atomized to at most one item, plus each non-key sequence. Start then sorts the records with
 * SortRecComparator, which applies the per-key DESC bit, empty-greatest bit and collation. Fetch
 * walks the sorted list and binds the output variable to the first non-key, or, in aggregation
 * mode, to the first key once per run of equal records. SortRec objects are recycled through a
 * free stack held by the SortNS, so every iterator of one node shares it. The node also serializes
 * to an XML plan and to an SQL query with order by or select distinct.
 */
package oracle.xquery.exec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;
import java.util.Vector;

import oracle.i18n.text.OraCollator;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;
import oracle.xquery.parser.XQXGen;

import org.w3c.dom.NodeList;

/**
 *  SortNS
 *    sorts its input into ascending or descending order based on value of passed in keys.
 */

public class SortNS extends NodeSource
{
  /**
   *  Number of keys specified
   */

  private int nKeys;

  /**
   *  Number of non-keys specified
   */
  private int nNonKeys;

  /**
   *  Keys passed in
   */
  private Expr[] keys;

  /**
   *  Nonkeys passed in
   */
  private Expr[] nonKeys;

  /**
   *  Sequence of ascending or descending for each key
   */
  private BitSet collationSequence;

  /**
   *  Sequence of empty-greatest or empty-least for each key
   */
  private BitSet emptyGreatestSequence;

  /**
   *  Sequence of collation URI's for each key
   */
  private String[] collations;

  /**
   *  Whether this is called for group by/grop_by_ifempty
   *  Only keys should be returned in this case.
   */


  private boolean aggregation;

  /**
   *  Iteration State
   */

  private ArrayList sortArea;
  /**
   * Spare SortRec objects, filled by the Cleanup methods and drained by getSortRec. It belongs to
   * the SortNS, so all iterators of this node share it.
   */
  private Stack freeList;
  /**
   * init sets this to -1; the iterators keep and advance their own fetchIndex instead.
   */
  private int fetchIndex;

  /**
   *  SortNSRecord:
   *    Each sort record contains an array of sort keys, and a non-key record
   */

  private static class SortRec
  {
    /**
     * Holds one atomized value per key, or null when that key's sequence was empty.
     */
    private OXMLItem[] keys;
    /**
     * Left null when there are no non-keys.
     */
    private OXMLSequence[] nonKeys;

    SortRec(int nKeys, int nNonKeys)
    {
      keys = new OXQueryItem[nKeys];
      if (nNonKeys > 0) nonKeys = new OXQuerySequence[nNonKeys];
    }
  }

 private SortRec
 getSortRec(QueryState qryState)
 {
   SortRec sortRec;

   // A recycled record still holds old values; Start overwrites every key and non-key slot before
   // adding it to the sort area.
   if (freeList.empty())
     sortRec = new SortRec(nKeys, nNonKeys);
   else
     sortRec = (SortRec)freeList.pop();

   return sortRec;
 }

 private void
 freeSortRec(SortRec sortRec, QueryState qryState)
 {
   freeList.push(sortRec);
 }


  /**
   * Compares records key by key, and the first key that differs decides the order. That key's DESC
   * bit then flips the sign.
   */
  class SortRecComparator implements Comparator
  {
    //defaultColla = default collations
    private String defaultColla = null;
    /**
     * Passed to FNUtil.getCollator along with the collation URI for each key comparison.
     */
    private String dbCharSet = null;
    
    public SortRecComparator(String colla, String charSet)
    {
      defaultColla = colla;
      dbCharSet = charSet;
    }
    
    public int
    compare(Object objA, Object objB)
    {
      SortRec recA = (SortRec)objA;
      SortRec recB = (SortRec)objB;
      
      int ans = 0;
      
      //for each key, order by will be empty-least or empty-greatest
      boolean isEmptyGreatest = false;

      // i is declared outside the loop so that, after the break, it still names the deciding key
      // whose DESC bit is read below.
      int i = 0;

      for (; i < recA.keys.length; i++)
      {
        isEmptyGreatest = emptyGreatestSequence.get(i);
        
        if (recA.keys[i] == null && recB.keys[i] == null)
        {
          ans = 0;
        }
        else if (recA.keys[i] == null)
        {
          // A null key is an empty sequence: with empty-least, a null A gives -1, so it sorts
          // before any value.
          if (isEmptyGreatest)
            ans = 1;
          else
            ans = -1;
        }
        else if (recB.keys[i] == null)
        {
          if (isEmptyGreatest)
            ans = -1;
          else 
            ans = 1;
        }
        else
        {
          //Resolve the collation
          String strColla = defaultColla;
          // An entry spelled "null" means the key has no collation of its own, so the query's
          // default collation is used.
          if (collations != null && !(collations[i].equals("null")))
            strColla = collations[i];
          
          OraCollator myColla = FNUtil.getCollator(strColla, dbCharSet);
          
          ans = XQueryUtils.compareValue(recA.keys[i], recB.keys[i], myColla);
          
          /* When the values cannot be compared, ans will be -2.
           * If isEmptyGreatest, then NaN will be put last (=largest)
           * else, NaN(order is ascending) is put first
           */
          if (ans == -2)
          {
            boolean aIsNaN = isNaN(recA.keys[i]);
            boolean bIsNaN = isNaN(recB.keys[i]);
            
            // For example, with empty-least, A = NaN and B = 1 give -1, so NaN comes first; if
            // neither value is NaN, the result is 1.
            if (aIsNaN && bIsNaN)
              ans = 0;
            else
            {
              if (isEmptyGreatest)
                ans = (aIsNaN && !bIsNaN) ? 1 : -1;
              else
                ans = (aIsNaN && !bIsNaN) ? -1 : 1;
            }
          }
        }
        
        if (ans != 0)
          break;
      }

      // When all keys tie, the result is 0. Collections.sort is stable, so tied rows keep their
      // input order.
      if (ans == 0)
        return 0;
         
      //only set if order by is DESC
      if (collationSequence.get(i))
      {
        // The sign is flipped after empty and NaN placement, so on a DESC key the order reverses:
        // an empty-least null A (-1) becomes 1 and sorts last.
        ans = -1 * ans;
      }
      
      return ans;
    }

  }
  
  private boolean
  isNaN(OXMLItem inItem)
  {
    boolean inIsNaN = false;
    int intType = inItem.getPrimitiveType();
    
    // Only DOUBLE and FLOAT items can be NaN; other types always give false.
    if ((intType == OXMLItem.DOUBLE || intType == OXMLItem.FLOAT) && 
         Double.isNaN(inItem.getDouble()))
    {
      inIsNaN = true;
    }
    
    return inIsNaN;
  }

  private void
  Cleanup(QueryState qryState)
  {
    for (int i = 0; i < sortArea.size(); i++)
    {
      SortRec sortRec = (SortRec)sortArea.get(i);

      freeSortRec(sortRec, qryState); 
    }

    sortArea.clear();
  }

  public ConvertXML
  fromXML(XMLElement node)
  {
    // Base state is read first. Any aggregate value other than "true", or no attribute at all,
    // leaves aggregation false.
    super.fromXML(node);
    String agg = node.getAttribute("aggregate");
    
    if (agg != null && agg.equals("true"))
      aggregation = true;

    // Each KEY and NON_KEY element wraps its expression as the first child, matching what
    // toXMLAndTag writes in toXML.
    NodeList keyNodes = node.getElementsByTagName("KEY");
    NodeList nonKeyNodes = node.getElementsByTagName("NON_KEY");

    nKeys = (keyNodes == null) ? 0 : keyNodes.getLength();
    nNonKeys = (nonKeyNodes == null) ? 0 : nonKeyNodes.getLength();

    if (nKeys > 0)
    {
      keys = new Expr[nKeys];
      collationSequence = new BitSet(nKeys);
      emptyGreatestSequence = new BitSet(nKeys);

      for (int i = 0; i < nKeys; i++)
      {
        keys[i] = (Expr)ConvertXMLUtils.createFromXML((XMLElement)(keyNodes.item(i).getFirstChild()), false);

        /* Set it only when it is DESC */
        if ((((XMLElement)keyNodes.item(i)).getAttribute("order")).equals("DESC")) 
          collationSequence.set(i);
      }
    }

    if (nNonKeys > 0)
    {
      nonKeys = new Expr[nNonKeys];

      for (int i = 0; i < nNonKeys; i++)
      {
        nonKeys[i] = (Expr)ConvertXMLUtils.createFromXML((XMLElement)(nonKeyNodes.item(i).getFirstChild()), false);
      }
    }

    return this;
  }

  public XMLNode
  toXML()
  {
    XMLElement result = (XMLElement) NodeSource.getDoc().createElement("Sort");
    toXMLDefault(result);

    if (aggregation) 
      result.setAttribute("aggregate", "true");
    else
      result.setAttribute("aggregate", "false");
    
    for (int i = 0; i < nKeys; i++)
    {
      // The order attribute records the DESC bit that fromXML reads back.
      XMLElement key = (XMLElement)ConvertXMLUtils.toXMLAndTag(NodeSource.getDoc(), keys[i], "KEY");

      if (collationSequence.get(i)) 
        key.setAttribute("order", "DESC");
      else 
        key.setAttribute("order", "ASC");
      
      result.appendChild(key);
    }

    for (int i = 0; i < nNonKeys; i++)
    {
      result.appendChild((XMLElement)ConvertXMLUtils.toXMLAndTag(NodeSource.getDoc(), nonKeys[i], "NON_KEY"));
    }

    toXMLOutput(result);
    return result;
  }

  public void 
  toSql(XQXGen gen)
  {
    // For order by, the query selects the first non-key, aliased as the output variable, from the
    // child's query. It then applies the filter and orders by every key, marking DESC keys
    // descending.
    if (!aggregation)
    {
      gen.startElement("query");

        gen.startElement("simpleQuery");

          gen.startElement("selectList");

            gen.startElement("selectItem");
              nonKeys[0].toSql(gen);
              getOutVariable().toSqlAlias(gen);
            gen.endElement("selectItem");
          gen.endElement("selectList");

          gen.startElement("fromList");

            gen.startElement("fromItem");
              gen.startElement("fromSubquery");
                kids[0].toSql(gen);
              gen.endElement("fromSubquery");
            gen.endElement("fromItem");
          gen.endElement("fromList");

          toSqlFilter(gen);
        gen.endElement("simpleQuery");

        gen.startElement("orderByList");
          for (int i = 0; i < keys.length; i++)
          {
            gen.startElement("orderByItem", collationSequence.get(i) ? XQXGen.createAttrs("orderSpec", "descending") : null);

            keys[i].toSql(gen);
            gen.endElement("orderByItem");
          }
        gen.endElement("orderByList");
      gen.endElement("query");
    }
    else
    {
      gen.startElement("simpleQuery");

        // For group by, the query selects the distinct values of the first key only, and adds no
        // ordering.
        gen.startElement("selectList", XQXGen.createAttrs("selectQuantifier", "distinct"));

          gen.startElement("selectItem");
            keys[0].toSql(gen);
            getOutVariable().toSqlAlias(gen);
          gen.endElement("selectItem");
        gen.endElement("selectList");

        gen.startElement("fromList");

          gen.startElement("fromItem");
            gen.startElement("fromSubquery");
              kids[0].toSql(gen);
            gen.endElement("fromSubquery");
          gen.endElement("fromItem");
        gen.endElement("fromList");

        toSqlFilter(gen);
        gen.endElement("simpleQuery");
    }
  }

  /* Optimize this sort */

  public NodeSource
  optimize(OptimizeContext optContext)
  {
    /* Optimize all the keys, and then optimize output */

    for (int i = 0; i < nKeys; i++)
    {
      // Each key and non-key is replaced by its optimized form before the base class optimizes the
      // rest.
      keys[i] = keys[i].optimize(optContext);
    }

    for (int j = 0; j < nNonKeys; j++)
    {
      nonKeys[j] = nonKeys[j].optimize(optContext);
    }

    return super.optimize(optContext);
  }

  private void init()
  {
    /**
     *  Allocate the sort area, and the free list
     */

    sortArea = new ArrayList();
    freeList = new Stack();

    /* Initialize States */

    fetchIndex = -1;
  }

  public
  SortNS()
  {
    init();
  }

  public
  SortNS(NodeSource inputNS, Expr[] keys, Expr[] nonKeys,
         BitSet collationSequence, BitSet emptyGreatestSequence, String[] collations,
         boolean agg, Variable outputVar)
  {
    super(outputVar);

    // The child may be attached later through setChildNodeSrc.
    if (inputNS != null)
      setChildNodeSrc(inputNS);

    this.keys = keys;
    nKeys = (this.keys == null) ? 0 : this.keys.length;

    this.nonKeys = nonKeys;
    nNonKeys = (this.nonKeys == null) ? 0 : this.nonKeys.length;

    this.collationSequence = collationSequence;
    this.emptyGreatestSequence = emptyGreatestSequence;
    this.collations = collations;
    
    //set the bits to false for collationSequence
    if (this.collationSequence == null)
      this.collationSequence = new BitSet(nKeys);
    
    //set the bits to false for emptyGreatestSequence
    if (this.emptyGreatestSequence == null)
      this.emptyGreatestSequence = new BitSet(nKeys);
    
    aggregation = agg;

    init();
  }

  public void setNonKeys(Expr[] nonKeys)
  {
    this.nonKeys = nonKeys;
    nNonKeys = (this.nonKeys == null) ? 0 : this.nonKeys.length;
  }

  public void setChildNodeSrc(NodeSource childNodeSrc)
  {
    // The sort takes exactly one input, and the back link makes this node the child's parent.
    kids = new NodeSource[1];
    kids[0] = childNodeSrc;
    childNodeSrc.parent = this;
  }

  /**
   *  SortNS Iterator
   *    This assumes the sort area to be large enough to hold the input
   *    Input cannot spill over to files, so restart/optimization is not done.
   */

  
  public static class SortNSIterator
    extends NodeSource.NodeSourceIterator
  {
    NodeSourceIterator childIter;

    Vector sortArea;
    int fetchIndex;
    SortRecComparator comparator;

    /**
     *  Constructor
     */

    public
    SortNSIterator(NodeSource nodeSrc, QueryState qryState)
    {
      super(nodeSrc, qryState);
      // The child iterator is created once; each Start begins it again.
      childIter = nodeSrc.kids[0].getNSIterator(qryState);
      sortArea = new Vector();

      /* Initialize States */
      fetchIndex = -1;
      // The comparator is an inner instance of this SortNS, so it reads that node's bitsets and
      // collations; the default collation and character set come from the query state.
      comparator = ((SortNS)nodeSrc).new SortRecComparator(qryState.getSortCollation(), qryState.getDBCharSet());
    }

    public void
    Start()
    {
      int nRecords = 0;

      SortNS sortNS = (SortNS)nodeSrc;
      OXMLSequence keySequence;

      /* Cleanup any previous Start on this iterator */
      Cleanup(qryState);

      Trace.trace(1, this, "entered Start");

      childIter.Start();

      while (childIter.Fetch())
      {
        // The filter is evaluated after each child row is fetched, and rows that fail it are
        // skipped.
        if (!sortNS.EvaluateFilter(qryState))
          continue;

        /* allocate a new sort rec from the free list */

        Trace.trace(2, this, "new record from input");
        nRecords++;

        SortRec sortRec = sortNS.getSortRec(qryState);

        /**
         *  compute value of keys,
         *  Typecast untypedAtomic -> string
         */

        for (int i = 0; i < sortNS.nKeys; i++)
        {
          // The key is atomized; an empty result stores null, and a second item raises XP0006 with
          // XQE-0503.
          keySequence = sortNS.keys[i].Evaluate(qryState).atomize();

          if (keySequence.next())
          {
            OXMLItem firstitem = keySequence.getItem();

            // typecast untypedAtomic to string
            if (firstitem.matchesType(OXMLSequenceType.TUNTYPED))
              XQueryUtils.convert(firstitem, OXMLSequenceType.TSTRING);

            sortRec.keys [i] = firstitem;
            
            if (keySequence.next())
              throw new XQException(qryState.getMesg().getMessage1("XP0006", qryState.getMesg().getMessage0("XQE-0503")));
          }
          else
          {
            /* Empty key sequence */
            sortRec.keys[i] = null;
          }
        }

        /**
         *  compute/save values of nonKeys
         */

        for (int i = 0; i < sortNS.nNonKeys; i++)
        {
          // Non-keys are stored whole, without atomizing, since one of them becomes the output
          // value.
          sortRec.nonKeys[i] = sortNS.nonKeys[i].Evaluate(qryState);  /* Evaluate the non-key sequence */
        }

        sortArea.add(sortRec);
      }
      Collections.sort(sortArea, comparator);

      /**
       *  Enable FETCH operation
       */

      fetchIndex = 0;

      Trace.trace(2, this, "Leaving Start: Got "+ nRecords + " records");
    }

    public boolean
    Started()
    {
      // True from the end of Start until Close resets fetchIndex to -1.
      return (fetchIndex >= 0);
    }

    public void
    Close()
    {
      Trace.trace(1, this, "Entering Close");

      /**
       *  Free up the sort area
       */

      Cleanup(qryState);

      /* close out states */

      fetchIndex = -1;

      childIter.Close();
    }

    public boolean
    Fetch()
    {
      SortNS sortNS = (SortNS)nodeSrc;

      if (Eof())
      {
        Trace.trace(2, this, "Fetch: end-of-fetch");
        return false;
      }

      SortRec sortRec = (SortRec)sortArea.get(fetchIndex);

      /**
       *  Return the next row, set up outputs
       */

      fetchIndex++;

      if (!sortNS.aggregation)
      {
        // Each record binds its first non-key, so this mode needs at least one non-key.
        nodeSrc.getOutVariable().setValue(sortRec.nonKeys[0], qryState);
        Trace.trace(2, this, "Fetch: got a row");

        return true;
      }

      // if sortNS.aggregation, skip the duplicates
      while (!Eof())
      {
        SortRec sortRecNext = (SortRec)sortArea.get(fetchIndex);

        if (comparator.compare(sortRec, sortRecNext) != 0)
          break;

        fetchIndex++;
      }

      // Only the first key is bound, even when there are several keys.
      nodeSrc.getOutVariable().setValue(qryState.createSequence(sortRec.keys[0]), qryState);
      Trace.trace(2, this, "Fetch: got a row");

      return true;
    }

    private boolean
    Eof()
    {
      // Covers both the not-started state (-1) and reading past the last record.
      if ((fetchIndex >= sortArea.size()) || (fetchIndex < 0))
        return true;

      return false;
    }

    private void
    Cleanup(QueryState qryState)
    {
      SortNS sortNS = (SortNS)nodeSrc;

      for (int i = 0; i < sortArea.size(); i++)
      {
        SortRec sortRec = (SortRec)sortArea.get(i);

        sortNS.freeSortRec(sortRec, qryState);
      }

      sortArea.clear();
    }
  }

  public NodeSourceIterator
  getNSIterator(QueryState qryState)
  {
    return new SortNSIterator(this, qryState);
  }
}
