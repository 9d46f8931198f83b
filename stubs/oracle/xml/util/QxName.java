/*
 * Stand-in for the outside package oracle.xml.util (XML utilities). QxName is a qualified XML name:
 * namespace URI, local name, and, when written with one, its prefix and prefixed form.
 */
package oracle.xml.util;

public class QxName {

  private final String namespaceURI;
  private final String localName;
  private final String prefix;
  private final String qualifiedName;

  public QxName(String namespaceURI, String localName) {
    this(namespaceURI, localName, null, localName);
  }

  public QxName(String namespaceURI, String localName, String prefix, String qualifiedName) {
    this.namespaceURI = namespaceURI;
    this.localName = localName;
    this.prefix = prefix;
    this.qualifiedName = qualifiedName;
  }

  public String getNamespaceURI() {
    return namespaceURI;
  }

  public String getLocalName() {
    return localName;
  }

  /** The name as written: "p:local", or the local name. */
  public String getQName() {
    return qualifiedName;
  }
}
