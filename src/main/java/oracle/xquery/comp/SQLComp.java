package oracle.xquery.comp;

import java.io.PrintStream;

// SKELETON
public class SQLComp extends org.xml.sax.helpers.DefaultHandler {
  public SQLComp()  { throw new UnsupportedOperationException(); }
  public void display(PrintStream a0) { throw new UnsupportedOperationException(); }
}
