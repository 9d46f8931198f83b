/*
 * Runs each language construct end to end: every test passes query text to QueryRun and compares
 * the returned string. items gives a query's result items, code gives the error code of a failing
 * query, and query gives the full serialized output, which is used where line breaks and
 * indentation matter. AXES is a shared prolog that binds $d to axes.xml and the prefix n to urn:n,
 * so the path, predicate and operator tests can prepend it.
 */
package oracle.xquery.comp;

import static oracle.xquery.QueryRun.code;
import static oracle.xquery.QueryRun.items;
import static oracle.xquery.QueryRun.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The query language, each construct compiled by SAXComp and run from the command line; functions declared in a query. */
class LanguageTest
{
  /**
   * Ends in a space because it is concatenated in front of each query body.
   */
  static final String AXES = "declare namespace n = \"urn:n\"; declare variable $d := doc(\"axes.xml\"); ";

  @Test
  void flworWithOrderBy() throws Exception
  {
    // Positions are bound before where filters. $i > 1 keeps 20 and 30, descending order gives 30,
    // 20, and doubling returns 60 40.
    assertEquals("60 40", items("for $x at $i in (10, 20, 30) where $i > 1 order by $x descending return $x * 2"));
    // The let sees each $x and gives 30, 10 and 20. The where clause drops 10, and ascending order
    // leaves 20 30.
    assertEquals("20 30", items("for $x in (3, 1, 2) let $y := $x * 10 where $y > 10 order by $y return $y"));
    // Two bindings in one for clause nest with the first one outermost, so $x = 3 is paired with a
    // and then b before $x = 1 is.
    assertEquals("a3 b3 a1 b1", items("for $x in (3, 1), $y in (\"a\", \"b\") return concat($y, $x)"));
    // Only the pair (1, 2) passes $a < $b, and the returned sequence is flattened into two items.
    assertEquals("1 2", items("for $a in (1, 2) for $b in (1, 2) where $a < $b return ($a, $b)"));
    assertEquals("2 3", items("for $x in (1, 2, 3) let $c := $x > 1 where $c return $x"));
    // Ties on the first key (x descending: 2, then 1) are broken by y ascending, which gives 23 24
    // 13 14.
    assertEquals("23 24 13 14", items("for $x in (1, 2), $y in (3, 4) order by $x descending, $y return concat($x, $y)"));
    // The middle element has no @x, so its sort key is empty; the next two queries check where
    // empty keys are placed.
    String empty = "for $a in (<a x=\"2\"/>, <a/>, <a x=\"1\"/>) order by $a/@x ";
    assertEquals("<a/> <a x=\"1\"/> <a x=\"2\"/>", items(empty + "empty least return $a"));
    // Empty counts as greatest, and descending order puts the greatest first, so <a/> still leads,
    // followed by 2 and then 1.
    assertEquals("<a/> <a x=\"2\"/> <a x=\"1\"/>", items(empty + "descending empty greatest return $a"));
    String collation = "for $s in (\"b\", \"A\", \"a\") stable order by $s collation ";
    // In code point order, uppercase A sorts before a and b.
    assertEquals("A a b", items(collation + "\"http://www.w3.org/2005/04/xpath-functions/collation/codepoint\" return $s"));
    // An unknown collation URI is an error (FOCH0002).
    assertEquals("FOCH0002", code(collation + "\"urn:unknown\" return $s"));
  }

  @Test
  void quantifiers() throws Exception
  {
    // some with two variables tests every pair and matches at 2 = 2. every over an empty sequence
    // is true even when its condition is false().
    assertEquals("true false true true", items("some $x in (1, 2, 3) satisfies $x > 2, every $x in (1, 2, 3) satisfies $x > 2, "
        + "some $x in (1, 2), $y in (2, 3) satisfies $x = $y, every $x in () satisfies false()"));
  }

