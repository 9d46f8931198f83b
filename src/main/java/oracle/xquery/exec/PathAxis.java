package oracle.xquery.exec;

import java.util.ArrayList;

import javax.xml.XMLConstants;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Walks one axis of a path step. getItemList replaces the context item list with the nodes that
 * the step selects from each context node, its predicates applied per context node. This class
 * walks every axis but child, which PathChildAxis walks. A reverse axis (ancestor,
 * ancestor-or-self, preceding, preceding-sibling) is walked nearest node first, so predicate
 * positions count backwards from the context node; the result is put back in document order.
 */
class PathAxis
{
  /**
   * The walker for an axis code (0 ancestor ... 11 self, see PathStep).
   */
  static PathAxis create(int axis)
  {
    if (axis == 3)
      return new PathChildAxis();
    return new PathAxis();
  }

  void getItemList(PathStep ps, QueryState ctx)
  {
    OXMLItemList items = ctx.getContextItemList();
    PredicateSet predicates = ps.predicateSet;
    boolean reverse = (ps.axis == 0 || ps.axis == 1 || ps.axis == 9 || ps.axis == 10);
    OXMLItemList ans = new OXMLItemList();
    OXMLItemList all = new OXMLItemList();
    ArrayList nodes = new ArrayList();

    for (int i = 0; i < items.getLength(); i++)
    {
      Node n = items.getNode(i);
      // only nodes have axes
      if (n == null)
        continue;
      nodes.clear();
      walk(ps.axis, n, nodes);
      for (int j = 0; j < nodes.size(); j++)
      {
        XMLNode cn = (XMLNode) nodes.get(j);
        if (ps.anyNode || matchs(cn, ps.nodeType, ps.nameSpace, ps.name, ps.seqType))
          ans.addNode(cn);
      }
      if (predicates != null && ans.getLength() > 0)
        predicates.filter(ans, ctx);
      all.addAll(ans);
      ans.reset();
    }
    if (ps.reorder || reverse)
      all.makeDocOrder(1);
    ctx.setContextItemList(all);
  }

  /**
   * The node test: nodeType is the node kind wanted (0 stands for the axis' principal kind,
   * element; the attribute axis passes 2), name and ns the name test. A null name accepts any
   * name; "*" accepts any local name (with an empty ns or "*", any name at all, as element(*) and
   * text() do); ns "*" accepts any namespace and a null or empty ns only names in no namespace. The
   * name of a processing instruction is its target, and the name in a document test
   * (document-node(element(a))) is that of the document's element. seqType, when set, must match
   * as well (element(a, T), attribute(a, T), document-node(...) tests).
   */
  boolean matchs(XMLNode n, int nodeType, String ns, String name, OXMLSequenceType seqType)
  {
    int kind = n.getNodeType();
    if (kind == Node.CDATA_SECTION_NODE)
      kind = Node.TEXT_NODE;
    else if (kind == Node.DOCUMENT_FRAGMENT_NODE)
      kind = Node.DOCUMENT_NODE;
    if (kind != ((nodeType == 0) ? Node.ELEMENT_NODE : nodeType))
      return false;

    boolean anyName = (name == null)
      || (name.equals("*") && (ns == null || ns.length() == 0 || ns.equals("*")));
    if (!anyName)
    {
      Node named = n;
      if (kind == Node.DOCUMENT_NODE)
      {
        named = n.getFirstChild();
        while (named != null && named.getNodeType() != Node.ELEMENT_NODE)
          named = named.getNextSibling();
        if (named == null)
          return false;
      }
      if (kind == Node.PROCESSING_INSTRUCTION_NODE)
      {
        if (!name.equals(named.getNodeName()))
          return false;
      }
      else if (!matchName(named, ns, name))
        return false;
    }

    return (seqType == null) || seqType.matchesNode(n);
  }

  private static boolean matchName(Node n, String ns, String name)
  {
    boolean noNS = (ns == null || ns.length() == 0);
    if (!name.equals("*"))
    {
      String local = n.getLocalName();
      if (local == null)
      {
        local = n.getNodeName();
        local = local.substring(local.indexOf(':') + 1);
      }
      if (!name.equals(local))
        return false;
    }
    if ("*".equals(ns))
      return true;
    String uri = n.getNamespaceURI();
    if (noNS)
      return (uri == null || uri.length() == 0);
    return ns.equals(uri);
  }

