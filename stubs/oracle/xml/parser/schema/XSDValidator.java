package oracle.xml.parser.schema;

import oracle.xml.parser.v2.XMLError;

// SKELETON
public class XSDValidator {
  public XSDValidator()  { throw new UnsupportedOperationException(); }
  public void setError(XMLError a0) { throw new UnsupportedOperationException(); }
  public void setXMLProperty(String a0, Object a1) { throw new UnsupportedOperationException(); }
}
