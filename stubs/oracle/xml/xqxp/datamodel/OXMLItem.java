/*
 * Stand-in for the outside query data-model library: an item of a query value. It holds a node or
 * a typed atomic value (untypedAtomic, string, boolean, float, double, decimal, integer, dateTime
 * with or without a time zone, QName) and does the value work on it: casting under the query
 * language's rules, value and node comparison, negation, atomization and type matching. A value
 * cast to a simple type of an imported schema is checked by the schema and remembers that type.
 * The query engine's own item class extends it and supplies the sequence that atomize() returns.
 */
package oracle.xml.xqxp.datamodel;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.Collator;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import oracle.i18n.text.OraCollator;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.XQException;
import org.w3c.dom.Node;

public abstract class OXMLItem implements XMLItem {

  /** Primitive type codes (getPrimitiveType). -1: the item holds no value. */
  public static final int UNTYPED = 0;
  public static final int STRING = 1;
  public static final int BOOLEAN = 2;
  public static final int FLOAT = 3;
  public static final int DOUBLE = 4;
  public static final int DECIMAL = 5;
  public static final int DATETIME = 7;
  public static final int QNAME = 18;
  public static final int INTEGER = 22;
  public static final int NODE = 90;

  /** Value-comparison codes (compareValue). */
  private static final int EQ = 210, NE = 211, LT = 212, LE = 213, GT = 214, GE = 215;
  /** Node-comparison codes (compareNodes). */
  private static final int IS = 208, PRECEDES = 222, FOLLOWS = 223;

  private int type = -1;
  private XMLNode node;
  private String str;          // STRING, UNTYPED
  private boolean bool;        // BOOLEAN
  private double dbl;          // FLOAT (rounded to float), DOUBLE
  private BigDecimal dec;      // DECIMAL, INTEGER (integral)
  private GregorianCalendar cal; // DATETIME, zone a SimpleTimeZone (UTC when none was given)
  private boolean tz;          // DATETIME has a time zone
  private QName qname;         // QNAME
  private OXMLSequenceType schemaType; // the imported schema's type the value was cast to, or null

  private static final TimeZone UTC_ZONE = new SimpleTimeZone(0, "UTC");
  private static final BigDecimal INT_MIN = BigDecimal.valueOf(Integer.MIN_VALUE);
  private static final BigDecimal INT_MAX = BigDecimal.valueOf(Integer.MAX_VALUE);

  protected OXMLItem() {
  }

  // ------------------------------------------------------------------ hooks for the subclass

  /**
   * A new empty sequence of the engine's own kind; atomize() returns one. The engine's item class
   * overrides this (through its query state).
   */
  protected abstract OXMLSequence createSequence();

  /**
   * The namespace bound to prefix where this item is used, or null; a cast of a prefixed string
   * to xs:QName asks this. The engine's item class may override it.
   */
  protected String resolvePrefix(String prefix) {
    return null;
  }

  // ------------------------------------------------------------------ state

  /** Makes the item hold no value again (getItemType() null). */
  public void clear() {
    type = -1;
    node = null;
    str = null;
    dec = null;
    cal = null;
    qname = null;
    bool = false;
    tz = false;
    dbl = 0;
    schemaType = null;
  }

  /** 0 untypedAtomic, 1 string, 2 boolean, 3 float, 4 double, 5 decimal, 7 dateTime, 18 QName,
   *  22 integer, 90 node; -1 when the item holds no value. */
  public int getPrimitiveType() {
    return type;
  }

  /** The type of the item (occurrence one), null when it holds no value. */
  public OXMLSequenceType getItemType() {
    switch (type) {
      case UNTYPED: return OXMLSequenceType.TUNTYPED;
      case STRING: return OXMLSequenceType.TSTRING;
      case BOOLEAN: return OXMLSequenceType.TBOOLEAN;
      case FLOAT: return OXMLSequenceType.TFLOAT;
      case DOUBLE: return OXMLSequenceType.TDOUBLE;
      case DECIMAL: return OXMLSequenceType.TDECIMAL;
      case INTEGER: return OXMLSequenceType.TINTEGER;
      case DATETIME: return OXMLSequenceType.TDATETIME;
      case QNAME: return OXMLSequenceType.TQNAME;
      case NODE: return OXMLSequenceType.nodeTypeOf(node);
      default: return null;
    }
  }

