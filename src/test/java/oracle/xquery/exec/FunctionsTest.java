/*
 * Checks built-in functions, xs: constructor functions and casts to types from schema.xsd. Each
 * query joins several calls, so one items string checks many results at once, and code checks
 * error codes. SCHEMA imports the schema under prefix s for the last test.
 */
package oracle.xquery.exec;

import static oracle.xquery.QueryRun.code;
import static oracle.xquery.QueryRun.items;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The built-in functions and xs: constructor functions, and casts against an imported schema's types. */
class FunctionsTest
{
  static final String SCHEMA = "import schema namespace s = \"urn:s\" at \"schema.xsd\"; ";

  @Test
  void builtInFunctions() throws Exception
  {
    // avg((2, 4)) is 3, and substring("hello", 2, 3) takes three characters from position 2,
    // giving ell.
    assertEquals("3 3.5 3 ab ell 1 2 8 a-b", items("count((1, 2, 3)), sum((1, 2.5)), avg((2, 4)), concat(\"a\", \"b\"), "
        + "substring(\"hello\", 2, 3), distinct-values((1, 1, 2)), xs:integer(\"7\") + 1, string-join((\"a\", \"b\"), \"-\")"));
    // sum(()) is 0 but avg(()) is empty. 1 and 1.0 are equal distinct values while "1" is not, so
    // count gives 2.
    assertEquals("1 3 a 0 1.75 3.5 a A 2", items("min((3, 1, 2)), max((3, 1, 2)), min((\"b\", \"a\")), sum(()), avg(()), avg((1, 2.5e0)), "
        + "sum((1.5, 2)), distinct-values((\"a\", \"A\", \"a\")), count(distinct-values((1, 1.0, \"1\")))"));
    assertEquals("true false false true false false", items("empty(()), exists(()), not(1), true(), false(), boolean(\"\")"));
    // concat treats () as an empty string. substring rounds 1.5 to 2 and 2.6 to 3, which gives
    // ell, and a start of 0 keeps the whole string.
    assertEquals("true true true a b 3 AB ab [a b] a1 hello ell 0", items("contains(\"abc\", \"b\"), starts-with(\"abc\", \"a\"), "
        + "ends-with(\"abc\", \"bc\"), substring-before(\"a-b\", \"-\"), substring-after(\"a-b\", \"-\"), string-length(\"abc\"), "
        + "upper-case(\"aB\"), lower-case(\"aB\"), concat(\"[\", normalize-space(\"  a   b \"), \"]\"), concat(\"a\", (), 1), "
        + "substring(\"hello\", 0), substring(\"hello\", 1.5, 2.6), string-length(\"\")"));
    // index-of returns both positions, 1 and 3. round rounds halves upward: 2.5 becomes 3 and -2.5
    // becomes -2.
    assertEquals("1 3 1.5 NaN 3 -2 1 2 3 3 2 1 2 3 3", items("index-of((1, 2, 1), 1), number(\"1.5\"), number(\"x\"), round(2.5), "
        + "round(-2.5), floor(1.7), ceiling(1.2), abs(-3), reverse((1, 2, 3)), subsequence((1, 2, 3, 4), 2, 2), subsequence((1, 2, 3), 3)"));
    // The root of y inside a constructed x is x itself, since no document node was constructed
    // above it.
    assertEquals("e e x 6 xy true true", items("name(doc(\"axes.xml\")//*:e), local-name(doc(\"axes.xml\")//*:e), "
        + "name(root(<x><y/></x>/y)), data(<a>5</a>) + 1, string(<a>x<b>y</b></a>), current-dateTime() instance of xs:dateTime, "
        + "fn:count((1, 2)) = 2"));
    assertEquals("FORG0006", code("sum((\"a\"))"));
    // root takes at most one node, so two nodes give XP0006.
    assertEquals("XP0006", code("root((<a/>, <b/>))"));
    assertEquals("XP0017", code("concat(\"a\")"));
  }

  @Test
  void constructorFunctionsAndCasts() throws Exception
  {
    // "1.50" loses its trailing zero, and "1e3" prints as 1000. A dateTime without a zone stays
    // without one.
    assertEquals("1 false 1.5 1000 1.5 2005-01-01T00:00:00 u v", items("xs:string(1), xs:boolean(\"0\"), xs:decimal(\"1.50\"), "
        + "xs:double(\"1e3\"), xs:float(\"1.5\"), xs:dateTime(\"2005-01-01T00:00:00\"), xs:untypedAtomic(\"u\"), xdt:untypedAtomic(\"v\")"));
    // Decimal to integer truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2. Surrounding
    // whitespace in "  42 " is trimmed before the cast.
    assertEquals("2 -2 42 1000 1 1 true", items("xs:integer(2.9), xs:integer(-2.9), xs:integer(\"  42 \"), xs:decimal(1e3), "
        + "xs:string(1.0), xs:string(1e0), xs:string(true())"));
    // The double -0 keeps its sign, 1e-7 prints in exponent form, and the 30-digit integer literal
    // stays exact.
    assertEquals("INF -INF -0.5 -0 1.0E-7 123456789012345678901234567890", items("xs:double(\"INF\"), -xs:double(\"INF\"), "
        + "xs:decimal(\"-0.50\"), xs:double(\"-0\"), 1e-7, 123456789012345678901234567890"));
    assertEquals("FORG0001", code("xs:integer(\"x\")"));
    assertEquals("FORG0001", code("xs:boolean(\"yes\")"));
    assertEquals("FORG0001", code("xs:dateTime(\"2005-13-01T00:00:00\")"));
  }

  @Test
  void castsToImportedSchemaTypes() throws Exception
  {
    // A value cast to s:small is also an instance of xs:integer.
    assertEquals("5 7 true true", items(SCHEMA + "\"5\" cast as s:small, s:small(\"7\"), \"5\" castable as s:small, "
        + "(\"5\" cast as s:small) instance of xs:integer"));
    assertEquals("FORG0001", code(SCHEMA + "\"x\" cast as s:small"));
    assertEquals("XP0008", code(SCHEMA + "\"5\" cast as s:unknown"));
    // "50" fails s:small's restriction, so both the cast and the constructor give FORG0001.
    assertEquals("FORG0001", code(SCHEMA + "\"50\" cast as s:small"));
    assertEquals("FORG0001", code(SCHEMA + "s:small(\"50\")"));
    // A cast value keeps the type s:small, but the literal 5 is only an integer. So typeswitch
    // picks the s:small case for the cast value and the default for 5.
    assertEquals("false true false small int", items(SCHEMA + "\"50\" castable as s:small, (\"5\" cast as s:small) instance of s:small, "
        + "5 instance of s:small, typeswitch (s:small(\"5\")) case xs:string return \"string\" case s:small return \"small\" "
        + "default return \"other\", typeswitch (5) case s:small return \"small\" default return \"int\""));
  }
}
