package oracle.xquery;

import oracle.xml.xqxp.datamodel.OXMLItem;

/**
 * Streams the items of an XMLDataSource. start is called before each pass (with the call's
 * arguments, one item each, when the call has any), then fetch until it returns false, then close.
 */
public interface XMLDataSourceIterator
{
    void start();

    void start(OXMLItem[] params);

    /** Sets the next item into item and returns true, or returns false at the end. */
    boolean fetch(OXMLItem item);

    void close();
}
