/*
 * Runs the command-line program through QueryRun and compares what it prints for each option. The
 * options cover running a text or XML-form query file, printing the plan, the SQL form and the XML
 * form, and printing all of them at once. Several tests make round trips. A query's printed XML
 * form is run again, and a printed plan is rebuilt into a tree with Expr.CreateFromXML and then
 * printed or evaluated again. Start-up errors are checked by the messages QueryRun.error returns.
 */
package oracle.xquery.comp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.QueryRun;
import oracle.xquery.XQMesg;
import oracle.xquery.exec.Expr;
import oracle.xquery.exec.QueryState;
import org.junit.jupiter.api.Test;

/** The command-line jobs: run a query file (text or XML form), print its plan, SQL form, XML form, or all. */
class CommandLineTest
{
  static final String BOOKS = "examples/books.xq", TITLES = "examples/titles.xq";
  /**
   * The header that -run puts before the items; without -run the items are printed bare.
   */
  static final String RESULT = " The result is -------------------- \n \n";
  /**
   * The two book elements that books.xq prints.
   */
  static final String NEWEST = "<book authors=\"2\" year=\"2006\">Streaming XML</book>\n"
      + "<book authors=\"1\" year=\"2003\">XML Queries</book>\n";

  static XQCompiler compiler(String query)
  {
    // A compiler over the query text with a null base URI and a fresh QueryState, for tests that
    // call its print methods directly.
    return new XQCompiler(new StringReader(query), null, false, null, null, XQMesg.newInstance(null), new QueryState(false), null);
  }

  /** The tree Expr.CreateFromXML restores from a printed plan. */
  static Expr restore(String plan) throws Exception
  {
    DOMParser parser = new DOMParser();
    // Whitespace is not preserved, so the indentation of a printed plan does not reach
    // CreateFromXML as text.
    parser.setPreserveWhitespace(false);
    parser.parse(new StringReader(plan));
    return Expr.CreateFromXML((XMLElement) parser.getDocument().getDocumentElement());
  }

