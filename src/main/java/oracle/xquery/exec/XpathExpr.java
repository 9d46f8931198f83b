/*
 * Evaluates a path expression by running its steps one after another over a list of context items,
 * and renders the same path as text, as an XML tree, or as a call to sys.xmltype.extract.
 * getIterator passes the step list and the first kid (the lead expression) to an inner iterator.
 * That iterator computes all results on its first Restart and then hands them out by index through
 * Fetch. Each step pushes a fresh focus whose context list is the previous step's output, and pops
 * it again afterwards. optimize may replace the whole expression with a pushdown rewrite of the
 * lead function call, and addStep marks path steps for reordering as they are added.
 */
package oracle.xquery.exec;

import java.util.ArrayList;
import java.util.List;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;
import oracle.xquery.parser.XQXGen;

public class XpathExpr extends Expr
{
  /**
   * Steps in the order they are applied; PathStep, DotDot and Dot get special handling during
   * evaluation.
   */
  private List steps = new ArrayList();
  /**
   * Textual form of the path; when null, getStrRep and toSql build the text from the kids or from
   * steps instead.
   */
  private String pathRep;

/**
 * Lazily computed result of the path: items and length stay unset until Restart runs
 * materializeIT, or until Reset(OXMLItemList) supplies a ready list.
 */
class XpathExprIterator implements ExprResultIterator
{
  OXMLItemList items;
  int          index;
  int          length;
  private List steps;
  QueryState   qryState;
  boolean      isMaterialized = false;
  Expr         leadExpr = null;
  boolean      onlynodes = true;
    
  public XpathExprIterator(List steps, Expr leadExpr, QueryState qryState)
  {
    this.steps = steps;
    this.qryState = qryState;
    this.leadExpr = leadExpr;
  }

  public XpathExprIterator (OXMLItemList items)
  {
    Reset(items);
  }

  public XpathExprIterator ()
  {
  }

  public void Reset(OXMLItemList items)
  {
    this.items = items;
    this.index = 0;
    this.length = (this.items == null) ? 0 : this.items.getLength(); 
  }

  /**
   * Binds the iterator to a new path and clears isMaterialized, so the next Restart computes the
   * items again.
   */
  public void Reset(List steps, Expr leadExpr, QueryState qryState)
  {
    this.items = null;
    this.index = 0;
    this.length = 0;
    this.isMaterialized = false;
    this.steps = steps;
    this.qryState = qryState;
    this.leadExpr = leadExpr;
  }

  /**
   * Must run before Fetch on an iterator built from steps, since only materializeIT fills items
   * and length; later calls just rewind to the first item.
   */
  public void Restart()
  {
    if (!isMaterialized)
    {
      materializeIT();
      isMaterialized = true;
    }
    index = 0;
  }

  public boolean Fetch(OXMLItem item)
  {
    if (Eof()) return false;
    // Nodes are handed over through setNode, while other items are copied into the caller's item.
    if ( items.getItem(qryState,index).getPrimitiveType() == OXMLItem.NODE)
      item.setNode((XMLNode)items.getNode(index));
    else
      item.copyItem(items.getItem(qryState,index));
    index++;
    return true;
  }

  private boolean Eof()
  {
      // Close sets index to -1, so any Fetch after Close reports end of input.
      if ( index < 0  || index >= length)
        return true;
      return false;
  }

  public void Close()
  {
    Trace.trace(1,this,"Entering Close");
    index = -1; 
  }
    
  /**
   * Used for every step but the last, whose results must all be nodes; the first non-node raises
   * XP0019.
   */
  private void addNodeItemsToList(OXMLItemList l, OXMLSequence s)
  {
    for (; s.next(); ) { 
      OXMLItem item = s.getItem();
      if (item.getPrimitiveType() != OXMLItem.NODE)
        throw new XQException(XQMesg.getInstance().getMessage0("XP0019"));
      l.addItem(item); 
    }
  }

  private void checkAllNodes(OXMLItemList l)
  {
    for (int j = 0; j < l.getLength(); j++) 
      if (l.getItem(qryState,j).getPrimitiveType() != OXMLItem.NODE) 
        throw new XQException(XQMesg.getInstance().getMessage0("XP0019"));
  }

