package oracle.xml.xqxp.datamodel;


// SKELETON
public abstract class OXMLSequence {
  public OXMLItem getItem() { throw new UnsupportedOperationException(); }
  public OXMLSequence atomize() { throw new UnsupportedOperationException(); }
  public Object clone() { throw new UnsupportedOperationException(); }
  public boolean getEffectiveBooleanValue() { throw new UnsupportedOperationException(); }
  public boolean isOfType(OXMLSequenceType a0) { throw new UnsupportedOperationException(); }
  public boolean next() { throw new UnsupportedOperationException(); }
  public void appendItem(OXMLItem a0) { throw new UnsupportedOperationException(); }
  public void setKnownType(OXMLSequenceType a0) { throw new UnsupportedOperationException(); }
}
