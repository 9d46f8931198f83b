package oracle.xml.parser.v2;


// SKELETON
public class XMLError {
  public XMLError()  { throw new UnsupportedOperationException(); }
  public int getFirstError() { throw new UnsupportedOperationException(); }
  public void flushErrors() { throw new UnsupportedOperationException(); }
}