  /** The item is of type t's item type (the occurrence of t is not looked at). */
  public boolean matchesType(OXMLSequenceType t) {
    if (t == null || type < 0 || t.isEmptySequence())
      return false;
    if (type == NODE)
      return t.matchesNode(node);
    if (!t.isAtomic())
      return !t.isNode();
    if (t.isSchemaType())
      return schemaType != null && schemaType.isOfTypeIgnoreOccurence(t);
    return OXMLSequenceType.atomicDerivesFrom(type, t.getPrimitiveType());
  }

  public void copyItem(OXMLItem o) {
    type = o.type;
    node = o.node;
    str = o.str;
    bool = o.bool;
    dbl = o.dbl;
    dec = o.dec;
    cal = o.cal;
    tz = o.tz;
    qname = o.qname;
    schemaType = o.schemaType;
  }

  // ------------------------------------------------------------------ setters

  public void setNode(XMLNode n) {
    clear();
    node = n;
    type = NODE;
  }

  /** A string value of type t: string or untypedAtomic as is, any other type cast from it. */
  public void setString(OXMLSequenceType t, String s) {
    clear();
    str = s;
    int code = code(t);
    if (code == UNTYPED) {
      type = UNTYPED;
    } else {
      type = STRING;
      if (code != STRING)
        convert(t);
    }
  }

  public void setBoolean(OXMLSequenceType t, boolean b) {
    clear();
    bool = b;
    type = BOOLEAN;
    if (code(t) != BOOLEAN)
      convert(t);
  }

  /** A float (t xs:float, rounded to float precision) or double value, or cast to t. */
  public void setDouble(OXMLSequenceType t, double d) {
    clear();
    int code = code(t);
    if (code == FLOAT) {
      dbl = (float) d;
      type = FLOAT;
    } else {
      dbl = d;
      type = DOUBLE;
      if (code != DOUBLE)
        convert(t);
    }
  }

  public void setInt(OXMLSequenceType t, int i) {
    setDecimal(OXMLSequenceType.TINTEGER, BigDecimal.valueOf(i));
    if (code(t) != INTEGER)
      convert(t);
  }

  /** A decimal (t xs:decimal) or integer (t xs:integer, truncated) value, or cast to t. */
  public void setDecimal(OXMLSequenceType t, BigDecimal d) {
    clear();
    int code = code(t);
    if (code == INTEGER) {
      dec = new BigDecimal(d.toBigInteger());
      type = INTEGER;
    } else {
      dec = d;
      type = DECIMAL;
      if (code != DECIMAL)
        convert(t);
    }
  }

  /**
   * A dateTime: the instant of c, with c's offset as its time zone when hasTimeZone; otherwise the
   * date and time fields of c without a time zone.
   */
  public void setCalendar(OXMLSequenceType t, GregorianCalendar c, boolean hasTimeZone) {
    clear();
    long ms = c.getTimeInMillis();
    TimeZone zone;
    if (hasTimeZone) {
      zone = new SimpleTimeZone(c.getTimeZone().getOffset(ms), "");
    } else {
      zone = UTC_ZONE;
      ms += c.getTimeZone().getOffset(ms);
    }
    GregorianCalendar g = newCalendar(zone);
    g.setTimeInMillis(ms);
    cal = g;
    tz = hasTimeZone;
    type = DATETIME;
    if (code(t) != DATETIME)
      convert(t);
  }

  // ------------------------------------------------------------------ getters

  public XMLNode getNode() {
    return node;
  }

  /** The string value: the string itself, a node's string value, or the lexical form. */
  public String getString() {
    if (type == STRING || type == UNTYPED)
      return str;
    return getLexicalValue();
  }

  /** The canonical lexical form of the value (the string value for a node). */
  public String getLexicalValue() {
    switch (type) {
      case UNTYPED:
      case STRING: return str;
      case BOOLEAN: return bool ? "true" : "false";
      case FLOAT: return floatToString((float) dbl);
      case DOUBLE: return doubleToString(dbl);
      case DECIMAL: return decimalToString(dec);
      case INTEGER: return dec.toBigInteger().toString();
      case DATETIME: return dateTimeToString(cal, tz);
      case QNAME:
        String p = qname.getPrefix();
        return (p == null || p.length() == 0) ? qname.getLocalPart() : p + ":" + qname.getLocalPart();
      case NODE: return stringValue(node);
      default: return null;
    }
  }

