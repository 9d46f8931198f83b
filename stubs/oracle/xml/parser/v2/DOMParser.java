package oracle.xml.parser.v2;

import java.io.InputStream;
import java.io.Reader;
import oracle.xml.parser.schema.XMLSchema;
import org.xml.sax.EntityResolver;

// SKELETON
public class DOMParser {
  public DOMParser()  { throw new UnsupportedOperationException(); }
  public XMLDocument getDocument() { throw new UnsupportedOperationException(); }
  public void parse(InputStream a0) { throw new UnsupportedOperationException(); }
  public void parse(Reader a0) { throw new UnsupportedOperationException(); }
  public void setAttribute(String a0, Object a1) { throw new UnsupportedOperationException(); }
  public void setEntityResolver(EntityResolver a0) { throw new UnsupportedOperationException(); }
  public void setPreserveWhitespace(boolean a0) { throw new UnsupportedOperationException(); }
  public void setValidationMode(int a0) { throw new UnsupportedOperationException(); }
  public void setXMLSchema(XMLSchema a0) { throw new UnsupportedOperationException(); }
}
