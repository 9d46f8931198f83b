/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). PageManagerPool
 * hands out the page managers of lazily built DOMs, one per name asked for (see PageManager: this
 * stand-in keeps each document whole in memory).
 */
package oracle.xml.parser.v2;

public class PageManagerPool {

  public PageManagerPool() { }

  public PageManager getPageManager(String name) {
    return new PageManager();
  }
}
