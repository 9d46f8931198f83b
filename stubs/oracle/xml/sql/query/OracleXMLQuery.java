package oracle.xml.sql.query;

import java.sql.Connection;
import java.sql.ResultSet;
import oracle.xml.parser.v2.XMLNode;

// SKELETON
public class OracleXMLQuery {
  public OracleXMLQuery(Connection a0, ResultSet a1)  { throw new UnsupportedOperationException(); }
  public OracleXMLQuery(Connection a0, String a1)  { throw new UnsupportedOperationException(); }
  public void close() { throw new UnsupportedOperationException(); }
  public void getXMLDOM(XMLNode a0) { throw new UnsupportedOperationException(); }
  public void keepObjectOpen(boolean a0) { throw new UnsupportedOperationException(); }
  public void setDateFormat(String a0) { throw new UnsupportedOperationException(); }
  public void setMaxRows(int a0) { throw new UnsupportedOperationException(); }
  public void setRaiseException(boolean a0) { throw new UnsupportedOperationException(); }
  public void setRaiseNoRowsException(boolean a0) { throw new UnsupportedOperationException(); }
  public void setRowIdAttrName(String a0) { throw new UnsupportedOperationException(); }
  public void setRowTag(String a0) { throw new UnsupportedOperationException(); }
  public void setRowsetTag(String a0) { throw new UnsupportedOperationException(); }
  public void useTypeForCollElemTag(boolean a0) { throw new UnsupportedOperationException(); }
}
