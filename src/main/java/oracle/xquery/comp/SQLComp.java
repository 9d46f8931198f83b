package oracle.xquery.comp;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.xquery.XQException;

import org.xml.sax.Attributes;

/**
 * Turns the SQL-as-XML events that the exec classes' toSql methods send through XQXGen into SQL
 * text (the database's SQL/XML dialect), for XQCompiler.printSQL. No document events are needed:
 * each element is rendered when it closes, from the texts of its children, and closing an
 * outermost element completes one statement. display prints the statements, one a line.
 */
public class SQLComp extends org.xml.sax.helpers.DefaultHandler {

  /** An open element: its name, attributes, rendered children (with their names) and text. */
  private static class Frame {
    String name;
    String infix;
    String nameAttr;
    String datatype;
    String selectStar;
    String selectQuantifier;
    String orderSpec;
    String all;
    List parts = new ArrayList();
    List kinds = new ArrayList();
    StringBuffer text = new StringBuffer();

    String part(String kind) {
      int i = kinds.indexOf(kind);
      return (i < 0) ? null : (String) parts.get(i);
    }

    /** The children that are not of the given kind, in order. */
    List partsBut(String kind) {
      List l = new ArrayList();
      for (int i = 0; i < parts.size(); i++)
        if (!kind.equals(kinds.get(i)))
          l.add(parts.get(i));
      return l;
    }
  }

  private Stack stack = new Stack();
  private List statements = new ArrayList();

  public SQLComp() {
  }

  public void startElement(String uri, String localName, String qName, Attributes atts) {
    Frame f = new Frame();
    f.name = (localName == null || localName.length() == 0) ? qName : localName;
    if (atts != null) {
      f.infix = atts.getValue("infix");
      f.nameAttr = atts.getValue("name");
      f.datatype = atts.getValue("datatype");
      f.selectStar = atts.getValue("selectStar");
      f.selectQuantifier = atts.getValue("selectQuantifier");
      f.orderSpec = atts.getValue("orderSpec");
      f.all = atts.getValue("all");
    }
    stack.push(f);
  }

  public void characters(char[] ch, int start, int length) {
    if (!stack.isEmpty())
      ((Frame) stack.peek()).text.append(ch, start, length);
  }

  public void endElement(String uri, String localName, String qName) {
    Frame f = (Frame) stack.pop();
    String sql = render(f);
    if (stack.isEmpty()) {
      statements.add(sql);
    } else {
      Frame parent = (Frame) stack.peek();
      parent.parts.add(sql);
      parent.kinds.add(f.name);
    }
  }

  public void display(PrintStream ps) {
    for (int i = 0; i < statements.size(); i++)
      ps.println((String) statements.get(i));
    ps.flush();
  }

  private String render(Frame f) {
    String n = f.name;
    if (n.equals("simpleQuery")) {
      String where = f.part("where");
      return "SELECT " + f.part("selectList") + " FROM " + f.part("fromList")
          + ((where == null) ? "" : " WHERE " + where);
    }
    if (n.equals("query"))
      return f.part("simpleQuery") + " ORDER BY " + f.part("orderByList");
    if (n.equals("selectList")) {
      if ("true".equals(f.selectStar))
        return "*";
      return ("distinct".equals(f.selectQuantifier) ? "DISTINCT " : "") + join(f.parts, ", ");
    }
    if (n.equals("selectItem")) {
      List expr = f.partsBut("alias");
      // FunctionCall.toSql sends nothing, so a call has no SQL form here.
      if (expr.isEmpty())
        throw new XQException("toSql not implemented: a select item without an SQL expression");
      String alias = f.part("alias");
      return join(expr, ", ") + ((alias == null) ? "" : " AS " + alias);
    }
    if (n.equals("fromItem")) {
      String alias = f.part("alias");
      return join(f.partsBut("alias"), " ") + ((alias == null) ? "" : " " + alias);
    }
    if (n.equals("alias"))
      return quote(f.text.toString());
    if (n.equals("fromList") || n.equals("orderByList"))
      return join(f.parts, ", ");
    if (n.equals("tableName") || n.equals("castType"))
      return join(f.parts, ".");
    if (n.equals("simpleIdentifier"))
      return f.text.toString();
    if (n.equals("variable"))
      return quote(join(f.parts, ""));
    if (n.equals("fromSubquery") || n.equals("scalarSubquery"))
      return "(" + join(f.parts, " ") + ")";
    if (n.equals("lateralSubquery"))
      return "LATERAL (" + join(f.parts, " ") + ")";
    if (n.equals("existsSubquery"))
      return "EXISTS (" + join(f.parts, " ") + ")";
    if (n.equals("multisetSubquery"))
      return "MULTISET(" + join(f.parts, " ") + ")";
    if (n.equals("tableExpr"))
      return "TABLE(" + join(f.parts, " ") + ")";
    if (n.equals("cast"))
      return "CAST(" + join(f.partsBut("castType"), " ") + " AS " + f.part("castType") + ")";
    if (n.equals("where") || n.equals("when") || n.equals("then") || n.equals("else"))
      return join(f.parts, " ");
    if (n.equals("orderByItem"))
      return join(f.parts, " ") + ("descending".equals(f.orderSpec) ? " DESC" : "");
    if (n.equals("case")) {
      StringBuffer sb = new StringBuffer("CASE");
      for (int i = 0; i < f.parts.size(); i++)
        sb.append(" ").append(((String) f.kinds.get(i)).toUpperCase()).append(" ").append(f.parts.get(i));
      return sb.append(" END").toString();
    }
    if (n.equals("setOperation")) {
      String op = f.nameAttr.toUpperCase() + ("true".equals(f.all) ? " ALL" : "");
      return "(" + join(f.parts, ") " + op + " (") + ")";
    }
    if (n.equals("constant")) {
      String s = f.text.toString();
      if ("number".equals(f.datatype))
        return s;
      return "'" + s.replace("'", "''") + "'";
    }
    if (n.equals("bindexpr"))
      return ":" + f.nameAttr.replaceAll("[^A-Za-z0-9_]", "_");
    if (n.equals("function"))
      return function(f);
    throw new XQException("unknown SQL element: " + n);
  }