  // the list must hold either only nodes or only scalar items
  private void addNodesOrScalarItemsToList(OXMLItemList l, OXMLSequence s)
  {
    int primType;
    boolean isScalar;
    // The kind is fixed by the list's first item if there is one; otherwise it comes from the
    // first item pulled from s, which is added at once. An empty list with an empty sequence
    // returns without checks. Example: nodes followed by a string raise XP0018.
    if (l.getLength() > 0)
      primType = l.getItem(qryState,0).getPrimitiveType();
    else 
      if (s.next()) {
        OXMLItem item = s.getItem();
        l.addItem(item);
        primType = item.getPrimitiveType();
      } else
        return;

    isScalar = primType != OXMLItem.NODE;

    for (; s.next(); ) { 
      OXMLItem item = s.getItem();
      if (item.getPrimitiveType() == OXMLItem.NODE) {
        if (isScalar) 
          throw new XQException(XQMesg.getInstance().getMessage0("XP0018"));
      } else {
        if (!isScalar) 
          throw new XQException(XQMesg.getInstance().getMessage0("XP0018"));
      }
      l.addItem(item); 
    }
  }

  
  /**
   * The starting list is the lead expression's result, or the current context list when there is
   * no lead; null becomes an empty list. For steps a and b, the output of a becomes the context of
   * b, and the list after the last step becomes items.
   */
  private void materializeIT()
  {
    int n = steps.size();
    OXMLItemList l = null;
     
    if (leadExpr != null)
      l = ((OXQuerySequence)leadExpr.Evaluate(qryState)).getItemList();
    else l = qryState.getContextItemList();
    
    if (l == null) l = new OXMLItemList();
    
    for (int j = 0; j < n; j++) {
      Expr step = (Expr)steps.get(j);

      Focus focus = qryState.getFreeFocus();
      focus.setContextItemList(l);
      qryState.pushFocus(focus);

      if (step instanceof PathStep) {
        PathStep ast = (PathStep) step;
        ast.eval (qryState);
      } 
      else if (step instanceof DotDot) {
        DotDot ast = (DotDot) step;
        ast.eval (qryState);
      } 
      else if (step instanceof Dot) {
        // a Dot step keeps the context; as the first step its items must be nodes
        if (j == 0) { 
          checkAllNodes(l);
        }
      }
      else {
        // evaluate the step once for every context item
        step.optimize(null);
        OXMLItemList currentContext = focus.getContextItemList();
        OXMLItemList finalResult = new OXMLItemList();
        OXMLItemList contextItem = new OXMLItemList();

        for (int k = 0; k < currentContext.getLength(); k++) {
          OXMLSequence stepResult;
          // Each context item gets a one-based position and the full list size, so the third of
          // five items sees position 3 and size 5.
          focus.setContextItem(currentContext.getItem(qryState,k));
          focus.setContextSize(currentContext.getLength());
          focus.setContextPosition(k + 1);

          contextItem.reset();
          // The step sees only this one item as its context list.
          contextItem.addNode((XMLNode)currentContext.getNode(k));
          focus.setContextItemList(contextItem);

          stepResult = step.Evaluate(qryState);
          
          // Only the last step may return atomic values; earlier steps must yield nodes.
          if (j < n - 1) {
            addNodeItemsToList(finalResult, stepResult);
          } else {
            addNodesOrScalarItemsToList(finalResult, stepResult);
          }
        }
         
        // Node results are deduplicated and put into document order; atomic results keep the order
        // the step produced them in.
        if (finalResult.getLength() > 0 && finalResult.getItem(qryState,0).getPrimitiveType() == OXMLItem.NODE) {
          // every one you've got is a node
          finalResult.removeDuplicates();  
          finalResult.makeDocOrder(1);
        }
        qryState.setContextItemList(finalResult);
      }
      l = qryState.getContextItemList();
     
      // The focus pushed at the start of the step is popped and returned to the pool, so the focus
      // stack depth is unchanged after each step.
      Focus currentFocus = qryState.popFocus();
      qryState.returnFocus(currentFocus);
    }
    
    items = l;
    length = (items == null) ? 0 : items.getLength(); 
  } 

}

