/*
 * Exercises the jobs a caller does from code. It compiles a query into a SAXComp, binds external
 * variables by name or position, and runs the tree. It also plugs in function libraries through
 * the data-source table, resolvers or JNDI, and streams caller data sources. compile builds an
 * XQCompiler with the given option, table, resolvers and query state. run then replays the steps
 * of printResult in a fixed order before it evaluates. fails accepts only an XQException whose
 * message starts with the expected code and a colon. Tests that set the JNDI factory property
 * clear it in a finally block.
 */
package oracle.xquery.comp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.xml.namespace.QName;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.SAXParser;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.*;
import oracle.xml.xqxp.functions.*;
import oracle.xml.xqxp.functions.builtIns.BuiltInFunctionResolver;
import oracle.xquery.*;
import oracle.xquery.exec.*;
import oracle.xquery.parser.XPath;
import oracle.xquery.parser.XQXGen;
import org.junit.jupiter.api.Test;

/** The caller's jobs: compiling and running from code, external variables, caller libraries and data sources. */
class CallerJobsTest
{
  /**
   * The prefixes are concatenated in front of query bodies: LIB binds p, UPPER adds the external
   * declaration that p:upper needs, and DS binds d.
   */
  static final String LIB = "declare namespace p = \"urn:lib\"; ";
  static final String UPPER = LIB + "declare function p:upper($a as xs:string) as xs:string external; ";
  static final String DS = "declare namespace d = \"urn:ds\"; ";

