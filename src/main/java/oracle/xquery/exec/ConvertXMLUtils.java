package oracle.xquery.exec;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

import org.w3c.dom.Node;

/**
 * The plan as XML: writes the common parts of the plan nodes' toXML and restores nodes from it.
 * A plan node is an element whose tag names its class in this package (the tags GenComp,
 * OrderComp, Sort and ExtrnlDS name GeneralComparison, OrderComparison, SortNS and
 * ExternalDataSrc); the other elements (FILTER, OUT_VAR, KEY, ...) tag parts of their parent.
 * A restored node is made empty, then filled by its own fromXML (a use) or DefinitionFromXML (a
 * definition), which read the rest through the methods here.
 */
public class ConvertXMLUtils {
  private static final String PKG = "oracle.xquery.exec.";
  private static final HashMap TAG_CLASSES = new HashMap();

  static {
    TAG_CLASSES.put("GenComp", "GeneralComparison");
    TAG_CLASSES.put("OrderComp", "OrderComparison");
    TAG_CLASSES.put("Sort", "SortNS");
    TAG_CLASSES.put("ExtrnlDS", "ExternalDataSrc");
  }

  /** Gives the items and frame slots to nodes restored through their QueryState constructor. */
  private static QueryState restoreState;

  /** Nesting of createFromXML calls; 0 outside a restore. */
  private static int depth = 0;

  /** Appends the XML of each kid (none when kids is null) to parent. */
  public static void toXMLKids(XMLDocument doc, XMLNode parent, ConvertXML[] kids) {
    if (kids == null)
      return;
    for (int i = 0; i < kids.length; i++)
      parent.appendChild(kids[i].toXML());
  }

  /** A new element tag holding the XML of node. */
  public static XMLNode toXMLAndTag(XMLDocument doc, ConvertXML node, String tag) {
    XMLElement e = (XMLElement) doc.createElement(tag);
    e.appendChild(node.toXML());
    return e;
  }

  /**
   * Restores the plan node written as element e: its definition when definition is true,
   * otherwise a use. A variable used before its definition (or never defined in the plan, as a
   * position variable) is defined at its first use. Names of variables are known within one
   * restore only: an outermost call starts with no variable known.
   */
  public static ConvertXML createFromXML(XMLElement e, boolean definition) {
    Class c = classOf(e.getTagName());
    if (c == null)
      throw new XQException(XQMesg.getInstance().getMessage1("XQE-0202", e.getTagName()));
    if (depth == 0)
      Expr.getSymbolTable().clear();
    depth++;
    try {
      ConvertXML node = newInstance(c);
      ConvertXML result = definition ? node.DefinitionFromXML(e) : node.fromXML(e);
      if (result == null)
        result = node.DefinitionFromXML(e);
      return result;
    }
    finally {
      depth--;
    }
  }

  /** The node held by e (its first child element), or null when e holds none. */
  public static ConvertXML fromXMLUntag(XMLElement e) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE)
        return createFromXML((XMLElement) n, false);
    return null;
  }

  /** The node held by the child element of e tagged tag, or null when there is none. */
  public static ConvertXML fromXMLUntag(XMLElement e, String tag) {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tag))
        return fromXMLUntag((XMLElement) n);
    return null;
  }

  /**
   * The kids of parent written in e: every child element that is a plan node of parent's own
   * kind (expressions under an Expr, node sources under a NodeSource), in order.
   */
  public static ConvertXML[] fromXMLKids(ConvertXML parent, XMLElement e) {
    Class kind = (parent instanceof NodeSource) ? NodeSource.class
                 : (parent instanceof Expr) ? Expr.class : ConvertXML.class;
    ArrayList kids = new ArrayList();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      Class c = classOf(n.getNodeName());
      if (c != null && kind.isAssignableFrom(c))
        kids.add(createFromXML((XMLElement) n, false));
    }
    return (ConvertXML[]) kids.toArray(new ConvertXML[kids.size()]);
  }

  /** The plan node class a tag names, or null. */
  private static Class classOf(String tag) {
    String name = (String) TAG_CLASSES.get(tag);
    if (name == null)
      name = tag;
    try {
      Class c = Class.forName(PKG + name);
      if (ConvertXML.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()))
        return c;
    }
    catch (ClassNotFoundException ex) {
    }
    return null;
  }

  /**
   * An empty node of class c, made by its constructor of fewest parameters (none, or only a
   * QueryState, where it has one) given empty parts: the restore state for a QueryState, the
   * empty sequence for an Expr (a kid the constructor sets up), else null, false or 0; the
   * node's fromXML or DefinitionFromXML then overwrites them.
   */
  private static ConvertXML newInstance(Class c) {
    if (restoreState == null)
      restoreState = new QueryState(false);
    try {
      Constructor[] ks = c.getDeclaredConstructors();
      Constructor k = ks[0];
      for (int i = 1; i < ks.length; i++)
        if (ks[i].getParameterTypes().length < k.getParameterTypes().length)
          k = ks[i];
      Class[] types = k.getParameterTypes();
      Object[] args = new Object[types.length];
      for (int i = 0; i < types.length; i++)
        args[i] = (types[i] == QueryState.class) ? restoreState
                  : (types[i] == Expr.class) ? new ExprSequence(null)
                  : (types[i] == boolean.class) ? Boolean.FALSE
                  : (types[i] == int.class) ? Integer.valueOf(0) : null;
      k.setAccessible(true);
      return (ConvertXML) k.newInstance(args);
    }
    catch (Exception ex) {
      throw new XQException(ex, "ConvertXMLUtils.createFromXML " + c.getName());
    }
  }
}
