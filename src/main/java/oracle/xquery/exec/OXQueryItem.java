package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xquery.parser.XQXGen;

// SKELETON
public class OXQueryItem extends OXMLItem {
  public void setContext(QueryState a0) { throw new UnsupportedOperationException(); }
  public void toSql(XQXGen a0) { throw new UnsupportedOperationException(); }
}