  /** A boolean's value; for another single value, its effective boolean value. */
  public boolean getBoolean() {
    switch (type) {
      case BOOLEAN: return bool;
      case NODE: return true;
      case STRING:
      case UNTYPED: return str.length() > 0;
      case FLOAT:
      case DOUBLE: return dbl != 0 && !Double.isNaN(dbl);
      case DECIMAL:
      case INTEGER: return dec.signum() != 0;
      default:
        throw new XQException("FORG0006", "no effective boolean value for " + typeName());
    }
  }

  public double getDouble() {
    switch (type) {
      case FLOAT:
      case DOUBLE: return dbl;
      case DECIMAL:
      case INTEGER: return dec.doubleValue();
      case BOOLEAN: return bool ? 1 : 0;
      case STRING:
      case UNTYPED:
      case NODE: return parseDouble(getString(), DOUBLE);
      default: throw typeError("xs:double");
    }
  }

  public BigDecimal getDecimal() {
    switch (type) {
      case DECIMAL:
      case INTEGER: return dec;
      case FLOAT:
      case DOUBLE: return doubleToDecimal(dbl);
      case BOOLEAN: return bool ? BigDecimal.ONE : BigDecimal.ZERO;
      case STRING:
      case UNTYPED:
      case NODE: return parseDecimal(getString());
      default: throw typeError("xs:decimal");
    }
  }

  public int getInt() {
    switch (type) {
      case DECIMAL:
      case INTEGER: return dec.intValue();
      case FLOAT:
      case DOUBLE: return (int) dbl;
      case BOOLEAN: return bool ? 1 : 0;
      case STRING:
      case UNTYPED:
      case NODE: return parseInteger(getString()).intValue();
      default: throw typeError("xs:integer");
    }
  }

  /** A decimal or integer value that is a whole number within the int range. */
  public boolean withinRange() {
    if (type != DECIMAL && type != INTEGER)
      return false;
    if (dec.signum() != 0 && dec.stripTrailingZeros().scale() > 0)
      return false;
    return dec.compareTo(INT_MIN) >= 0 && dec.compareTo(INT_MAX) <= 0;
  }

  /** A dateTime's calendar; its zone is a SimpleTimeZone (UTC when the value has none). */
  public GregorianCalendar getCalendar() {
    return cal;
  }

  public boolean hasTimeZone() {
    return tz;
  }

  public QName getQName() {
    return qname;
  }

  // ------------------------------------------------------------------ atomization

  /** A new sequence of a new item holding the item's typed value (the atomized form of a
   *  sequence (createSequence) of this item). */
  public OXMLSequence atomize() {
    OXMLSequence seq = createSequence();
    seq.appendItem(this);
    return seq.atomize();
  }

  /** A node item becomes its typed value: untypedAtomic, or string for comments and PIs. */
  public void atomizeInPlace() {
    if (type != NODE)
      return;
    XMLNode n = node;
    int k = n.getNodeType();
    String s = stringValue(n);
    clear();
    str = s;
    type = (k == Node.COMMENT_NODE || k == Node.PROCESSING_INSTRUCTION_NODE) ? STRING : UNTYPED;
  }

