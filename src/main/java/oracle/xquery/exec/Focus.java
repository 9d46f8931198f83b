package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;

/**
 * The focus of an evaluation: the context item list (what a path step works on), the context
 * item, its position (1-based) and the context size. QueryState keeps a stack of them and pools
 * them; reset empties one for reuse.
 */
public class Focus {
  private OXMLItemList contextItemList;
  private OXMLItem contextItem;
  private int contextPosition;
  private int contextSize;

  public Focus(QueryState qs) {
  }

  public OXMLItem getContextItem() {
    return contextItem;
  }

  public void setContextItem(OXMLItem item) {
    contextItem = item;
  }

  public OXMLItemList getContextItemList() {
    return contextItemList;
  }

  public void setContextItemList(OXMLItemList list) {
    contextItemList = list;
  }

  public int getContextPosition() {
    return contextPosition;
  }

  public void setContextPosition(int pos) {
    contextPosition = pos;
  }

  public int getContextSize() {
    return contextSize;
  }

  public void setContextSize(int size) {
    contextSize = size;
  }

  public void reset() {
    contextItemList = null;
    contextItem = null;
    contextPosition = 0;
    contextSize = 0;
  }
}