  @Test
  void sequenceTypeOperators() throws Exception
  {
    assertEquals("true false true true true false", items("5 instance of xs:integer, 5 instance of xs:string, "
        + "(1, 2) instance of xs:integer+, () instance of xs:integer?, <a/> instance of element(), <a/> instance of element(b)"));
    // () cast as xs:integer? yields nothing, so the seven expressions give six items; 3.5 cast as
    // xs:integer truncates to 3.
    assertEquals("5 false true 3 2005-01-01T10:00:00Z 5", items("\"5\" cast as xs:integer, \"x\" castable as xs:integer, "
        + "\"5\" castable as xs:integer, 3.5 cast as xs:integer, \"2005-01-01T10:00:00Z\" cast as xs:dateTime, () cast as xs:integer?, 5 treat as xs:integer"));
    // The first matching case wins. The default branch binds the value itself, so <a/> comes back
    // unchanged.
    assertEquals("i a! <a/>", items("for $v in (5, \"a\", <a/>) return typeswitch ($v) case xs:integer return \"i\" "
        + "case $s as xs:string return concat($s, \"!\") default $o return $o"));
    assertEquals("FORG0001", code("\"x\" cast as xs:integer"));
    // treat as a mismatched type gives XP0006, whereas a failed cast gives FORG0001.
    assertEquals("XP0006", code("5 treat as xs:string"));
  }

  @Test
  void constructors() throws Exception
  {
    assertEquals("<r a=\"2\">x<b/></r>", items("<r a=\"{1+1}\">{ \"x\" }<b/></r>"));
    // Attribute value parts concatenate (2, then z), and a sequence in content is joined with a
    // space. CDATA content is escaped again on output.
    assertEquals("<a x=\"1\" y=\"2z\">t1 2<!--c--><?p d?>&lt;&amp;&gt;</a>", items("<a x=\"1\" y=\"{2}z\">t{1, 2}<!--c--><?p d?><![CDATA[<&>]]></a>"));
    // Entity references are decoded in attribute values and string literals, and the serializer
    // escapes the resulting characters again.
    assertEquals("<a b=\"&quot;&lt;\">&lt;&amp;&gt;</a>", items("<a b='\"&lt;'>{\"<&amp;>\"}</a>"));
    // Adjacent items of one enclosed sequence are separated by a space. Literal text and a
    // following enclosed expression are not.
    assertEquals("<a b=\"1 2\">a b c<b/>t</a>", items("<a b=\"{(1, 2)}\">{ \"a\", \"b\" } c{<b/>, \"t\"}</a>"));
    assertEquals("<p:a xmlns:p=\"urn:p\"> <p:b/> </p:a> <a xmlns=\"urn:d\"> <b/> </a>", items("<p:a xmlns:p=\"urn:p\"><p:b/></p:a>, <a xmlns=\"urn:d\"><b/></a>"));
    // Names may be computed (concat gives ef), and an attribute constructor in content becomes an
    // attribute of the enclosing element.
    assertEquals("<e a=\"1\">t</e> <ef g=\"h\"/> <a/> t <!--c--> <?p d?>", items("element e { attribute a { 1 }, \"t\" }, "
        + "element { concat(\"e\", \"f\") } { attribute { \"g\" } { \"h\" } }, document { <a/> }, text { \"t\" }, comment { \"c\" }, processing-instruction p { \"d\" }"));
    // The indented output shows that the y copied out of $x became a child of a.
    assertEquals("<a>\n  <y>1</y>\n</a>", query("let $x := <x><y>1</y></x> return <a>{$x/y}</a>"));
  }

  @Test
  void pathsOverEveryAxis() throws Exception
  {
    assertEquals("<c>1</c> <c>2</c> <c>3</c>", items(AXES + "$d/a/b/c"));
    // The parent step removes duplicates, so three c elements yield only their two b parents, in
    // document order.
    assertEquals("<b id=\"1\">x<c>1</c><c>2</c></b> <b id=\"2\">y<c>3</c></b>", items(AXES + "$d//c/.."));
    assertEquals("a b id=\"1\" id=\"2\" b d", items(AXES + "($d//c)[3]/ancestor::*/name(), $d//c/ancestor-or-self::b/@id, $d//b[1]/following-sibling::*/name()"));
    // c[1] applies per parent and selects c1 and c3, so their preceding siblings are the text
    // nodes x and y. preceding from the third c excludes its ancestors.
    assertEquals("<c>1</c> <c>2</c> <c>2</c> <c>3</c> x y", items(AXES + "($d//c)[3]/preceding::c, $d//c[1]/following::c, $d//c[1]/preceding-sibling::node()"));
    assertEquals("3 3 id=\"1\" id=\"2\" 3", items(AXES + "count($d/descendant-or-self::c), count($d/a/child::b/descendant::c/self::c), "
        + "$d//b/attribute::id, count($d//c/.)"));
    // The five children of a are the two b elements, n:d, a comment and a processing instruction.
    assertEquals("x y <!--c--> <?pi data?> 5", items(AXES + "$d/a/b/text(), $d/a/comment(), $d/a/processing-instruction(), count($d/a/node())"));
    // *:e matches e in any namespace, and n:* matches any local name in urn:n.
    assertEquals("<e xmlns=\"urn:n\"/> <d xmlns=\"urn:n\"> <e/> </d> <e xmlns=\"urn:n\"/> 3 b b d", items(AXES + "$d//*:e, $d//n:*, count($d//element(c)), $d/a/*/name()"));
    assertEquals("<e xmlns=\"urn:n\"/> 1 3", items(AXES + "$d/a/n:d/n:e, $d/a/b/c[1]/string()"));
  }