  /** The string value of a node. */
  private static String stringValue(Node n) {
    switch (n.getNodeType()) {
      case Node.DOCUMENT_NODE:
        StringBuffer sb = new StringBuffer();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
          int k = c.getNodeType();
          if (k == Node.ELEMENT_NODE || k == Node.TEXT_NODE || k == Node.CDATA_SECTION_NODE) {
            String t = c.getTextContent();
            if (t != null)
              sb.append(t);
          }
        }
        return sb.toString();
      case Node.ELEMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
        String t = n.getTextContent();
        return (t == null) ? "" : t;
      default:
        String v = n.getNodeValue();
        return (v == null) ? "" : v;
    }
  }

  // ------------------------------------------------------------------ casting

  /**
   * Casts the value in place to t's item type under the query language's casting rules. A node is
   * atomized first. A value that is not valid for the target type raises FORG0001 (FOCA0002 for
   * NaN or infinity to xs:decimal/xs:integer); a cast the rules do not allow raises FOTY0011.
   * To a type of an imported schema, the value is cast to the built-in type it derives from and
   * must then be valid for the schema type (else FORG0001 with the schema's reason).
   */
  public void convert(OXMLSequenceType t) {
    if (t == null || type < 0)
      throw new XQException("FOTY0011", "no value to convert");
    if (!t.isAtomic()) {
      if (matchesType(t))
        return;
      throw new XQException("FOTY0011", typeName() + " is not of type " + t);
    }
    atomizeInPlace();
    int target = t.getPrimitiveType();
    if (t.isSchemaType()) {
      if (matchesType(t))
        return;
      if (target != type)
        castTo(target);
      String reason = t.invalidReason(getLexicalValue());
      if (reason != null)
        throw new XQException("FORG0001", reason);
      schemaType = t.getItemType();
      return;
    }
    if (target == OXMLSequenceType.ANY_ATOMIC)
      return;
    if (target == OXMLSequenceType.NUMERIC) {
      if (OXMLSequenceType.isNumeric(type))
        return;
      if (type != UNTYPED)
        throw typeError("a number");
      target = DOUBLE;
    }
    schemaType = null;   // a cast to a built-in type gives a value of that type only
    if (target == type)
      return;
    castTo(target);
  }

  private void castTo(int target) {
    if (target == STRING || target == UNTYPED) {
      String s = getLexicalValue();
      clear();
      str = s;
      type = target;
      return;
    }
    switch (type) {
      case STRING:
      case UNTYPED:
        castFromString(str, target);
        return;
      case BOOLEAN:
        switch (target) {
          case FLOAT:
          case DOUBLE: setNumber(target, bool ? 1 : 0); return;
          case DECIMAL:
          case INTEGER: setDec(target, bool ? BigDecimal.ONE : BigDecimal.ZERO); return;
        }
        break;
      case FLOAT:
      case DOUBLE:
        switch (target) {
          case BOOLEAN: setBool(dbl != 0 && !Double.isNaN(dbl)); return;
          case FLOAT:
          case DOUBLE: setNumber(target, dbl); return;
          case DECIMAL:
          case INTEGER: setDec(target, doubleToDecimal(dbl)); return;
        }
        break;
      case DECIMAL:
      case INTEGER:
        switch (target) {
          case BOOLEAN: setBool(dec.signum() != 0); return;
          case FLOAT:
          case DOUBLE: setNumber(target, dec.doubleValue()); return;
          case DECIMAL:
          case INTEGER: setDec(target, dec); return;
        }
        break;
    }
    throw typeError("xs:" + OXMLSequenceType.builtInName(target));
  }

  private void castFromString(String s, int target) {
    String v = s.trim();
    switch (target) {
      case BOOLEAN:
        if (v.equals("true") || v.equals("1"))
          setBool(true);
        else if (v.equals("false") || v.equals("0"))
          setBool(false);
        else
          throw invalid(s, target);
        return;
      case FLOAT:
      case DOUBLE:
        setNumber(target, parseDouble(s, target));
        return;
      case DECIMAL:
        setDec(DECIMAL, parseDecimal(s));
        return;
      case INTEGER:
        setDec(INTEGER, new BigDecimal(parseInteger(s)));
        return;
      case DATETIME:
        parseDateTime(s);
        return;
      case QNAME:
        parseQName(s);
        return;
      default:
        throw typeError("xs:" + OXMLSequenceType.builtInName(target));
    }
  }

  private void setBool(boolean b) {
    clear();
    bool = b;
    type = BOOLEAN;
  }

  private void setNumber(int target, double d) {
    clear();
    dbl = (target == FLOAT) ? (float) d : d;
    type = target;
  }

  private void setDec(int target, BigDecimal d) {
    clear();
    dec = (target == INTEGER) ? new BigDecimal(d.toBigInteger()) : d;
    type = target;
  }

  private static final Pattern DOUBLE_LEX =
      Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?");
  private static final Pattern DECIMAL_LEX = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
  private static final Pattern INTEGER_LEX = Pattern.compile("[+-]?\\d+");
  private static final Pattern DATETIME_LEX = Pattern.compile(
      "(-?)(\\d{4,})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?(Z|[+-]\\d\\d:\\d\\d)?");
  private static final Pattern QNAME_LEX = Pattern.compile(
      "(?:([\\p{L}_][\\p{L}\\p{N}._\\-\\u00B7]*):)?([\\p{L}_][\\p{L}\\p{N}._\\-\\u00B7]*)");

  private static double parseDouble(String s, int target) {
    String v = s.trim();
    if (v.equals("NaN"))
      return Double.NaN;
    if (v.equals("INF"))
      return Double.POSITIVE_INFINITY;
    if (v.equals("-INF"))
      return Double.NEGATIVE_INFINITY;
    if (!DOUBLE_LEX.matcher(v).matches())
      throw invalid(s, target);
    return (target == FLOAT) ? Float.parseFloat(v) : Double.parseDouble(v);
  }

  private static BigDecimal parseDecimal(String s) {
    String v = s.trim();
    if (!DECIMAL_LEX.matcher(v).matches())
      throw invalid(s, DECIMAL);
    return new BigDecimal(v);
  }

  private static BigInteger parseInteger(String s) {
    String v = s.trim();
    if (!INTEGER_LEX.matcher(v).matches())
      throw invalid(s, INTEGER);
    return new BigInteger(v);
  }

  private static BigDecimal doubleToDecimal(double d) {
    if (Double.isNaN(d) || Double.isInfinite(d))
      throw new XQException("FOCA0002", doubleToString(d) + " cannot be cast to a decimal number");
    return BigDecimal.valueOf(d);
  }

  private void parseDateTime(String s) {
    Matcher m = DATETIME_LEX.matcher(s.trim());
    if (!m.matches())
      throw invalid(s, DATETIME);
    int year = Integer.parseInt(m.group(2));
    int month = Integer.parseInt(m.group(3));
    int day = Integer.parseInt(m.group(4));
    int hour = Integer.parseInt(m.group(5));
    int min = Integer.parseInt(m.group(6));
    int sec = Integer.parseInt(m.group(7));
    String frac = m.group(8);
    int ms = 0;
    if (frac != null) {
      String f = (frac.substring(1) + "000").substring(0, 3);
      ms = Integer.parseInt(f);
    }
    boolean fracZero = (frac == null) || frac.substring(1).matches("0*");
    if (year == 0 || month < 1 || month > 12 || day < 1 || min > 59 || sec > 59
        || hour > 24 || (hour == 24 && (min != 0 || sec != 0 || !fracZero)))
      throw invalid(s, DATETIME);
    boolean hasTz = m.group(9) != null;
    TimeZone zone = UTC_ZONE;
    if (hasTz && !m.group(9).equals("Z")) {
      String z = m.group(9);
      int zh = Integer.parseInt(z.substring(1, 3));
      int zm = Integer.parseInt(z.substring(4, 6));
      if (zh > 14 || zm > 59 || (zh == 14 && zm != 0))
        throw invalid(s, DATETIME);
      int off = (zh * 60 + zm) * 60000;
      zone = new SimpleTimeZone(z.charAt(0) == '-' ? -off : off, "");
    }
    GregorianCalendar g = newCalendar(zone);
    boolean bc = m.group(1).length() > 0;
    g.set(Calendar.ERA, bc ? GregorianCalendar.BC : GregorianCalendar.AD);
    g.set(Calendar.YEAR, year);
    g.set(Calendar.MONTH, month - 1);
    if (day > g.getActualMaximum(Calendar.DAY_OF_MONTH))
      throw invalid(s, DATETIME);
    g.set(Calendar.DAY_OF_MONTH, day);
    g.set(Calendar.HOUR_OF_DAY, hour == 24 ? 0 : hour);
    g.set(Calendar.MINUTE, min);
    g.set(Calendar.SECOND, sec);
    g.set(Calendar.MILLISECOND, ms);
    g.getTimeInMillis();
    if (hour == 24)
      g.add(Calendar.DAY_OF_MONTH, 1);
    clear();
    cal = g;
    tz = hasTz;
    type = DATETIME;
  }

  private void parseQName(String s) {
    Matcher m = QNAME_LEX.matcher(s.trim());
    if (!m.matches())
      throw invalid(s, QNAME);
    String prefix = m.group(1);
    String ns = "";
    if (prefix != null) {
      ns = resolvePrefix(prefix);
      if (ns == null)
        throw new XQException("FONS0004", "no namespace is bound to the prefix " + prefix);
    }
    clear();
    qname = new QName(ns, m.group(2), prefix == null ? "" : prefix);
    type = QNAME;
  }

  private static GregorianCalendar newCalendar(TimeZone zone) {
    GregorianCalendar g = new GregorianCalendar(zone);
    g.setGregorianChange(new Date(Long.MIN_VALUE));
    g.clear();
    g.setLenient(true);
    return g;
  }

  // ------------------------------------------------------------------ lexical forms

  static String doubleToString(double d) {
    if (Double.isNaN(d))
      return "NaN";
    if (Double.isInfinite(d))
      return d > 0 ? "INF" : "-INF";
    if (d == 0)
      return (1 / d < 0) ? "-0" : "0";
    return numberToString(BigDecimal.valueOf(d), Math.abs(d));
  }

  static String floatToString(float f) {
    if (Float.isNaN(f))
      return "NaN";
    if (Float.isInfinite(f))
      return f > 0 ? "INF" : "-INF";
    if (f == 0)
      return (1 / f < 0) ? "-0" : "0";
    return numberToString(new BigDecimal(Float.toString(f)), Math.abs(f));
  }

  /** Decimal notation for magnitudes in [1e-6, 1e6), otherwise mantissa "E" exponent. */
  private static String numberToString(BigDecimal bd, double abs) {
    bd = bd.stripTrailingZeros();
    if (abs >= 1e-6 && abs < 1e6)
      return decimalToString(bd);
    String digits = bd.unscaledValue().abs().toString();
    int exp = digits.length() - 1 - bd.scale();
    String mant = digits.substring(0, 1) + "." + (digits.length() > 1 ? digits.substring(1) : "0");
    return (bd.signum() < 0 ? "-" : "") + mant + "E" + exp;
  }

  static String decimalToString(BigDecimal d) {
    if (d.signum() == 0)
      return "0";
    return d.stripTrailingZeros().toPlainString();
  }

  private static String dateTimeToString(GregorianCalendar c, boolean hasTz) {
    StringBuffer sb = new StringBuffer(30);
    int y = c.get(Calendar.YEAR);
    if (c.get(Calendar.ERA) == GregorianCalendar.BC)
      sb.append('-');
    pad(sb, y, 4);
    sb.append('-');
    pad(sb, c.get(Calendar.MONTH) + 1, 2);
    sb.append('-');
    pad(sb, c.get(Calendar.DAY_OF_MONTH), 2);
    sb.append('T');
    pad(sb, c.get(Calendar.HOUR_OF_DAY), 2);
    sb.append(':');
    pad(sb, c.get(Calendar.MINUTE), 2);
    sb.append(':');
    pad(sb, c.get(Calendar.SECOND), 2);
    int ms = c.get(Calendar.MILLISECOND);
    if (ms != 0) {
      StringBuffer f = new StringBuffer();
      pad(f, ms, 3);
      String fs = f.toString();
      while (fs.endsWith("0"))
        fs = fs.substring(0, fs.length() - 1);
      sb.append('.').append(fs);
    }
    if (hasTz) {
      int off = c.getTimeZone().getOffset(c.getTimeInMillis()) / 60000;
      if (off == 0)
        sb.append('Z');
      else {
        sb.append(off < 0 ? '-' : '+');
        off = Math.abs(off);
        pad(sb, off / 60, 2);
        sb.append(':');
        pad(sb, off % 60, 2);
      }
    }
    return sb.toString();
  }

  private static void pad(StringBuffer sb, int v, int width) {
    String s = String.valueOf(v);
    for (int i = s.length(); i < width; i++)
      sb.append('0');
    sb.append(s);
  }

  // ------------------------------------------------------------------ arithmetic and comparison

  /** Changes the sign of a numeric value in place. */
  public void negate() {
    switch (type) {
      case FLOAT:
      case DOUBLE: dbl = -dbl; return;
      case DECIMAL:
      case INTEGER: dec = dec.negate(); return;
      default: throw typeError("a number");
    }
  }

  /**
   * Compares this value with o under the value-comparison code op (210 eq, 211 ne, 212 lt, 213 le,
   * 214 gt, 215 ge) and writes the boolean outcome into result. Strings compare by code point.
   * Values of types that do not compare raise FOTY0011.
   */
  public void compareValue(OXMLItem o, int op, OXMLItem result) {
    int c = compare(o, null, op == EQ || op == NE);
    boolean b;
    if (c == UNORDERED)
      b = (op == NE);
    else {
      switch (op) {
        case EQ: b = (c == 0); break;
        case NE: b = (c != 0); break;
        case LT: b = (c < 0); break;
        case LE: b = (c <= 0); break;
        case GT: b = (c > 0); break;
        case GE: b = (c >= 0); break;
        default: throw new XQException("FOTY0011", "unknown comparison " + op);
      }
    }
    result.setBoolean(OXMLSequenceType.TBOOLEAN, b);
  }

  /**
   * Orders this value against o: -1, 0 or 1, or -2 when the two are not ordered (a NaN). Strings
   * compare with collator (by code point when it is null). Values of types that do not compare
   * raise FOTY0011.
   */
  public int compareTo(OXMLItem o, Collator collator) {
    int c = compare(o, collator, false);
    return (c == UNORDERED) ? -2 : c;
  }

  private static final int UNORDERED = Integer.MIN_VALUE;

  private int compare(OXMLItem o, Collator collator, boolean eqOnly) {
    int a = valueClass(type), b = valueClass(o.type);
    if (a != b || a < 0)
      throw new XQException("FOTY0011", typeName() + " and " + o.typeName() + " do not compare");
    switch (a) {
      case STRING: {
        String s1 = getString(), s2 = o.getString();
        int c = (collator == null) ? OraCollator.compareCodepoints(s1, s2) : collator.compare(s1, s2);
        return Integer.signum(c);
      }
      case BOOLEAN:
        return (bool == o.bool) ? 0 : (bool ? 1 : -1);
      case DOUBLE:
        if ((type == DECIMAL || type == INTEGER) && (o.type == DECIMAL || o.type == INTEGER))
          return Integer.signum(dec.compareTo(o.dec));
        double d1 = getDouble(), d2 = o.getDouble();
        if (Double.isNaN(d1) || Double.isNaN(d2))
          return UNORDERED;
        return (d1 < d2) ? -1 : (d1 > d2 ? 1 : 0);
      case DATETIME: {
        long t1 = cal.getTimeInMillis(), t2 = o.cal.getTimeInMillis();
        return (t1 < t2) ? -1 : (t1 > t2 ? 1 : 0);
      }
      case QNAME:
        if (!eqOnly)
          throw new XQException("FOTY0011", "xs:QName values are not ordered");
        return (qname.getNamespaceURI().equals(o.qname.getNamespaceURI())
                && qname.getLocalPart().equals(o.qname.getLocalPart())) ? 0 : 1;
      default:
        throw new XQException("FOTY0011", typeName() + " values do not compare");
    }
  }

  /** The class of values a type compares with: STRING (also untyped and nodes), BOOLEAN, DOUBLE
   *  (all numbers), DATETIME, QNAME. */
  private static int valueClass(int t) {
    switch (t) {
      case STRING:
      case UNTYPED:
      case NODE: return STRING;
      case FLOAT:
      case DOUBLE:
      case DECIMAL:
      case INTEGER: return DOUBLE;
      default: return t;
    }
  }

  /**
   * Compares the node of this item with the node of o: 208 is (the same node), 222 precedes,
   * 223 follows, in document order (Xerces' order, in which the attributes of one element come
   * after it, before its children, in the order the element holds them); writes the boolean
   * outcome into result.
   */
  public void compareNodes(OXMLItem o, int op, OXMLItem result) {
    if (type != NODE || o.type != NODE)
      throw new XQException("FOTY0011", "node comparison of a value that is not a node");
    boolean b;
    if (op == IS)
      b = node.isSameNode(o.node);
    else if (node.isSameNode(o.node))
      b = false;
    else {
      short pos = node.compareDocumentPosition(o.node);
      if (op == PRECEDES)
        b = (pos & Node.DOCUMENT_POSITION_FOLLOWING) != 0;
      else if (op == FOLLOWS)
        b = (pos & Node.DOCUMENT_POSITION_PRECEDING) != 0;
      else
        throw new XQException("FOTY0011", "unknown node comparison " + op);
    }
    result.setBoolean(OXMLSequenceType.TBOOLEAN, b);
  }

  // ------------------------------------------------------------------ helpers

  private static int code(OXMLSequenceType t) {
    return (t == null) ? -1 : t.getPrimitiveType();
  }

  String typeName() {
    if (type == NODE)
      return "node()";
    if (type < 0)
      return "no value";
    return ((type == UNTYPED) ? "xdt:" : "xs:") + OXMLSequenceType.builtInName(type);
  }

  private XQException typeError(String target) {
    return new XQException("FOTY0011", typeName() + " cannot be cast to " + target);
  }

  private static XQException invalid(String s, int target) {
    return new XQException("FORG0001", "\"" + s + "\" is not a valid xs:"
                           + OXMLSequenceType.builtInName(target));
  }

  public String toString() {
    return getLexicalValue();
  }
}
