/*
 * Stand-in for the outside query function library: the built-in functions of the fn namespace
 * (see FNLibrary for the list), computed under the query language's function rules. String
 * functions count and compare by Unicode code point (the one collation known); errors carry the
 * standard codes (FOTY0011 type error, FORG0006 invalid argument type, FOCH0002 unknown
 * collation, XP0002 no context item).
 */
package oracle.xml.xqxp.functions.builtIns;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.XQException;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunctionContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Node;

class FNFunction extends BuiltInFunction {

  static final int ROOT = 1, DATA = 2, STRING = 3, NAME = 4, LOCAL_NAME = 5, BOOLEAN = 6,
      NOT = 7, TRUE = 8, FALSE = 9, EMPTY = 10, EXISTS = 11, COUNT = 12, SUM = 13, AVG = 14,
      MIN = 15, MAX = 16, DISTINCT_VALUES = 17, POSITION = 18, LAST = 19, CONCAT = 20,
      CONTAINS = 21, STARTS_WITH = 22, ENDS_WITH = 23, SUBSTRING = 24, SUBSTRING_BEFORE = 25,
      SUBSTRING_AFTER = 26, STRING_LENGTH = 27, UPPER_CASE = 28, LOWER_CASE = 29,
      NORMALIZE_SPACE = 30, STRING_JOIN = 31, INDEX_OF = 32, NUMBER = 33, ROUND = 34, FLOOR = 35,
      CEILING = 36, ABS = 37, REVERSE = 38, SUBSEQUENCE = 39, CURRENT_DATETIME = 40;

  private final int op;

  FNFunction(String name, int op, OXMLSequenceType ret, OXMLSequenceType[] args) {
    super(name, ret, args);
    this.op = op;
  }

