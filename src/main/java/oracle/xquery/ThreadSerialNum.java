package oracle.xquery;


// SKELETON
public class ThreadSerialNum {
  public static int getNextNum() { throw new UnsupportedOperationException(); }
}
