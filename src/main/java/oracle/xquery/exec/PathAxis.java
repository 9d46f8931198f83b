package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

// SKELETON
class PathAxis {
  public PathAxis()  { throw new UnsupportedOperationException(); }
  public boolean matchs(XMLNode a0, int a1, String a2, String a3, OXMLSequenceType a4) { throw new UnsupportedOperationException(); }
}