  public String getPathExpr()
  {
    return pathRep;
  }

  public void setPathExpr(String pathRep)
  {
    this.pathRep = pathRep;
  }

  public XMLNode toXML()
  {
      // Writes the path attribute only when it is set, then the kids, then one STEP element per
      // step; fromXML reads this shape back.
      XMLElement e = (XMLElement) getDoc().createElement("XpathExpr");
      if (pathRep != null) {
	  e.setAttribute("path", pathRep); 
      }
      toXMLKids(e);
      for (int j = 0; j < steps.size(); j++)
        e.appendChild(ConvertXMLUtils.toXMLAndTag(getDoc(), (Expr)steps.get(j), "STEP"));
      return e;
  }

  public void getStepStrRep(StringBuffer buf)
  {
    int n = steps.size();
    for (int j = 0; j < n; j++) {
      Expr step = (Expr)steps.get(j);
      // Each step is prefixed with a slash, so steps a and b yield "/a/b".
      buf.append('/');
      step.getStrRep(buf);
    }
  }
  
  public void getStrRep(StringBuffer buf)
  {
    kids[0].getStrRep(buf);
    if (pathRep == null) {
      // Without pathRep, the kids after the first are appended in turn, with non-constant ones
      // wrapped in double quotes, followed by the step text.
      for (int j = 1; j < kids.length; j++) {
	if (kids[j] instanceof ConstantExpr) {
	  kids[j].getStrRep(buf);
	} else {
	  buf.append ("\"");
	  kids[j].getStrRep(buf);
	  buf.append ("\"");
	}
      }
      getStepStrRep(buf); // paths built by SAXComp: their steps
    } else {
      // A pathRep not starting with "//" gets a leading slash, so "a/b" prints as "/a/b" after the
      // first kid.
      if (!pathRep.startsWith("//"))
        buf.append("/");
      buf.append(pathRep);
    }
  }

  public ConvertXML fromXML (XMLElement e)
  {
      String pathRep = e.getAttribute ("path");
      // An empty path attribute maps back to a null pathRep, matching toXML, which omits the
      // attribute when pathRep is null.
      initialize(pathRep.equals("") ? null : pathRep);
      fromXMLKids(e);
      org.w3c.dom.NodeList sl = e.getChildrenByTagName("STEP");
      for (int j = 0; j < sl.getLength(); j++)
        steps.add(ConvertXMLUtils.fromXMLUntag((XMLElement)sl.item(j)));
      return this;
  }

  
  public void toSql(XQXGen g)
  {
    g.startElement ("function", XQXGen.createAttrs("name","sys.xmltype.extract"));
    kids[0].toSql(g);
    if (pathRep == null && !steps.isEmpty()) {
      // paths built by SAXComp keep their steps in steps, not in kids[1..]
      StringBuffer buf = new StringBuffer();
      try { getStepStrRep(buf); } catch (XQException e) { throw new XQException("toSql not implemented"); }
      ConstantExpr.toSql(g, buf.toString());
    } else if (pathRep == null) {
      // Builds the path string as an infix || concatenation of the kids after the first, with
      // non-constant parts quoted.
      g.startElement("function", XQXGen.createAttrs("name","||","infix","true"));
      for (int j = 1; j < kids.length; j++) {
        if (kids[j] instanceof ConstantExpr) {
          kids[j].toSqlScalar(g);
        } else { 
          ConstantExpr.toSql(g, "\"");
          kids[j].toSqlScalar(g);
          ConstantExpr.toSql(g, "\"");
        }
      }
      g.endElement("function");
    } else {         
      // The slash is written into the field itself, so later calls to getStrRep and toXML see the
      // prefixed path.
      if (kids[0] instanceof Document && pathRep.charAt(0) != '/') {
        //force "a/b"->"/a/b" for a Document
        pathRep = "/" + pathRep; 
      }
      ConstantExpr.toSql(g, pathRep); 
    }

    g.endElement ("function");
  }
      
