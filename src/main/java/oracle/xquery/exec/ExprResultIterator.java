package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;

// SKELETON
public interface ExprResultIterator {
  boolean Fetch(OXMLItem a0);
  void Close();
  void Restart();
}
