package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;

/**
 * Cursor over the items an expression returns: Restart, then Fetch until it returns false (each
 * call copies the next item into the given one), then Close.
 */
public interface ExprResultIterator {
  boolean Fetch(OXMLItem item);
  void Close();
  void Restart();
}