  @Test
  void predicates() throws Exception
  {
    // Numeric predicates after //c apply per parent: c[2] gives c2, c[last()] gives c2 and c3, and
    // [. > 1][1] filters first and then takes the first match in each b.
    assertEquals("<c>2</c> <c>2</c> <c>3</c> <c>3</c> <c>2</c> <c>3</c>", items(AXES + "$d//c[2], $d//c[last()], $d//b[@id > 1]/c, $d//c[. > 1][1]"));
    // On reverse axes, positions count outward from the context node, so preceding::c[1] is the
    // nearest c2 and ancestor::*[1] is b.
    assertEquals("<c>2</c> b id=\"2\" y", items(AXES + "($d//c)[3]/preceding::c[1], ($d//c)[3]/ancestor::*[1]/name(), "
        + "$d/a/n:d/preceding-sibling::*[1]/@id, ($d//c)[3]/preceding::node()[1]"));
    assertEquals("<c>2</c> 3 1 2", items(AXES + "$d//c[position() = 2], (1, 2, 3)[last()], (1, 2, 3)[position() < last()]"));
    assertEquals("<title>Streaming XML</title>", items("doc(\"books.xml\")//book[position() = last()]/title"));
    // A predicate path that starts with / goes to the document root, so it is true for every book
    // or for none (see the next line).
    assertEquals("year=\"1999\" year=\"2003\" year=\"2006\"", items("doc(\"books.xml\")//book[/catalog/@owner = \"library\"]/@year"));
    assertEquals("", items("doc(\"books.xml\")//book[/catalog/@owner = \"x\"]"));
  }

  @Test
  void operators() throws Exception
  {
    // idiv truncates 3.5 to 3, while div keeps the decimal 3.5.
    assertEquals("3.5 3 1 3.5 -1 4 3 1 2 3", items("1 + 2.5, 7 idiv 2, 7 mod 2, 7 div 2, -3 - -2, +4, 2 * 1.5e0, 1 to 3"));
    // -7 mod 3 takes the sign of the dividend, giving -1. Double overflow and double division by
    // zero give INF and NaN instead of raising errors.
    assertEquals("2.5 2 -1 1.5 0.333333333333333333 0.33333334 1.0E40 INF NaN", items("xs:float(\"1.5\") + 1, 5 idiv 2.5, -7 mod 3, "
        + "7.5 mod 2, 1 div 3, xs:float(1) div 3, 1e20 * 1e20, 1e0 div 0, 0e0 div 0"));
    // and binds tighter than or. General comparisons are true if any pair matches, so (1, 2) = (2,
    // 3) is true but (1, 2) > (2, 3) is false.
    assertEquals("true false false false false true true", items("1 = 1 and 2 != 2 or 3 lt 4, 1 ne 1, \"a\" ge \"b\", (1, 2) > (2, 3), () = 1, "
        + "(1, 2) = (2, 3), 2 eq 2.0"));
    // With gt, untyped content is compared as a string, and "10" sorts before "9". The dateTimes
    // compare as equal instants, since 12:00+02:00 is 10:00Z.
    assertEquals("true false true true true", items("<a>10</a> > 9, <a>10</a> gt \"9\", <a>1.0</a> = 1, "
        + "xs:dateTime(\"2005-01-01T10:00:00Z\") = xs:dateTime(\"2005-01-01T12:00:00+02:00\"), \"B\" < \"a\""));
    // Union and intersect return document order, so b comes before its own c. except removes the
    // first b's children and leaves c3.
    assertEquals("true true false <b id=\"1\">x<c>1</c><c>2</c></b> <c>1</c> <c>3</c>", items(AXES
        + "($d//c)[1] is ($d//c)[1], ($d//c)[1] << ($d//c)[2], ($d//c)[1] >> ($d//c)[2], ($d//c | $d//b)[1], ($d//c intersect $d//c[1])[1], $d//c except $d//b[1]/c"));
    // Effective boolean value: () is false, and a non-empty string or a node is true. () + 1 is
    // the empty sequence, so count returns 0.
    assertEquals("2 1 1 0", items("if (()) then 1 else 2, if (\"a\") then 1 else 2, if (<a/>) then 1 else 2, count(() + 1)"));
    // Integer division by zero raises FOAR0001, while double division by zero above gave INF.
    assertEquals("FOAR0001", code("1 div 0"));
    assertEquals("XP0006", code("1 = \"1\""));
    assertEquals("XP0006", code("(1, 2) + 1"));
    // is needs single nodes, and $d//c has three.
    assertEquals("XP0006", code(AXES + "$d//c is $d//c[1]"));
  }

