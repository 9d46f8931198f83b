/*
 * Compiles an XQuery or XQueryX source, read from a file, stream or reader, into an executable
 * expression tree, and can print its SQL form, its optimized plan and its evaluated result. parse
 * feeds a SAXComp handler, either from a SAX parser for XQueryX input or from the XPath-to-XQueryX
 * generator for query text, and getExecTree takes the built tree from that handler. printResult
 * drives the whole chain: build the tree, optionally print SQL, optimize, optionally print the
 * plan, then evaluate against the QueryState. Everything an instance needs is set by its
 * constructor, so each instance is tied to a single source.
 */
package oracle.xquery.comp;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.parser.v2.DocumentBuilder;
import oracle.xml.parser.v2.SAXParser;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;
import oracle.xquery.exec.Expr;
import oracle.xquery.exec.QueryState;
import oracle.xquery.exec.XQueryUtils;
import oracle.xquery.parser.XPath;
import oracle.xquery.parser.XQXGen;

import org.xml.sax.helpers.LocatorImpl;

//
// XQCompiler
//
// This is the main xquery compiler object.
// It can be used for 
//		- Getting the saxevent parse tree
//		- Getting the executable tree
//		- Getting SQL string
//		- Executing a single query
//

public class XQCompiler
{
  /**
   * parse reads input when it is non-null and falls back to rdr otherwise; each constructor sets
   * only one of the two.
   */
  private InputStream input;
  private Reader rdr;
  private Hashtable conntable;
  private Hashtable dstable;
  private XQMesg msg = null;
  private String baseuri;
  /**
   * When true, the source is already XQueryX XML and goes to a SAX parser; when false, it is query
   * text that is translated to XQueryX first.
   */
  private boolean xqueryx = false;
  private QueryState qs;
  private Vector resolvers;
  /**
   * Passed unchanged to SAXComp; constructors without this argument leave it at 0.
   */
  private int xqoption = 0;

    public XQCompiler() { }
  
// 
// main method for commandline invocation.
// 
  public static void main(String[] argv) throws Exception
  {
      boolean xqueryx = false;
      boolean plan = false;
      boolean printXQueryX = false;
      boolean sql = false;
      boolean run = false;
      boolean all = false;

      boolean defaultoptions = true;

      if (argv.length <= 0)
      {
	System.out.println(" Error - must supply file name ");
	return;
      }

      // Every argument before the last is an option and the last is the source file; unrecognized
      // options are ignored. With only a file name, defaultoptions stays true, so only run is set
      // and headers are suppressed, because showOutput is passed as !defaultoptions. Example: -sql
      // -plan q.xq prints headers, SQL and plan but does not run the query.
      if (argv.length > 1 )
      {
	defaultoptions = false;
	for (int i = 0 ; i < argv.length-1 ; i++)
	{
	   if (argv[i].equals("-xqueryx"))
		xqueryx = true;
	else
           if (argv[i].equals("-xql"))
		xqueryx = false;
	   else
	       if (argv[i].equals("-plan"))
		plan = true ;
	   else
	       if (argv[i].equals("-printXQueryX"))
		printXQueryX = true ;
	   else
		if (argv[i].equals("-sql"))
			sql = true;
	   else
		if (argv[i].equals("-run"))
                     run = true;
	   else
               if (argv[i].equals("-all"))
		   all = true;	
 
        }
      }

      if (defaultoptions) 
 	run = true; 

      // -all turns on every output, whatever the other options were.
      if (all)
      {
 	run = true;
	sql = true;
	printXQueryX = true;
	plan = true;
      }

      QueryState qs = new QueryState(false);

// argv.length-1 is the source file; the preceding arguments are options
      new XQCompiler(argv[argv.length-1], xqueryx, null,
			XQMesg.newInstance(null), qs, null).
				printResult(!defaultoptions,plan,printXQueryX, sql,run,System.out);

  }

