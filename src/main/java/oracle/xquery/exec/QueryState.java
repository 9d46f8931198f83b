/*
 * Holds the state a query shares across compiling and evaluating. It keeps namespace scopes as a
 * stack of prefix maps, a stack of default element namespaces, user function definitions, the
 * variable frame, and the focus stack that supplies context item, position and size. It also keeps
 * pools of items, sequences and Focus objects. Variable slots are reserved with getNextFrameIndex
 * while compiling, and the array is built afterwards by initializeFrame. Function calls recorded
 * with addToFnCallRslvrList are bound by resolveFnCalls once all definitions are added. Open page
 * managers are registered by file name and closed together by close().
 */
package oracle.xquery.exec;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.namespace.QName;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDDataValue;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.PageManager;
import oracle.xml.parser.v2.PageManagerPool;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.XMLItem;
import oracle.xml.xqxp.functions.OXMLFunctionContext;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;
import oracle.xquery.comp.SAXComp;
import oracle.xquery.func.FunctionDefn;

public
class QueryState implements NSResolver, XQueryConstants, OXMLFunctionContext {

  /**
   * Shared by every instance as the bottom namespace scope, so a prefix not bound in any inner
   * scope falls back to these entries.
   */
  static HashMap predefinedElemNSHT = new HashMap(10);

  private XQMesg msg;

  private boolean whiteSpacePreserve;

  private boolean ignoreOrdering = false;

  private boolean nodeByValue = false;

  private String defaultFuncNS;

  private Stack nameSpacesHTStack;

  private Stack defaultElemNSStack;

  private HashMap functionDefnsHM;

  /**
   * Count of frame slots reserved so far; it sizes the array built by initializeFrame.
   */
  private int frameLen;

  private OXMLSequence runtimeFrame[];

  private ArrayList prologVariables;

  private HashMap  documentHT;   // document according to URL

  private Hashtable pgmHT; // List of open PageManager
  
  private Stack focusStack;

  private String defaultCollation = null;

  private String baseURI;

  private int    constructionMode = 0; // 0 - "preserve"

  private boolean lazyDom = false;

  private boolean cloneDOM = false;

  private PageManagerPool pgmPool = null;

  private int inheritnamespacesMode = 0;

  private XMLSchema xmlSchema;

  private GregorianCalendar currentTime;

  private TimeZone implicitTimezone;

  /**
   * The frame in place at the first initializeFunctionFrame call, kept as the source that every
   * later function frame copies from.
   */
  private OXMLSequence frameOutsideFunctionCall[] = null;
  
  private OXQuerySequenceFactory seqFactory;

  private OXQueryItemFactory itemFactory;
  
  private XMLDocument xmldoc; // a dummy document node
  
  /**
   * Per-instance counter behind getUniqueVarName.
   */
  private int anonymVarCounter = 0;
  
  private Object extObj = null;

  /**
   * Pending user function calls, bound in insertion order by resolveFnCalls.
   */
  private LinkedList fcrList;

  static{
    predefinedElemNSHT.put("xml", "http://www.w3.org/XML/1998/namespace");
    predefinedElemNSHT.put("xs", "http://www.w3.org/2001/XMLSchema");
    predefinedElemNSHT.put("xsd", "http://www.w3.org/2001/XMLSchema-datatypes");
    predefinedElemNSHT.put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    predefinedElemNSHT.put("fn", "http://www.w3.org/2005/04/xpath-functions");
    predefinedElemNSHT.put("local", "http://www.w3.org/2005/04/xquery-local-functions");
    predefinedElemNSHT.put("xdt", "http://www.w3.org/2005/04/xpath-datatypes");
    predefinedElemNSHT.put("ora", "http://xmlns.oracle.com/xdb");
  }

