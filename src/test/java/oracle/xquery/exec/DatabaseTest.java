/*
 * Runs ora:view and caller-supplied SQL-expression functions through QueryRun.call. run passes
 * connections in its first table, keyed by name or by default-oracle-connection, and function
 * libraries in its second table, keyed by namespace URI. An in-memory H2 database, filled once
 * before all tests, backs the view tests and the invoke path. The pushdown and XML-column tests
 * run only when XQ_PG_URL is set, and fill gives that database the same emp rows.
 */
package oracle.xquery.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLFunctionContext;
import oracle.xml.xqxp.functions.OXMLFunctionLibrary;
import oracle.xml.xqxp.functions.OXMLSQLExprFunction;
import oracle.xquery.QueryRun;
import oracle.xquery.XQException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ora:view over a JDBC connection, and a caller's SQL-expression functions pushed down to the database. */
class DatabaseTest
{
  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections. The same URL is also
   * passed to ora:view as a third argument.
   */
  static final String H2 = "jdbc:h2:mem:scott;DB_CLOSE_DELAY=-1";
  /**
   * Prolog shared by the function tests: the external declarations make e:names and e:hired-after
   * callable, and their bodies come from the library registered under urn:emp.
   */
  static final String EMP = "declare namespace e = \"urn:emp\"; declare function e:names($d) external; "
      + "declare function e:hired-after($t) external; ";
  /**
   * Opened once in fillH2 and shared by every test.
   */
  static Connection h2;

  /** A caller's function computed by one SQL query with one bind; invoke (used when not pushed down) says so. */
  static class SqlFunction extends OXMLSQLExprFunction
  {
    /**
     * sql holds one ? placeholder, which is bound to the single argument of type argType.
     */
    final Connection connection;
    final String sql;
    final OXMLSequenceType argType;

    SqlFunction(Connection connection, String sql, OXMLSequenceType argType)
    {
      this.connection = connection;
      this.sql = sql;
      this.argType = argType;
    }

    public Connection getDBConnection() { return connection; }
    public String getSQLExprString() { return sql; }
    public boolean isFirstArgSQLExpr() { return false; }
    public boolean willDelegateSQL() { return true; }
    public int getNumberArgs() { return 1; }
    /**
     * getNumberArgs is 1, so the position is ignored.
     */
    public OXMLSequenceType getArgType(int i) { return argType; }
    public OXMLSequenceType getReturnType() { return OXMLSequenceType.NODE_ZERO_OR_MORE; }

    /**
     * Ignores its arguments and returns a single invoked element. A result of <invoked/> therefore
     * shows that the function ran here rather than in the database.
     */
    public OXMLSequence invoke(OXMLFunctionContext context, OXMLSequence[] args)
    {
      OXMLItem item = context.createItem();
      item.setNode((XMLElement) new XMLDocument().createElement("invoked"));
      return context.createSequence(item);
    }
  }

  /**
   * Drops and recreates emp so every run starts from the same four rows: SMITH and JONES in dept
   * 20, ALLEN in 30 and KING in 10.
   */
  static void fill(Connection connection) throws Exception
  {
    Statement st = connection.createStatement();
    st.execute("drop table if exists emp");
    // hired carries a time zone, so the dateTime comparisons in the pushdown test compare
    // instants.
    st.execute("create table emp (empno int, ename varchar(10), deptno int, hired timestamp with time zone)");
    st.execute("insert into emp values (7369, 'SMITH', 20, '1980-12-17 09:00:00+00'), (7499, 'ALLEN', 30, '1981-02-20 09:00:00+00'), "
        + "(7566, 'JONES', 20, '1981-04-02 09:00:00+00'), (7839, 'KING', 10, '1981-11-17 09:00:00+00')");
  }

  @BeforeAll
  static void fillH2() throws Exception
  {
    h2 = DriverManager.getConnection(H2);
    fill(h2);
    // The quoted mixed-case name checks that a quoted identifier reaches the database; the query
    // writes it with doubled quotes inside an XQuery string.
    h2.createStatement().execute("create table \"Dept\" (deptno int, dname varchar(10)); insert into \"Dept\" values (10, 'ACCOUNTING')");
  }

  static String run(String query, Hashtable conntable, Hashtable dstable) throws Exception
  {
    // Drops the XML declaration and folds each line break and its surrounding whitespace into one
    // space, so the results compare as one line.
    return QueryRun.call(query, conntable, dstable, new QueryState(false)).replaceAll("<\\?xml[^>]*>\\s*", "").replaceAll("\\s*\n\\s*", " ");
  }

  static Hashtable table(String key, Object value)
  {
    Hashtable table = new Hashtable();
    table.put(key, value);
    return table;
  }

  /** The data-source table with e:names($d as numeric?) and e:hired-after($t as xs:dateTime) on this connection. */
  static Hashtable functions(Connection connection)
  {
    OXMLFunction names = new SqlFunction(connection, "select ename as \"ENAME\" from emp where deptno = ? order by ename",
        OXMLSequenceType.NUMERIC_ZERO_OR_ONE);
    OXMLFunction hiredAfter = new SqlFunction(connection, "select ename as \"ENAME\" from emp where hired > ? order by hired",
        OXMLSequenceType.TDATETIME);
    // Registered under the URI that EMP binds to e. getFunction matches the local name only,
    // ignores arity and returns null for any other name.
    return table("urn:emp", new OXMLFunctionLibrary()
    {
      public int getLibObjType() { return 1; }
      public OXMLFunction getFunction(String name, int arity)
      {
        return name.equals("names") ? names : name.equals("hired-after") ? hiredAfter : null;
      }
    });
  }

