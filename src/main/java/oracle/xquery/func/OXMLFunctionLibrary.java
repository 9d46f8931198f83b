package oracle.xquery.func;

import oracle.xquery.XMLDataSource;

// SKELETON
public abstract class OXMLFunctionLibrary extends oracle.xml.xqxp.functions.OXMLFunctionLibrary {
  public XMLDataSource getDataSource(String a0, int a1) { throw new UnsupportedOperationException(); }
}