  public QueryState(boolean wsp) {
    whiteSpacePreserve = wsp;
    defaultFuncNS = "http://www.w3.org/2005/04/xpath-functions";
    defaultElemNSStack = new Stack();
    nameSpacesHTStack = new Stack();
    focusStack = new Stack();
    // freeFocus is already set here, since field initializers run before the constructor body even
    // though it is declared further down; the pool is empty, so this creates a new Focus.
    Focus focus = getFreeFocus();
    focusStack.push(focus);
    seqFactory = new OXQuerySequenceFactory();
    itemFactory = new OXQueryItemFactory();
    // The predefined map sits beneath a fresh per-instance map, so addNamespace, which writes only
    // to the top map, fills the fresh one.
    nameSpacesHTStack.push(predefinedElemNSHT);
    nameSpacesHTStack.push(new HashMap(10));

    
    frameLen = 0;
    functionDefnsHM = new HashMap(5);
    documentHT = new HashMap(5);
    pgmHT = new Hashtable(5);
    
    implicitTimezone = XSDDataValue.UTC;
    // The clock is read once here, so getDateTime returns the same instant for the whole life of
    // this state.
    currentTime = new GregorianCalendar();
    currentTime.setTimeZone(implicitTimezone);
    currentTime.getTime();

    fcrList = new LinkedList();
  }

  public void setSchema( XMLSchema schema){
    this.xmlSchema = schema;
  }

  public XMLSchema getSchema(){
    return xmlSchema;
  }
  
  XMLDocument getDummyDocumentNode() {
    if (xmldoc == null) {
      xmldoc = new XMLDocument();
    }
    return xmldoc;
  }
  
  private int getAndIncrementAnonymVarCounter() {
    return anonymVarCounter++;
  }
  
  /**
   * Names count up per instance: the first call gives V0, the next V1, each with an empty
   * namespace URI.
   */
  public QName getUniqueVarName() {
    StringBuffer s = new StringBuffer(3);
    s.append('V');
    s.append(String.valueOf(getAndIncrementAnonymVarCounter()));
    return new QName("",s.toString());
  }

  /**
   * A null key throws NullPointerException from intern(); the same holds for the other keyed
   * lookups below.
   */
  public void addToDocumentHT(String baseUri, XMLDocument xdoc) {
    documentHT.put(baseUri.intern(), xdoc);
  }

  public XMLDocument getDocument(String baseUri) {
    return (XMLDocument) documentHT.get(baseUri.intern());
  }

  public void addToPgmHT(String fname, PageManager pgm) {
    pgmHT.put(fname.intern(), pgm);
  }

  public PageManager getPageManager(String fname){
    return ((PageManager)pgmHT.get(fname.intern()));
  }

  public void addFunctionDefn(String name, FunctionDefn defn) {
    functionDefnsHM.put(name.intern(), defn);
  }

  public FunctionDefn getFunctionDefn(String name) {
    return (FunctionDefn) functionDefnsHM.get(name.intern());
  }

  public void setMessage(XQMesg msg) {
    this.msg = msg;
  }

  public void setWhiteSpacePreserve(boolean wsp) {
    whiteSpacePreserve = wsp;
  }

  public boolean getWhiteSpacePreserve() {
    return whiteSpacePreserve;
  }

  public void setIgnoreOrdering(boolean flag) {
    ignoreOrdering = flag;
  }

  public void setNodeByValue(boolean flag) {
    nodeByValue = flag;
  }

  public void pushNamespaceHT(HashMap hm) {
    nameSpacesHTStack.push(hm);
  }

  /**
   * Throws XQE-0001 when no scope is left; popping both constructor scopes would also remove the
   * predefined map from lookups.
   */
  public HashMap popNamespaceHT() {
    if (nameSpacesHTStack.empty())
      throw new XQException(msg.getMessage1("XQE-0001",
                                                        "popNamespaceHT - stack not empty"));
    return (HashMap) nameSpacesHTStack.pop();
  }

  /**
   * Looks only in the innermost scope, with no fallback to outer scopes or the predefined
   * prefixes.
   */
  public String resolveNamespacePrefixCurrentScope(String prefix) {
    return (String) ((HashMap) nameSpacesHTStack.peek()).get(prefix.intern());
  }

