/*
 * Implements fn:exists by asking the child expression's iterator for at most one item and wrapping
 * the outcome in a single boolean item.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.parser.XQXGen;

/*
 * Execution node for BuiltIn function fn:exists()
 */
public class Exists extends Expr {
	public Exists(Expr kid) {
		super(kid);
	}
	
	public void toSql(XQXGen generator) {
		generator.startElement("existsSubquery");
		// The child is emitted in its SQL query form inside an existsSubquery element.
		kids[0].toSqlQuery(generator, null);
		generator.endElement("existsSubquery");
	}
	
	public int getDatatype() { return OXMLItem.BOOLEAN; }
	
	public OXMLSequence Evaluate(QueryState theState) {		
		OXMLItem resultItem = theState.createItem();
		ExprResultIterator iter = kids[0].getIterator(theState);
		// Restart before the single Fetch and Close after it. Only the first item is requested, so
		// the child need not produce its whole sequence.
		iter.Restart();
		boolean result = iter.Fetch(resultItem);
		iter.Close();
		resultItem.setBoolean(OXMLSequenceType.TBOOLEAN, result);
		return theState.createSequence(resultItem);
	}
	
	public XMLNode toXML() {
		XMLElement result = (XMLElement) getDoc().createElement("Exists");
		
	
		toXMLKids(result);
		return result;
	}
	
	public ConvertXML fromXML(XMLElement elem) {
		fromXMLKids(elem);
		return this;
	}
}