  public  XQCompiler(String uri, boolean xquex, Hashtable dstable,
		 XQMesg mesg, QueryState qstate, Vector uriResolvers) throws IOException
  {
     // The file constructor has no connection table; the base URI is the path up to and including
     // its last slash.
     try (InputStream f = new FileInputStream(uri)) { input = new ByteArrayInputStream(f.readAllBytes()); }
     baseuri = baseUriOf(uri);
     xqueryx = xquex;
     this.dstable = dstable;
     msg = mesg;
     qs  = qstate;
     resolvers = uriResolvers;
  }

  public XQCompiler(Reader rdr, String uri, boolean xquex, Hashtable conntable,
                    Hashtable dstable, XQMesg mesg, QueryState qstate, Vector uriResolvers)
  {
     this.rdr = rdr;
     baseuri = uri;
     xqueryx = xquex;
     this.conntable = conntable;
     this.dstable = dstable;
     msg = mesg;
     qs  = qstate;
     resolvers = uriResolvers;
  }

  public XQCompiler(Reader rdr, String uri, boolean xquex, Hashtable conntable,
     		Hashtable dstable, XQMesg mesg, QueryState qstate, Vector uriResolvers, int xqoption)
  {
     this.rdr = rdr;
     baseuri = uri;
     xqueryx = xquex;
     this.conntable = conntable;
     this.dstable = dstable;
     msg = mesg;
     qs  = qstate;
     resolvers = uriResolvers;
     this.xqoption = xqoption;
  }

  public void printSQL(Expr expr, PrintStream ps) throws Exception
  {
        SQLComp sql = new SQLComp ();
        XQXGen xgen;
        xgen = new XQXGen(sql,msg);
	// The expression is rendered twice through XQXGen: first into an SQLComp that prints the SQL
	// string, then into a DOM DocumentBuilder whose document is printed after it to the same
	// stream.
	expr.toSqlDisplay(xgen);

        sql.display(ps);

       DocumentBuilder DB = new DocumentBuilder();

       LocatorImpl LI = new LocatorImpl();

       DB.setDocumentLocator(LI) ;

        String namespace = "";
        String prefix = "";

       // startDocument must come before the events produced by toSqlDisplay, and endDocument after
       // them, before getDocument is read.
       DB.startDocument();

       xgen.setContentHandler(DB, namespace, prefix);

       try
       {
          expr.toSqlDisplay(xgen);
       }
       catch (Exception e)
       {
	  throw e;
       }
	
       DB.endDocument();

       DB.getDocument().print(ps);


  }

  public void printResult(OutputStream ps) throws Exception
  {
      printResult(false,false,false,false,true,ps);
  }


  public String getXQXStr()
  {
     // The query's XML form, as -printXQueryX prints it. Printing reads the source, so the source
     // is kept in memory and read again by a later compile.
     try
     {
       StringWriter src = new StringWriter(), xqx = new StringWriter();
       if (input != null)
         input = new ByteArrayInputStream(input.readAllBytes());
       else
       {
         rdr.transferTo(src);
         rdr = new StringReader(src.toString());
       }
       parse(new PrintWriter(xqx), false);
       if (input != null)
         input.reset();
       else
         rdr = new StringReader(src.toString());
       return xqx.toString();
     }
     catch (Exception e)
     {
       throw new XQException(e);
     }
  }

  public String getXQueryStr()
  {
    return null;
  }