  /**
   * Walks a clone so the real stack is untouched, from the innermost scope outward. Example: xs,
   * unbound in the pushed scopes, is found in the predefined map; a prefix bound nowhere gives
   * null.
   */
  public String resolveNamespacePrefix(String prefix) {
    String uri = null;
    Stack st = (Stack) nameSpacesHTStack.clone();
    while (true) {
      if (st.empty())
        return uri;
      HashMap hm = (HashMap) st.pop();
      uri = (String) hm.get(prefix.intern());
      if (uri != null)
        return uri;
    }
  }
  
  /**
   * Only the innermost scope is checked, so a prefix already bound there throws XQE-0226 while
   * shadowing an outer binding is allowed; the map is popped, updated and pushed back.
   */
  public void addNamespace(String prefix, String uri) {
    HashMap hm = (HashMap) nameSpacesHTStack.pop();
    Object boundUri = hm.get(prefix.intern());
    if (boundUri != null)
      throw new XQException(msg.getMessage1("XQE-0226", prefix));
    hm.put(prefix.intern(), uri);
    nameSpacesHTStack.push(hm);
  }

  public void pushDefaultElemNS(String ns) {
    defaultElemNSStack.push(ns);
  }

  /**
   * Throws java.util.EmptyStackException on an empty stack; emptyDefaultElemNS can be tested
   * first.
   */
  public String popDefaultElemNS() {
    return (String) defaultElemNSStack.pop();
  }

  public boolean emptyDefaultElemNS() {
    return defaultElemNSStack.empty();
  }

  /**
   * Unlike popDefaultElemNS, returns null instead of throwing when nothing has been pushed.
   */
  public String getDefaultElemNS() {
    if (defaultElemNSStack.isEmpty())
      return null;
    return ((String) defaultElemNSStack.peek());
  }

  public void setDefaultFuncNS(String ns) {
    defaultFuncNS = ns;
  }

  public String getDefaultFuncNS() {
    return defaultFuncNS;
  }

  public XQMesg getMesg() {
      return msg;
  }

  // Reserves the next slot index in the runtime frame.
  public int getNextFrameIndex() {
    // Returns the count before the increment, so slots come out 0, 1, 2 in order; a slot reserved
    // after initializeFrame lies outside that array until it is rebuilt.
    frameLen++;
    return frameLen - 1;
  }

  /**
   * Every slot starts as null; values in the previous array are dropped, not copied.
   */
  public void initializeFrame() {
    runtimeFrame = new OXMLSequence[frameLen];
  }
  
  private void copyExistingFrame(OXMLSequence []prevFrame){
    for (int i = 0; i < prevFrame.length; i++)
      runtimeFrame[i] = prevFrame[i];
  }

  /**
   * The first call saves the current frame as the outer frame. Each call then builds a fresh array
   * of frameLen slots and copies the saved frame into its front, so function locals get new slots
   * while outer variables stay visible. The saved frame must not be longer than frameLen.
   */
  public void initializeFunctionFrame() {
    if (frameOutsideFunctionCall == null)
      frameOutsideFunctionCall = runtimeFrame;
    initializeFrame();
    copyExistingFrame(frameOutsideFunctionCall);
  }


  public OXMLSequence[] getRuntimeFrame() {
    return runtimeFrame;
  }

  public void setRuntimeFrame(OXMLSequence[] frame) {
      runtimeFrame = frame;
  }

  public OXMLSequence getRuntimeValue(int vnum) {
    return runtimeFrame[vnum];
  }

  /**
   * A value already in the slot goes back to the sequence pool before being replaced, so nothing
   * else should keep using it.
   */
  public void setRuntimeValue(OXMLSequence value, int vnum) {
    if(runtimeFrame[vnum] != null)
      returnSequence(runtimeFrame[vnum]);
    runtimeFrame[vnum] = value;
  }

