package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;

// SKELETON
public class OXQueryItemFactory {
  public OXQueryItemFactory()  { throw new UnsupportedOperationException(); }
  public OXMLItem getOXQueryItem() { throw new UnsupportedOperationException(); }
  public void returnOXQueryItem(OXMLItem a0) { throw new UnsupportedOperationException(); }
}
