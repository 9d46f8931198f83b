/*
 * Stand-in for the outside query function library: helpers shared by the built-in functions and
 * the engine (item kind tests and collations). The one collation known is the Unicode codepoint
 * collation; any other collation URI raises FOCH0002.
 */
package oracle.xml.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xml.xqxp.XQException;
import oracle.xml.xqxp.datamodel.OXMLItem;

public class FNUtil {

  public static final String CODEPOINT_COLLATION =
      "http://www.w3.org/2005/04/xpath-functions/collation/codepoint";

  public static boolean isNode(OXMLItem item) {
    return item.getPrimitiveType() == OXMLItem.NODE;
  }

  public static boolean isUntypedAtomic(OXMLItem item) {
    return item.getPrimitiveType() == OXMLItem.UNTYPED;
  }

  /** Raises FOCH0002 for a collation URI that is not known. */
  public static void checkCollation(String uri) {
    if (!CODEPOINT_COLLATION.equals(uri))
      throw new XQException("FOCH0002", uri);
  }

  /**
   * The collator of the collation URI (the codepoint collation when uri is null); the database
   * character set is not needed for it.
   */
  public static OraCollator getCollator(String uri, String dbCharSet) {
    if (uri != null)
      checkCollation(uri);
    return new OraCollator();
  }
}
