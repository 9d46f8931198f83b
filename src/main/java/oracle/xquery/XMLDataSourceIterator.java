package oracle.xquery;

import oracle.xml.xqxp.datamodel.OXMLItem;

// SKELETON
public interface XMLDataSourceIterator {
  boolean fetch(OXMLItem a0);
  void close();
  void start();
  void start(OXMLItem[] a0);
}
