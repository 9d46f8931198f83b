/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). PageManager is the
 * store behind a lazily built DOM (DOMParser attributes "...PartialDOM" and "...PageManager"). This
 * stand-in pages nothing out: it holds the documents parsed into it whole, in memory, until close.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class PageManager {

  private final List<Document> documents = new ArrayList<Document>();

  PageManager() { }

  void hold(Document doc) {
    documents.add(doc);
  }

  /** Releases the documents held. */
  public void close() {
    documents.clear();
  }
}
