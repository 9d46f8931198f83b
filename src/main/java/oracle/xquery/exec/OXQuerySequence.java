package oracle.xquery.exec;

import java.util.ArrayList;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * The engine's sequence: a list of items read through a cursor (next() then getItem()), made and
 * pooled through the query state it is used in (OXQuerySequenceFactory). The data-model class
 * does the value work (atomize, effective boolean value, type test) on top of it.
 */
public class OXQuerySequence extends OXMLSequence {
  private ArrayList items = new ArrayList();
  private int cursor = -1;
  private QueryState qryState;

  /** Every sequence here holds its items, so whether it is materialized changes nothing. */
  public OXQuerySequence(boolean ismat) {
  }

  public OXQuerySequence(OXMLItem item) {
    items.add(item);
  }

  public void setContext(QueryState qs) {
    qryState = qs;
  }

  public void setMaterialized(boolean ismat) {
  }

  /** Makes item the only item, with the cursor before it. */
  public void setFirstItem(OXMLItem item) {
    items.clear();
    items.add(item);
    cursor = -1;
  }

  public boolean next() {
    if (cursor < items.size())
      cursor++;
    return cursor < items.size();
  }

  public OXMLItem getItem() {
    if (cursor < 0 || cursor >= items.size())
      return null;
    return (OXMLItem) items.get(cursor);
  }

  public void appendItem(OXMLItem item) {
    items.add(item);
  }

  /** Puts the cursor back before the first item. */
  public void restart() {
    cursor = -1;
  }

  /** Empties the sequence for reuse by the pool. */
  public void reset() {
    items.clear();
    cursor = -1;
    qryState = null;
  }

  /**
   * A copy of all the items (new items holding the same values; a node item refers to the same
   * node), with its cursor before the first item. Items of this sequence may go back to the
   * pool while the copy lives on.
   */
  public Object clone() {
    OXQuerySequence seq = (OXQuerySequence) createSequence();
    for (int i = 0; i < items.size(); i++) {
      OXMLItem item = seq.createItem();
      item.copyItem((OXMLItem) items.get(i));
      seq.appendItem(item);
    }
    return seq;
  }

  protected OXMLSequence createSequence() {
    if (qryState != null)
      return qryState.createSequence();
    return new OXQuerySequence(true);
  }

  protected OXMLItem createItem() {
    if (qryState != null)
      return qryState.createItem();
    return new OXQueryItem();
  }

  /** The items as a list (the same item objects). */
  public OXMLItemList getItemList() {
    OXMLItemList l = new OXMLItemList();
    for (int i = 0; i < items.size(); i++)
      l.addItem((OXMLItem) items.get(i));
    return l;
  }

  /**
   * The type a function expects of this argument: items not of that type are replaced by their
   * values converted under the function conversion rules (XQueryUtils.normalizeItems).
   */
  public void setExpectedType(OXMLSequenceType t) {
    if (t != null)
      XQueryUtils.normalizeItems(this, t);
  }

  int size() {
    return items.size();
  }

  OXMLItem itemAt(int i) {
    return (OXMLItem) items.get(i);
  }

  void setItemAt(int i, OXMLItem item) {
    items.set(i, item);
  }
}
