package oracle.xquery.exec;

import java.util.Stack;

import oracle.xml.xqxp.datamodel.OXMLItem;

/**
 * Keeps returned items on a stack and hands them out again before allocating new ones. A
 * returned item is emptied, so an item must not be used after it was returned.
 */
public class OXQueryItemFactory {
  private Stack stack = new Stack();

  public OXQueryItemFactory() {
  }

  public OXMLItem getOXQueryItem() {
    if (stack.empty())
      return new OXQueryItem();
    return (OXMLItem) stack.pop();
  }

  public void returnOXQueryItem(OXMLItem item) {
    // Only items of this engine are pooled; any other kind is left alone.
    if (!(item instanceof OXQueryItem))
      return;
    item.clear();
    ((OXQueryItem) item).setContext(null);
    stack.push(item);
  }
}
