/*
 * Stand-in for the outside query function library: the library of the built-in functions of the
 * fn namespace (http://www.w3.org/2005/04/xpath-functions): root, data, string, name, local-name,
 * boolean, not, true, false, empty, exists, count, sum, avg, min, max, distinct-values, position,
 * last, concat, contains, starts-with, ends-with, substring, substring-before, substring-after,
 * string-length, upper-case, lower-case, normalize-space, string-join, index-of, number, round,
 * floor, ceiling, abs, reverse, subsequence and current-dateTime, each with the numbers of
 * arguments the function library defines for it (FNFunction computes them).
 */
package oracle.xml.xqxp.functions.builtIns;

import java.util.HashMap;

import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLFunctionLibrary;

import static oracle.xml.xqxp.functions.builtIns.BuiltInFunction.*;

public class FNLibrary extends OXMLFunctionLibrary {

  public static final String FN_NS = "http://www.w3.org/2005/04/xpath-functions";

  /** "name#arity" -> FNFunction */
  private final HashMap functions = new HashMap();

  /**
   * Only the names registered below resolve, so getFunction gives null for other fn functions of
   * the language, such as fn:translate or fn:matches. The full fn function library defines those
   * functions.
   */
  public FNLibrary() {
    OXMLSequenceType[] none = {};
    OXMLSequenceType[] item = { T_ITEM_OPT };
    OXMLSequenceType[] items = { T_ITEM_STAR };
    OXMLSequenceType[] node = { T_NODE_OPT };
    OXMLSequenceType[] atomics = { T_ATOMIC_STAR };
    OXMLSequenceType[] atomicsColl = { T_ATOMIC_STAR, T_STRING };
    OXMLSequenceType[] str = { T_STRING_OPT };
    OXMLSequenceType[] str2 = { T_STRING_OPT, T_STRING_OPT };
    OXMLSequenceType[] str2Coll = { T_STRING_OPT, T_STRING_OPT, T_STRING };
    OXMLSequenceType[] num = { T_NUMERIC_OPT };
    add("root", FNFunction.ROOT, T_NODE_OPT, none, node);
    add("data", FNFunction.DATA, T_ATOMIC_STAR, items);
    add("string", FNFunction.STRING, T_STRING, none, item);
    add("name", FNFunction.NAME, T_STRING, none, node);
    add("local-name", FNFunction.LOCAL_NAME, T_STRING, none, node);
    add("boolean", FNFunction.BOOLEAN, T_BOOLEAN, items);
    add("not", FNFunction.NOT, T_BOOLEAN, items);
    add("true", FNFunction.TRUE, T_BOOLEAN, none);
    add("false", FNFunction.FALSE, T_BOOLEAN, none);
    add("empty", FNFunction.EMPTY, T_BOOLEAN, items);
    add("exists", FNFunction.EXISTS, T_BOOLEAN, items);
    add("count", FNFunction.COUNT, T_INTEGER, items);
    add("sum", FNFunction.SUM, T_ATOMIC_OPT, atomics,
        new OXMLSequenceType[] { T_ATOMIC_STAR, T_ATOMIC_OPT });
    add("avg", FNFunction.AVG, T_ATOMIC_OPT, atomics);
    add("min", FNFunction.MIN, T_ATOMIC_OPT, atomics, atomicsColl);
    add("max", FNFunction.MAX, T_ATOMIC_OPT, atomics, atomicsColl);
    add("distinct-values", FNFunction.DISTINCT_VALUES, T_ATOMIC_STAR, atomics, atomicsColl);
    add("position", FNFunction.POSITION, T_INTEGER, none);
    add("last", FNFunction.LAST, T_INTEGER, none);
    add("contains", FNFunction.CONTAINS, T_BOOLEAN, str2, str2Coll);
    add("starts-with", FNFunction.STARTS_WITH, T_BOOLEAN, str2, str2Coll);
    add("ends-with", FNFunction.ENDS_WITH, T_BOOLEAN, str2, str2Coll);
    add("substring-before", FNFunction.SUBSTRING_BEFORE, T_STRING, str2, str2Coll);
    add("substring-after", FNFunction.SUBSTRING_AFTER, T_STRING, str2, str2Coll);
    add("substring", FNFunction.SUBSTRING, T_STRING,
        new OXMLSequenceType[] { T_STRING_OPT, T_DOUBLE },
        new OXMLSequenceType[] { T_STRING_OPT, T_DOUBLE, T_DOUBLE });
    add("string-length", FNFunction.STRING_LENGTH, T_INTEGER, none, str);
    add("upper-case", FNFunction.UPPER_CASE, T_STRING, str);
    add("lower-case", FNFunction.LOWER_CASE, T_STRING, str);
    add("normalize-space", FNFunction.NORMALIZE_SPACE, T_STRING, none, str);
    add("string-join", FNFunction.STRING_JOIN, T_STRING,
        new OXMLSequenceType[] { T_STRING_STAR, T_STRING });
    add("index-of", FNFunction.INDEX_OF, T_INTEGER_STAR,
        new OXMLSequenceType[] { T_ATOMIC_STAR, T_ATOMIC_ONE },
        new OXMLSequenceType[] { T_ATOMIC_STAR, T_ATOMIC_ONE, T_STRING });
    add("number", FNFunction.NUMBER, T_DOUBLE, none, new OXMLSequenceType[] { T_ATOMIC_OPT });
    add("round", FNFunction.ROUND, T_NUMERIC_OPT, num);
    add("floor", FNFunction.FLOOR, T_NUMERIC_OPT, num);
    add("ceiling", FNFunction.CEILING, T_NUMERIC_OPT, num);
    add("abs", FNFunction.ABS, T_NUMERIC_OPT, num);
    add("reverse", FNFunction.REVERSE, T_ITEM_STAR, items);
    add("subsequence", FNFunction.SUBSEQUENCE, T_ITEM_STAR,
        new OXMLSequenceType[] { T_ITEM_STAR, T_DOUBLE },
        new OXMLSequenceType[] { T_ITEM_STAR, T_DOUBLE, T_DOUBLE });
    add("current-dateTime", FNFunction.CURRENT_DATETIME, T_DATETIME, none);
  }

  private void add(String name, int op, OXMLSequenceType ret, OXMLSequenceType[] args) {
    functions.put(name + "#" + args.length, new FNFunction(name, op, ret, args));
  }

  private void add(String name, int op, OXMLSequenceType ret, OXMLSequenceType[] args1,
                   OXMLSequenceType[] args2) {
    add(name, op, ret, args1);
    add(name, op, ret, args2);
  }

  /** The function name of arity arguments, or null; concat takes any number from two up. */
  public synchronized OXMLFunction getFunction(String name, int arity) {
    OXMLFunction f = (OXMLFunction) functions.get(name + "#" + arity);
    if (f == null && name.equals("concat") && arity >= 2) {
      OXMLSequenceType[] args = new OXMLSequenceType[arity];
      for (int i = 0; i < arity; i++)
        args[i] = T_ATOMIC_OPT;
      f = new FNFunction(name, FNFunction.CONCAT, T_STRING, args);
      functions.put(name + "#" + arity, f);
    }
    return f;
  }
}
