package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

// SKELETON
public interface ConvertXML {
  XMLNode toXML();
  ConvertXML fromXML(XMLElement e);
  ConvertXML DefinitionFromXML(XMLElement e);

  public static abstract class NodeSourceIterator {
    protected NodeSource nodeSrc;
    protected QueryState qryState;
    public NodeSourceIterator(NodeSource ns, QueryState qs) { nodeSrc = ns; qryState = qs; }
    public abstract void Start();
    public abstract boolean Fetch();
    public abstract void Close();
    public abstract boolean Started();
  }
}
