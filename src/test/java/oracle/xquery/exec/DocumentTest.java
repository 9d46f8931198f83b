/*
 * Checks that fn:doc and fn:collection resolve local files and report each kind of failure with
 * its own code. It also checks that lazy DOM mode produces the same output as a default run, and
 * that validate works against schema.xsd imported under prefix s. READ is shared so the lazy run
 * can be compared string for string with an ordinary query run.
 */
package oracle.xquery.exec;

import static oracle.xquery.QueryRun.code;
import static oracle.xquery.QueryRun.items;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.xml.parser.v2.PageManagerPool;
import oracle.xquery.QueryRun;
import org.junit.jupiter.api.Test;

/** fn:doc and fn:collection over local files, the lazy DOM, and validate against an imported schema. */
class DocumentTest
{
  static final String READ = "count(doc(\"books.xml\")//book), doc(\"books.xml\") is doc(\"books.xml\"), "
      + "for $d in collection(\"collection\") order by $d/x/@n descending return $d/x";

  @Test
  void readsDocumentsAndCollections() throws Exception
  {
    assertEquals("3 true <x n=\"2\"> <y/> </x> <x n=\"1\"/>", items(READ));
    assertEquals("", items("doc(\"http://example.com/a.xml\")"));
    assertEquals("FODC0002", code("doc(\"missing.xml\")"));
    // A directory is not a document and a file is not a collection, so each one raises its own
    // code.
    assertEquals("FODC0002", code("doc(\"collection\")"));
    assertEquals("XQE-0231", code("doc(\"\")"));
    assertEquals("FODC0004", code("collection(\"missing\")"));
    assertEquals("FODC0004", code("collection(\"books.xml\")"));
  }

  @Test
  void readsThroughTheLazyDom() throws Exception
  {
    QueryState state = new QueryState(false);
    state.setLazyDom(true);
    state.setPageManagerPool(new PageManagerPool());
    // Lazy DOM needs a PageManagerPool. Without one, doc fails with XQE-0511, which comes back as
    // the returned text rather than being thrown.
    assertEquals(QueryRun.query(READ), QueryRun.call(READ, null, null, state));
    QueryState noPool = new QueryState(false);
    noPool.setLazyDom(true);
    assertTrue(QueryRun.call("doc(\"books.xml\")", null, null, noPool).startsWith("oracle.xquery.XQException: XQE-0511"));
  }

  @Test
  void validatesAgainstTheImportedSchema() throws Exception
  {
    String schema = "import schema namespace s = \"urn:s\" at \"schema.xsd\"; ";
    assertEquals("<?xml version=\"1.0\"?> <r xmlns=\"urn:s\"> <n>3</n> <n>4</n> </r>", items(schema + "validate { doc(\"valid.xml\") }"));
    assertEquals("<s:r xmlns:s=\"urn:s\"> <s:n>1</s:n> </s:r> <r xmlns=\"urn:s\"> <n>3</n> <n>4</n> </r>",
        items(schema + "validate strict { <s:r><s:n>1</s:n></s:r> }, validate lax { doc(\"valid.xml\")/s:r }"));
    // query returns the failure as text: its first line is the XQ0027 error, and a later Caused by
    // line reports the facet that failed.
    String invalid = QueryRun.query(schema + "validate { doc(\"invalid.xml\") }");
    assertEquals("oracle.xquery.XQException: XQ0027: validation of the node failed", invalid.split("\n")[0]);
    assertTrue(invalid.contains("Caused by: org.xml.sax.SAXException: cvc-maxInclusive-valid: Value '30' is not facet-valid"));
    // strict rejects s:x, which the imported schema does not allow inside s:r.
    assertEquals("XQ0027", code(schema + "validate strict { <s:r><s:x/></s:r> }"));
  }
}
