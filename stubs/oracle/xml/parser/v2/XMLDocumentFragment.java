package oracle.xml.parser.v2;

// SKELETON
public class XMLDocumentFragment extends org.apache.xerces.dom.DocumentFragmentImpl implements XMLNode {
  protected XMLDocumentFragment(org.apache.xerces.dom.CoreDocumentImpl d) { super(d); }
}
