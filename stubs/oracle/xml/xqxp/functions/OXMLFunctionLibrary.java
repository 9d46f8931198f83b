package oracle.xml.xqxp.functions;


// SKELETON
public abstract class OXMLFunctionLibrary {
  public OXMLFunction getFunction(String a0, int a1) { throw new UnsupportedOperationException(); }
  public int getLibObjType() { throw new UnsupportedOperationException(); }
}