  /**
   * Adds the nodes on the axis from n to nodes, in axis order.
   */
  private static void walk(int axis, Node n, ArrayList nodes)
  {
    Node m;
    switch (axis)
    {
      case 1:  // ancestor-or-self
        nodes.add(n);
        // fall through
      case 0:  // ancestor
        for (m = getParent(n); m != null; m = getParent(m))
          nodes.add(m);
        break;
      case 2:  // attribute
        if (n.getNodeType() == Node.ELEMENT_NODE)
        {
          NamedNodeMap attrs = n.getAttributes();
          for (int i = 0; i < attrs.getLength(); i++)
          {
            Node a = attrs.item(i);
            // namespace declarations are not attributes
            String aname = a.getNodeName();
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) || aname.equals("xmlns")
                || aname.startsWith("xmlns:"))
              continue;
            nodes.add(a);
          }
        }
        break;
      case 5:  // descendant-or-self
        nodes.add(n);
        // fall through
      case 4:  // descendant
        addDescendants(n, nodes);
        break;
      case 6:  // following
        m = n;
        if (n.getNodeType() == Node.ATTRIBUTE_NODE)
        {
          // the element's content follows its attributes
          m = ((Attr) n).getOwnerElement();
          if (m == null)
            break;
          addDescendants(m, nodes);
        }
        for (; m != null; m = m.getParentNode())
          for (Node s = m.getNextSibling(); s != null; s = s.getNextSibling())
            if (s.getNodeType() != Node.DOCUMENT_TYPE_NODE)
            {
              nodes.add(s);
              addDescendants(s, nodes);
            }
        break;
      case 7:  // following-sibling
        if (n.getNodeType() != Node.ATTRIBUTE_NODE)
          for (m = n.getNextSibling(); m != null; m = m.getNextSibling())
            if (m.getNodeType() != Node.DOCUMENT_TYPE_NODE)
              nodes.add(m);
        break;
      case 8:  // parent
        m = getParent(n);
        if (m != null)
          nodes.add(m);
        break;
      case 9:  // preceding; the ancestors are left out
        m = n;
        if (n.getNodeType() == Node.ATTRIBUTE_NODE)
          m = ((Attr) n).getOwnerElement();
        for (; m != null; m = m.getParentNode())
          for (Node s = m.getPreviousSibling(); s != null; s = s.getPreviousSibling())
            if (s.getNodeType() != Node.DOCUMENT_TYPE_NODE)
            {
              addDescendantsReversed(s, nodes);
              nodes.add(s);
            }
        break;
      case 10: // preceding-sibling
        if (n.getNodeType() != Node.ATTRIBUTE_NODE)
          for (m = n.getPreviousSibling(); m != null; m = m.getPreviousSibling())
            if (m.getNodeType() != Node.DOCUMENT_TYPE_NODE)
              nodes.add(m);
        break;
      case 11: // self
        nodes.add(n);
        break;
    }
  }

  // the parent of an attribute is its element
  private static Node getParent(Node n)
  {
    if (n.getNodeType() == Node.ATTRIBUTE_NODE)
      return ((Attr) n).getOwnerElement();
    return n.getParentNode();
  }

  // only elements and documents have children on the axes (an attribute's value is no child)
  private static boolean hasContent(Node n)
  {
    short t = n.getNodeType();
    return (t == Node.ELEMENT_NODE || t == Node.DOCUMENT_NODE
            || t == Node.DOCUMENT_FRAGMENT_NODE);
  }

  private static void addDescendants(Node n, ArrayList nodes)
  {
    if (!hasContent(n))
      return;
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      if (c.getNodeType() != Node.DOCUMENT_TYPE_NODE)
      {
        nodes.add(c);
        addDescendants(c, nodes);
      }
  }

  // the descendants in reverse document order
  private static void addDescendantsReversed(Node n, ArrayList nodes)
  {
    if (!hasContent(n))
      return;
    for (Node c = n.getLastChild(); c != null; c = c.getPreviousSibling())
      if (c.getNodeType() != Node.DOCUMENT_TYPE_NODE)
      {
        addDescendantsReversed(c, nodes);
        nodes.add(c);
      }
  }
}