  /** A function library (type 1) with p:upper($a as xs:string) as xs:string. */
  static class Lib extends oracle.xml.xqxp.functions.OXMLFunctionLibrary
  {
    /**
     * Returns null for any name other than upper or any arity other than 1, which is how the
     * compiler sees "no such function" in this library.
     */
    public OXMLFunction getFunction(String name, int arity)
    {
      return !name.equals("upper") || arity != 1 ? null : new OXMLFunction()
      {
        public int getNumberArgs() { return 1; }
        public OXMLSequenceType getArgType(int i) { return OXMLSequenceType.TSTRING; }
        public OXMLSequenceType getReturnType() { return OXMLSequenceType.TSTRING; }
        public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args)
        {
          OXMLItem out = ctx.createItem();
          // The argument sequence has to be advanced once before getItem gives its first item.
          args[0].next();
          out.setString(OXMLSequenceType.TSTRING, args[0].getItem().getString().toUpperCase());
          return ctx.createSequence(out);
        }
      };
    }
  }

  /** A data-source library (type 2): d:nums() gives 1 2 3, d:nums($n) gives 1 .. $n. */
  static class DsLib extends oracle.xquery.func.OXMLFunctionLibrary
  {
    /**
     * Arity is not looked at, so d:nums() and d:nums($n) get the same source; the iterator's start
     * overload tells them apart.
     */
    public XMLDataSource getDataSource(String name, int arity)
    {
      return !name.equals("nums") ? null : new XMLDataSource()
      {
        public String getDataSourceName() { return "nums"; }
        public XMLDataSourceIterator getIterator()
        {
          return new XMLDataSourceIterator()
          {
            int i, n;
            public void start() { i = 0; n = 3; }
            // The single argument sets the bound: d:nums(2) gives n = 2, so fetch yields 1, then
            // 2, then false.
            public void start(OXMLItem[] p) { i = 0; n = p[0].getDecimal().intValue(); }
            public boolean fetch(OXMLItem item)
            {
              if (i == n) return false;
              // Pre-increment makes the values run 1 .. n, not 0 .. n-1.
              item.setInt(OXMLSequenceType.TINTEGER, ++i);
              return true;
            }
            public void close() { }
          };
        }
      };
    }
  }

  /** A JNDI context whose lookup("urn:lib") gives a Lib. */
  public static class Jndi implements InitialContextFactory
  {
    public Context getInitialContext(Hashtable<?, ?> env)
    {
      // A dynamic proxy stands in for the whole Context interface. getEnvironment returns the env
      // passed in, lookup("urn:lib") gives a new Lib, any other lookup throws
      // NameNotFoundException, and every other method returns null.
      return (Context) Proxy.newProxyInstance(Jndi.class.getClassLoader(), new Class[] {Context.class}, (c, m, a) -> {
        if (m.getName().equals("getEnvironment")) return env;
        if (!m.getName().equals("lookup")) return null;
        if ("urn:lib".equals(String.valueOf(a[0]))) return new Lib();
        throw new NameNotFoundException(String.valueOf(a[0]));
      });
    }
  }

  /**
   * The base URI is null here, so these queries cannot resolve a relative doc(); xqoption is
   * passed straight through as the last constructor argument.
   */
  static SAXComp compile(String q, int xqoption, Hashtable ds, Vector resolvers, QueryState qs) throws Exception
  {
    return new XQCompiler(new StringReader(q), null, false, null, ds, XQMesg.newInstance(null), qs, resolvers, xqoption).parse(null, false);
  }

  /** Runs a compiled tree as XQCompiler.printResult does; the items printed, space-separated. */
  static String run(Expr t, QueryState qs) throws Exception
  {
    // The order matters. Function calls are resolved before the tree is optimized, the frame is
    // set up before the prolog variables are evaluated, and only then is the body evaluated.
    qs.resolveFnCalls();
    Expr s = t.optimize(null);
    qs.optimizeFnExprs();
    qs.initializeFrame();
    qs.EvaluatePrologVariables();
    OXMLSequence res = s.Evaluate(qs);
    StringWriter sw = new StringWriter();
    while (res.next())
      XQueryUtils.printResult(res.getItem(), new PrintWriter(sw), XQMesg.newInstance(null));
    // Each item is printed through the same helper the command line uses; the newlines between
    // items are then collapsed to single spaces.
    return sw.toString().trim().replaceAll("\\s*\n\\s*", " ");
  }

  static String run(String q, int xqoption, Hashtable ds, Vector resolvers) throws Exception
  {
    QueryState qs = new QueryState(false);
    return run(compile(q, xqoption, ds, resolvers, qs).getExecTree(), qs);
  }

  static Hashtable table(String ns, Object lib)
  {
    Hashtable t = new Hashtable();
    t.put(ns, lib);
    return t;
  }

  static void fails(String code, org.junit.jupiter.api.function.Executable e)
  {
    // Asserts that the message begins with the code followed by a colon, so "XP0006" would not
    // match a message starting "XP00060".
    assertTrue(assertThrows(XQException.class, e).getMessage().startsWith(code + ":"));
  }

  @Test
  void compileAndRunFromCode() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XQCompiler(new StringReader("for $i in (1, 2, 3) where $i > 1 return <r>{$i * 2}</r>"), null, false,
        new Hashtable(), new Hashtable(), XQMesg.newInstance(null), new QueryState(false), new Vector()).printResult(out);
    assertEquals("<r>4</r>\n<r>6</r>\n", out.toString("UTF-8"));
  }

  @Test
  void compilesWithoutAQueryStateOrMessages() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new XQCompiler(new ByteArrayInputStream("count((1, 2))".getBytes("UTF-8")), XQMesg.newInstance(null)).printResult(out);
    assertEquals("2", out.toString("UTF-8").trim());
    // Both the no-argument constructor and the one taking a null PrintWriter must still build an
    // execution tree.
    for (SAXComp sc : new SAXComp[] {new SAXComp(), new SAXComp((PrintWriter) null)})
    {
      XPath.generateXQX(new StringReader("for $i in 1 to 3 return $i * $i"), new XQXGen(sc, XQMesg.newInstance(null)));
      assertNotNull(sc.getExecTree());
    }
    SAXComp sc = new SAXComp(new QueryState(false));
    // The SAXComp here is built over an explicit QueryState; with it, the undeclared variable
    // $nope is rejected with XP0008.
    fails("XP0008", () -> XPath.generateXQX(new StringReader("$nope"), new XQXGen(sc, XQMesg.newInstance(null))));
  }

  @Test
  void saxCompTakesItsSettingsFromTheQueryState() throws Exception
  {
    String q = UPPER + "p:upper(string(doc('books.xml')//book[1]/title))";
    String xqx = new XQCompiler(new StringReader(q), null, false, null, null, XQMesg.newInstance(null),
        new QueryState(false), null).getXQXStr();
    // Both flags set bit 2; the one with bit 0 set also compiles.
    for (int flag : new int[] {5, 4})
    {
      QueryState qs = new QueryState(false);
      qs.setMessage(XQMesg.newInstance(null));
      qs.setBaseUri(QueryRun.DATA.getPath() + "/");
      qs.setDataSourceTable(table("urn:lib", new Lib()));
      StringWriter printed = new StringWriter();
      qs.setPrintWriter(new PrintWriter(printed));
      qs.setOptimizerFlag(flag);
      SAXComp sc = new SAXComp(qs);
      SAXParser parser = new SAXParser();
      parser.setPreserveWhitespace(false);
      parser.setContentHandler(sc);
      parser.parse(new StringReader(xqx));
      // The SAXComp echoes the XML form it receives into the query state's print writer,
      // whitespace aside.
      assertEquals(xqx.trim(), printed.toString().trim());
      // bit 0 of the optimizer flag: compile while printing, or print only
      if (flag == 5)
        assertEquals("DATA ON THE WEB", run(sc.getExecTree(), qs));
      else
        assertNull(sc.getExecTree());
    }
  }

  @Test
  void externalVariablesDeclaredAndUndeclared() throws Exception
  {
    QueryState qs = new QueryState(false);
    // Option 2 lets the undeclared $u count as external too, hence two external variables, both
    // unbound.
    SAXComp sc = compile("declare variable $x as xs:integer external; concat($x + 1, $u)", 2, null, null, qs);
    assertEquals(2, sc.getAllExternalVariables().length);
    assertEquals(2, sc.getAllUnboundExternalVariables().length);
    sc.setInt(new QName("x"), 41);
    // Binding $x removes it from the unbound list and leaves only u.
    assertArrayEquals(new QName[] {new QName("u")}, sc.getAllUnboundExternalVariables());
    sc.setString(new QName("u"), "!");
    assertEquals(0, sc.getAllUnboundExternalVariables().length);
    assertEquals("42!", run(sc.getExecTree(), qs));
  }

  @Test
  void eachSetterBindsItsValue() throws Exception
  {
    QueryState qs = new QueryState(false);
    SAXComp sc = compile("declare variable $f as xs:float external; declare variable $b as xs:boolean external; "
        + "declare variable $n as node() external; declare variable $o external; declare variable $i as xs:decimal external; "
        + "($f * 2, not($b), $n/b, $o, $i + 1)", 0, null, null, qs);
    DOMParser dp = new DOMParser();
    dp.parse(new StringReader("<a><b>1</b></a>"));
    OXMLItem item = qs.createItem();
    item.setDecimal(OXMLSequenceType.TDECIMAL, new java.math.BigDecimal("2.5"));
    sc.setFloat(new QName("f"), 1.25f);
    sc.setBoolean(new QName("b"), true);
    sc.setNode(new QName("n"), (XMLNode) dp.getDocument().getDocumentElement());
    sc.setObject(new QName("o"), "obj");
    sc.setItem(new QName("i"), item);
    // 1.25 * 2 = 2.5, not(true) = false, the b child, the bound object, and 2.5 + 1 = 3.5.
    assertEquals("2.5 false <b>1</b> obj 3.5", run(sc.getExecTree(), qs));
  }

  @Test
  void aBoundSequenceServesEveryUse() throws Exception
  {
    QueryState qs = new QueryState(false);
    SAXComp sc = compile("declare variable $s external; (count($s), sum($s), for $i in $s return $i * 10)", 0, null, null, qs);
    OXMLSequence seq = qs.createSequence();
    for (int i = 1; i <= 3; i++)
    {
      OXMLItem it = qs.createItem();
      it.setInt(OXMLSequenceType.TINTEGER, i);
      seq.appendItem(it);
    }
    sc.setSequence(new QName("s"), seq);
    // count gives 3, sum 1+2+3 = 6, and the loop multiplies each item by 10.
    assertEquals("3 6 10 20 30", run(sc.getExecTree(), qs));
    // The same sequence object is bound into a second compiled query, which must still pass
    // typeCheck.
    sc = compile("declare variable $s external; $s", 0, null, null, qs);
    sc.setSequence(new QName("s"), seq);
    sc.getExecTree().typeCheck();
  }

  @Test
  void bindErrors() throws Exception
  {
    SAXComp sc = compile("declare variable $x as xs:integer external; declare variable $d as xs:double external; $x", 0, null, null, new QueryState(false));
    OXMLItem str = new QueryState(false).createItem();
    str.setString(OXMLSequenceType.TSTRING, "s");
    // A string for an xs:integer, a string item for it, and a float for an xs:double are each
    // rejected with a type error.
    fails("XP0006", () -> sc.setString(new QName("x"), "s"));
    fails("XP0006", () -> sc.setItem(new QName("x"), str));
    fails("XP0006", () -> sc.setFloat(new QName("d"), 1f));
    // An unknown name gives XQE-0222, and a positional bind of this text-form query gives
    // XQE-0223.
    fails("XQE-0222", () -> sc.setInt(new QName("y"), 1));
    fails("XQE-0223", () -> sc.setInt(1, 1));
    // None of the failed binds took effect, so both variables are still unbound.
    assertEquals(2, sc.getAllUnboundExternalVariables().length);
  }

  @Test
  void anUnboundVariableFailsWhenTheQueryRuns() throws Exception
  {
    // Both a declared external variable left unbound and an undeclared one fail only at run time,
    // with XQE-0506.
    for (String q : new String[] {"declare variable $x external; 1", "$u"})
    {
      QueryState qs = new QueryState(false);
      SAXComp sc = compile(q, 2, null, null, qs);
      fails("XQE-0506", () -> run(sc.getExecTree(), qs));
    }
  }

  @Test
  void positionalBindsThroughTheXmlForm() throws Exception
  {
    // The XML form numbers its variables. Variable 1 is a prolog variable declared external as
    // xs:integer, and variable 2 is used without a declaration; PLUS adds the two.
    String xqx = "<query><prolog><prolog_variable><variableBinding>1</variableBinding><typeDeclaration>"
        + "<atomicType>xs:integer</atomicType></typeDeclaration><external></external></prolog_variable></prolog>"
        + "<function name=\"PLUS\"><variable>1</variable><variable>2</variable></function></query>";
    QueryState qs = new QueryState(false);
    SAXComp sc = new XQCompiler(new StringReader(xqx), null, true, null, null, XQMesg.newInstance(null), qs, null, 2).parse(null, false);
    // Position 1 carries the xs:integer type, so a string is refused there.
    fails("XP0006", () -> sc.setString(1, "s"));
    sc.setInt(1, 40);
    sc.setInt(2, 2);
    // 40 + 2 = 42.
    assertEquals("42", run(sc.getExecTree(), qs));
  }

  @Test
  void callerFunctionLibrary() throws Exception
  {
    // The library comes from the data-source table under its namespace URI; built-in count still
    // resolves beside it.
    assertEquals("ABC 2", run(UPPER + "p:upper('abc'), count((1, 2))", 0, table("urn:lib", new Lib()), null));
  }

  @Test
  void libraryThroughResolversAndJndi() throws Exception
  {
    Vector resolvers = new Vector();
    // A resolver that knows only urn:lib leaves count unresolved, so the first run fails with
    // XP0017.
    resolvers.add((OXMLFunctionNSResolver) ns -> "urn:lib".equals(ns) ? new Lib() : null);
    fails("XP0017", () -> run(UPPER + "count(p:upper('a'))", 0, null, resolvers));
    // With BuiltInFunctionResolver added, count is found as well, and count(p:upper('a')) gives 1.
    resolvers.add(new BuiltInFunctionResolver());
    assertEquals("1", run(UPPER + "count(p:upper('a'))", 0, null, resolvers));
    // With no table and no resolvers, the library is found through the JNDI factory set here; the
    // finally block clears the property so later tests don't see it.
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Jndi.class.getName());
    try
    {
      assertEquals("JNDI", run(UPPER + "p:upper('jndi')", 0, null, null));
    }
    finally
    {
      System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
    }
  }

  @Test
  void externalDeclarationMustMatchTheLibrary() throws Exception
  {
    Hashtable ds = table("urn:lib", new Lib());
    // The declared parameter type, then the declared return type, must equal the library
    // function's, or the call fails with XQE-0236.
    fails("XQE-0236", () -> run(LIB + "declare function p:upper($a as xs:integer) as xs:string external; p:upper(1)", 0, ds, null));
    fails("XQE-0236", () -> run(LIB + "declare function p:upper($a as xs:string) as xs:integer external; p:upper('a')", 0, ds, null));
    // Without an external declaration, or for a name the library returns null for, the call is
    // unknown: XP0017.
    fails("XP0017", () -> run(LIB + "p:upper('a')", 0, ds, null));
    fails("XP0017", () -> run(LIB + "declare function p:lower($a) external; p:lower('a')", 0, ds, null));
  }

  @Test
  void callerDataSources() throws Exception
  {
    Hashtable ds = table("urn:ds", new DsLib());
    assertEquals("10 20 30", run(DS + "for $n in d:nums() return $n * 10", 0, ds, null));
    // For $k = 1 the source yields 1, and for $k = 2 it yields 1 2, each placed inside its own r
    // element.
    assertEquals("<r>1</r> <r>1 2</r>", run(DS + "for $k in (1, 2) return <r>{d:nums($k)}</r>", 0, ds, null));
    // getDataSource returns null for other, so the call fails when compiled or run.
    assertThrows(XQException.class, () -> run(DS + "d:other()", 0, ds, null));
  }
}
