package oracle.xml.parser.v2;

// SKELETON
public class XMLDocument extends org.apache.xerces.dom.DocumentImpl implements XMLNode {
  public XMLDocument() { }
}
