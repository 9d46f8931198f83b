package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import org.w3c.dom.Node;

// SKELETON
public class OXMLItemList {
  public OXMLItemList()  { throw new UnsupportedOperationException(); }
  public Node getNode(int a0) { throw new UnsupportedOperationException(); }
  public OXMLItem getItem(QueryState a0, int a1) { throw new UnsupportedOperationException(); }
  public int getLength() { throw new UnsupportedOperationException(); }
  public void addAll(OXMLItemList a0) { throw new UnsupportedOperationException(); }
  public void addItem(OXMLItem a0) { throw new UnsupportedOperationException(); }
  public void addNode(XMLNode a0) { throw new UnsupportedOperationException(); }
  public void makeDocOrder(int a0) { throw new UnsupportedOperationException(); }
  public void removeDuplicates() { throw new UnsupportedOperationException(); }
  public void reset() { throw new UnsupportedOperationException(); }
}
