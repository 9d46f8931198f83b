package oracle.xquery.exec;

import java.net.URL;

// SKELETON
public class Utils {
  public static URL getURL(String a0) { throw new UnsupportedOperationException(); }
  public static int indexOf(String[] a0, String a1) { throw new UnsupportedOperationException(); }
}