  public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] a) {
    int n = getNumberArgs();
    switch (op) {
      case ROOT: {
        OXMLItem it = (n == 0) ? contextItem(ctx) : optional(a[0]);
        if (it == null)
          return empty(ctx);
        if (!FNUtil.isNode(it))
          throw new XQException("FOTY0011", "fn:root of a value that is not a node");
        OXMLItem r = ctx.createItem();
        r.setNode(root(it.getNode()));
        return ctx.createSequence(r);
      }
      case DATA:
        return a[0].atomize();
      case STRING: {
        OXMLItem it = (n == 0) ? contextItem(ctx) : optional(a[0]);
        return string(ctx, (it == null) ? "" : it.getString());
      }
      case NAME:
      case LOCAL_NAME: {
        OXMLItem it = (n == 0) ? contextItem(ctx) : optional(a[0]);
        if (it == null)
          return string(ctx, "");
        if (!FNUtil.isNode(it))
          throw new XQException("FOTY0011", "fn:" + getName() + " of a value that is not a node");
        return string(ctx, nodeName(it.getNode(), op == LOCAL_NAME));
      }
      case BOOLEAN:
        return bool(ctx, a[0].getEffectiveBooleanValue());
      case NOT:
        return bool(ctx, !a[0].getEffectiveBooleanValue());
      case TRUE:
        return bool(ctx, true);
      case FALSE:
        return bool(ctx, false);
      case EMPTY:
        return bool(ctx, !a[0].next());
      case EXISTS:
        return bool(ctx, a[0].next());
      case COUNT: {
        int c = 0;
        while (a[0].next())
          c++;
        return integer(ctx, c);
      }
      case SUM:
      case AVG:
        return sumOrAvg(ctx, atomics(a[0]), (n == 2) ? a[1] : null);
      case MIN:
      case MAX:
        return minOrMax(ctx, atomics(a[0]), collator(ctx, a, 1));
      case DISTINCT_VALUES:
        return distinctValues(ctx, atomics(a[0]), collator(ctx, a, 1));
      case POSITION:
        return integer(ctx, ctx.getContextPosition());
      case LAST:
        return integer(ctx, ctx.getContextSize());
      case CONCAT: {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < n; i++) {
          OXMLItem it = optional(a[i]);
          if (it != null)
            sb.append(it.getString());
        }
        return string(ctx, sb.toString());
      }
      case CONTAINS:
      case STARTS_WITH:
      case ENDS_WITH:
      case SUBSTRING_BEFORE:
      case SUBSTRING_AFTER:
        return stringMatch(ctx, stringArg(a[0]), stringArg(a[1]), collator(ctx, a, 2));
      case SUBSTRING: {
        String s = stringArg(a[0]);
        double start = round(doubleArg(a[1]));
        double len = (n == 3) ? round(doubleArg(a[2])) : Double.POSITIVE_INFINITY;
        StringBuffer sb = new StringBuffer();
        int p = 1;
        for (int i = 0; i < s.length(); p++) {
          int c = s.codePointAt(i);
          if (p >= start && p < start + len)
            sb.appendCodePoint(c);
          i += Character.charCount(c);
        }
        return string(ctx, sb.toString());
      }
      case STRING_LENGTH: {
        String s = (n == 0) ? contextItem(ctx).getString() : stringArg(a[0]);
        return integer(ctx, s.codePointCount(0, s.length()));
      }
      case UPPER_CASE:
        return string(ctx, stringArg(a[0]).toUpperCase(Locale.ROOT));
      case LOWER_CASE:
        return string(ctx, stringArg(a[0]).toLowerCase(Locale.ROOT));
      case NORMALIZE_SPACE: {
        String s = (n == 0) ? contextItem(ctx).getString() : stringArg(a[0]);
        return string(ctx, normalizeSpace(s));
      }
      case STRING_JOIN: {
        ArrayList l = items(a[0]);
        String sep = stringOf(single(a[1]));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < l.size(); i++) {
          if (i > 0)
            sb.append(sep);
          sb.append(stringOf((OXMLItem) l.get(i)));
        }
        return string(ctx, sb.toString());
      }
      case INDEX_OF: {
        ArrayList l = atomics(a[0]);
        OXMLItem search = single(a[1].atomize());
        Collator coll = collator(ctx, a, 2);
        OXMLSequence res = ctx.createSequence();
        for (int i = 0; i < l.size(); i++) {
          if (equalValues((OXMLItem) l.get(i), search, coll, false)) {
            OXMLItem r = ctx.createItem();
            r.setInt(OXMLSequenceType.TINTEGER, i + 1);
            res.appendItem(r);
          }
        }
        return res;
      }
      case NUMBER: {
        OXMLItem it = (n == 0) ? contextItem(ctx) : optional(a[0]);
        return dbl(ctx, number(ctx, it));
      }
      case ROUND:
      case FLOOR:
      case CEILING:
      case ABS:
        return rounding(ctx, optional(a[0]));
      case REVERSE: {
        ArrayList l = items(a[0]);
        ArrayList r = new ArrayList(l.size());
        for (int i = l.size() - 1; i >= 0; i--)
          r.add(l.get(i));
        return copiesOf(ctx, r);
      }
      case SUBSEQUENCE: {
        ArrayList l = items(a[0]);
        double start = round(doubleArg(a[1]));
        double len = (n == 3) ? round(doubleArg(a[2])) : Double.POSITIVE_INFINITY;
        ArrayList r = new ArrayList();
        for (int p = 1; p <= l.size(); p++)
          if (p >= start && p < start + len)
            r.add(l.get(p - 1));
        return copiesOf(ctx, r);
      }
      case CURRENT_DATETIME: {
        OXMLItem r = ctx.createItem();
        r.setCalendar(OXMLSequenceType.TDATETIME, ctx.getDateTime(), true);
        return ctx.createSequence(r);
      }
      default:
        throw new XQException("FOER0000", "fn:" + getName() + " is not implemented");
    }
  }

  // ------------------------------------------------------------------ nodes

  /** The root of the tree n belongs to (an attribute's tree is its element's). */
  private static XMLNode root(XMLNode n) {
    Node r = n;
    while (true) {
      Node p = (r.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr) r).getOwnerElement()
                                                       : r.getParentNode();
      if (p == null)
        return (XMLNode) r;
      r = p;
    }
  }

  /** The name of an element, attribute or processing instruction ("" for other nodes). */
  private static String nodeName(Node n, boolean local) {
    switch (n.getNodeType()) {
      case Node.ELEMENT_NODE:
      case Node.ATTRIBUTE_NODE:
        if (local && n.getLocalName() != null)
          return n.getLocalName();
        String name = n.getNodeName();
        return local ? name.substring(name.indexOf(':') + 1) : name;
      case Node.PROCESSING_INSTRUCTION_NODE:
        return n.getNodeName();
      default:
        return "";
    }
  }

  // ------------------------------------------------------------------ strings

  /** The collator of argument i (a collation URI) when given, else of the default collation. */
  private static Collator collator(OXMLFunctionContext ctx, OXMLSequence[] a, int i) {
    String uri = (a != null && a.length > i) ? stringOf(single(a[i])) : ctx.getDefaultCollation();
    return FNUtil.getCollator(uri, null);
  }

  private OXMLSequence stringMatch(OXMLFunctionContext ctx, String s, String t, Collator coll) {
    // only the codepoint collation is known: a match is a match of the code points
    int i;
    switch (op) {
      case CONTAINS:
        return bool(ctx, s.indexOf(t) >= 0);
      case STARTS_WITH:
        return bool(ctx, s.startsWith(t));
      case ENDS_WITH:
        return bool(ctx, s.endsWith(t));
      case SUBSTRING_BEFORE:
        i = s.indexOf(t);
        return string(ctx, (i < 0) ? "" : s.substring(0, i));
      default:
        i = s.indexOf(t);
        return string(ctx, (i < 0) ? "" : s.substring(i + t.length()));
    }
  }

  private static String normalizeSpace(String s) {
    StringBuffer sb = new StringBuffer(s.length());
    boolean space = false;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
        space = sb.length() > 0;
      else {
        if (space)
          sb.append(' ');
        space = false;
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // ------------------------------------------------------------------ numbers

  /** fn:round of a double: the nearest whole number, halves rounded up. */
  private static double round(double d) {
    if (Double.isNaN(d) || Double.isInfinite(d) || d == 0 || Math.abs(d) >= 4.503599627370496E15)
      return d;
    double r = Math.floor(d + 0.5);
    return (r == 0 && d < 0) ? -0.0 : r;
  }

  /** fn:number: the value as an xs:double, NaN when it has none. */
  private static double number(OXMLFunctionContext ctx, OXMLItem it) {
    if (it == null)
      return Double.NaN;
    OXMLItem v = ctx.createItem();
    v.copyItem(it);
    try {
      v.convert(OXMLSequenceType.TDOUBLE);
      return v.getDouble();
    } catch (XQException e) {
      return Double.NaN;
    }
  }

  private OXMLSequence rounding(OXMLFunctionContext ctx, OXMLItem it) {
    if (it == null)
      return empty(ctx);
    OXMLItem r = ctx.createItem();
    r.copyItem(it);
    if (r.getPrimitiveType() == OXMLItem.UNTYPED || r.getPrimitiveType() == OXMLItem.NODE)
      r.convert(OXMLSequenceType.TDOUBLE);
    int t = r.getPrimitiveType();
    switch (t) {
      case OXMLItem.INTEGER:
        if (op == ABS)
          r.setDecimal(OXMLSequenceType.TINTEGER, r.getDecimal().abs());
        break;
      case OXMLItem.DECIMAL: {
        BigDecimal d = r.getDecimal();
        switch (op) {
          case ROUND: d = d.add(new BigDecimal("0.5")).setScale(0, RoundingMode.FLOOR); break;
          case FLOOR: d = d.setScale(0, RoundingMode.FLOOR); break;
          case CEILING: d = d.setScale(0, RoundingMode.CEILING); break;
          default: d = d.abs(); break;
        }
        r.setDecimal(OXMLSequenceType.TDECIMAL, d);
        break;
      }
      case OXMLItem.FLOAT:
      case OXMLItem.DOUBLE: {
        double d = r.getDouble();
        switch (op) {
          case ROUND: d = round(d); break;
          case FLOOR: d = Math.floor(d); break;
          case CEILING: d = Math.ceil(d); break;
          default: d = Math.abs(d); break;
        }
        r.setDouble((t == OXMLItem.FLOAT) ? OXMLSequenceType.TFLOAT : OXMLSequenceType.TDOUBLE, d);
        break;
      }
      default:
        throw new XQException("FOTY0011", "fn:" + getName() + " of a value that is not a number");
    }
    return ctx.createSequence(r);
  }

  /** The numeric type two numeric types promote to (integer, decimal, float, double). */
  private static int promote(int t1, int t2) {
    if (t1 == OXMLItem.DOUBLE || t2 == OXMLItem.DOUBLE)
      return OXMLItem.DOUBLE;
    if (t1 == OXMLItem.FLOAT || t2 == OXMLItem.FLOAT)
      return OXMLItem.FLOAT;
    if (t1 == OXMLItem.DECIMAL || t2 == OXMLItem.DECIMAL)
      return OXMLItem.DECIMAL;
    return OXMLItem.INTEGER;
  }

  /** untypedAtomic values become xs:double; every value must then be a number (FORG0006). */
  private static int numericType(ArrayList l) {
    int t = OXMLItem.INTEGER;
    for (int i = 0; i < l.size(); i++) {
      OXMLItem it = (OXMLItem) l.get(i);
      if (it.getPrimitiveType() == OXMLItem.UNTYPED)
        it.convert(OXMLSequenceType.TDOUBLE);
      if (!isNumeric(it.getPrimitiveType()))
        throw new XQException("FORG0006", it.getLexicalValue() + " is not a number");
      t = promote(t, it.getPrimitiveType());
    }
    return t;
  }

  /**
   * Only numeric values are added here, because numericType raises FORG0006 for a duration. The
   * fn:sum and fn:avg functions of the query language also total xs:yearMonthDuration and
   * xs:dayTimeDuration values.
   */
  private OXMLSequence sumOrAvg(OXMLFunctionContext ctx, ArrayList l, OXMLSequence zero) {
    if (l.size() == 0) {
      if (op == AVG)
        return empty(ctx);
      if (zero == null)
        return integer(ctx, 0);
      OXMLItem z = optional(zero);
      return (z == null) ? empty(ctx) : copyOf(ctx, z);
    }
    int t = numericType(l);
    OXMLItem r = ctx.createItem();
    if (t == OXMLItem.INTEGER || t == OXMLItem.DECIMAL) {
      BigDecimal s = BigDecimal.ZERO;
      for (int i = 0; i < l.size(); i++)
        s = s.add(((OXMLItem) l.get(i)).getDecimal());
      if (op == AVG) {
        s = s.divide(BigDecimal.valueOf(l.size()), MathContext.DECIMAL128);
        t = OXMLItem.DECIMAL;
      }
      r.setDecimal((t == OXMLItem.INTEGER) ? OXMLSequenceType.TINTEGER : OXMLSequenceType.TDECIMAL, s);
    } else {
      double s = 0;
      for (int i = 0; i < l.size(); i++)
        s += ((OXMLItem) l.get(i)).getDouble();
      if (op == AVG)
        s = s / l.size();
      r.setDouble((t == OXMLItem.FLOAT) ? OXMLSequenceType.TFLOAT : OXMLSequenceType.TDOUBLE, s);
    }
    return ctx.createSequence(r);
  }

  private OXMLSequence minOrMax(OXMLFunctionContext ctx, ArrayList l, Collator coll) {
    if (l.size() == 0)
      return empty(ctx);
    boolean numeric = false;
    int t = OXMLItem.INTEGER;
    for (int i = 0; i < l.size(); i++) {
      OXMLItem it = (OXMLItem) l.get(i);
      if (it.getPrimitiveType() == OXMLItem.UNTYPED)
        it.convert(OXMLSequenceType.TDOUBLE);
      if (isNumeric(it.getPrimitiveType())) {
        numeric = true;
        t = promote(t, it.getPrimitiveType());
      }
    }
    OXMLItem best = (OXMLItem) l.get(0);
    for (int i = 0; i < l.size(); i++) {
      OXMLItem it = (OXMLItem) l.get(i);
      int c;
      try {
        c = it.compareTo(best, coll);
      } catch (XQException e) {
        throw new XQException("FORG0006", "fn:" + getName() + " of values that do not compare");
      }
      if (c == -2) {           // NaN: the result is NaN
        best = Double.isNaN(it.getDouble()) ? it : best;
        break;
      }
      if ((op == MIN) ? c < 0 : c > 0)
        best = it;
    }
    OXMLItem r = ctx.createItem();
    r.copyItem(best);
    if (numeric && r.getPrimitiveType() != t)
      r.convert(OXMLSequenceType.createAtomicType(t, OXMLSequenceType.ONE));
    return ctx.createSequence(r);
  }

  private OXMLSequence distinctValues(OXMLFunctionContext ctx, ArrayList l, Collator coll) {
    ArrayList r = new ArrayList();
    for (int i = 0; i < l.size(); i++) {
      OXMLItem it = (OXMLItem) l.get(i);
      boolean seen = false;
      for (int j = 0; j < r.size() && !seen; j++)
        seen = equalValues(it, (OXMLItem) r.get(j), coll, true);
      if (!seen)
        r.add(it);
    }
    return copiesOf(ctx, r);
  }

  /**
   * The two values are equal (eq, strings and untypedAtomic compared as strings with coll);
   * values that do not compare are not equal; NaN equals NaN when nanEqual.
   */
  private static boolean equalValues(OXMLItem a, OXMLItem b, Collator coll, boolean nanEqual) {
    try {
      int c = a.compareTo(b, coll);
      if (c == -2)
        return nanEqual && Double.isNaN(a.getDouble()) && Double.isNaN(b.getDouble());
      return c == 0;
    } catch (XQException e) {
      return false;
    }
  }
}
