/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLUtil holds a
 * name helper: getPrefix.
 */
package oracle.xml.parser.v2;

public class XMLUtil {

  /**
   * The prefix of a qualified name: "p" for "p:x". A name without a prefix gives the literal ""
   * itself, which callers may test by identity.
   */
  public static String getPrefix(String qname) {
    int i = qname.indexOf(':');
    return (i < 0) ? "" : qname.substring(0, i);
  }
}
