package oracle.xquery.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.xml.namespace.QName;

import oracle.i18n.text.OraCollator;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.util.QxName;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNLibrary;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

import org.w3c.dom.Node;

/**
 * Static helpers of the engine: the operators of the query language on items (arithmetic, value
 * comparison, casts), access to sequences, the codes of operators and construction modes,
 * QNames and URIs, document order, connections and the printing of results.
 *
 * Codes: comparisons 210 eq, 211 ne, 212 lt, 213 le, 214 gt, 215 ge; arithmetic 200 +, 201 -,
 * 202 *, 203 div, 204 idiv, 205 mod.
 */
public class XQueryUtils {

  private static final String[] GENERAL_OPS = { "=", "!=", "<", "<=", ">", ">=" };
  private static final String[] VALUE_OPS = { "eq", "ne", "lt", "le", "gt", "ge" };
  private static final String[] ARITH_OPS = { "+", "-", "*", "div", "idiv", "mod" };

  /** Digits kept after the decimal point by a decimal division that does not end. */
  private static final int DIV_SCALE = 18;

  // ------------------------------------------------------------------ errors

  private static XQMesg mesg() {
    return XQMesg.getInstance();
  }

  /** The message of code, or FOER0000 naming the code when the catalogue has none. */
  private static String message(String code) {
    try {
      return mesg().getMessage0(code);
    }
    catch (Exception e) {
      return mesg().getMessage0("FOER0000") + " - " + code;
    }
  }

  /**
   * The engine's error for an error of the data model, as FunctionCall maps them: FOTY0011 is a
   * type error (XP0006).
   */
  static XQException error(oracle.xml.xqxp.XQException e) {
    String code = e.getErrorCode();
    if (code.equals("FOTY0011"))
      code = "XP0006";
    if (e.getDescription() != null)
      return error(code, e.getDescription());
    return new XQException(message(code));
  }

  private static XQException internal(String what) {
    return new XQException(mesg().getMessage1("XQE-0001", what));
  }

  private static XQException error(String code, String detail) {
    try {
      return new XQException(mesg().getMessage1(code, detail));
    }
    catch (Exception e) {
      return new XQException(mesg().getMessage0("FOER0000") + " - " + code + ": " + detail);
    }
  }

  // ------------------------------------------------------------------ sequences

  /** The only item of seq; XP0006 when it has none or more than one. */
  public static OXMLItem getSingleItem(OXMLSequence seq) {
    OXMLItem item = getEmptyOrSingleItem(seq);
    if (item == null)
      throw error("XP0006", "an empty sequence where one item is required");
    return item;
  }

  /** The only item of seq, or null when it is empty; XP0006 when it has more than one. */
  public static OXMLItem getEmptyOrSingleItem(OXMLSequence seq) {
    OXQuerySequence s = (OXQuerySequence) seq;
    if (s.size() > 1)
      throw error("XP0006", "a sequence of more than one item where at most one is allowed");
    return (s.size() == 0) ? null : s.itemAt(0);
  }

  /** The items of seq as a list (the same item objects). */
  public static OXMLItemList getItemList(OXMLSequence seq) {
    return ((OXQuerySequence) seq).getItemList();
  }

  public static boolean effectiveBoolValue(OXMLSequence seq) {
    try {
      return seq.getEffectiveBooleanValue();
    }
    catch (oracle.xml.xqxp.XQException e) {
      throw error(e);
    }
  }

  /**
   * Applies the function conversion rules of an argument declared of type t: converted items
   * replace the items of seq, then the number of items is checked against t's occurrence (XP0006).
   */
  public static OXMLSequence normalizeParameter(QueryState qs, OXMLSequenceType t, OXMLSequence seq) {
    OXQuerySequence s = (OXQuerySequence) seq;
    normalizeItems(s, t);
    int n = s.size();
    boolean ok;
    switch (t.isEmptySequence() ? 0 : t.getOccurrence()) {
      case OXMLSequenceType.ONE: ok = (n == 1); break;
      case OXMLSequenceType.ZERO_OR_ONE: ok = (n <= 1); break;
      case OXMLSequenceType.ONE_OR_MORE: ok = (n >= 1); break;
      case OXMLSequenceType.ZERO_OR_MORE: ok = true; break;
      default: ok = (n == 0); break;
    }
    if (!ok)
      throw error("XP0006", n + " items where " + t + " is required");
    return seq;
  }

