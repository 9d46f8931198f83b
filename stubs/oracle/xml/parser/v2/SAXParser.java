package oracle.xml.parser.v2;

import java.io.InputStream;
import java.io.Reader;
import org.xml.sax.ContentHandler;

// SKELETON
public class SAXParser {
  public SAXParser()  { throw new UnsupportedOperationException(); }
  public void parse(InputStream a0) { throw new UnsupportedOperationException(); }
  public void parse(Reader a0) { throw new UnsupportedOperationException(); }
  public void setContentHandler(ContentHandler a0) { throw new UnsupportedOperationException(); }
  public void setPreserveWhitespace(boolean a0) { throw new UnsupportedOperationException(); }
}
