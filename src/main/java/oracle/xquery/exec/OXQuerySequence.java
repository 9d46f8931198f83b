package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

// SKELETON
public class OXQuerySequence extends OXMLSequence {
  public OXQuerySequence(OXMLItem a0)  { throw new UnsupportedOperationException(); }
  public OXQuerySequence(boolean a0)  { throw new UnsupportedOperationException(); }
  public OXMLItemList getItemList() { throw new UnsupportedOperationException(); }
  public void reset() { throw new UnsupportedOperationException(); }
  public void restart() { throw new UnsupportedOperationException(); }
  public void setContext(QueryState a0) { throw new UnsupportedOperationException(); }
  public void setExpectedType(OXMLSequenceType a0) { throw new UnsupportedOperationException(); }
  public void setFirstItem(OXMLItem a0) { throw new UnsupportedOperationException(); }
  public void setMaterialized(boolean a0) { throw new UnsupportedOperationException(); }
}
