package oracle.xml.xqxp.functions;

import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

// SKELETON
public abstract class OXMLFunction {
  public OXMLSequence invoke(OXMLFunctionContext a0, OXMLSequence[] a1) { throw new UnsupportedOperationException(); }
  public OXMLSequenceType getArgType(int a0) { throw new UnsupportedOperationException(); }
  public OXMLSequenceType getReturnType() { throw new UnsupportedOperationException(); }
  public int getNumberArgs() { throw new UnsupportedOperationException(); }
}
