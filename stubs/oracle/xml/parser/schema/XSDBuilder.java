package oracle.xml.parser.schema;

import java.io.Reader;
import java.net.URL;
import oracle.xml.parser.v2.XMLError;
import org.xml.sax.EntityResolver;

// SKELETON
public class XSDBuilder {
  public XSDBuilder()  { throw new UnsupportedOperationException(); }
  public XMLSchema build(Reader a0, String a1) { throw new UnsupportedOperationException(); }
  public XMLSchema build(String a0, URL a1) throws XSDException { throw new UnsupportedOperationException(); }
  public void setEntityResolver(EntityResolver a0) { throw new UnsupportedOperationException(); }
  public void setError(XMLError a0) { throw new UnsupportedOperationException(); }
}
