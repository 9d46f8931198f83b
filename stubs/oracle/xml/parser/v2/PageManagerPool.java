package oracle.xml.parser.v2;


// SKELETON
public class PageManagerPool {
  public PageManager getPageManager(String a0) { throw new UnsupportedOperationException(); }
}
