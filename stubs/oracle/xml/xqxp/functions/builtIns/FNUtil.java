package oracle.xml.xqxp.functions.builtIns;

import oracle.i18n.text.OraCollator;
import oracle.xml.xqxp.datamodel.OXMLItem;

// SKELETON
public class FNUtil {
  public static OraCollator getCollator(String a0, String a1) { throw new UnsupportedOperationException(); }
  public static boolean isNode(OXMLItem a0) { throw new UnsupportedOperationException(); }
  public static boolean isUntypedAtomic(OXMLItem a0) { throw new UnsupportedOperationException(); }
  public static void checkCollation(String a0) { throw new UnsupportedOperationException(); }
}
