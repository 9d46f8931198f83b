package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * A name as written in a path ("a", "p:a", "*", "p:*", "*:a"). The compiler turns it into a child
 * step where it stands in a path; evaluated on its own it is that child step from the context
 * item, with the prefix resolved as the compiler does it.
 */
public class Identifier extends Expr
{
  private String name;

  public Identifier(String name)
  {
    this.name = name;
  }

  public Identifier()
  {
  }

  public String getName()
  {
    return name;
  }

  public OXMLSequence Evaluate(QueryState qs)
  {
    String prefix = XQueryUtils.getPrefix(name);
    String localName = XQueryUtils.getLocalName(name);
    String namespace = null;
    if (prefix != null && prefix.length() > 0 && !prefix.equals("*"))
      namespace = qs.resolveNamespacePrefix(prefix);
    else if ("*".equals(prefix) || (prefix == null && "*".equals(localName)))
      namespace = "*";
    else if (prefix == null)
      namespace = qs.getDefaultElemNS();
    return new PathStep(3, localName, namespace, null).Evaluate(qs);
  }

  public XMLNode toXML()
  {
    XMLElement e = (XMLElement) getDoc().createElement("Identifier");
    e.setAttribute("name", name);
    return e;
  }

  public ConvertXML fromXML(XMLElement e)
  {
    name = e.getAttribute("name");
    return this;
  }
}