  public void addPrologVariable(Expr expr){
    if (prologVariables == null)
      prologVariables = new ArrayList();
    prologVariables.add(expr);
  }

  public void setDefaultCollation (String uri) {
    this.defaultCollation = uri;
  }
  
  public void setConstructionMode(int mode) {
    this.constructionMode = mode;
  }

  public int getConstructionMode() {
    return this.constructionMode;
  }

  public boolean isPreserveMode() {
    return (constructionMode == 0);
  }
  

  public void setInheritnamespacesMode(int mode) {
    this.inheritnamespacesMode = mode;
  }

  public int getInheritnamespacesMode() {
    return this.inheritnamespacesMode;
  }

  public void setBaseURI (String uri) {
    this.baseURI = uri;
  }

  /**
   * LetExpr entries compute and store their value now. Every other entry is treated as a BindExpr
   * whose value must already be bound, else XQE-0506 names the variable.
   */
  public void EvaluatePrologVariables(){
    int sz;
    Expr expr;

    if (prologVariables == null)
      return;
    sz = prologVariables.size();
    for (int i = 0; i < sz; i++) {
      expr = (Expr)prologVariables.get(i);
      if (expr instanceof LetExpr) {
         ((LetExpr)expr).setLetValue(this);
      } else if (!((BindExpr)expr).isBindValSet())
         throw new XQException(msg.getMessage1("XQE-0506", ((BindExpr)expr).getName()));
   }
  }

  /**
   * Sequences and items come from per-state pools and are tied to this state through setContext.
   */
  public OXMLSequence createSequence() {
      OXMLSequence ans=seqFactory.getOXQuerySequence(true);
      ((OXQuerySequence)ans).setContext(this);
      return ans;
  }

  public OXMLSequence createSequence(OXMLItem item){
    OXMLSequence ans=seqFactory.getOXQuerySequence(true);
    ans.appendItem(item);
    ((OXQuerySequence)ans).setContext(this);
    return ans;
  }

  public OXMLItem createItem() {
    OXMLItem ans = itemFactory.getOXQueryItem();
    ((OXQueryItem)ans).setContext(this);
    return ans;
  }

  public void returnItem(OXMLItem item) {
    itemFactory.returnOXQueryItem(item);
  }

  /**
   * The item factory is passed along with s to the sequence pool.
   */
  public void returnSequence (OXMLSequence s) {
    seqFactory.returnOXQuerySequence(s, itemFactory);
  }

  private String dbCharSet = null;

  public String getDBCharSet () {
    return this.dbCharSet;
  }

  public void setDBCharSet (String dbCharSet) {
    this.dbCharSet = dbCharSet;
  }

  private String sortCollation =  null;

  public void setSortCollation (String sortCollation) {
    this.sortCollation = sortCollation;
  }

  /**
   * An explicitly set sort collation wins; otherwise the default collation, which may be null, is
   * used.
   */
  public String getSortCollation () {
    if (sortCollation != null)
      return sortCollation;
    return defaultCollation;
  }

  /*
    This method adds function to the link list (fcrList) which will be called in
    resolveFnCalls() method later to resolve user defined functions.
  */
  public void addToFnCallRslvrList(String ns, String prefix, int numargs, FunctionCall fc) {
    FnCallResolver fcr = new FnCallResolver (ns, prefix, numargs, fc);
    fcrList.add(fcr);
  }