  /** The tree Expr.CreateFromXML restores from a printed plan, printed again. */
  static String restored(String plan) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    restore(plan).toXML().print(new PrintStream(out, true, "UTF-8"));
    return out.toString("UTF-8");
  }

  @Test
  void runsAQueryFile() throws Exception
  {
    assertEquals(NEWEST, QueryRun.main(BOOKS));
    assertEquals(RESULT + NEWEST, QueryRun.main("-run", BOOKS));
    assertEquals(RESULT + NEWEST, QueryRun.main("-xql", "-run", BOOKS));
  }

  @Test
  void runsTheXmlFormOfAQuery() throws Exception
  {
    // The XML form printed for books.xq, written out and run with -xqueryx, must give the same
    // result as the text form.
    assertEquals(RESULT + NEWEST, QueryRun.file("books.xqx", QueryRun.main("-printXQueryX", BOOKS), "-xqueryx", "-run"));
    String is = QueryRun.file("query.xq", "let $d := <r><a/><b/></r> return ($d/a is $d/b, $d/a is $d/a)", "-printXQueryX");
    // Renaming the operator in the XML form flips both comparisons: a isnot b is true, and a isnot
    // a is false.
    assertEquals(RESULT + "true\nfalse\n", QueryRun.file("query.xqx", is.replace("NODE-COMPARISON-IS", "NODE-COMPARISON-ISNOT"), "-xqueryx", "-run"));
  }

  @Test
  void theXmlFormRunsAsTheTextDoes() throws Exception
  {
    for (String query : new String[] {
        "declare namespace p = \"urn:p\"; declare default element namespace \"urn:e\"; <a><p:b/></a>",
        "declare default function namespace \"http://www.w3.org/2005/04/xpath-functions\"; declare variable $v := 3; "
            + "declare function local:f($n as xs:integer) { if ($n le 1) then 1 else $n * local:f($n - 1) }; count((local:f($v), 1))",
        "for $x at $i in (3, 1, 2) let $y := $x * 2 where $i > 1 order by $y descending empty greatest return ($i, $y)",
        "typeswitch (5) case $s as xs:string return $s case xs:integer return \"i\" default return \"d\"",
        "string-join((\"a\", \"b\"), \" \"), concat(\"x\", \"\", \"y\")"})
    {
      String xml = QueryRun.file("query.xq", query, "-printXQueryX");
      // For each query, running its XML form must print what the text form prints, preceded by the
      // result header.
      assertEquals(RESULT + QueryRun.query(query) + "\n", QueryRun.file("query.xqx", xml, "-xqueryx", "-run"));
    }
  }

  @Test
  void printsThePlanAndRestoresItsTree() throws Exception
  {
    String plan = "<XpathExpr>\n  <Document baseuri=\"examples/\" functionName=\"doc\">\n    <ConstantExpr value=\"books.xml\"/>\n"
        + "  </Document>\n  <STEP>\n    <PathStep axis=\"child\" name=\"catalog\" reorder=\"false\"/>\n  </STEP>\n"
        + "  <STEP>\n    <PathStep axis=\"child\" name=\"book\" reorder=\"false\"/>\n  </STEP>\n"
        + "  <STEP>\n    <PathStep axis=\"child\" name=\"title\" reorder=\"false\"/>\n  </STEP>\n</XpathExpr>\n";
    // -plan prints a header line and then the tree, indented by two spaces per level.
    assertEquals(" The plan is -------------------- \n" + plan, QueryRun.main("-plan", TITLES));
    assertEquals(plan, restored(plan));
  }

  @Test
  void restoredTreesKeepWhatTheirPlansHold() throws Exception
  {
    for (String query : new String[] {
        "declare function local:f($a) { $a }; for $x in (1, 2) let $y := doc(\"books.xml\") where $x > 1 "
            + "return (-$x, validate lax { $y }, local:f($x), ())",
        "declare variable $b := doc(\"books.xml\")//book; $b intersect $b except $b[1]",
        "typeswitch (5) case $s as xs:string return $s case xs:integer return 1 default return 2"})
    {
      String plan = QueryRun.file("query.xq", query, "-plan");
      // The header line is cut off so that only the plan's XML is restored.
      plan = plan.substring(plan.indexOf('\n') + 1);
      assertEquals(plan, restored(plan));
    }
    String plan = QueryRun.file("query.xq", "for $x in (3, 1, 2) order by $x descending return $x", "-plan");
    QueryState qs = new QueryState(false);
    while (qs.getNextFrameIndex() < 1000);   // room for the slots of every variable restored so far
    qs.initializeFrame();
    // The restored tree is evaluated without recompiling; ordering 3, 1, 2 descending gives 321.
    OXMLSequence sorted = restore(plan.substring(plan.indexOf('\n') + 1)).Evaluate(qs);
    String items = "";
    while (sorted.next())
      items += sorted.getItem().getString();
    assertEquals("321", items);
  }

  @Test
  void printsTheSqlForm() throws Exception
  {
    String printed = QueryRun.main("-sql", TITLES);
    // -sql prints the SQL string and then the simpleQuery XML form of it; only the start up to
    // that element is compared exactly.
    assertEquals("The sql string is:\n-------------------------------------------------------\nSELECT sys.xmltype.getclobval("
        + "sys.xmltype.extract(document(), '/catalog/book/title')) AS \"C\" FROM DUAL\n<?xml version=\"1.0\"?>\n<simpleQuery>",
        printed.substring(0, printed.indexOf("<simpleQuery>") + 13));
    assertTrue(printed.contains("<constant datatype=\"varchar\">/catalog/book/title</constant>"));
  }

  @Test
  void sqlFormsOfOperatorsAndConditions() throws Exception
  {
    XQCompiler compiler = compiler("if (1 + 2 * 3 > 5 and \"a'b\" = \"x\" or 2 div 1 eq 1) then \"y\" else 2.5");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    compiler.printSQL(compiler.getExecTree(), new PrintStream(out, true, "UTF-8"));
    // Each operator is fully parenthesised in precedence order, div becomes /, eq becomes =, and
    // the single quote inside the literal is doubled.
    assertEquals("SELECT CASE WHEN ((((1 + (2 * 3)) > 5) AND ('a''b' = 'x')) OR ((2 / 1) = 1)) THEN 'y' ELSE 2.5 END AS \"C\" FROM DUAL",
        out.toString("UTF-8").split("\n")[0]);
    compiler = compiler("if (doc(\"books.xml\")/catalog) then 1 else 2");
    out.reset();
    compiler.printSQL(compiler.getExecTree(), new PrintStream(out, true, "UTF-8"));
    // A path in the condition becomes an extract call on the document.
    assertEquals("SELECT CASE WHEN sys.xmltype.extract(document(), '/catalog') THEN 1 ELSE 2 END AS \"C\" FROM DUAL",
        out.toString("UTF-8").split("\n")[0]);
  }

  @Test
  void printsTheXmlForm() throws Exception
  {
    String xml = "<query>\n  <functionCall name=\"count\">\n    <exprlist>\n      <constant datatype=\"INTEGER_LITERAL\">1</constant>\n"
        + "      <constant datatype=\"CHARSTRING\">a</constant>\n\n    </exprlist>\n\n  </functionCall>\n\n</query>\n";
    assertEquals(xml, QueryRun.file("query.xq", "count((1, \"a\"))", "-printXQueryX"));
    // The command line and getXQXStr print the same XML form, blank lines included.
    assertEquals(xml, compiler("count((1, \"a\"))").getXQXStr());
  }

  @Test
  void printsAllOutputsAtOnce() throws Exception
  {
    // -all prints the XML form, the SQL form, the plan and the result, in that order.
    assertEquals(QueryRun.main("-printXQueryX", TITLES) + QueryRun.main("-sql", TITLES) + QueryRun.main("-plan", TITLES)
        + QueryRun.main("-run", TITLES), QueryRun.main("-all", TITLES));
  }

  @Test
  void startUpErrorsPrintTheirMessages() throws Exception
  {
    assertEquals("XP0003: the query has a syntax error Encountered \"retrun\" at line 1, column 18.",
        QueryRun.error("for $x in (1, 2) retrun $x").split(" Was expecting")[0]);
    assertEquals("XP0017: no function with this name and number of arguments is known XQE-0221: function or operator foo",
        QueryRun.error("foo(1)"));
    assertEquals("XQE-0239: an encoding declaration is not supported", QueryRun.error("xquery version \"1.0\" encoding \"utf-8\"; 1"));
    assertEquals("XP0006: a value does not match the required type: operator + is not defined for xs:integer and xs:string",
        QueryRun.error("1 + \"a\""));
  }
}
