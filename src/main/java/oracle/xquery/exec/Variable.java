/*
 * Represents a query variable whose value is stored in a QueryState frame slot chosen at
 * construction. setValue stores a clone, checked against any declared type, and Evaluate hands
 * back a clone of the stored value. The variable serializes to XML by name only: a definition
 * element registers the variable in the symbol table, and later references are resolved back to
 * that same instance.
 */
package oracle.xquery.exec;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;
import oracle.xquery.parser.XQXGen;

public class Variable extends Expr {

    QName qname;
    private int datatype;
    // fields for runtime
    int valueIndex = 0;
    /**
     * When non-null, values stored through setValue must match this type, and both stored and
     * evaluated sequences are tagged with it.
     */
    OXMLSequenceType userSpecifiedType;
    private byte variableType;

    public static final byte BIND_VARIABLE = 1;

    public XMLNode toXML() {

        return DefinitionToXML();
    }

    public XMLNode DefinitionToXML() {
        XMLElement xml = (XMLElement) getDoc().createElement("Variable");
        xml.setAttribute("name", XQueryUtils.getQNameString(qname));
        return xml;
    }

    /**
     * Returns the Variable already registered under this name rather than building a new one, so
     * DefinitionFromXML must have run for the same name first.
     */
    public ConvertXML fromXML(XMLElement xml) {
        String name = xml.getAttribute("name");

        Variable var = (Variable) getSymbolTable().get(name);
        return var;
    }

    public ConvertXML DefinitionFromXML(XMLElement xml) {
        String name = xml.getAttribute("name");
        // The QName is rebuilt from its string form with a null first argument, and the variable
        // is then stored in the symbol table under that same string.
        qname = XQueryUtils.createQNameFromString(null, name);
        getSymbolTable().put(name, this);
        return this;
    }

    public final String getCanonicalName() {
        return XQueryUtils.getQNameString(qname);
    }

    public void toSqlDefn( XQXGen xqsql) {
        this.toSql( xqsql);
    }

    public void toSql( XQXGen xqsql) {
        xqsql.startElement("variable");
        xqsql.startElement("simpleIdentifier");
        xqsql.characters(qname.toString());
        xqsql.endElement("simpleIdentifier");
        xqsql.endElement("variable");
    }

    public final void toSqlAlias( XQXGen xqsql) {
        xqsql.startElement("alias");
        xqsql.characters(qname.toString());
        xqsql.endElement("alias");
    }

    public int getDatatype() {
        return datatype;
    }

    public void setDatatype(int datatype) {
        this.datatype = datatype;
    }

    public Variable(QueryState qs, QName name) {
        valueIndex = qs.getNextFrameIndex();
        qname = name;
    }

    public Variable(QueryState qs, QName name,  OXMLSequenceType t) {
        valueIndex = qs.getNextFrameIndex();
        qname = name;
        userSpecifiedType = t;
    }

    public Variable(QueryState qs) {
        this(qs, qs.getUniqueVarName(), null);
    }

    public Variable(QueryState qs, OXMLSequenceType t) {
        this(qs, qs.getUniqueVarName(), t);
    }
    
    /**
     * Uses the given index instead of drawing a new slot, so this variable reads and writes the
     * same runtime value as any other variable built with that index.
     */
    public Variable(QueryState qs, QName name, int valueIndex) {
        qname = name;
        this.valueIndex = valueIndex;
    }

    public OXMLSequenceType getDefinedType() {
        return userSpecifiedType;
    }

    public void getStrRep(StringBuffer buf) {
        buf.append(XQueryUtils.getQNameString(qname));
    }

    public final String getName() {
        return XQueryUtils.getQNameString(qname);
    }

    public int getValueIndex() {
        return valueIndex;
    }

    /**
     * Clones the incoming sequence before storing it, so the stored object is never oxq itself.
     * When a declared type exists and the clone does not match it, XP0006 is thrown and nothing is
     * stored.
     */
    public void setValue(OXMLSequence oxq, QueryState qs) {
        OXMLSequence clonedSequence = (OXMLSequence) oxq.clone();
        if (userSpecifiedType != null) {
            if (!(clonedSequence.isOfType(userSpecifiedType))) {
                throw new XQException(qs.getMesg().getMessage0("XP0006"));
            }
            clonedSequence.setKnownType(userSpecifiedType);
        }
        qs.setRuntimeValue(clonedSequence, valueIndex);
    }

    /**
     * Reads v's slot and stores the value in this variable's slot; because this goes through
     * setValue, this variable's declared type is checked, not v's.
     */
    public void copyValue(Variable v, QueryState qs) {
        setValue(qs.getRuntimeValue(v.valueIndex), qs);
    }

    public OXMLSequence Evaluate(QueryState qs) {
        // Returns a fresh clone on every evaluation, so callers never receive the stored sequence
        // object itself.
        OXMLSequence resultSequence = (OXMLSequence) qs.getRuntimeValue(valueIndex).clone();
        if (userSpecifiedType != null) resultSequence.setKnownType(userSpecifiedType);
        return resultSequence;
    }
    
    public QName getVariableQName() {
        return qname;
    }
}
