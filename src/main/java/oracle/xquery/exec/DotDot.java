package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLNode;

/**
 * The parent step "..", that is parent::node(): a path step, and on its own the parent of the
 * context item.
 */
public class DotDot extends PathStep
{
  public DotDot()
  {
    super(8, null, null, null);
    setAnyNode(true);
  }

  public XMLNode toXML()
  {
    return toXML("DotDot");
  }
}
