/*
 * Evaluates a validate expression. The operand must be exactly one document or element node. When
 * the query state has no schema, the node is returned as it is. Otherwise the node is validated
 * against that schema, and the node produced by validation is returned in a new sequence whose
 * known type is taken from the new item.
 */
package oracle.xquery.exec;

import oracle.xml.parser.schema.XSDValidator;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLError;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;

public class ValidateExpr extends Expr {

    /**
     * Holds the validation mode; it stays "strict" unless the two-argument constructor supplies
     * another mode, and is mapped to a validator setting by getXSDValidationMode.
     */
    private String mode = "strict";

    public ValidateExpr(Expr opnd) {
        super(opnd);
    }

    public ValidateExpr(String mode, Expr opnd) {
        super(opnd);
        this.mode = mode;
    }

    @Override
    public XMLNode toXML() {
        XMLElement xml = (XMLElement)getDoc().createElement("ValidateExpr");
        xml.setAttribute("mode",mode);
        toXMLKids(xml);
        return xml;
    }

    public ConvertXML fromXML(XMLElement xml) {
        mode = xml.getAttribute("mode");
        fromXMLKids(xml);
        return this;
    }

    /**
     * Query Execution
     */
    @Override
    public OXMLSequence Evaluate( QueryState qs) {

        OXMLItem item = XQueryUtils.getSingleItem(kids[0].Evaluate(qs));

        // Atomic items, and nodes other than documents or elements (checked below), both raise
        // XQ0030.
        if (!(FNUtil.isNode(item)))
            throw new XQException(qs.getMesg().getMessage0("XQ0030"));

        XMLNode n = item.getNode();

        switch (n.getNodeType()) {
        case XMLNode.DOCUMENT_NODE:
        case XMLNode.ELEMENT_NODE:
            break;
        default:
            throw new XQException(qs.getMesg().getMessage0("XQ0030"));
        }
        OXMLSequence oxq = qs.createSequence();

        // Without a schema, no validation runs and the original item and its type are passed
        // through.
        if (qs.getSchema() == null) {
            oxq.appendItem(item);
            oxq.setKnownType(item.getItemType());
            return oxq;
        }

        OXMLItem oxi = qs.createItem();

        n = validate(qs, n);
        oxi.setNode(n);
        oxq.appendItem(oxi);
        oxq.setKnownType( oxi.getItemType());
        return oxq;
    }

    /**
     * Sets up an XSDValidator with the query's fixed schema and the mapped mode, then runs
     * validateContent on the node and returns the node it yields. Any exception thrown during
     * setup or validation is rethrown as XQ0027 with the cause attached.
     */
    private XMLNode validate(QueryState qs, XMLNode n) {
        XSDValidator xsdv = null;
        try {
            xsdv = new XSDValidator();
            xsdv.setXMLProperty("fixedSchema", qs.getSchema());
            xsdv.setXMLProperty("validationMode", XQueryUtils.getXSDValidationMode(mode));
            XMLError xmle = new XMLError();
            xsdv.setError(xmle);
            n = n.validateContent(xsdv,true);
            // Recorded errors are flushed only when at least one was collected, which
            // getFirstError reports as something other than -1.
            if (xmle.getFirstError()!=-1)
                xmle.flushErrors();
            return n;
        } catch (Exception e) {
            throw new XQException(qs.getMesg().getMessage0("XQ0027"),e);
        }

    }

}
