package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

/**
 * A plan node that is written as XML (toXML) and restored from it (fromXML for a use,
 * DefinitionFromXML for a definition); Expr and NodeSource implement it. ConvertXMLUtils does
 * the common part. It also holds the iterator base class of the NodeSource plan nodes, so that
 * both NodeSource.NodeSourceIterator and, inside any Expr or NodeSource, NodeSourceIterator
 * name it.
 */
public interface ConvertXML {
  XMLNode toXML();
  ConvertXML fromXML(XMLElement e);
  ConvertXML DefinitionFromXML(XMLElement e);

  /**
   * Runs a NodeSource in a query state: Start, then Fetch until it returns false (each true
   * binds the node source's output variable to the next row), then Close.
   */
  public static abstract class NodeSourceIterator {
    protected NodeSource nodeSrc;
    protected QueryState qryState;

    public NodeSourceIterator(NodeSource ns, QueryState qs) {
      nodeSrc = ns;
      qryState = qs;
    }

    public abstract void Start();
    public abstract boolean Fetch();
    public abstract void Close();
    /** Start was called. */
    public abstract boolean Started();
  }
}
