package oracle.xml.parser.v2;


// SKELETON
public class PageManager {
  public void close() { throw new UnsupportedOperationException(); }
}
