/*
 * Stand-in for the outside query function library: the common part of the built-in functions
 * (name, number of arguments, argument and return types) and the helpers they share for reading
 * arguments and making results. Results are made through the function context, so they are the
 * engine's own items and sequences, and every result item is a new item.
 */
package oracle.xml.xqxp.functions.builtIns;

import java.math.BigDecimal;
import java.util.ArrayList;

import oracle.xml.xqxp.XQException;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLFunctionContext;

abstract class BuiltInFunction extends OXMLFunction {

  // argument and result types the built-ins use
  static final OXMLSequenceType T_ITEM_STAR = OXMLSequenceType.ITEM_ZERO_OR_MORE;
  static final OXMLSequenceType T_ITEM_OPT = OXMLSequenceType.ITEM_ZERO_OR_ONE;
  static final OXMLSequenceType T_NODE_OPT = OXMLSequenceType.NODE_ZERO_OR_ONE;
  static final OXMLSequenceType T_ATOMIC_STAR =
      OXMLSequenceType.createAtomicType(OXMLSequenceType.ANY_ATOMIC, OXMLSequenceType.ZERO_OR_MORE);
  static final OXMLSequenceType T_ATOMIC_OPT =
      OXMLSequenceType.createAtomicType(OXMLSequenceType.ANY_ATOMIC, OXMLSequenceType.ZERO_OR_ONE);
  static final OXMLSequenceType T_ATOMIC_ONE =
      OXMLSequenceType.createAtomicType(OXMLSequenceType.ANY_ATOMIC, OXMLSequenceType.ONE);
  static final OXMLSequenceType T_NUMERIC_OPT = OXMLSequenceType.NUMERIC_ZERO_OR_ONE;
  static final OXMLSequenceType T_STRING = OXMLSequenceType.TSTRING;
  static final OXMLSequenceType T_STRING_OPT = OXMLSequenceType.TSTRING_ZERO_OR_ONE;
  static final OXMLSequenceType T_STRING_STAR =
      OXMLSequenceType.createAtomicType(OXMLItem.STRING, OXMLSequenceType.ZERO_OR_MORE);
  static final OXMLSequenceType T_BOOLEAN = OXMLSequenceType.TBOOLEAN;
  static final OXMLSequenceType T_INTEGER = OXMLSequenceType.TINTEGER;
  static final OXMLSequenceType T_INTEGER_STAR =
      OXMLSequenceType.createAtomicType(OXMLItem.INTEGER, OXMLSequenceType.ZERO_OR_MORE);
  static final OXMLSequenceType T_DOUBLE = OXMLSequenceType.TDOUBLE;
  static final OXMLSequenceType T_DATETIME = OXMLSequenceType.TDATETIME;

  private final String name;
  private final OXMLSequenceType[] argTypes;
  private final OXMLSequenceType returnType;

  BuiltInFunction(String name, OXMLSequenceType returnType, OXMLSequenceType[] argTypes) {
    this.name = name;
    this.returnType = returnType;
    this.argTypes = argTypes;
  }

  public String getName() {
    return name;
  }

  public int getNumberArgs() {
    return argTypes.length;
  }

  public OXMLSequenceType getArgType(int i) {
    return argTypes[i];
  }

  public OXMLSequenceType getReturnType() {
    return returnType;
  }

  // ------------------------------------------------------------------ reading arguments

  /** The remaining items of s (the item objects themselves: read, never change them). */
  static ArrayList items(OXMLSequence s) {
    ArrayList l = new ArrayList();
    if (s != null)
      while (s.next())
        l.add(s.getItem());
    return l;
  }

  /** New items holding the atomized values of s (these may be changed). */
  static ArrayList atomics(OXMLSequence s) {
    return items(s.atomize());
  }

  /** The only item of s, or null when s is empty; more than one item is a type error. */
  static OXMLItem optional(OXMLSequence s) {
    if (s == null || !s.next())
      return null;
    OXMLItem item = s.getItem();
    if (s.next())
      throw new XQException("FOTY0011", "a sequence of more than one item where at most one "
                            + "is allowed");
    return item;
  }

  /** The only item of s; none or more than one is a type error. */
  static OXMLItem single(OXMLSequence s) {
    OXMLItem item = optional(s);
    if (item == null)
      throw new XQException("FOTY0011", "an empty sequence where one item is required");
    return item;
  }

  /** The string of an xs:string? argument: "" for the empty sequence. */
  static String stringArg(OXMLSequence s) {
    OXMLItem item = optional(s);
    if (item == null)
      return "";
    return stringOf(item);
  }

  /** The value of a string argument item (string or untypedAtomic; a node gives its string value). */
  static String stringOf(OXMLItem item) {
    int t = item.getPrimitiveType();
    if (t != OXMLItem.STRING && t != OXMLItem.UNTYPED && t != OXMLItem.NODE)
      throw new XQException("FOTY0011", item.getLexicalValue() + " is not an xs:string");
    return item.getString();
  }

  /** The value of an xs:double argument (a number or untypedAtomic value). */
  static double doubleArg(OXMLSequence s) {
    OXMLItem item = single(s);
    int t = item.getPrimitiveType();
    if (!isNumeric(t) && t != OXMLItem.UNTYPED && t != OXMLItem.NODE)
      throw new XQException("FOTY0011", item.getLexicalValue() + " is not a number");
    return item.getDouble();
  }

  static boolean isNumeric(int t) {
    return t == OXMLItem.INTEGER || t == OXMLItem.DECIMAL || t == OXMLItem.FLOAT
        || t == OXMLItem.DOUBLE;
  }

  /** The context item, raising XP0002 when there is none. */
  static OXMLItem contextItem(OXMLFunctionContext ctx) {
    OXMLItem item = ctx.getContextItem();
    if (item == null || item.getPrimitiveType() < 0)
      throw new XQException("XP0002");
    return item;
  }

  // ------------------------------------------------------------------ making results

  static OXMLSequence empty(OXMLFunctionContext ctx) {
    return ctx.createSequence();
  }

  /** A sequence of a new item that is a copy of item. */
  static OXMLSequence copyOf(OXMLFunctionContext ctx, OXMLItem item) {
    OXMLItem r = ctx.createItem();
    r.copyItem(item);
    return ctx.createSequence(r);
  }

  /** A sequence of new items that are copies of the items of l. */
  static OXMLSequence copiesOf(OXMLFunctionContext ctx, ArrayList l) {
    OXMLSequence s = ctx.createSequence();
    for (int i = 0; i < l.size(); i++) {
      OXMLItem r = ctx.createItem();
      r.copyItem((OXMLItem) l.get(i));
      s.appendItem(r);
    }
    return s;
  }

  static OXMLSequence string(OXMLFunctionContext ctx, String v) {
    OXMLItem r = ctx.createItem();
    r.setString(OXMLSequenceType.TSTRING, v);
    return ctx.createSequence(r);
  }

  static OXMLSequence bool(OXMLFunctionContext ctx, boolean v) {
    OXMLItem r = ctx.createItem();
    r.setBoolean(OXMLSequenceType.TBOOLEAN, v);
    return ctx.createSequence(r);
  }

  static OXMLSequence integer(OXMLFunctionContext ctx, long v) {
    OXMLItem r = ctx.createItem();
    r.setDecimal(OXMLSequenceType.TINTEGER, BigDecimal.valueOf(v));
    return ctx.createSequence(r);
  }

  static OXMLSequence dbl(OXMLFunctionContext ctx, double v) {
    OXMLItem r = ctx.createItem();
    r.setDouble(OXMLSequenceType.TDOUBLE, v);
    return ctx.createSequence(r);
  }
}