  @Test
  void prologDeclarations() throws Exception
  {
    // A global variable may use an earlier one. The default element namespace gives unprefixed
    // <a/> the namespace urn:e.
    assertEquals("42 <p:a xmlns:p=\"urn:p\"/> <a xmlns=\"urn:e\"/> 2", items("declare variable $x := 40; declare variable $y as xs:integer := $x + 2; "
        + "declare namespace p = \"urn:p\"; declare default element namespace \"urn:e\"; "
        + "declare default function namespace \"http://www.w3.org/2005/04/xpath-functions\"; $y, <p:a/>, <a/>, count((1, 2))"));
    assertEquals("<a> <b/> </a>", query("declare boundary-space preserve; <a> <b/> </a>"));
    // Stripping drops the whitespace-only text, so the serializer indents b on its own line.
    assertEquals("<a>\n  <b/>\n</a>", query("declare boundary-space strip; <a> <b/> </a>"));
    assertEquals("<a/> <a x=\"2\"/>", items("declare default order empty least; for $a in (<a x=\"2\"/>, <a/>) order by $a/@x return $a"));
    assertEquals("FODC0002", code("declare base-uri \"/nowhere/\"; doc(\"books.xml\")"));
    assertEquals("1", items("xquery version \"1.0\"; declare ordering unordered; declare construction strip; declare inherit-namespaces no; "
        + "declare namespace p = \"urn:p\"; declare option p:o \"v\"; (# p:pragma x #) { ordered { unordered { 1 } } }"));
    assertEquals("XQE-0011", code("declare copy-namespaces preserve, inherit; 1"));
    assertEquals("XQ0016", code("import module namespace m = \"urn:m\"; 1"));
    assertEquals("XQ0038", code("declare default collation \"urn:unknown\"; 1"));
    assertEquals("XQE-0506", code("declare variable $x external; $x"));
  }

  @Test
  void functionsDeclaredInTheQuery() throws Exception
  {
    assertEquals("42", items("declare function local:f($a) { $a * 2 }; local:f(21)"));
    // 10! is 3628800, and the two arguments of minus stay in order: 10 - 3 = 7 and 3 - 10 = -7.
    assertEquals("3628800 7 -7", items("declare function local:fact($n as xs:integer) as xs:integer "
        + "{ if ($n le 1) then 1 else $n * local:fact($n - 1) }; declare function local:minus($a, $b) { $a - $b }; "
        + "local:fact(10), local:minus(10, 3), local:minus(3, 10)"));
    // A function may call one declared later: a(4) = 4 * 10 + 1 = 41. even and odd recurse into
    // each other down to 0. inc maps (1, 2, 3) to 2, 3, 4, which sum to 9.
    assertEquals("41 true true 9", items("declare function local:a($n) { local:b($n) + 1 }; declare function local:b($n) { $n * 10 }; "
        + "declare function local:even($n) { if ($n = 0) then true() else local:odd($n - 1) }; "
        + "declare function local:odd($n) { if ($n = 0) then false() else local:even($n - 1) }; "
        + "declare function local:inc($x) { for $i in $x return $i + 1 }; local:a(4), local:even(10), local:odd(7), sum(local:inc((1, 2, 3)))"));
    // Parameter and return types are checked at each call, and 1 is not an xs:string.
    assertEquals("XP0006", code("declare function local:f($a as xs:string) { $a }; local:f(1)"));
    assertEquals("XP0006", code("declare function local:f($a) as xs:string { $a }; local:f(1)"));
    // Calling with the wrong number of arguments gives XP0017. Two declarations with the same name
    // and arity give XQ0034.
    assertEquals("XP0017", code("declare function local:f() { 1 }; local:f(1)"));
    assertEquals("XQ0034", code("declare function local:f($a) { $a }; declare function local:f($b) { $b }; 1"));
  }
}
