/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). NSResolver is the
 * interface of objects that map a namespace prefix to its URI.
 */
package oracle.xml.parser.v2;

public interface NSResolver {
  /** The namespace URI bound to the prefix, or null. */
  String resolveNamespacePrefix(String prefix);
}