  /*
     Goes through all recorded user defined function calls, checks if
     the definition of the function is present and sets the function definition
     appropriately.
  */
  public void resolveFnCalls() {
    FnCallResolver fcr;
    int length = fcrList.size();
    for (int i = 0; i < length; i++) {
      fcr = (FnCallResolver) fcrList.get(i);
      FunctionDefn fdefn;
      // The key is the resolver's namespace name followed by the decimal arity, so a call with
      // namespace name N and two arguments looks up N2; addFunctionDefn must have stored the
      // definition the same way.
      if ((fdefn = getFunctionDefn(fcr.namespaceName + String.valueOf(fcr.numargs))) != null) {
        // Internal functions are bound to the call; external ones only have their arguments type
        // checked against the call's current definition.
        if (!fdefn.isExternalFunction())
          (fcr.fc).setFunctionDefn(fdefn);
        else // external functions get their arguments type checked instead
          SAXComp.typecheckFnArgs(fdefn, ((fcr.fc).getFunctionDefn()).getFunctionObj(), this.msg);
      }
      else {
        // The first call with no definition throws XP0017, with XQE-0234 giving its prefix and
        // arity, and calls later in the list stay unbound.
        throw new XQException(this.msg.getMessage0("XP0017"), this.msg.getMessage2("XQE-0234",fcr.prefixName,
              String.valueOf(fcr.numargs)));
      }
    }
  }

  /**
   * Optimizes the body of each non-external user function, passing null, then does the same for
   * each prolog variable expression.
   */
  public void optimizeFnExprs() {
    FunctionDefn fdefn;
    Iterator iter = functionDefnsHM.values().iterator();
    while (iter.hasNext()) {
        fdefn= (FunctionDefn) iter.next();
        if (!fdefn.isExternalFunction()) {
          Expr e = fdefn.getFunctionExpr();
          e.optimize(null);
        }
    }
    // The initialisers of prolog variables are optimized too.
    for (int i = 0; prologVariables != null && i < prologVariables.size(); i++)
      ((Expr) prologVariables.get(i)).optimize(null);
  }

  public String getBaseURI () {
    return baseURI;
  }

  public String getDefaultCollation() {
    return defaultCollation;
  }

  public String getInScopeNamespace(String prefix) {
    return resolveNamespacePrefix(prefix);
  }

  public GregorianCalendar getDateTime () {
    return currentTime;
  }

  public TimeZone getImplicitTimezone () {
    // UTC, as set in the constructor
    return implicitTimezone;
  }

  /**
   * These focus methods all act on the top of focusStack, so they follow whichever Focus was
   * pushed last.
   */
  public void setContextItemList(OXMLItemList il) {
    currentFocus().setContextItemList(il);
  }

  public OXMLItemList getContextItemList() {
    return currentFocus().getContextItemList();
  }
  
  public OXMLItem getContextItem() {
    return currentFocus().getContextItem();
  }
  
  /**
   * The item must be an OXQueryItem; it is tied to this state after being stored, and null clears
   * the context item.
   */
  public void setContextItem (XMLItem i) {
    currentFocus().setContextItem((OXMLItem)i);
    if (i != null) {
        ((OXQueryItem)i).setContext(this);
    }
  }

  public int getContextPosition() {
      return currentFocus().getContextPosition();
  }
  
  public void setContextPosition(int position) {
      currentFocus().setContextPosition(position);
  }
  
  public int getContextSize() {
      return currentFocus().getContextSize();
  }
  
  public void setContextSize(int size) {
      currentFocus().setContextSize(size);
  }

  public void pushFocus(Focus f) {
    focusStack.push(f);
  }

  /**
   * Popping the constructor's initial Focus leaves the stack empty, after which currentFocus
   * throws EmptyStackException.
   */
  public Focus popFocus() {
      return (Focus)focusStack.pop();
  }

  public Focus currentFocus() {
      return (Focus) focusStack.peek();
  }

  private Stack freeFocus = new Stack() ;
  /**
   * Reuses a Focus given back through returnFocus when one is pooled, otherwise creates one bound
   * to this state.
   */
  public Focus getFreeFocus() {
    if (freeFocus.empty())
      return new Focus(this);
    else
      return (Focus)freeFocus.pop();
  }

  /**
   * f is reset before pooling, so a reused Focus starts empty; it should no longer be on
   * focusStack.
   */
  public void returnFocus(Focus f) {
    f.reset();
    freeFocus.push(f);
  }

  public  final static boolean BASIC_EDITION = false ;
    /**
     * 100 * 1024, that is 102400.
     */
    public final static long MAX_FILE_SIZE = 100 * 1024 ;