  @Test
  void oraViewReadsTheRowsOfATable() throws Exception
  {
    Hashtable connections = table("default-oracle-connection", h2);
    connections.put("h2", h2);
    // Each row is one item whose child is a ROW element, with one child per column.
    assertEquals("ROW EMPNO ENAME DEPTNO HIRED", run("ora:view(\"emp\")[1]/*/name(), ora:view(\"emp\")[1]/ROW/*/name()", connections, null));
    // Of the four rows, only depts 10 and 30 pass != 20, giving ALLEN and KING.
    assertEquals("<ENAME>ALLEN</ENAME> <ENAME>KING</ENAME> 4", run("for $e in ora:view(\"emp\") where $e/ROW/DEPTNO != 20 return $e/ROW/ENAME, "
        + "count(ora:view(\"emp\"))", connections, null));
    // The first view names its connection h2. With schema public and no third argument, the
    // default connection is used.
    assertEquals("<ENAME>KING</ENAME> <DNAME>ACCOUNTING</DNAME>", run("ora:view(\"\", \"emp\", \"h2\")/ROW[EMPNO = 7839]/ENAME, "
        + "ora:view(\"public\", \"\"\"Dept\"\"\")/ROW/DNAME", connections, null));
    // The connection table is empty, so the third argument here is the JDBC URL itself.
    assertEquals("20 30 20 10", run("ora:view(\"public\", \"emp\", \"" + H2 + "\")/ROW/DEPTNO/string()", new Hashtable(), null));
    // The first 8 characters of the message are the error code. One-argument ora:view with no
    // default connection gives XQE-0238.
    assertEquals("XQE-0238", assertThrows(XQException.class, () -> run("ora:view(\"emp\")", new Hashtable(), null)).getMessage().substring(0, 8));
    // Zero arguments and four arguments both give XQE-0219.
    for (String arguments : new String[] {"", "\"a\", \"b\", \"c\", \"d\""})
      assertEquals("XQE-0219", assertThrows(XQException.class, () -> run("ora:view(" + arguments + ")", connections, null)).getMessage().substring(0, 8));
  }

  @Test
  void sqlFunctionsRunThroughTheirInvokeOnAnOlderDatabase() throws Exception
  {
    // With the H2 connection, the result is the <invoked/> marker, so invoke ran instead of the
    // SQL.
    assertEquals("<invoked/>", run(EMP + "e:names(20)", new Hashtable(), functions(h2)));
  }

  @Test
  void sqlFunctionsArePushedDownToTheDatabase() throws Exception
  {
    String url = System.getenv("XQ_PG_URL");
    assumeTrue(url != null, "XQ_PG_URL is not set");
    Connection pg = DriverManager.getConnection(url, "xqtest", "xqtest");
    fill(pg);
    Hashtable functions = functions(pg);
    // The dept 20 rows ordered by ename: JONES, then SMITH.
    assertEquals("<ENAME>JONES</ENAME> <ENAME>SMITH</ENAME>", run(EMP + "e:names(20)", new Hashtable(), functions));
    assertEquals("", run(EMP + "e:names(())", new Hashtable(), functions));
    // The function runs once per $d, and the results follow loop order: KING for 10, then ALLEN
    // for 30.
    assertEquals("<ENAME>KING</ENAME> <ENAME>ALLEN</ENAME>", run(EMP + "for $d in (10, 30) return e:names($d)", new Hashtable(), functions));
    // 10:30+02:00 is 08:30Z, so JONES (09:00Z) and KING both follow it. At exactly 09:00Z, >
    // excludes JONES and leaves only KING.
    assertEquals("<ENAME>JONES</ENAME> <ENAME>KING</ENAME> <ENAME>KING</ENAME>", run(EMP + "e:hired-after(xs:dateTime(\"1981-04-02T10:30:00+02:00\")), "
        + "e:hired-after(xs:dateTime(\"1981-04-02T09:00:00Z\"))", new Hashtable(), functions));
    pg.close();
  }

  @Test
  void xmlColumnsHoldTheirNodes() throws Exception
  {
    String url = System.getenv("XQ_PG_URL");
    assumeTrue(url != null, "XQ_PG_URL is not set");
    Connection pg = DriverManager.getConnection(url, "xqtest", "xqtest");
    // Row 2 holds a fragment, with text on both sides of the element, rather than a single-rooted
    // document.
    pg.createStatement().execute("drop table if exists fruit; create table fruit (id int, doc xml); insert into fruit values "
        + "(1, '<fruit kind=\"quince\"><w>3</w></fruit>'), (2, 'a<w>5</w>b')");
    // Row 1 gives quince and w doubled, 3 to 6. Row 2 has no fruit, so kind is empty, //w gives 5
    // doubled to 10, and string() of its fragment is a5b.
    assertEquals("quince:6 :10 a5b 1", run("for $r in ora:view('\"fruit\"')/ROW order by number($r/id) return "
        + "concat($r/doc/fruit/@kind, ':', $r/doc//w * 2), string(ora:view('\"fruit\"')[2]/ROW/doc), string(ora:view('\"fruit\"')[1]/ROW/id)",
        table("default-oracle-connection", pg), null));
    pg.close();
  }
}