  /**
   * A function call name(a, b), or with infix="true" an operator between its arguments, mapped to
   * SQL where the query language spells it otherwise. The path concatenation || of no parts is the
   * empty string. A missing argument or operand means that a part has no SQL form, as
   * Expr.toSql reports for the others.
   */
  private String function(Frame f) {
    String name = f.nameAttr;
    if (!"true".equals(f.infix)) {
      for (int i = 0; i < ARITY.length; i++)
        if (ARITY[i][0].equals(name) && Integer.parseInt(ARITY[i][1]) != f.parts.size())
          throw new XQException("toSql not implemented: an argument of " + name
              + " has no SQL form");
      return name + "(" + join(f.parts, ", ") + ")";
    }
    if (name.equals("||"))
      return f.parts.isEmpty() ? "''" : "(" + join(f.parts, " || ") + ")";
    // The operators have two operands; fewer means one of them sent nothing (a function call).
    if (f.parts.size() < 2)
      throw new XQException("toSql not implemented: an operand of " + name + " has no SQL form");
    if (name.equals("mod"))
      return "MOD(" + join(f.parts, ", ") + ")";
    if (name.equals("idiv"))
      return "TRUNC(" + join(f.parts, " / ") + ")";
    String op = sqlOperator(name);
    return "(" + join(f.parts, " " + op + " ") + ")";
  }

  /**
   * The number of arguments of the functions the exec classes emit with a fixed number of them;
   * a function call among the arguments sends nothing (FunctionCall.toSql), which shows here.
   */
  private static final String[][] ARITY = {
    {"ExtractValue", "2"}, {"sys.xmltype.getclobval", "1"}, {"XMLSequence", "1"}, {"xmlagg", "1"},
    {"xmlconcat", "1"}, {"XMLRelop", "2"}, {"sys.xmltype.extract", "2"}, {"document", "0"},
    {"not", "1"}
  };

  private static String sqlOperator(String name) {
    String[][] map = {
      {"eq", "="}, {"ne", "<>"}, {"!=", "<>"}, {"lt", "<"}, {"le", "<="}, {"gt", ">"},
      {"ge", ">="}, {"div", "/"}, {"and", "AND"}, {"or", "OR"}, {"union", "UNION"},
      {"intersect", "INTERSECT"}, {"except", "EXCEPT"}
    };
    for (int i = 0; i < map.length; i++)
      if (map[i][0].equalsIgnoreCase(name))
        return map[i][1];
    return name;
  }

  /** A quoted identifier, with " doubled. */
  private static String quote(String s) {
    return "\"" + s.replace("\"", "\"\"") + "\"";
  }

  private static String join(List l, String sep) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < l.size(); i++) {
      if (i > 0)
        sb.append(sep);
      sb.append(l.get(i));
    }
    return sb.toString();
  }
}
