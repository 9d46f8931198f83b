package oracle.xml.parser.v2;

// SKELETON
public class DocumentBuilder extends org.xml.sax.helpers.DefaultHandler {
  public XMLDocument getDocument() throws Exception { throw new UnsupportedOperationException(); }
}
