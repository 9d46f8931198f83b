package oracle.xml.xqxp.datamodel;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import javax.xml.namespace.QName;
import oracle.xml.parser.v2.XMLNode;

// SKELETON
public abstract class OXMLItem implements XMLItem {
  public BigDecimal getDecimal() { throw new UnsupportedOperationException(); }
  public GregorianCalendar getCalendar() { throw new UnsupportedOperationException(); }
  public OXMLSequence atomize() { throw new UnsupportedOperationException(); }
  public OXMLSequenceType getItemType() { throw new UnsupportedOperationException(); }
  public QName getQName() { throw new UnsupportedOperationException(); }
  public String getLexicalValue() { throw new UnsupportedOperationException(); }
  public String getString() { throw new UnsupportedOperationException(); }
  public XMLNode getNode() { throw new UnsupportedOperationException(); }
  public boolean getBoolean() { throw new UnsupportedOperationException(); }
  public boolean hasTimeZone() { throw new UnsupportedOperationException(); }
  public boolean matchesType(OXMLSequenceType a0) { throw new UnsupportedOperationException(); }
  public boolean withinRange() { throw new UnsupportedOperationException(); }
  public double getDouble() { throw new UnsupportedOperationException(); }
  public int getInt() { throw new UnsupportedOperationException(); }
  public int getPrimitiveType() { throw new UnsupportedOperationException(); }
  public void compareNodes(OXMLItem a0, int a1, OXMLItem a2) { throw new UnsupportedOperationException(); }
  public void compareValue(OXMLItem a0, int a1, OXMLItem a2) { throw new UnsupportedOperationException(); }
  public void convert(OXMLSequenceType a0) { throw new UnsupportedOperationException(); }
  public void copyItem(OXMLItem a0) { throw new UnsupportedOperationException(); }
  public void negate() { throw new UnsupportedOperationException(); }
  public void setBoolean(OXMLSequenceType a0, boolean a1) { throw new UnsupportedOperationException(); }
  public void setDouble(OXMLSequenceType a0, double a1) { throw new UnsupportedOperationException(); }
  public void setInt(OXMLSequenceType a0, int a1) { throw new UnsupportedOperationException(); }
  public void setNode(XMLNode a0) { throw new UnsupportedOperationException(); }
  public void setString(OXMLSequenceType a0, String a1) { throw new UnsupportedOperationException(); }
}
