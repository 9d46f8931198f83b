package oracle.xquery.exec;

import oracle.xml.util.QxName;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * A kind test of the query (element(), attribute(), text(), node(), comment(),
 * processing-instruction(), document-node(), schema-element(), schema-attribute()) as the compiler
 * collects it: the node kind (the DOM node type numbers, 0 for any node), the optional node name
 * and type name, and whether the type is nillable. It becomes a path step's node test or a
 * sequence type.
 */
public class NodeTest
{
  private QxName name;
  private QxName typeName;
  private boolean nillable;
  private int nodeType;

  public NodeTest(QxName name, QxName typeName, boolean nillable, int nodeType)
  {
    this.name = name;
    this.typeName = typeName;
    this.nillable = nillable;
    this.nodeType = nodeType;
  }

  public NodeTest(QxName name, int nodeType)
  {
    this(name, null, false, nodeType);
  }

  public NodeTest(int nodeType)
  {
    this(null, null, false, nodeType);
  }

  /**
   * The type of exactly one node that passes this test.
   */
  public OXMLSequenceType getSequenceType(QueryState qs)
  {
    return getSequenceType(qs, 1);
  }

  /**
   * occurrence: 1 exactly one, 2 zero or one, 3 one or more, 4 zero or more.
   */
  public OXMLSequenceType getSequenceType(QueryState qs, int occurrence)
  {
    return OXMLSequenceType.createNodeType(name, typeName, nodeType, nillable, occurrence);
  }

  public QxName getNodeName()
  {
    return name;
  }

  /**
   * The local part of the node name; "*" (any name) when the test names no node, as in text() or
   * element(*).
   */
  public String getLocalName()
  {
    return (name == null) ? "*" : name.getLocalName();
  }

  public String getNameSpace()
  {
    return (name == null) ? null : name.getNamespaceURI();
  }

  public int getNodeType()
  {
    return nodeType;
  }

  /**
   * document-node(element(...)): the document holds exactly one element, the one named here. A
   * document test with a name always asks that (OXMLSequenceType.matchesNode), so nothing is kept.
   */
  public void setExactlyOneElement(boolean b)
  {
  }

  public void setNodeType(int nodeType)
  {
    this.nodeType = nodeType;
  }

  /**
   * schema-element() and schema-attribute() tests: they test the name as element() and
   * attribute() do, so nothing is kept.
   */
  public void setSchemaTest(boolean b)
  {
  }
}
