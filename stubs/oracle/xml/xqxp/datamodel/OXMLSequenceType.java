package oracle.xml.xqxp.datamodel;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.util.QxName;

// SKELETON
public class OXMLSequenceType {
  public boolean exactlyMatches(OXMLSequenceType a0) { throw new UnsupportedOperationException(); }
  public boolean isOfType(OXMLSequenceType a0) { throw new UnsupportedOperationException(); }
  public boolean isOfTypeIgnoreOccurence(OXMLSequenceType a0) { throw new UnsupportedOperationException(); }
  public boolean isSchemaValid(XMLSchema a0) { throw new UnsupportedOperationException(); }
  public static OXMLSequenceType EMPTY_SEQUENCE;
  public static OXMLSequenceType ITEM_ONE;
  public static OXMLSequenceType ITEM_ONE_OR_MORE;
  public static OXMLSequenceType ITEM_ZERO_OR_MORE;
  public static OXMLSequenceType ITEM_ZERO_OR_ONE;
  public static OXMLSequenceType NODE_ONE;
  public static OXMLSequenceType NODE_ONE_OR_MORE;
  public static OXMLSequenceType NODE_ZERO_OR_MORE;
  public static OXMLSequenceType NODE_ZERO_OR_ONE;
  public static OXMLSequenceType NUMERIC_ZERO_OR_ONE;
  public static OXMLSequenceType TBOOLEAN;
  public static OXMLSequenceType TDATETIME;
  public static OXMLSequenceType TDECIMAL;
  public static OXMLSequenceType TDOUBLE;
  public static OXMLSequenceType TFLOAT;
  public static OXMLSequenceType TINTEGER;
  public static OXMLSequenceType TNOTATION;
  public static OXMLSequenceType TQNAME;
  public static OXMLSequenceType TSTRING;
  public static OXMLSequenceType TSTRING_ZERO_OR_ONE;
  public static OXMLSequenceType TUNTYPED;
  public static OXMLSequenceType createNodeType(QxName a0, QxName a1, int a2, boolean a3, int a4) { throw new UnsupportedOperationException(); }
  public static OXMLSequenceType createNodeType(int a0, int a1) { throw new UnsupportedOperationException(); }
  public static OXMLSequenceType createValueType(QxName a0, int a1, XMLSchema a2) { throw new UnsupportedOperationException(); }
}
