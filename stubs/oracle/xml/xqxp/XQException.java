package oracle.xml.xqxp;


// SKELETON
public class XQException extends RuntimeException {
  public String getDescription() { throw new UnsupportedOperationException(); }
  public String getErrorCode() { throw new UnsupportedOperationException(); }
  public String getMessage() { throw new UnsupportedOperationException(); }
}
