package oracle.xquery.exec;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import org.w3c.dom.Node;

/**
 * A list of items with random access (indexes from 0), used as the context of path steps. An
 * entry is an item, or a node whose item is made from the query state when first asked for.
 * The list holds the items themselves, not copies.
 */
public class OXMLItemList {
  private ArrayList items = new ArrayList();   // OXMLItem, or null for a node not yet asked for
  private ArrayList nodes = new ArrayList();   // the node of each entry, or null for an atomic item

  public OXMLItemList() {
  }

  public int getLength() {
    return items.size();
  }

  public OXMLItem getItem(QueryState qs, int i) {
    OXMLItem item = (OXMLItem) items.get(i);
    if (item == null) {
      item = qs.createItem();
      item.setNode((XMLNode) nodes.get(i));
      items.set(i, item);
    }
    return item;
  }

  public Node getNode(int i) {
    return (Node) nodes.get(i);
  }

  public void addItem(OXMLItem item) {
    items.add(item);
    nodes.add((item.getPrimitiveType() == OXMLItem.NODE) ? item.getNode() : null);
  }

  public void addNode(XMLNode n) {
    items.add(null);
    nodes.add(n);
  }

  public void addAll(OXMLItemList l) {
    items.addAll(l.items);
    nodes.addAll(l.nodes);
  }

  public void reset() {
    items.clear();
    nodes.clear();
  }

  /**
   * Drops every entry whose node is the same node as an earlier entry's; atomic entries stay.
   */
  public void removeDuplicates() {
    IdentityHashMap seen = new IdentityHashMap();
    for (int i = 0; i < nodes.size(); ) {
      Object n = nodes.get(i);
      if (n != null && seen.put(n, n) != null) {
        items.remove(i);
        nodes.remove(i);
      }
      else
        i++;
    }
  }

  /**
   * Sorts the entries into document order (stable; the callers pass 1). Every entry must be a
   * node.
   */
  public void makeDocOrder(int order) {
    int n = nodes.size();
    Integer[] idx = new Integer[n];
    for (int i = 0; i < n; i++)
      idx[i] = Integer.valueOf(i);
    final ArrayList nl = nodes;
    java.util.Arrays.sort(idx, new Comparator() {
      public int compare(Object a, Object b) {
        return XQueryUtils.compareNodeOrder((XMLNode) nl.get(((Integer) a).intValue()),
                                            (XMLNode) nl.get(((Integer) b).intValue()));
      }
    });
    ArrayList newItems = new ArrayList(n);
    ArrayList newNodes = new ArrayList(n);
    for (int i = 0; i < n; i++) {
      newItems.add(items.get(idx[i].intValue()));
      newNodes.add(nodes.get(idx[i].intValue()));
    }
    items = newItems;
    nodes = newNodes;
  }
}