  /**
   * The function conversion rules on the items of seq for an expected atomic type t:
   * an item already of type t stays; a node is atomized and, like an untyped value, cast to t (to
   * xs:double when t is numeric); a number is promoted to a numeric t. Any other item stays as it
   * is, for the type check of the caller.
   */
  static void normalizeItems(OXQuerySequence seq, OXMLSequenceType t) {
    if (!t.isAtomic())
      return;
    OXMLSequenceType it = t.getItemType();
    int target = t.getPrimitiveType();
    for (int i = 0; i < seq.size(); i++) {
      OXMLItem item = seq.itemAt(i);
      if (item.matchesType(it))
        continue;
      int type = item.getPrimitiveType();
      if (type != OXMLItem.NODE && type != OXMLItem.UNTYPED && (numericRank(type) < 0 || numericRank(target) < 0))
        continue;
      // the item may be shared (a bound value), so the converted value goes into a new item
      OXMLItem conv = seq.createItem();
      conv.copyItem(item);
      try {
        conv.convert(it);
      }
      catch (oracle.xml.xqxp.XQException e) {
        throw error(e);
      }
      seq.setItemAt(i, conv);
    }
  }

  // ------------------------------------------------------------------ casts and comparisons

  /** Casts item in place to type t under the query language's casting rules. */
  public static void convert(OXMLItem item, OXMLSequenceType t) {
    try {
      item.convert(t);
    }
    catch (oracle.xml.xqxp.XQException e) {
      throw error(e);
    }
  }

  /**
   * Compares a with b under comparison code op (210..215) and writes the boolean outcome into
   * res. Numbers compare after promotion to a common type; strings by code point; values that do
   * not compare raise XP0006.
   */
  public static void compareValue(OXMLItem a, OXMLItem b, int op, OXMLItem res) {
    try {
      a.compareValue(b, op, res);
    }
    catch (oracle.xml.xqxp.XQException e) {
      throw error(e);
    }
  }

  /**
   * Orders a against b (strings with the collator): negative, 0 or positive, or -2 when the two
   * are not ordered (a NaN). Values that do not compare raise XP0006.
   */
  public static int compareValue(OXMLItem a, OXMLItem b, OraCollator collator) {
    try {
      return a.compareTo(b, collator);
    }
    catch (oracle.xml.xqxp.XQException e) {
      throw error(e);
    }
  }

  /**
   * Orders two nodes in document order: negative when a comes first, 0 for the same node.
   * Attributes come after their element and before its children, in the order the element holds
   * them (Xerces' compareDocumentPosition); nodes of different documents or trees keep a stable
   * order.
   */
  public static int compareNodeOrder(XMLNode a, XMLNode b) {
    if (a == b || a.isSameNode(b))
      return 0;
    if ((a.compareDocumentPosition(b) & Node.DOCUMENT_POSITION_FOLLOWING) != 0)
      return -1;
    return 1;
  }

  // ------------------------------------------------------------------ arithmetic

  /** 0 integer, 1 decimal, 2 float, 3 double; -1 for a value that is not a number. */
  private static int numericRank(int type) {
    switch (type) {
      case OXMLItem.INTEGER: return 0;
      case OXMLItem.DECIMAL: return 1;
      case OXMLItem.FLOAT: return 2;
      case OXMLItem.DOUBLE: return 3;
      default: return -1;
    }
  }

  /**
   * a op b for the arithmetic code op (200..205), written into res. The operands are numbers
   * (untyped operands were cast to xs:double by the caller); the result has their common type,
   * except that div of two integers is a decimal and idiv gives an integer. Division by zero of
   * integers and decimals raises FOAR0001; anything but numbers raises XP0006.
   */
  public static void arithmetic(OXMLItem a, OXMLItem b, int op, OXMLItem res) {
    int ra = numericRank(a.getPrimitiveType());
    int rb = numericRank(b.getPrimitiveType());
    if (op < 200 || op > 205)
      throw internal("arithmetic " + op);
    if (ra < 0 || rb < 0)
      throw error("XP0006", "operator " + getOperatorString(op) + " is not defined for "
                  + typeName(a) + " and " + typeName(b));
    int rank = Math.max(ra, rb);
    if (rank >= 2)
      floatArithmetic(a.getDouble(), b.getDouble(), op, rank == 2, res);
    else
      decimalArithmetic(a.getDecimal(), b.getDecimal(), op, rank == 0, res);
  }