  public XpathExpr(Expr[] kids)
  {
    super(kids);
    initialize(null);
  }

  public XpathExpr(String pathRep, Expr kid)
  {
    super(kid);
      initialize(pathRep);
  }

  public XpathExpr()
  {
  }

  public XpathExpr(Expr kid)
  {
      super(kid); 
  }      

    private void initialize(String path)
    {
      pathRep = path;
    }
      
    //rewrites the path expression for pushdown when possible
  public Expr optimize (OptimizeContext context)
  {
    // When pushdown applies, the rewritten expression replaces this one and the generic
    // optimization is skipped.
    if (verifyXpPushdown()) 
      return xpPushdownRewrite();
    else 
      return super.optimize(context);
  }

  /**
   * Verify if this path expr is a candidate for XQ2SQL pushdown
   * The following conditions are checked:
   * 1. there is only one kid
   * 2. the kid is a function call that itself allows pushdown
   * 3. every step is a PathStep, DotDot or Dot
   * 4. no step has a node test
   * 5. all steps have empty predicate set
   * @return true if the conditions above are met, false o/w
   */
  public boolean verifyXpPushdown()
  {
    // Pushdown needs exactly one kid, and that kid must be a FunctionCall that itself allows
    // pushdown.
    if (    kids == null 
         || kids.length != 1
         || !(kids[0] instanceof FunctionCall)
        )  
      return false;
      
    FunctionCall fcl = (FunctionCall) kids[0];
    int n = steps.size();

    if (!fcl.verifyXpPushdown()) return false;

    for (int i = 0; i < n; i++) {
      Expr step = (Expr)steps.get(i);
      if (!(step instanceof PathStep)
           && !(step instanceof DotDot)
           && !(step instanceof Dot)
         ) return false;

      if (((PathStep)step).getHasNodeTest()) {
        return false;
      }
      if (((PathStep)step).predicateSet != null) {
        return false;
      }
    }
    return true;
  }

  public Expr xpPushdownRewrite()
  {
    // The step text, such as "/a/b", is passed to the lead function call, which builds the
    // replacement expression.
    FunctionCall fcl = (FunctionCall) kids[0];

    StringBuffer buf = new StringBuffer();
    getStepStrRep(buf);
    return fcl.pushdownRewrite(buf);
  }
  

  public OXMLSequence Evaluate(QueryState context)
  {
    return EvaluateUsingIterator(context);
  }

  /**
   * The first kid, if any, is the lead expression whose result starts the path; with no kids, the
   * path starts from the query's current context list.
   */
  public ExprResultIterator getIterator(QueryState context)
  {
    XpathExprIterator result = null;
    if (kids != null)
      result = new XpathExprIterator(steps, kids[0], context);
    else
      result = new XpathExprIterator(steps, null, context);
    return result;
  }

  
  /**
   * A PathStep not yet marked for reordering is marked when the path starts from something other
   * than no kid, a Document, a Dot or an SQLQuery. It is also marked when an earlier step is
   * marked or is not a PathStep; the scan stops at the first such step. Other steps are added
   * unchanged.
   */
  public void addStep(Expr step)
  {
    if (   (step instanceof PathStep)
        && !(((PathStep)step).reorder)      
       )
    {
        if (   (kids == null)
          
            || (kids[0] instanceof Document)
            || (kids[0] instanceof Dot)  
            || (kids[0] instanceof SQLQuery)
           )
       {
         for (int i = 0, n = steps.size(); i < n; i++)
         {
          Expr s = (Expr)steps.get(i);          
          if (   (s instanceof PathStep)
              && (((PathStep)s).reorder)
             )
          { 
            ((PathStep)step).setReorder(true);
            break;
          }
            
          if (!(s instanceof PathStep))
          {
            ((PathStep)step).setReorder(true);
            break;
          }
         }
       }
       else
       // the path happens to be nested one, the optimization could not
       // be applied for nested paths
         ((PathStep)step).setReorder(true);
    }
    
    steps.add(step);
    
  }
}
