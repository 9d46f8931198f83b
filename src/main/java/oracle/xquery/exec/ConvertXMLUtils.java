package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

// SKELETON
public class ConvertXMLUtils {
  public static ConvertXML createFromXML(XMLElement a0, boolean a1) { throw new UnsupportedOperationException(); }
  public static ConvertXML fromXMLUntag(XMLElement a0) { throw new UnsupportedOperationException(); }
  public static ConvertXML fromXMLUntag(XMLElement a0, String a1) { throw new UnsupportedOperationException(); }
  public static ConvertXML[] fromXMLKids(ConvertXML a0, XMLElement a1) { throw new UnsupportedOperationException(); }
  public static XMLNode toXMLAndTag(XMLDocument a0, ConvertXML a1, String a2) { throw new UnsupportedOperationException(); }
  public static void toXMLKids(XMLDocument a0, XMLNode a1, ConvertXML[] a2) { throw new UnsupportedOperationException(); }
}
