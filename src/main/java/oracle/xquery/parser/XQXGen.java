package oracle.xquery.parser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import oracle.xquery.XQMesg;

// SKELETON
public class XQXGen {
  public XQXGen(ContentHandler h, XQMesg m) { throw new UnsupportedOperationException(); }
  public void setContentHandler(ContentHandler h, String ns, String prefix) throws Exception { throw new UnsupportedOperationException(); }
  public void startElement(String n) { throw new UnsupportedOperationException(); }
  public void startElement(String n, Attributes a) { throw new UnsupportedOperationException(); }
  public void endElement(String n) { throw new UnsupportedOperationException(); }
  public void characters(String s) { throw new UnsupportedOperationException(); }
  public static Attributes createAttrs(String a, String b) { throw new UnsupportedOperationException(); }
  public static Attributes createAttrs(String a, String b, String c, String d) { throw new UnsupportedOperationException(); }
  public static Attributes createAttrs(String a, String b, String c, String d, String e, String f) { throw new UnsupportedOperationException(); }
  public static String getAttrValue(Attributes a, String n) { throw new UnsupportedOperationException(); }
}
