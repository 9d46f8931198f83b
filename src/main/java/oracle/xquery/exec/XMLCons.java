/*
 * Builds the node for a direct or computed XQuery constructor of an attribute, comment, CDATA
 * section, processing instruction, text or document, with the kind chosen by the type byte. Direct
 * kinds use the stored name and value strings. Computed kinds evaluate child expressions, and
 * nameExpr for dynamic names, then atomize the results and join lexical values with single spaces.
 * Nodes are created from the query state's dummy document, except for the document kind, which
 * builds a fragment of a new XMLDocument. Every result is wrapped as one item in a new sequence,
 * and each evaluated child sequence is handed back through returnSequence once it has been read.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLDocumentFragment;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLUtil;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;
import oracle.xquery.parser.XQXGen;

import org.w3c.dom.Text;

public class XMLCons extends Expr {

    /**
     * Holds the literal content for XML_COMMENT, XML_CDATA and XML_PI; toXML writes it in place of
     * the kids whenever it is non-null.
     */
    private String value;
    /**
     * Holds the static name. When it is null, nameExpr supplies the name at run time;
     * createAttribute, however, checks nameExpr first.
     */
    private String name;
    private Expr nameExpr;
    private byte type;

    public static final byte   XML_ATTRIBUTE       = 1; // constructed attribute
    public static final byte   XML_COMMENT         = 2; // constructed comment
    public static final byte   XML_CDATA           = 3; // constructed cdata section
    public static final byte   XML_PI              = 4; // constructed pi
    public static final byte   COMPUTED_COMMENT    = 5;
    public static final byte   COMPUTED_PI         = 6;
    public static final byte   COMPUTED_TEXT       = 7;
    public static final byte   COMPUTED_DOCUMENT   = 8;

    /**
     * No constant has value 9. Any byte not listed here, including the 0 set by the no-argument
     * constructor, reaches the default branch of Evaluate, which raises XQE-0001, and gives an
     * empty type string in toXML.
     */
    public static final byte   COMPUTED_ATTRIBUTE  = 10;


    public XMLCons(byte type, String name, Expr nameExpr, String value, Expr [] kids) {
        super(kids);
        this.type = type;
        this.name = name;
        this.nameExpr = nameExpr;
        this.value = value;
    }

    public XMLCons() {
        value = null;
        name = null;
        nameExpr = null;
        type = 0;
    }

    public String getName() {
        return name;
    }

    public byte getType() {
        return type;
    }

    public OXMLSequence Evaluate(QueryState qs) {
        XMLNode n = null;

        switch (type) {
        case XML_ATTRIBUTE :  // construct the xml attribute if they are from constructors
            String newValue = "";
            n = createAttribute(qs);
            // Within one kid, atomized items are joined by single spaces, but the results of
            // separate kids are concatenated with no separator. For example, kids "a" and
            // ("b","c") give the value "ab c".
            for (int i = 0; i < kids.length; i ++) {
                String nextVal = "";
                OXMLSequence childSeq1 = kids[i].Evaluate(qs);
                OXMLSequence sequence = childSeq1.atomize();
                while (sequence.next()) {
                    OXMLItem item = sequence.getItem();
                    if (nextVal.length() == 0)
                        nextVal = nextVal.concat(item.getLexicalValue());
                    else
                        nextVal = nextVal.concat(" " + item.getLexicalValue());
                }
                newValue = newValue.concat(nextVal);
                // Both the evaluated sequence and its atomized form are handed back to the query
                // state.
                qs.returnSequence(childSeq1);
                qs.returnSequence(sequence);
            }
            ((XMLAttr)n).setValue(newValue);
            break;
        case XML_COMMENT :  // constructed comment
            n = (XMLNode)qs.getDummyDocumentNode().createComment(value);
            break;
        case XML_CDATA :  // constructed cdata section
            n = (XMLNode)qs.getDummyDocumentNode().createCDATASection(value);
            break;
        case XML_PI :  // constructed pi
            n = (XMLNode)qs.getDummyDocumentNode().createProcessingInstruction(name,value);
            break;
        case COMPUTED_COMMENT :
            OXMLSequence ocomment = kids[0].Evaluate(qs);
            String comment = getStringValue(qs, ocomment);
            qs.returnSequence(ocomment);
            int len = comment.length();
            // A comment that contains "--" or ends with "-" raises XQ0072. For example, "a-" and
            // "a--b" are rejected while "a-b" passes; an empty comment is accepted.
            if (  len > 0 &&
                  ( comment.charAt(len -1) == '-' ||
                    comment.indexOf("--") != -1 ))
                throw new XQException(qs.getMesg().getMessage0("XQ0072"));
            n = (XMLNode)qs.getDummyDocumentNode().createComment(comment);
            break;
        case COMPUTED_PI :
            String piName="", data="";
            OXMLSequence sequence;
            // A dynamic target must atomize to exactly one untyped or string item. Any other type
            // raises XP0006 with the OXQ500 text inserted.
            if (name == null) {
                OXMLSequence oxq = nameExpr.Evaluate(qs).atomize();
                OXMLItem item = XQueryUtils.getSingleItem(oxq);
                switch (item.getPrimitiveType()) {
                    case OXMLItem.UNTYPED:
                    case OXMLItem.STRING:
                        piName = item.getString();
                        qs.returnSequence(oxq);
                        break;
                    default:
                        throw new XQException(qs.getMesg().getMessage1("XP0006", qs.getMesg().getMessage0("OXQ500")));
                }
            }
            else
                piName = name;

            // If piName contains a colon character, a dynamic error is raised.

            if (piName.indexOf(":") >= 0)
                throw new XQException(qs.getMesg().getMessage0("XQ0041"));
            // if piName is "xml", a dynamic error is raised.
            if (piName.compareToIgnoreCase("XML") == 0)
                throw new XQException(qs.getMesg().getMessage0("XQ0064"));

            // Only the first kid supplies the data; with no kids, the processing instruction gets
            // empty data.
            if (kids != null) {
                OXMLSequence pi = kids[0].Evaluate(qs);
                data = getStringValue(qs, pi);
                qs.returnSequence(pi);
            }
            n = (XMLNode)qs.getDummyDocumentNode().createProcessingInstruction(piName,data);
            break;
        case COMPUTED_TEXT :
            String text="";
            if (kids != null) {
                OXMLSequence oxt = kids[0].Evaluate(qs);
                text = getStringValue(qs, oxt);
                qs.returnSequence(oxt);
            }
            n = (XMLNode)qs.getDummyDocumentNode().createTextNode(text);
            break;

        // Unlike XML_ATTRIBUTE, only the first kid is read, and its items are converted to strings
        // through getStringValue. With no kids, the attribute value is empty.
        case COMPUTED_ATTRIBUTE:
            newValue = "";
            n = createAttribute(qs);
            if (kids != null) {
                OXMLSequence oxa = kids[0].Evaluate(qs);
                newValue = getStringValue(qs, oxa);
                qs.returnSequence(oxa);
            }
            ((XMLAttr)n).setValue(newValue);
            break;

        // Walks the items in order. Each run of consecutive non-node items becomes one text node
        // joined by spaces, flushed before the next node item and again at the end. For example,
        // (1, 2, <a/>, 3) gives the text "1 2", then a copy of <a/>, then the text "3". An
        // attribute item raises XP0006.
        case COMPUTED_DOCUMENT :             // computed document with multiple kids
            XMLDocument d = new XMLDocument();
            XMLDocumentFragment df = (XMLDocumentFragment)d.createDocumentFragment();
            Text tn = null;
            sequence = kids[0].Evaluate(qs);
            while(sequence.next()) {
                OXMLItem item = sequence.getItem();
                // Node items are handled as nodes, and all other items are treated as atomic
                // values through their lexical form.
                if (item.getPrimitiveType() == OXMLItem.NODE) {
                    if ((item.getNode()).getNodeType() == XMLNode.ATTRIBUTE_NODE)  throw new XQException(qs.getMesg().getMessage0("XP0006"));
                    if (tn != null) {
                        df.appendChild(tn);
                        tn = null;
                    }
                    // The deep clone is what gets adopted and appended, so the input node's own
                    // tree is left as it was.
                    n = (XMLNode)(item.getNode()).cloneNode(true);
                    if ((n.getNodeType() != XMLNode.DOCUMENT_FRAGMENT_NODE) && (n.getNodeType() != XMLNode.DOCUMENT_NODE))
                        df.appendChild(((XMLNode)d.adoptNode(n)));
                    else {
                        XMLNode kid = (XMLNode)n.getFirstChild();
                        while (kid != null) {
                            // take the next sibling before adopting detaches the kid
                            XMLNode nextKid = (XMLNode)kid.getNextSibling();
                            kid = (XMLNode)d.adoptNode(kid);
                            df.appendChild(kid);
                            kid = nextKid;
                        }
                    }

                } else {
                    String itemStr = item.getLexicalValue();
                    if (tn == null ){
                        tn = d.createTextNode(itemStr);
                    } else {
                        tn.appendData(" " + itemStr);
                    }
                }
            }
            if (tn != null) df.appendChild(tn);
            qs.returnSequence(sequence);

            // The returned node is the fragment, not the XMLDocument that owns it.
            n = df;
            break;
        default :
            throw new XQException(qs.getMesg().getMessage1("XQE-0001", "XMLCons - unknown node"));
        }
        OXMLItem item = qs.createItem();
        item.setNode(n);
        return qs.createSequence(item);

    }
    /**
     * Atomizes the sequence, converts each item to TSTRING and joins the strings with single
     * spaces, returning "" for an empty sequence. A conversion failure whose message is FORG0001
     * becomes XP0021, one with FOTY0001 becomes XQ0052, and any other is rethrown using its error
     * code. Only the atomized sequence is handed back here; callers return the original sequence
     * themselves.
     */
    private String getStringValue(QueryState qs, OXMLSequence sequence) {
        String stringval = "";
        OXMLSequence atomizedSequence = sequence.atomize();
        try {
            if (atomizedSequence.next()) {
                OXMLItem item = atomizedSequence.getItem();
                item.convert(OXMLSequenceType.TSTRING);
                stringval = item.getString();
                while (atomizedSequence.next()) {
                    item = atomizedSequence.getItem();
                    item.convert(OXMLSequenceType.TSTRING);
                    stringval += " " + item.getString();
                }
            } else {
                return "";
            }
        } catch (oracle.xml.xqxp.XQException e) {
            String em = e.getMessage();
            String ec = e.getErrorCode();
            if (em.equals("FORG0001"))
                throw new XQException(XQMesg.getInstance().getMessage0("XP0021"),XQMesg.getInstance().getMessage0(ec));
            else if (em.equals("FOTY0001"))
                throw new XQException(XQMesg.getInstance().getMessage0("XQ0052"),XQMesg.getInstance().getMessage0(ec));
            else throw new XQException(XQMesg.getInstance().getMessage0(ec));
        }

        qs.returnSequence(atomizedSequence);
        return stringval;
    }
    /**
     * Both naming paths reject "xmlns" and any "xmlns:" name with XQ0044.
     */
    private XMLAttr createAttribute(QueryState qs) {
        XMLAttr n = null;

        if (nameExpr != null) {
            OXMLSequence otarget = nameExpr.Evaluate(qs).atomize();
            OXMLItem item = XQueryUtils.getSingleItem(otarget);
            // Untyped and string names are checked, converted to TQNAME, and then fall through into
            // the QNAME case, which needs no conversion. Every other type raises XP0006.
            switch (item.getPrimitiveType()) {
                case OXMLItem.UNTYPED:
                case OXMLItem.STRING:
                    String name = item.getString();
                    if (name.equals("xmlns") || name.startsWith("xmlns:")) throw new XQException(qs.getMesg().getMessage0("XQ0044"));
                    XQueryUtils.convert(item, OXMLSequenceType.TQNAME);
                case OXMLItem.QNAME:
                    break;
                default:
                    throw new XQException(qs.getMesg().getMessage0("XP0006"));
            }
            n = (XMLAttr)qs.getDummyDocumentNode().createAttributeNS(item.getQName().getNamespaceURI(),XQueryUtils.getQNameString(item.getQName()));
        } else {
            if (name.equals("xmlns") || name.startsWith("xmlns:")) throw new XQException(qs.getMesg().getMessage0("XQ0044"));
            // A prefixed static name takes its namespace from the in-scope prefix bindings, and an
            // unknown prefix raises XP0008 naming that prefix. An unprefixed name takes the
            // default element namespace unless that namespace is empty, in which case it gets no
            // namespace.
            String prefix = XMLUtil.getPrefix(name);
            String uri = null;
            if (prefix != "") {
                uri = qs.resolveNamespacePrefix(prefix);
                if (uri == null)
                    throw new XQException(qs.getMesg().getMessage0("XP0008"),qs.getMesg().getMessage1("XQE-0501", prefix));
            } else {
                if (!qs.emptyDefaultElemNS()) uri = qs.getDefaultElemNS();
            }
            n = (XMLAttr)qs.getDummyDocumentNode().createAttributeNS(uri,name);
        }
        // Every constructed attribute is given primitive type id 0, whichever naming path produced
        // it.
        n.setPrimitiveTypeId(0);
        return n;
    }
    // convert to XML
    public XMLNode toXML() {

        XMLElement xml_node = (XMLElement)getDoc().createElement("XMLCons");
        xml_node.setAttribute("type", getTypeString(type));
        XMLElement xml_name = (XMLElement)getDoc().createElement("Name");
        if (name!=null) {
            XMLElement tmpnode = (XMLElement)getDoc().createElement("StringValue");
            tmpnode.setAttribute("value",name);
            xml_name.appendChild(tmpnode);
        } else if (nameExpr!=null) {
            xml_name.appendChild(nameExpr.toXML());
        }
        xml_node.appendChild(xml_name);

        XMLElement xml_value = (XMLElement)getDoc().createElement("Value");
        if (value!=null) {
            XMLElement tmpnode = (XMLElement)getDoc().createElement("StringValue");
            tmpnode.setAttribute("value",value);
            xml_value.appendChild(tmpnode);
        } else {
            toXMLKids(xml_value);
        }
        xml_node.appendChild(xml_value);

        return xml_node;
   }

    public ConvertXML fromXML(XMLElement x) {
       throw new XQException("not implemented");
    }

    public void toSql(   XQXGen xqsql) {
        throw new XQException("not implemented");
    }

    /**
     * Any type not listed below maps to the empty string.
     */
    private String getTypeString(byte type) {
        String st="";
        switch (type) {
            case XML_ATTRIBUTE: st = "xml-attribute"; break;
            case XML_COMMENT: st = "xml-comment"; break;
            case XML_CDATA: st = "xml-cdata"; break;
            case XML_PI: st = "xml-pi"; break;
            case COMPUTED_COMMENT: st = "computed-comment"; break;
            case COMPUTED_PI: st = "computed-pi"; break;
            case COMPUTED_TEXT: st = "computed-text"; break;
            case COMPUTED_DOCUMENT: st = "computed-document"; break;
            case COMPUTED_ATTRIBUTE: st = "computed-attribute"; break;
        }
        return st;
    }
}
