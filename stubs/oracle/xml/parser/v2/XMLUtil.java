package oracle.xml.parser.v2;


// SKELETON
public class XMLUtil {
  public static String getPrefix(String a0) { throw new UnsupportedOperationException(); }
}
