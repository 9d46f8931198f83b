package oracle.xquery.exec;

import oracle.xml.util.QxName;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

// SKELETON
public class NodeTest {
  public NodeTest(QxName a0, QxName a1, boolean a2, int a3)  { throw new UnsupportedOperationException(); }
  public NodeTest(QxName a0, int a1)  { throw new UnsupportedOperationException(); }
  public NodeTest(int a0)  { throw new UnsupportedOperationException(); }
  public OXMLSequenceType getSequenceType(QueryState a0) { throw new UnsupportedOperationException(); }
  public OXMLSequenceType getSequenceType(QueryState a0, int a1) { throw new UnsupportedOperationException(); }
  public QxName getNodeName() { throw new UnsupportedOperationException(); }
  public String getLocalName() { throw new UnsupportedOperationException(); }
  public String getNameSpace() { throw new UnsupportedOperationException(); }
  public int getNodeType() { throw new UnsupportedOperationException(); }
  public void setExactlyOneElement(boolean a0) { throw new UnsupportedOperationException(); }
  public void setNodeType(int a0) { throw new UnsupportedOperationException(); }
  public void setSchemaTest(boolean a0) { throw new UnsupportedOperationException(); }
}