  private static String typeName(OXMLItem item) {
    OXMLSequenceType t = item.getItemType();
    return (t == null) ? "()" : t.toString();
  }

  private static void decimalArithmetic(BigDecimal x, BigDecimal y, int op, boolean integers,
                                        OXMLItem res) {
    OXMLSequenceType t = integers ? OXMLSequenceType.TINTEGER : OXMLSequenceType.TDECIMAL;
    if (op >= 203 && y.signum() == 0)
      throw new XQException(message("FOAR0001"));
    switch (op) {
      case 200: res.setDecimal(t, x.add(y)); return;
      case 201: res.setDecimal(t, x.subtract(y)); return;
      case 202: res.setDecimal(t, x.multiply(y)); return;
      case 203:
        BigDecimal q;
        try {
          q = x.divide(y);
        }
        catch (ArithmeticException e) {
          q = x.divide(y, DIV_SCALE, RoundingMode.HALF_EVEN);
        }
        res.setDecimal(OXMLSequenceType.TDECIMAL, q);
        return;
      case 204: res.setDecimal(OXMLSequenceType.TINTEGER, x.divideToIntegralValue(y)); return;
      default: res.setDecimal(t, x.remainder(y)); return;
    }
  }

  private static void floatArithmetic(double x, double y, int op, boolean isFloat, OXMLItem res) {
    OXMLSequenceType t = isFloat ? OXMLSequenceType.TFLOAT : OXMLSequenceType.TDOUBLE;
    if (isFloat) {
      x = (float) x;
      y = (float) y;
    }
    double r;
    switch (op) {
      case 200: r = x + y; break;
      case 201: r = x - y; break;
      case 202: r = x * y; break;
      case 203: r = x / y; break;
      case 204:
        if (y == 0)
          throw new XQException(message("FOAR0001"));
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x))
          throw error("FOAR0002", "idiv of " + x + " by " + y);
        double q = x / y;
        if (Double.isInfinite(q))
          throw error("FOAR0002", "idiv of " + x + " by " + y);
        res.setDecimal(OXMLSequenceType.TINTEGER,
                       new BigDecimal(q < 0 ? Math.ceil(q) : Math.floor(q)));
        return;
      default: r = x % y; break;
    }
    res.setDouble(t, isFloat ? (float) r : r);
  }

  // ------------------------------------------------------------------ codes

  /** The text of a comparison code: general comparison (=, !=, ...) or value comparison (eq, ...). */
  public static String typeToString(int op, boolean valueComparison) {
    int i = op - 210;
    if (i < 0 || i > 5)
      throw internal("typeToString " + op);
    return valueComparison ? VALUE_OPS[i] : GENERAL_OPS[i];
  }

  /** The comparison code of either text form written by typeToString. */
  public static int typeFromString(String s) {
    int i = Utils.indexOf(GENERAL_OPS, s);
    if (i < 0)
      i = Utils.indexOf(VALUE_OPS, s);
    if (i < 0)
      throw internal("typeFromString " + s);
    return 210 + i;
  }

  public static String getOperatorString(int op) {
    int i = op - 200;
    if (i < 0 || i > 5)
      throw internal("getOperatorString " + op);
    return ARITH_OPS[i];
  }

  public static int getOperatorConstant(String s) {
    int i = Utils.indexOf(ARITH_OPS, s);
    if (i < 0)
      throw internal("getOperatorConstant " + s);
    return 200 + i;
  }

  /** The construction mode of a construction declaration: 0 preserve, 1 strip. */
  public static int getConstructionMode(String mode) {
    return "strip".equals(mode) ? 1 : 0;
  }

  /**
   * The datatype code (Expr.getDatatype) covering both codes: 0 means not known yet; equal codes
   * stay; two numbers give the wider number (integer, decimal, float, double); a node (90) with
   * anything gives 90; two other atomic codes give string (1).
   */
  public static int getGeneralizedType(int t1, int t2) {
    if (t1 == 0)
      return t2;
    if (t2 == 0 || t1 == t2)
      return t1;
    if (t1 == OXMLItem.NODE || t2 == OXMLItem.NODE)
      return OXMLItem.NODE;
    int r1 = numericRank(t1), r2 = numericRank(t2);
    if (r1 >= 0 && r2 >= 0)
      return (r1 > r2) ? t1 : t2;
    return OXMLItem.STRING;
  }

  /** The validation mode as XSDValidator takes it: the String "strict" or "lax". */
  public static Object getXSDValidationMode(String mode) {
    return (mode == null) ? "strict" : mode;
  }

  // ------------------------------------------------------------------ names and URIs

  /** The part of a name before its colon, or null when it has none. */
  public static String getPrefix(String name) {
    int i = name.indexOf(':');
    return (i < 0) ? null : name.substring(0, i);
  }

  /** The part of a name after its colon, or the whole name. */
  public static String getLocalName(String name) {
    return name.substring(name.indexOf(':') + 1);
  }

  /** The name as written: prefix:local, or local when there is no prefix. */
  public static String getQNameString(QName q) {
    String p = q.getPrefix();
    if (p == null || p.length() == 0)
      return q.getLocalPart();
    return p + ":" + q.getLocalPart();
  }

  /**
   * The QName of a name: {uri}local (as QName.toString writes it), prefix:local, or local (no
   * namespace). The prefix is resolved through qs (XP0008 when unknown); with no qs (restoring a
   * plan) the prefix is kept without a namespace.
   */
  public static QName createQNameFromString(QueryState qs, String name) {
    if (name.startsWith("{"))
      return QName.valueOf(name);
    String prefix = getPrefix(name);
    if (prefix == null)
      return new QName(name);
    String local = getLocalName(name);
    if (qs == null)
      return new QName("", local, prefix);
    String uri = qs.resolveNamespacePrefix(prefix);
    if (uri == null) {
      XQMesg m = (qs.getMesg() != null) ? qs.getMesg() : mesg();
      throw new XQException(m.getMessage0("XP0008"), m.getMessage1("XQE-0501", prefix));
    }
    return new QName(uri, local, prefix);
  }

  /** null for the wildcard name "*" of a node test (any name); any other name as it is. */
  public static QxName handleWildcardQName(QxName q) {
    if (q != null && "*".equals(q.getQName()))
      return null;
    return q;
  }

  /** The characters as XML text: &, < and > escaped (SAXComp prints the query's XML form with it). */
  public static String convertString(char[] buf, int start, int length) {
    StringBuilder sb = new StringBuilder(length);
    for (int i = start; i < start + length; i++) {
      char c = buf[i];
      if (c == '&')
        sb.append("&amp;");
      else if (c == '<')
        sb.append("&lt;");
      else if (c == '>')
        sb.append("&gt;");
      else
        sb.append(c);
    }
    return sb.toString();
  }

  /** The string is a URI reference. */
  public static boolean validateURI(String s) {
    if (s == null)
      return false;
    try {
      new URI(s);
      return true;
    }
    catch (URISyntaxException e) {
      return false;
    }
  }

  /** The namespace of the built-in functions. */
  public static boolean fnEquals(String ns) {
    return FNLibrary.FN_NS.equals(ns);
  }

  /** The namespace of the query language's own data types. */
  public static boolean xdtEquals(String ns) {
    return OXMLSequenceType.XDT_NS.equals(ns);
  }

  // ------------------------------------------------------------------ outside

  /** A connection for a JDBC URL (jdbcString, or else url) through DriverManager. */
  public static Connection getConnection(String url, String jdbcString) throws SQLException {
    return DriverManager.getConnection((jdbcString != null) ? jdbcString : url);
  }

  /**
   * Writes an item of a result on its own line: a node as XML, an atomic value in its lexical
   * form; then flushes.
   */
  public static void printResult(OXMLItem item, PrintWriter out, XQMesg msg) throws IOException {
    if (item.getPrimitiveType() == OXMLItem.NODE) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(bytes, true, "UTF-8");
      item.getNode().print(ps);
      ps.flush();
      out.print(bytes.toString("UTF-8"));
    }
    else
      out.println(item.getLexicalValue());
    out.flush();
  }
}
