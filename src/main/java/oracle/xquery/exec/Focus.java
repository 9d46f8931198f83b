package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;

// SKELETON
public class Focus {
  public Focus(QueryState a0)  { throw new UnsupportedOperationException(); }
  public OXMLItem getContextItem() { throw new UnsupportedOperationException(); }
  public OXMLItemList getContextItemList() { throw new UnsupportedOperationException(); }
  public int getContextPosition() { throw new UnsupportedOperationException(); }
  public int getContextSize() { throw new UnsupportedOperationException(); }
  public void reset() { throw new UnsupportedOperationException(); }
  public void setContextItem(OXMLItem a0) { throw new UnsupportedOperationException(); }
  public void setContextItemList(OXMLItemList a0) { throw new UnsupportedOperationException(); }
  public void setContextPosition(int a0) { throw new UnsupportedOperationException(); }
  public void setContextSize(int a0) { throw new UnsupportedOperationException(); }
}