  public void printResult(boolean showOutput,boolean printPlan,boolean printXQueryX,boolean sql,boolean run, OutputStream ops) throws Exception
  {
    PrintStream ps; 
    PrintWriter writer = null;

    // The writer travels through getExecTree and parse into SAXComp; it is created only when
    // printXQueryX is set, otherwise null is passed.
    if (printXQueryX)
     	writer = new PrintWriter(System.out);
    Expr t   = getExecTree(writer);
    // A PrintStream is used as it is; any other stream is wrapped.
    if (ops instanceof PrintStream)
	ps= (PrintStream) ops;
    else
	ps = new PrintStream(ops);

    if (t == null)
    {
      throw new XQException(msg.getMessage0("XQE-0224"));
    }
    // Calls placed before their function's declaration get it now.
    qs.resolveFnCalls();

     // SQL is generated from the unoptimized tree t, while the plan and evaluation use the
     // optimized tree s.
     if (sql)
     {
      if (showOutput)
      {
         ps.println("The sql string is:");
         ps.println("-------------------------------------------------------");
      }

      printSQL(t,ps);
     }
 
      Expr s = t.optimize(null);
      qs.optimizeFnExprs();

    if (printPlan)
    {
      if (showOutput)
          ps.println(" The plan is -------------------- ");
        s.toXML().print(ps);
     }

    OXMLSequence res;
    if (run)
    {
      if (showOutput)
      {
         ps.println(" The result is -------------------- ");
         ps.println(" ");
      }
     // On an evaluation failure the stack trace is printed, plus the parent exception's for an
     // XQException, and the method returns without printing results instead of rethrowing.
     try
     { 
      // The runtime frame is sized once every variable is known, then the prolog variables are
      // computed.
      qs.initializeFrame();
      qs.EvaluatePrologVariables();
      res = s.Evaluate(qs);
     }
     catch (Exception e)
      {
        e.printStackTrace();
        if (e instanceof XQException && ((XQException) e).getParentException() != null)
        {
          ((XQException) e).getParentException().printStackTrace();
        }
	return;
      }

      // Each result item is written through XQueryUtils.printResult to ops.
      PrintWriter out = new PrintWriter(ps);
      while (res.next())
      {
  	XQueryUtils.printResult(res.getItem(),out, msg); 
      }
      out.flush();
     return;
     }

  }

  public static String baseUriOf(String s)
  {
    // Example: dir/sub/q.xq gives dir/sub/; q.xq has no slash and gives null, as does a null path.
    if (s != null)
      {
        int i = s.lastIndexOf('/');
        if (i >= 0)
            return s.substring(0, i + 1);
        else
              return null;    // i = -1
        }
      else
        return null;  // s = null
  }

  public  XQCompiler(InputStream ips, XQMesg mesg) throws Exception
  {
     // Only the source and the messages are set; baseuri and the tables stay null and xqueryx
     // stays false, so the input is parsed as query text. The query state is a fresh one.
     input = ips;
     msg = mesg;
     qs = new QueryState(false);

  }


  Expr getExecTree(PrintWriter pw) throws Exception
  {
     // With a writer, the query is printed and compiled both.
     SAXComp parsetree  = parse(pw, pw != null);
     return parsetree.getExecTree();
  }

  public Expr getExecTree() throws Exception
  {
     return getExecTree(null);
  }

  public SAXComp parse(boolean analyze) throws Exception
  { 
     return parse(null,analyze);
  }

  public SAXComp parse(PrintWriter pw,boolean analyze) throws Exception
  {
      // A new SAXComp is built per call and the source is read by that call.
      SAXComp sp = new SAXComp(pw,baseuri,conntable,dstable,msg,qs,analyze,resolvers,xqoption);
      if (xqueryx)  
      {
        SAXParser parser = new SAXParser();
        // Whitespace-only text is dropped when reading XQueryX.
        parser.setPreserveWhitespace(false);
        parser.setContentHandler(sp);
        if (input != null)
           parser.parse(input);
        else
                parser.parse(rdr);

      }
      else
      {
        // Query text is translated into XQueryX events sent straight to the same SAXComp handler.
        XQXGen xgen = new XQXGen(sp,msg);
        if (input != null)
            XPath.generateXQX(input,xgen);
        else
         XPath.generateXQX(rdr,xgen);
      }


         return sp;
  }

}