    /**
     * Separate from baseURI above: setBaseUri and setBaseURI write different fields, so getBaseURI
     * does not see a value set through setBaseUri.
     */
    private String baseUri ;
    private Vector resolvers ;
    private Hashtable connTable ;
    private Hashtable dsTable ;
    private int optimizerFlag ;
    private Connection jdbcConn ;
    private boolean xqueryx ;
    private StringWriter xqxStr ;
    private PrintWriter xqxOut ;

    public void setBaseUri (String baseUri) {
      this.baseUri = baseUri ;
    }

    public String getBaseUri () {
      return baseUri ;
    }

    public void setResolvers (Vector resolvers) {
      this.resolvers = resolvers ;
    }

    public Vector getResolvers () {
      return resolvers ;
    }

    public void setConnectionTable (Hashtable connTable) {
      this.connTable = connTable ;
    }

    public Hashtable getConnectionTable () {
      return connTable;
    }

    public void setDataSourceTable (Hashtable dsTable) {
      this.dsTable = dsTable ;
    }

    public Hashtable getDataSourceTable () {
      return dsTable ;
    }

    public void setOptimizerFlag (int optimizerFlag) {
      this.optimizerFlag = optimizerFlag ;
    }

    public int getOptimizerFlag () {
      return optimizerFlag ;
    }

    public void setJDBCConnection (Connection jdbcConn) {
      this.jdbcConn = jdbcConn ;
    }

    public Connection getJDBCConnection () {
      return jdbcConn ;
    }

    public void setXQueryX (boolean xqueryx) {
      this.xqueryx = xqueryx ;
    }

    public boolean isXQueryX () {
      return xqueryx ;
    }

    public void setStringWriter(StringWriter strWriter) {
      this.xqxStr = strWriter;
    }

    public StringWriter getStringWriter() {
      return this.xqxStr;
    }

    public void setPrintWriter(PrintWriter writer) {
      this.xqxOut = writer;
    }

    public PrintWriter getPrintWriter() {
      return this.xqxOut;
    }

    public static String getPredefinedNamespaceURI(String prefix) {
      return (String) predefinedElemNSHT.get(prefix);
    }

    /**
     * The order follows HashMap iteration and is not fixed, with one array entry per predefined
     * prefix.
     */
    public static String[] getPredefinedNamespacePrefixes() {
      String [] prefix = new String[predefinedElemNSHT.size()];
      Iterator iter = predefinedElemNSHT.keySet().iterator();
      int i=0;
      while (iter.hasNext()) {
        prefix[i++]=(String)iter.next();
      }
      return(prefix);
    }

    public void setLazyDom(boolean lazy) {
      lazyDom = lazy;
    }

    public boolean getLazyDom() {
      return lazyDom;
    }

    public boolean getCloneDOM() {
      return cloneDOM;
    }

    public void setCloneDOM(boolean clone){
      cloneDOM = clone;
    }

    public void setPageManagerPool(PageManagerPool pool){
      this.pgmPool = pool;
    }


    /**
     * Throws XQE-0511 instead of returning null when no pool has been set.
     */
    public PageManagerPool getPageManagerPool() {
      if (pgmPool != null)
        return pgmPool;
      else
        throw new XQException(msg.getMessage0("XQE-0511"));
    }

    /**
     * Closes every registered page manager and empties the table, so getPageManager returns null
     * for any name afterwards.
     */
    public void close(){
      String fname;
      PageManager pgm;
      Enumeration e = pgmHT.keys();
      while (e.hasMoreElements()) {
        fname = (String)e.nextElement();
        pgm = (PageManager)pgmHT.get(fname);
        if (pgm != null)
          pgm.close();
      }
      pgmHT.clear();
    }

    /**
     * Holds any caller object for later retrieval; this class only stores and returns it.
     */
    public void attachExternalObject(Object obj) {
        this.extObj = obj;
    }


    public Object retrieveExternalObject() {
        return this.extObj;
    }
}
