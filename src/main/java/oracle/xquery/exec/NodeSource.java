package oracle.xquery.exec;

import java.util.List;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;
import oracle.xquery.parser.XQXGen;

import org.w3c.dom.NodeList;

/**
 * Base class for plan nodes that bind rows into their output variable at run time. Each child's
 * parent field points back to this node.
 */
public abstract class NodeSource implements ConvertXML
{
  /**
   * Conceptually these things return (or are source for) "surface" node
   * structures.
   */
  NodeSource[] kids;
  NodeSource   parent;
  Expr         filter;   // filter expression

  LetExpr[]    letExprs;
  
  Object       iterState;
  
  
  // variable which the NodeSource function inserst into the Variable table or "Context", where
  // it will be accessible by expressions in their filter. For example the Scan variable
  // is used in its own filter and then by the ReturnOp
  Variable     outVar;
  
  // conveniences
  static final XMLDocument getDoc() { return(Expr.getDoc()); }
  
  private void setup(NodeSource[] kids, Variable var) {
    this.outVar = var;
    setKids(kids);
  }
  
  /**
   * sets the kids and updates their parent pointers
   */
  protected void setKids(NodeSource[] kids) {
    // Null kids marks a leaf. Each kid's parent is overwritten, so a kid placed under two nodes
    // points to the last one.
    this.kids = kids;
    if (this.kids != null)
      for(int i=0; i < this.kids.length; i++)
        this.kids[i].parent = this;
  }

  /**
   * This is the root of all element <Node></Node> code generation. It will be overridden mainly
   * for expressions... which are not NodeSource's but in which they make sense, such as simple
   * constructors <abc>{$x/b}</abc>
   */
  public void
  toSql(XQXGen sqlgen)
  {
    // Subclasses without an SQL form fail here at generation time.
    throw new XQException("toSql not implemented"); 
  }
  
  public void
  toSqlDefault(XQXGen sqlgen)
  {
    if (kids == null)
      return;
    
    for (int i = 0; i < kids.length; i++)
      kids[i].toSql(sqlgen);
  }
  
  public final void
  toSqlFilter(XQXGen sqlgen)
  {
    // With no filter, no where element is written.
    if (filter == null)
      return;
    
    sqlgen.startElement("where");
    filter.toSql(sqlgen);
    sqlgen.endElement("where");
  }
  
  // most subclasses will be overriding ...
  public abstract XMLNode toXML();
  
  /**
   * Children are written in this order: the kids, then FILTER, then LET_EXPRESSIONS. toXMLOutput
   * appends OUT_VAR after these.
   */
  public final void
  toXMLDefault(XMLElement e)
  {
    ConvertXMLUtils.toXMLKids(getDoc(), e, kids);
    
    // output Filter expression (if present)
    if (filter != null)
      e.appendChild(ConvertXMLUtils.toXMLAndTag(getDoc(), filter, "FILTER"));
    
    // output LET expressions (if present)
    if (letExprs != null){
      XMLElement letsXMLE =  (XMLElement)getDoc().createElement("LET_EXPRESSIONS");
      for (int ix=0; ix < letExprs.length; ix++) 
        letsXMLE.appendChild(letExprs[ix].DefinitionToXML());
      
      e.appendChild(letsXMLE);
    }
  }

  public final void
  toXMLOutput(XMLElement e)
  {
    if (outVar == null)
      return;

    XMLElement oute = (XMLElement) getDoc().createElement("OUT_VAR");
    oute.appendChild(outVar.DefinitionToXML());

    e.appendChild(oute);

  }
  
  public ConvertXML
  DefinitionFromXML(XMLElement e)
  {
    return(fromXML(e));
  }

  /**
   * THIS VERSION BUILDS A STRUCTURE SUITABLE FOR LOW-LEVEL JOIN OR SCAN OPERATORS
   */
  public ConvertXML
  fromXML(XMLElement doc)
  {
    // read in children
    ConvertXML[] kids_not_casted = ConvertXMLUtils.fromXMLKids(this, doc);
    
    // Every child element must restore to a NodeSource, or the cast throws ClassCastException.
    // setup sets outVar to null, so OUT_VAR has to be read after this.
    if (kids_not_casted != null && kids_not_casted.length > 0) {
      NodeSource[] nskids = new NodeSource[kids_not_casted.length];
      for(int i=0; i < kids_not_casted.length; i++)
        nskids[i] = (NodeSource) kids_not_casted[i];
      setup(nskids, null); // fills in "kids" and sets their parents
    }
    
    // read LET expressions (if present), written by toXMLDefault
    NodeList letlist = doc.getChildrenByTagName("LET_EXPRESSIONS");
    if (letlist != null && letlist.getLength() > 0) {
      NodeList lets = ((XMLElement)letlist.item(0)).getChildNodes();
      letExprs = new LetExpr[lets.getLength()];
      for (int ix=0; ix < lets.getLength(); ix++)
        letExprs[ix] = (LetExpr) ConvertXMLUtils.createFromXML((XMLElement)lets.item(ix), true);
    }

    // read Filter expression (if present)
    this.filter = (Expr)ConvertXMLUtils.fromXMLUntag(doc, "FILTER");

    // read in output variable (if present)
    NodeList outlist = doc.getChildrenByTagName("OUT_VAR");
    // Only the first OUT_VAR element is used, and the variable is taken from its first child.
    if (outlist != null && outlist.getLength() > 0)
      this.outVar = (Variable) ConvertXMLUtils.createFromXML((XMLElement)((XMLElement)outlist.item(0)).getFirstChild(), true);


    return (this);
  }

