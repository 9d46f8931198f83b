package oracle.xquery.exec;

import java.io.PrintWriter;
import java.sql.Connection;
import javax.xml.namespace.QName;
import oracle.i18n.text.OraCollator;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.util.QxName;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQMesg;

// SKELETON
public class XQueryUtils {
  public static Connection getConnection(String a0, String a1) { throw new UnsupportedOperationException(); }
  public static OXMLItem getEmptyOrSingleItem(OXMLSequence a0) { throw new UnsupportedOperationException(); }
  public static OXMLItem getSingleItem(OXMLSequence a0) { throw new UnsupportedOperationException(); }
  public static OXMLItemList getItemList(OXMLSequence a0) { throw new UnsupportedOperationException(); }
  public static OXMLSequence normalizeParameter(QueryState a0, OXMLSequenceType a1, OXMLSequence a2) { throw new UnsupportedOperationException(); }
  public static Object getXSDValidationMode(String a0) { throw new UnsupportedOperationException(); }
  public static QName createQNameFromString(QueryState a0, String a1) { throw new UnsupportedOperationException(); }
  public static QxName handleWildcardQName(QxName a0) { throw new UnsupportedOperationException(); }
  public static String convertString(char[] a0, int a1, int a2) { throw new UnsupportedOperationException(); }
  public static String getLocalName(String a0) { throw new UnsupportedOperationException(); }
  public static String getOperatorString(int a0) { throw new UnsupportedOperationException(); }
  public static String getPrefix(String a0) { throw new UnsupportedOperationException(); }
  public static String getQNameString(QName a0) { throw new UnsupportedOperationException(); }
  public static String typeToString(int a0, boolean a1) { throw new UnsupportedOperationException(); }
  public static boolean effectiveBoolValue(OXMLSequence a0) { throw new UnsupportedOperationException(); }
  public static boolean fnEquals(String a0) { throw new UnsupportedOperationException(); }
  public static boolean validateURI(String a0) { throw new UnsupportedOperationException(); }
  public static boolean xdtEquals(String a0) { throw new UnsupportedOperationException(); }
  public static int compareNodeOrder(XMLNode a0, XMLNode a1) { throw new UnsupportedOperationException(); }
  public static int compareValue(OXMLItem a0, OXMLItem a1, OraCollator a2) { throw new UnsupportedOperationException(); }
  public static int getConstructionMode(String a0) { throw new UnsupportedOperationException(); }
  public static int getGeneralizedType(int a0, int a1) { throw new UnsupportedOperationException(); }
  public static int getOperatorConstant(String a0) { throw new UnsupportedOperationException(); }
  public static int typeFromString(String a0) { throw new UnsupportedOperationException(); }
  public static void arithmetic(OXMLItem a0, OXMLItem a1, int a2, OXMLItem a3) { throw new UnsupportedOperationException(); }
  public static void compareValue(OXMLItem a0, OXMLItem a1, int a2, OXMLItem a3) { throw new UnsupportedOperationException(); }
  public static void convert(OXMLItem a0, OXMLSequenceType a1) { throw new UnsupportedOperationException(); }
  public static void printResult(OXMLItem a0, PrintWriter a1, XQMesg a2) { throw new UnsupportedOperationException(); }
}
