package oracle.xml.util;


// SKELETON
public class QxName {
  public QxName(String a0, String a1)  { throw new UnsupportedOperationException(); }
  public QxName(String a0, String a1, String a2, String a3)  { throw new UnsupportedOperationException(); }
  public String getNamespaceURI() { throw new UnsupportedOperationException(); }
  public String getQName() { throw new UnsupportedOperationException(); }
}