  public static NodeSource[]
  createArray(NodeSource ns)
  {
    NodeSource[] ns_array = new NodeSource[1];
    ns_array[0] = ns;
    return(ns_array);
  }
  
  
  public static NodeSource[]
  createArray(NodeSource ns1, NodeSource ns2)
  {
    NodeSource[] ns_array = new NodeSource[2];
    ns_array[0] = ns1;
    ns_array[1] = ns2;
    return(ns_array);
  }

  public static NodeSource[]
  createArray(NodeSource ns1, NodeSource ns2, NodeSource ns3)
  {
    NodeSource[] ns_array = new NodeSource[3];
    ns_array[0] = ns1;
    ns_array[1] = ns2;
    ns_array[2] = ns3;
    return(ns_array);
  }
  
  // may be overridden by a subclass to trace its iterators
  public boolean Trace()
  {
    return(false);
  }

  ///////////
  // constructors for small children
  ////////////
  NodeSource() {
    setup(null, null); 
  }
  
  NodeSource(Variable out) {
    setup(null, out);
  }
  
  NodeSource(NodeSource[] kids, Variable out) {
    setup(kids, out);
  }
  
  NodeSource(NodeSource kid, Variable out) {
    setup(NodeSource.createArray(kid), out);
  }
  
  NodeSource(NodeSource kid1, NodeSource kid2, Variable out) {
    setup(NodeSource.createArray(kid1,kid2), out);
  }
  
  /**
   * Applies predicates to this node source.
   */
  public final void setFilter(Expr f)
  {
    filter = f;
  }
  public Expr getFilter()
  {
    return(filter);
  }

  /**
   * The let expressions are attached directly to the NodeSource rather than
   * being a part of the filter.
   */
  public final void setLetExprs(LetExpr[] lets)
  {
    letExprs = lets;
  }
  public LetExpr[] getLetExprs()
  {
    return(letExprs);
  }


  /**
   * Variables are "owned" by the NodeSource which stores their real time
   * values in the Context. This routine returns the Variable object that this
   * NodeSource "populates" during runtime.
   */
  public final Variable getOutVariable()
  {
    return(outVar);
  }

  public final void setOutVariable(Variable var)
  {
    outVar = var;
  }


  /**
   * Evaluates the let expressions, then the filter (if present) as an
   * effective boolean value.
   */
  public final boolean EvaluateFilter(QueryState qryContext)
  {
    // Lets are set before the filter runs, so the filter can use their values. They are set even
    // when there is no filter, which then counts as true.
    EvaluateLets(qryContext);
    if (filter == null) return(true);
    OXMLSequence seq = filter.Evaluate(qryContext);
    boolean b = XQueryUtils.effectiveBoolValue(seq);
    qryContext.returnSequence(seq);
    return(b);
  }
  
  
  public final void EvaluateLets(QueryState qryctx)
  {
    if (letExprs == null) return;
    for (int lix=0; lix < letExprs.length; lix++){
      letExprs[lix].setLetValue(qryctx);
    }
  }
  
  /**
   * Code to support type checking ...
   */
  public void typeCheck()
  {
    // Order: kids, lets, filter, output variable.
    typeCheckKids();
    typeCheckLets();
    typeCheckFilter();
    typeCheckOutput();
  }
  
  public void typeCheckKids() 
  {
    if (kids == null) return;
    else for(int i=0; i < kids.length; i++)
      kids[i].typeCheck();
  }

  public void typeCheckFilter() 
  {
    if (filter == null) return;
    else filter.typeCheck();
  }
  
  public void typeCheckOutput()
  {
    if (outVar == null) return;
    else outVar.typeCheck();
  }
  
  public void typeCheckLets()
  {
    if (letExprs == null) return;
    for(int i=0; i < letExprs.length; i++)
      letExprs[i].typeCheck();
  }

  /**********
   * code to support expr optimization ...
   **********/

  public NodeSource optimize(OptimizeContext octx)
  {
    // Each child is replaced by whatever its optimize returns. Lets, filter and output variable
    // follow in that order.
    optimizeKids(octx);
    optimizeLets(octx);
    optimizeFilter(octx);
    optimizeOutput(octx);
    return(this);
  }
  
  public void optimizeKids(OptimizeContext octx)
  {
    if (kids != null) for(int i=0; i < kids.length; i++)
      kids[i] = kids[i].optimize(octx);
  }
  
  public void optimizeFilter(OptimizeContext octx)
  {
    if (filter != null)
      filter = filter.optimize(octx);
  }

  public void optimizeOutput(OptimizeContext octx)
  {
    // The optimized variable must still be a Variable, or the cast throws ClassCastException.
    if (outVar != null)
      outVar = (Variable)outVar.optimize(octx);
  }

  public void optimizeLets(OptimizeContext octx)
  {
    if (letExprs != null) for(int i=0; i < letExprs.length; i++)
      letExprs[i] = (LetExpr)letExprs[i].optimize(octx);
  }
  
  
  /**
   * should be overriden!!!
   */
  public void getDependencies(List dependants)
  {
    // By default, dependencies come only from the kids. The filter, lets and output variable are
    // not visited.
    if (kids != null) for(int i=0; i < kids.length; i++)
      kids[i].getDependencies(dependants);
  }
  
  
  /***************
   * Required overrides
   **************/
  
  /**
   * Creates the iterator that runs this NodeSource in the given query state.
   */
  abstract public NodeSourceIterator getNSIterator(QueryState qryctx);
}
