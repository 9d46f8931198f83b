package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.parser.XQXGen;

/**
 *  Scan
 *    Implements the scan node
 *    Binds values of outVar to individual nodes in input set
 *    If outVar is $c, and the path searched was a/b
 *    Scan assumes the input to be a sequence of $a, and binds $c each <b> of each $a
 */

public class Scan extends NodeSource
{
  /**
   * Scan node has one source expression
   * This is the input that is passed to Scan
   * Each node in the input is scanned
   */

  private Expr sourceExpr;

  public XMLNode
  toXML()
  {
    XMLElement node = (XMLElement)NodeSource.getDoc().createElement("Scan");

    node.appendChild(sourceExpr.toXML());
    toXMLDefault(node);
    toXMLOutput(node);

    return node;
  }

  public ConvertXML
  fromXML(XMLElement node)
  {
    // The source expression is read from the first child, matching toXML, which appends it before
    // the default and output parts; super.fromXML then reads the rest.
    sourceExpr = (Expr)ConvertXMLUtils.createFromXML((XMLElement)node.getFirstChild(), false);
    super.fromXML(node);

    return this;
  }

  public void
  toSql(XQXGen gen)
  {
    // Flattening is only possible with no filter and no let expressions; otherwise the source is
    // wrapped as a sub-query so toSqlFilter can apply to its rows.
    boolean flattened = (getFilter() == null && getLetExprs() == null);

    if (flattened)
    {
      /* flatten this query */

      sourceExpr.toSqlQuery(gen, getOutVariable().getCanonicalName());
    }
    else
    {
      /* Couldn't be flattened - must generate a sub-query */

      gen.startElement("simpleQuery");
        gen.startElement("selectList");
          gen.startElement("selectItem");
            getOutVariable().toSqlDefn(gen);
            getOutVariable().toSqlAlias(gen);
          gen.endElement("selectItem");
        gen.endElement("selectList");

        gen.startElement("fromList");
          gen.startElement("fromItem");
            gen.startElement("fromSubquery");
              // Inside the sub-query the plain name is passed, whereas the flattened form passes
              // the canonical name.
              sourceExpr.toSqlQuery(gen, getOutVariable().getName());
            gen.endElement("fromSubquery");
          gen.endElement("fromItem");
        gen.endElement("fromList");

        toSqlFilter(gen);

      gen.endElement("simpleQuery");
    }
  }

  /**
   * ScanNSIterator:
   */

  public static class ScanNSIterator extends NodeSourceIterator
  {
    /**
     * Iterator over source expression
     */

    private ExprResultIterator sourceExprIter;
    private int position;

    public
    ScanNSIterator(Scan scanNS, QueryState qryState)
    {
      super(scanNS, qryState);

      sourceExprIter = null;
      position = 0;
    }
  
    public void
    Start()
    {
      // Each Start builds a fresh source iterator and resets position, so a restarted scan numbers
      // from 1 again.
      sourceExprIter = (((Scan)nodeSrc).sourceExpr).getIterator(qryState);

      sourceExprIter.Restart();

      position = 0;
    }

    public void
    Close()
    {
      Trace.trace(1, this, "Entering Close");

      if (sourceExprIter != null)
        sourceExprIter.Close();
    }

    public boolean
    Fetch()
    {
      // One item holder is reused for every source fetch and handed back to qryState on both
      // exits.
      OXMLItem item = qryState.createItem();

      /* Loop until we find a $outVar that satisfies our filters */

      do
      {
        Trace.trace(1, this, "Scan Fetch\n");

        if (!sourceExprIter.Fetch(item))
        {
          qryState.returnItem(item);
          return false;   /* No more rows */
        }

        // Counted before the filter runs, so position is the index within the source, not among
        // accepted rows. If the first two items are rejected, the next accepted one gets position
        // 3.
        position++;

        /* Bind next value of outVar */

        nodeSrc.getOutVariable().setValue(qryState.createSequence(item), qryState);

        /* Set position variable. For now, we only allow integer value */

        if ((((Scan)nodeSrc)).posVar != null)
        {
          OXMLSequence posValue = qryState.createSequence();

          OXMLItem posItem = qryState.createItem();

          posItem.setInt(OXMLSequenceType.TINTEGER, position);
          posValue.appendItem(posItem);
          ((Scan)nodeSrc).posVar.setValue(posValue, qryState);
        }
      }
      while (!nodeSrc.EvaluateFilter(qryState));

      qryState.returnItem(item);
      return true;
    }

    public boolean
    Started()
    {
      // Close does not clear sourceExprIter, so this stays true after Close.
      return (sourceExprIter != null);
    }
  }

  /**
   * Null unless the three-argument constructor is used; Fetch then binds no position.
   */
  private Variable posVar;

  private ExprResultIterator
  GetIterState()
  {
    return (ExprResultIterator)iterState;
  }

  public
  Scan(Expr sourceExpr, Variable outVar)
  {
    super(outVar);

    this.sourceExpr = sourceExpr;
  }

  public
  Scan(Expr sourceExpr, Variable outVar, Variable posVar)
  {
    this(sourceExpr, outVar);

    this.posVar = posVar;
  }

  public
  Scan()
  {
    super();
  }

  public NodeSource
  optimize(OptimizeContext context)
  {
    sourceExpr = sourceExpr.optimize(context);
    return super.optimize(context);
  }

  public NodeSourceIterator
  getNSIterator(QueryState qryState)
  {
    return new ScanNSIterator(this, qryState);
  }
}
