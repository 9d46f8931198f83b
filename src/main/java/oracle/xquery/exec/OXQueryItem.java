package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.parser.XQXGen;

/**
 * The engine's item: the data-model item, made and pooled through the query state it is used in
 * (OXQueryItemFactory). The state makes the sequences its atomize() returns and resolves the
 * namespace prefixes of a cast to xs:QName.
 */
public class OXQueryItem extends OXMLItem {
  private QueryState qryState;

  public OXQueryItem() {
  }

  public void setContext(QueryState qs) {
    qryState = qs;
  }

  protected OXMLSequence createSequence() {
    if (qryState != null)
      return qryState.createSequence();
    return new OXQuerySequence(true);
  }

  protected String resolvePrefix(String prefix) {
    if (qryState == null)
      return null;
    return qryState.resolveNamespacePrefix(prefix);
  }

  /**
   * The SQL form of the value as a constant: datatype "number" for numbers, "varchar" for any
   * other value, with the lexical form as its text.
   */
  public void toSql(XQXGen gen) {
    String datatype;
    switch (getPrimitiveType()) {
      case FLOAT:
      case DOUBLE:
      case DECIMAL:
      case INTEGER:
        datatype = "number";
        break;
      default:
        datatype = "varchar";
        break;
    }
    gen.startElement("constant", XQXGen.createAttrs("datatype", datatype));
    gen.characters(getLexicalValue());
    gen.endElement("constant");
  }
}
