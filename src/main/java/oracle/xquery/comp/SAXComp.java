/*
 * Turns the SAX events of a query given in XML element form into an executable expression tree.
 * startElement opens node scopes on the CompStack, pushes attribute values and applies prolog
 * settings to the QueryState, and characters pushes each text chunk as a String. endElement
 * dispatches on the local name to a compile method that pops what that element left on the stack,
 * builds an Expr and pushes it back for the enclosing element. SymbolTable scopes, opened and
 * closed around FLWR, quantified, typeswitch, function and prolog constructs, let compileVar
 * resolve references to the Variable objects made by their declarations. When the query element
 * ends, the one remaining expression becomes the result of getExecTree, and external variables
 * collected in bindHash can then be bound through the set methods. With a debug writer the events
 * are echoed as indented XML, and compilation runs only if xquery_pushdown is set.
 */
package oracle.xquery.comp;

import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;
import javax.xml.namespace.QName;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.util.QxName;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLFunctionLibrary;
import oracle.xml.xqxp.functions.OXMLFunctionNSResolver;
import oracle.xml.xqxp.functions.builtIns.BuiltInFunctionResolver;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XMLDataSource;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;
import oracle.xquery.exec.ArithOp;
import oracle.xquery.exec.BindExpr;
import oracle.xquery.exec.Case;
import oracle.xquery.exec.ConstantExpr;
import oracle.xquery.exec.Document;
import oracle.xquery.exec.Dot;
import oracle.xquery.exec.DotDot;
import oracle.xquery.exec.Exists;
import oracle.xquery.exec.Expr;
import oracle.xquery.exec.ExprSequence;
import oracle.xquery.exec.ExternalDataSrc;
import oracle.xquery.exec.FLWR;
import oracle.xquery.exec.FunctionCall;
import oracle.xquery.exec.GeneralComparison;
import oracle.xquery.exec.Identifier;
import oracle.xquery.exec.Join;
import oracle.xquery.exec.LetExpr;
import oracle.xquery.exec.LogicalOp;
import oracle.xquery.exec.NodeSource;
import oracle.xquery.exec.NodeTest;
import oracle.xquery.exec.OrderComparison;
import oracle.xquery.exec.PathStep;
import oracle.xquery.exec.Predicate;
import oracle.xquery.exec.PredicateSet;
import oracle.xquery.exec.PredicatedExpr;
import oracle.xquery.exec.ProjectExpr;
import oracle.xquery.exec.QueryState;
import oracle.xquery.exec.RelOp;
import oracle.xquery.exec.SQLQuery;
import oracle.xquery.exec.Scan;
import oracle.xquery.exec.SeqOp;
import oracle.xquery.exec.SortNS;
import oracle.xquery.exec.TypeOp;
import oracle.xquery.exec.UnaryExpr;
import oracle.xquery.exec.Utils;
import oracle.xquery.exec.ValidateExpr;
import oracle.xquery.exec.Variable;
import oracle.xquery.exec.XMLCons;
import oracle.xquery.exec.XMLElem;
import oracle.xquery.exec.XQRangeExpr;
import oracle.xquery.exec.XQueryConstants;
import oracle.xquery.exec.XQueryUtils;
import oracle.xquery.exec.XpathExpr;
import oracle.xquery.func.FunctionDefn;
import oracle.xquery.parser.XQXGen;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Public interface for SAX based compilation for XQuery.
 */
public final class SAXComp extends DefaultHandler implements
        XQueryConstants
{
    /**
     * Symbol table stack
     */
    private SymbolTable sym;

    /**
     * Stack on which result of compilation is stored.
     */
    private CompStack stk;

    /**
     * Stores the return expression
     */
    private Expr retExpr = null;

    /**
     * debug variable
     */
    public boolean debug = false;

    /**
     * When true, compileVar turns a reference to an undeclared variable into an external BindExpr
     * instead of raising an error; only the constructor taking bindextflag sets it.
     */
    private boolean treatUnknownVarsAsExternal = false;

    /**
     * Writer for the debug output of the parsed tree.
     */
    public PrintWriter saxdebug = null;

    /**
     * Kind of the last event echoed to saxdebug: 1 for a start tag, 2 for text, 3 for an end tag;
     * it decides whether a newline and indentation come before the next tag.
     */
    private int lastdebugnode = 0;

    /**
     * Number of spaces printed before a tag in the debug echo; startElement adds two per open
     * element and endElement removes them, so nesting shows as indentation.
     */
    private int indent = 0;

    /**
     * helper variable to treat first identifier in a predicated expr as a
     * constant expr.
     */
    private int compIdenAsConstExpr = 0;

    /**
     * helper variable to treat xpath functions as constant expr in 
     * a predicated expr
     */
    private int compFuncAsConstExpr = 0;

    /**
     * Fallback base URI for doc and collection calls in the fn namespace and for schema locations,
     * used when the query state has no base URI declared by the prolog.
     */
    private String baseuri = null;

    /**
     * Maps the QName of each external variable to its BindExpr; filled by compilePrologVariable
     * for variables declared external and by compileVar for unknown variables when
     * treatUnknownVarsAsExternal is set, and read by the set methods and the getAll methods.
     */
    private HashMap bindHash = new HashMap(2);
    /**
     * Default JDBC connection, used by view and SQL query calls that give no connection key.
     */
    private Connection conn = null;
    /**
     * Table from namespace URI to function library, consulted in compileFunctionInv before the
     * resolvers and JNDI.
     */
    private Hashtable dstable;
    /**
     * Connections by name; view and SQL query calls with a connection key look the key up here
     * before letting SQLQuery create a connection from the key itself.
     */
    private Hashtable conntable;
    private XQMesg msg = null;
    /**
     * Set when a prolog element opens the global symbol scope, so compileQuery closes that scope
     * when the query ends.
     */
    private boolean prolog_exists = false;
    /**
     * Query state shared with the built expressions; compilation records namespaces, function
     * definitions, prolog variables, the schema and option settings in it.
     */
    private QueryState qs;
    /**
     * Function namespace resolvers, tried in order by compileFunctionInv; when null or empty, a
     * BuiltInFunctionResolver is added on first use and kept here.
     */
    private Vector resolvers;
    /**
     * Matters only when saxdebug is set: then the handlers compile only if this is true, otherwise
     * they just echo the events.
     */
    private boolean xquery_pushdown = false;
    /** A characters call came since the last start tag. */
    private boolean textRead = false;
    /**
     * Guards against a second xmlspace declaration; the next field does the same for
     * copy-namespaces.
     */
    private boolean xmlspaceDecl = false;
    private boolean copyNamespacesDecl = false;
    /**
     * Where empty sort keys go when an order spec says DEFAULT; an empty ordering declaration of
     * least clears it.
     */
    private boolean emptyOrderGreatest = true;
    /**
     * Guards against a second empty ordering declaration.
     */
    private boolean emptyOrderSet = false;
    private boolean compilingPragma = false;
    /**
     * Nesting depth of computed element constructors, raised when one starts and lowered after it
     * is compiled.
     */
    private int compilingComputedEC = 0; 
    /**
     * Set when a sequence type, single type or type declaration starts and cleared by
     * compileSequenceType.
     */
    private boolean compilingSequenceType = false;

    /**
     * Created on the first schema import and reused for later ones.
     */
    private XSDBuilder xsdBuilder = null;

    /**
     * One Boolean per open direct element constructor, pushed FALSE at its start; compileAttribute
     * sets it TRUE once the element declares a default element namespace, and compileElement pops
     * it to know whether to pop that namespace from the query state. The stack below does the same
     * for prefixed declarations and their namespace map.
     */
    private Stack elemDefNSStack = new Stack();
    private Stack elemNSStack = new Stack();

    /**
     * Creates the symbol table and compilation stack; every constructor calls it, directly or
     * through this(), before anything else.
     */
    private void initialize()
    {
        sym = new SymbolTable();
        stk = new CompStack();
    }

    /**
     * Default Constructor.
     *
     */
    public SAXComp()
    {
        initialize();
        // Without a query state, the query is compiled against a fresh one.
        qs = new QueryState(false);
        // The message object is kept both in the field, used for this class's own errors, and in
        // the query state.
        qs.setMessage(msg = XQMesg.getInstance());
    }

    /**
     * Constructor. Takes as parameter a reference to a printwriter which is
     * primarily used for creating nice pretty printed outputs for purpose of
     * debugging trees.
     */
    public SAXComp(PrintWriter pw)
    {
        // Builds the default compiler state first, then only adds the debug writer.
        this();
        saxdebug = pw;
    }

    /**
     * Constructor taking the base uri, connection and data source tables
     * explicitly. Bit 2 of bindextflag makes unknown variables external.
     */
    public SAXComp(PrintWriter pw, String bu, Hashtable connt, Hashtable dst,
            XQMesg m, QueryState qs, boolean xquery_pushdown, Vector v,
            int bindextflag)
    {
        // Does not go through the default constructor, so the given query state is used as is and
        // the connection, data source and connection tables come from the arguments.
        initialize();
        saxdebug = pw;
        baseuri = bu;
        // The default connection is stored under "default-oracle-connection".
        conn = (connt == null) ? null : (Connection) connt.get("default-oracle-connection");
        dstable = dst;
        conntable = connt;
        msg = m;
        this.qs = qs;
        // A query state that already has messages keeps them; the field still uses the given ones.
        if (qs.getMesg() == null) qs.setMessage(m);
        this.xquery_pushdown = xquery_pushdown;
        resolvers = v;
        treatUnknownVarsAsExternal = ((bindextflag & 2) == 2);
    }

    /**
     * Constructor taking its settings from the query state.
     */
    public SAXComp(QueryState qs)
    {
        // Takes every setting from the query state; treatUnknownVarsAsExternal stays false here.
        initialize();
        saxdebug = qs.getPrintWriter();
        baseuri = qs.getBaseUri();
        conn = qs.getJDBCConnection();
        dstable = qs.getDataSourceTable();
        conntable = qs.getConnectionTable();
        msg = qs.getMesg();
        // A query state without messages gets the default ones, so errors are not NPEs.
        if (msg == null) qs.setMessage(msg = XQMesg.getInstance());
        this.qs = qs;
        // Bit 1 of the optimizer flag sets xquery_pushdown, which lets compilation run while a
        // debug writer is set.
        this.xquery_pushdown = ((qs.getOptimizerFlag() & 1) == 1);
        resolvers = qs.getResolvers();
    }

    /**
     * SAX interface to be implemented as part of the SAX parsing spec.
     */
    public void startElement(String uri, String localName, String qName,
            Attributes attributes)
    {
        // With a debug writer the tag and its attributes are echoed; without pushdown the method
        // returns here and nothing is compiled.
        if (saxdebug != null)
        {
            int i = 0;
            // A start tag directly after another start tag begins on a new line.
            if (lastdebugnode == 1)
                saxdebug.println("");
            lastdebugnode = 1;
            for (i = 0; i < indent; i++)
                saxdebug.print(" ");
            indent++;
            indent++;
            saxdebug.print("<" + qName);
            if (attributes != null)
            {
                for (i = 0; i < attributes.getLength(); i++)
                {
                    saxdebug.print(" " + attributes.getQName(i) + "=\""
                            + attributes.getValue(i) + "\"");
                }
            }
            saxdebug.print(">");
            if (xquery_pushdown == false)
                return;
        }
        // Interning lets every comparison below use == against string literals, which the language
        // interns as well.
        String nt = localName.intern();
        // Reset for each start tag so endElement can tell whether a constant received any text.
        textRead = false;
        // A direct element constructor opens a scope for its name, attributes and content, and
        // pushes FALSE on both namespace stacks; compileElement pops them again.
        if (nt == "elementConstructor")
        {
            stk.openNodeScope();
            elemNSStack.push(Boolean.FALSE);
            elemDefNSStack.push(Boolean.FALSE);
        }
        else if (nt == "flwr")
        {
            // The node scope gathers the for, let, where, order by and return parts; the symbol
            // scope holds their variables. compileFLWR closes both.
            stk.openNodeScope();
            sym.BeginScope();
        }
        else if (nt == "ifThenElseExpr")
        {
            stk.openNodeScope();
        }
        else if (nt == "variableInExpr")
        {
            // Pushes the variable name and, when present, the positional variable name; any type
            // and the bound expression follow as children, and compileVariableInExpr tells the
            // shapes apart by count.
            stk.openNodeScope();
            stk.pushNode(XQXGen.getAttrValue(attributes, "variable").intern());
            String pv = XQXGen.getAttrValue(attributes, "positionalVar");
            if (pv != null && pv.length() > 0)
            {
                stk.pushNode(pv.intern());
            }

        }
        else if (nt == "xpathStep")
        {
            // The step attribute, such as SLASH or SLASHSLASH, is the first node of the step's
            // scope; compileXpathStep pops it last.
            stk.openNodeScope();
            stk.pushNode(XQXGen.getAttrValue(attributes, "step").intern());
        }
        else if (nt == "nameWithAxis")
        {
            stk.openNodeScope();
        }
        else if (nt == "function")
        {
            stk.openNodeScope();
            // The operator or function name is the first node of the scope; compileFunction and
            // compileFunctionCall pop the arguments above it first.
            stk.pushNode(XQXGen.getAttrValue(attributes, "name").intern());
        }
        else if (nt == "functionCall")
        {
            stk.openNodeScope();
            stk.pushNode(XQXGen.getAttrValue(attributes, "name").intern());
        }
        else if (nt == "orderBy")
        {
            stk.openNodeScope();
        }
        else if (nt == "predicatedExpr")
        {
            stk.openNodeScope();
            compIdenAsConstExpr++;
            compFuncAsConstExpr++;
        }
        else if (nt == "letAssignment")
        {
            // No scope here: the name goes into the enclosing scope, where compileLet later pops
            // the value, an optional type and then this name.
            stk.pushNode(XQXGen.getAttrValue(attributes, "variable").intern());
        }
        else if (nt == "constant")
        {
            // The datatype marker goes below the constant's text; compileConst pops the text
            // first, then this marker.
            stk.pushNode(XQXGen.getAttrValue(attributes, "datatype").intern());
        }
        else if (nt == "xmlspaceDecl")
        {
            // A second xmlspace declaration raises XQ0068; a value of true turns whitespace
            // preservation on, any other value leaves the query state's setting unchanged.
            if (xmlspaceDecl)
                throw new XQException(qs.getMesg().getMessage0("XQ0068"));
            xmlspaceDecl = true;
            if (XQXGen.getAttrValue(attributes, "value").intern() == "true")
                qs.setWhiteSpacePreserve(true);
        }
        else if (nt == "copyNamespacesDecl")
        {
            // After the duplicate check the declaration raises XQE-0011 in every case, so a query
            // with a copy-namespaces declaration does not compile.
            if (copyNamespacesDecl)
                throw new XQException(qs.getMesg().getMessage0("XQ0055"));
            copyNamespacesDecl = true;
            XQXGen.getAttrValue(attributes, "value").intern();
            throw new XQException(qs.getMesg().getMessage0("XQE-0011"));
        }
        else if (nt == "nodeDecl")
        {
            // byvalue turns by-value node handling on; any other value turns it off.
            if (XQXGen.getAttrValue(attributes, "value").intern() == "byvalue")
                qs.setNodeByValue(true);
            else
                qs.setNodeByValue(false);
        }
        else if (nt == "orderingDecl")
        {
            // unordered lets ordering be ignored; any other value keeps it.
            if (XQXGen.getAttrValue(attributes, "value").intern() == "unordered")
                qs.setIgnoreOrdering(true);
            else
                qs.setIgnoreOrdering(false);
        }
        else if (nt == "emptyOrderingDecl")
        {
            // Allowed once; least clears emptyOrderGreatest, which compileOrderBy reads for order
            // specs marked DEFAULT.
            if (emptyOrderSet)
                throw new XQException(msg.getMessage0("XQ0069"));
            emptyOrderSet = true;
            if (XQXGen.getAttrValue(attributes, "value").intern() == "least")
                emptyOrderGreatest = false;
        }
        else if (nt == "namespaceDecl")
        {
            // A namespace declaration sets the default element namespace, the default function
            // namespace or a prefix binding; in each case the URI must be non-empty and pass
            // validateURI.
            String defaultns = XQXGen.getAttrValue(attributes, "defaultElemNS");
            String defaultfnns = XQXGen.getAttrValue(attributes, "defaultFuncNS");
            String value = XQXGen.getAttrValue(attributes, "value");
            if (value == null || value.length() == 0)
                throw new XQException(qs.getMesg().getMessage0("XQ0053"));
            if (!XQueryUtils.validateURI(value))
                throw new XQException(qs.getMesg().getMessage0("XQ0046"));
            // A default element namespace can be declared only while none is set; otherwise
            // XQE-0225.
            if ("true".equals(defaultns))
            {
                if (qs.emptyDefaultElemNS() == false)
                {
                    throw new XQException(msg.getMessage0("XQE-0225"));
                }
                qs.pushDefaultElemNS(value);
            }
            else if ("true".equals(defaultfnns))
            {
                qs.setDefaultFuncNS(value);
            }
            else
            {
                // Binding a prefix already bound in the current namespace scope raises XQ0033 with
                // the prefix in the detail message.
                String prefix = XQXGen.getAttrValue(attributes, "prefix");
                if (qs.resolveNamespacePrefixCurrentScope(prefix) != null)
                {
                    throw new XQException(qs.getMesg().getMessage0("XQ0033"),
                            qs.getMesg().getMessage1("XQE-0226", prefix));
                }
                qs.addNamespace(prefix, value);
            }
        }
        else if (nt == "attributeConstructor")
        {
            stk.openNodeScope();
        }
        else if (nt == "functionDefinition")
        {
            // Pushes the resolved qualified name and opens the symbol scope for the parameters.
            compileFunctionDefnStart(attributes);
        }
        else if (nt == "paramList")
        {
            stk.openNodeScope();
        }
        else if (nt == "param")
        {
            // The parameter name goes into the paramList scope; a type, if any, follows it and
            // compileFunctionParameter pops both.
            stk.pushNode(XQXGen.getAttrValue(attributes, "paramName").intern());
        }
        else if (nt == "exprlist")
        {
            stk.openNodeScope();
        }
        else if (nt == "unaryExpr")
        {
            stk.openNodeScope();
        }
        else if (nt == "xmlPI")
        {
            stk.pushNode(XQXGen.getAttrValue(attributes, "target").intern());
        }
        else if (nt == "computedXmlComment")
        {
            stk.openNodeScope();
        }
        else if (nt == "computedElement")
        {
            // Raised here and lowered in endElement after compileComputedCons.
            compilingComputedEC++;
            stk.openNodeScope();
        }
        else if (nt == "computedAttribute")
        {
            stk.openNodeScope();
        }
        else if (nt == "computedText")
        {
            stk.openNodeScope();
        }
        else if (nt == "computedDocument")
        {
            stk.openNodeScope();
        }
        else if (nt == "computedXmlPI")
        {
            stk.openNodeScope();
        }
        else if (nt == "quantifiedExpr")
        {
            // Opens a node scope and a symbol scope for the bound variables; the quantifier word
            // is the first node of the scope, which compileQuantifiedExpr reads as nodes[0].
            stk.openNodeScope();
            sym.BeginScope();
            stk.pushNode(XQXGen.getAttrValue(attributes, "quantifier").intern());
        }
        else if (nt == "prolog")
        {
            sym.BeginScope(); // global scope for the prolog declarations
            prolog_exists = true;
        }
        else if (nt == "sequenceType" || nt == "singleType"
                || nt == "typeDeclaration")
        {
            // All three type forms share one scope that compileSequenceType closes into one
            // OXMLSequenceType.
            compilingSequenceType = true;
            stk.openNodeScope();
        }
        else if (nt == "elementTest")
        {
            stk.openNodeScope();
        }
        else if (nt == "attributeTest")
        {
            stk.openNodeScope();
        }
        else if (nt == "schemaElementTest")
        {
            stk.openNodeScope();
        }
        else if (nt == "schemaAttributeTest")
        {
            stk.openNodeScope();
        }
        else if (nt == "documentTest")
        {
            stk.openNodeScope();
        }
        else if (nt == "piTest")
        {
            stk.openNodeScope();
        }
        else if (nt == "anyKindTest")
        {
            stk.openNodeScope();
        }
        else if (nt == "commentTest")
        {
            stk.openNodeScope();
        }
        else if (nt == "textTest")
        {
            stk.openNodeScope();
        }
        else if (nt == "nillable")
        {
            stk.pushNode("nillable");
        }
        else if (nt == "type")
        {
            stk.pushNode("type");
        }
        else if (nt == "anyItemType")
        {
            // item and empty are the markers that compileSequenceType turns into the item and
            // empty-sequence types.
            stk.pushNode("item");
        }
        else if (nt == "emptySequenceType")
        {
            stk.pushNode("empty");
        }
        else if (nt == "typeswitchExpr")
        {
            stk.openNodeScope();
        }
        else if (nt == "typeswitchExprCaseClause")
        {
            // Each case clause gets its own symbol scope, so a case variable is visible only
            // inside its clause; compileTypeswitchCaseClause closes it.
            sym.BeginScope();
        }
        else if (nt == "typeswitchExprDefaultClause")
        {
            sym.BeginScope();
        }
        else if (nt == "typeswitchCaseVariable")
        {
            stk.openNodeScope();
        }
        else if (nt == "typeswitchDefaultVariable")
        {
            stk.openNodeScope();
        }
        else if (nt == "externalDefinition")
        {
            // A String in place of a function body; compileFunctionDefinition marks the definition
            // external when it finds one.
            stk.pushNode("externalFunctionDefinition");
        }
        else if (nt == "external")
        {
            // A String in place of a prolog variable's value; compilePrologVariable then creates a
            // BindExpr.
            stk.pushNode("external");
        }
        else if (nt == "schemaImport")
        {
            // Schema import is refused inside the JServer VM; otherwise an empty SchemaImport is
            // pushed and filled in by the end handlers of its children.
            if( System.getProperty( "java.vm.name" ).equals( "JServer VM" ) )
            {
                throw new XQException( qs.getMesg().getMessage0("XQ0009") );
            }
            stk.pushNode(new SchemaImport());
        }
        else if (nt == "validateExpr")
        {
            // Validation is refused inside the JServer VM.
            if( System.getProperty( "java.vm.name" ).equals( "JServer VM" ) )
            {
                throw new XQException( msg.getMessage0("XQE-0011") );
            }
            stk.openNodeScope();
        }
        else if (nt == "moduleImport" || nt == "moduleDecl")
        {
            // Both module forms raise XQ0016.
            throw new XQException(qs.getMesg().getMessage0("XQ0016"));
        }
        else if (nt == "encoding")
        {
            throw new XQException(qs.getMesg().getMessage0("XQE-0239"));
        }
        else if (nt == "orderedExpr" || nt == "unorderedExpr"
                || nt == "predicate" || nt == "default_collation"
                || nt == "constructionDecl" || nt == "emptyOrder")
        { //noop
        }
        else if (nt == "pragma")
        {
            // Cleared again by compilePragma.
            compilingPragma = true;
        }
        else if (nt == "extensionExpr")
        {
            stk.openNodeScope();
        }
    }

    /**
     * Implementation of SAX interface
     */
    public void characters(char[] textbuffer, int start, int length)
    {
        // Text is echoed; lastdebugnode 2 keeps the end tag on the same line as the text.
        if (saxdebug != null)
        {
            lastdebugnode = 2;
            String str = XQueryUtils.convertString(textbuffer, start, length);
            saxdebug.print(str);
            if (xquery_pushdown == false)
                return;
        }
        if (debug)
            System.out.println(" Pushing string. ("
                    + new String(textbuffer, start, length) + ")");
        // Each call pushes its own String, so a text that the parser delivers in two calls lands
        // as two nodes.
        stk.pushNode(new String(textbuffer, start, length));
        textRead = true;
    }

    /**
     * Implementation of SAX interface
     */
    public void endElement(String uri, String localName, String qName)
    {
        if (saxdebug != null)
        {
            // Indentation is lowered before printing so the end tag lines up with its start tag.
            indent--;
            indent--;
            if (lastdebugnode != 2)
            {
                saxdebug.println("");
                for (int i = 0; i < indent; i++)
                {
                    saxdebug.print(" ");
                }
            }
            lastdebugnode = 3;
            saxdebug.println("</" + qName + ">");
            saxdebug.flush();
            if (xquery_pushdown == false)
                return;
        }

        String nt = localName.intern();

        if (nt == "elementConstructor")
            compileElement();
        else if (nt == "exprlist")
            compileExprlist();
        else if (nt == "attributeConstructor")
            compileAttribute();
        else if (nt == "ifThenElseExpr")
            compileIfThenElse();
        else if (nt == "variableInExpr")
            compileVariableInExpr();
        else if (nt == "variable")
            compileVar();
        else if (nt == "constant")
        {
            // An empty constant read from an XML form brings no characters call.
            if (!textRead)
                stk.pushNode("");
            compileConst();
        }
        else if (nt == "xpathStep")
            compileXpathStep();
        else if (nt == "nameWithAxis")
            compileNameWithAxis();
        else if (nt == "identifier")
            compileIdentifier();
        else if (nt == "dot")
            compileDot();
        else if (nt == "dotdot")
            compileDotDot();
        else if (nt == "function")
            compileFunction();
        else if (nt == "functionCall")
            compileFunctionCall();
        else if (nt == "predicate")
            compilePredicate();
        else if (nt == "predicatedExpr")
            compilePredicateExpr();
        else if (nt == "flwr")
            compileFLWR();
        else if (nt == "where")
            compileWhere();
        else if (nt == "return")
            compileReturn();
        else if (nt == "letAssignment")
            compileLet();
        else if (nt == "query")
            compileQuery();
        else if (nt == "orderBy")
            compileOrderBy();
        else if (nt == "functionDefinition")
            compileFunctionDefinition();
        else if (nt == "paramList")
            compileFunctionParameterList();
        else if (nt == "param")
            compileFunctionParameter();
        else if (nt == "unaryExpr")
            compileUnaryExpr();
        else if (nt == "computedElement")
        {
            compileComputedCons(nt);
            compilingComputedEC--;
        }
        else if (nt == "computedAttribute")
            compileComputedCons(nt);
        else if (nt == "xmlComment")
            compileXmlComment();
        else if (nt == "xmlCDataSection")
            compileXmlCdataSection();
        else if (nt == "xmlPI")
            compileXmlPI();
        else if (nt == "computedXmlComment")
            compileComputedComment();
        else if (nt == "computedXmlPI")
            compileComputedCons(nt);
        else if (nt == "computedText")
            compileComputedText();
        else if (nt == "computedDocument")
            compileComputedDocument();
        else if (nt == "quantifiedExpr")
            compileQuantifiedExpr();
        else if (nt == "prolog_variable")
            compilePrologVariable();
        else if (nt == "default_collation")
        {
            // Only one default collation may be declared; the collation text is checked with
            // FNUtil and a failure is rethrown as XQ0038 with the message for the library's error
            // code.
            if (qs.getDefaultCollation() != null)
                throw new XQException(msg.getMessage0("XQ0038"));
            String collation = (String) stk.popNode();
            try
            {
                FNUtil.checkCollation(collation);
            }
            catch (oracle.xml.xqxp.XQException xe)
            {
                throw new XQException(msg.getMessage0("XQ0038"), msg
                        .getMessage0(xe.getErrorCode()));
            }
            qs.setDefaultCollation(collation);
        }
        else if (nt == "base_uri")
        {
            // Only one base URI declaration is allowed and it must pass validateURI; the local
            // variable shadows the field, so the constructor's base URI is left as it was.
            if (qs.getBaseURI() != null)
                throw new XQException(msg.getMessage0("XQ0032"));
            String baseuri = (String) stk.popNode();
            if (!XQueryUtils.validateURI(baseuri))
            {
                throw new XQException(msg.getMessage0("XQ0046"));
            }
            qs.setBaseURI(baseuri);
        }
        else if (nt == "constructionDecl")
        {
            // The text pushed by characters is mapped to a construction mode on the query state.
            qs.setConstructionMode(XQueryUtils.getConstructionMode((String) stk
                    .popNode()));
        }
        else if (nt == "version")
            xqueryVersionCheck();
        else if (nt == "sequenceType" || nt == "singleType"
                || nt == "typeDeclaration")
            compileSequenceType();
        else if (nt == "elementTest")
            compileNodeTest(1, false);
        else if (nt == "attributeTest")
            compileNodeTest(2, false);
        else if (nt == "schemaElementTest")
            compileNodeTest(1, true);
        else if (nt == "schemaAttributeTest")
            compileNodeTest(2, true);
        else if (nt == "documentTest")
            compileNodeTest(9, false);
        else if (nt == "piTest")
            compileNodeTest(7, false);
        else if (nt == "anyKindTest")
            compileNodeTest(0, false);
        else if (nt == "textTest")
            compileNodeTest(3, false);
        else if (nt == "commentTest")
            compileNodeTest(8, false);
        else if (nt == "schemaElementTest")
            compileNodeTest(1, true);
        else if (nt == "schemaAttributeTest")
            compileNodeTest(2, true);
        else if (nt == "QName" || nt == "atomicType" || nt == "piTarget"
                || nt == "piValue")
            compileQName();
        else if (nt == "instanceOfExpr")
            compileTypeOperator((byte) 1);
        else if (nt == "treatExpr")
            compileTypeOperator((byte) 4);
        else if (nt == "castableExpr")
            compileTypeOperator((byte) 3);
        else if (nt == "castExpr")
            compileTypeOperator((byte) 2);
        else if (nt == "typeswitchExpr")
            compileTypeOperator((byte) 5);
        else if (nt == "typeswitchExprCaseClause")
            compileTypeswitchCaseClause();
        else if (nt == "typeswitchExprDefaultClause")
            compileTypeswitchDefaultClause();
        else if (nt == "typeswitchCaseVariable")
            compileTypeswitchCaseVariable();
        else if (nt == "typeswitchDefaultVariable")
            compileTypeswitchDefaultVariable();
        else if (nt == "namespacePrefix")
        {
            // The prefix text lies on top of the SchemaImport pushed at schemaImport start; it is
            // recorded and the import pushed back, so the next child finds it on top again.
            String prefix = (String) stk.popNode();
            SchemaImport si = (SchemaImport) stk.popNode();
            si.namespacePrefix = prefix;
            stk.pushNode(si);
        }
        else if (nt == "defaultElementNamespace")
        {
            SchemaImport si = (SchemaImport) stk.popNode();
            si.isDefaultElementNS = true;
            stk.pushNode(si);
        }
        else if (nt == "targetNamespace")
        {
            // The target namespace must pass validateURI before it is stored on the import.
            String targetNamespace = (String) stk.popNode();
            if (!XQueryUtils.validateURI(targetNamespace))
            {
                throw new XQException(msg.getMessage0("XQ0046"));
            }
            SchemaImport si = (SchemaImport) stk.popNode();
            si.targetNS = targetNamespace;
            stk.pushNode(si);
        }
        else if (nt == "targetLocation")
        {
            String targetLocation = (String) stk.popNode();
            if (!XQueryUtils.validateURI(targetLocation))
            {
                throw new XQException(msg.getMessage0("XQ0046"));
            }
            SchemaImport si = (SchemaImport) stk.popNode();
            // Locations accumulate, so one import may list several; compileSchemaImport uses the
            // first that yields a URL.
            if (si.targetLoc == null)
                si.targetLoc = new ArrayList(5);
            si.targetLoc.add(targetLocation);
            stk.pushNode(si);
        }
        else if (nt == "schemaImport")
            compileSchemaImport();
        else if (nt == "validateExpr")
            compileValidateExpr();
        else if (nt == "optionDecl")
            compileOptionDecl();
        else if (nt == "pragma")
            compilePragma();
        else if (nt == "extensionExpr")
            compileExtensionExpr();
        else if (nt == "orderedExpr" || nt == "unorderedExpr"
                || nt == "moduleDecl" || nt == "moduleImport"
                || nt == "validationMode" || nt == "validationContext"
                || nt == "tagName" || nt == "identifier"
                || nt == "attributeName" || nt == "attributeValue"
                || nt == "xmlspaceDecl" || nt == "inheritnamespacesDecl"
                || nt == "orderingDecl" || nt == "emptyOrderingDecl"
                || nt == "nodeDecl" || nt == "namespaceDecl"
                || nt == "unarySign" || nt == "xpathAxis" || nt == "order"
                || nt == "emptyOrder" || nt == "orderCollation"
                || nt == "orderModifier" || nt == "prolog" || nt == "nillable"
                || nt == "type" || nt == "nodeName"
                || nt == "typeName" 
                || nt == "occurrenceIndicator"
                || nt == "anyItemType" || nt == "emptySequenceType" 
                || nt == "variableBinding"
                || nt == "externalDefinition" || nt == "external"
                || nt == "module")
        {// NOOP
        }
        else
            throw new XQException(msg.getMessage1("XQE-0202", nt));
    }

    /**
     * The version text pushed by characters must be exactly 1.0, else XQ0031.
     */
    private void xqueryVersionCheck()
    {
        String s = (String) stk.popNode();
        if (!s.equals("1.0"))
            throw new XQException(qs.getMesg().getMessage0("XQ0031"));
    }

    private void compileIfThenElse()
    {
        // Arity 3 means condition, then and else expressions; arity 2 means no else branch and
        // expr3 stays null. Popping runs in reverse, else first.
        int nodeArity = stk.nodeArity();
        Expr expr3 = null;
        if (nodeArity == 3)
            expr3 = (Expr) stk.popNode();
        else if (nodeArity != 2)
            throw new XQException(msg.getMessage0("XQE-0203"));
        Expr expr2 = (Expr) stk.popNode();
        Expr expr1 = (Expr) stk.popNode();
        Case C = new Case(expr1, expr2, expr3);
        stk.closeNodeScope();
        stk.pushNode(C);
    }

    private void compileLet()
    {
        // The enclosing scope holds the name, an optional OXMLSequenceType, then the value, which
        // is on top.
        Expr expr = (Expr) stk.popNode();
        LetExpr letexpr;
        Object type = stk.popNode();
        QName qname;
        if (type instanceof OXMLSequenceType)
        {
            String variable = (String) stk.popNode();
            qname = XQueryUtils.createQNameFromString(qs, variable);
            letexpr = new LetExpr(qs, expr, qname, (OXMLSequenceType) type);
        }
        else
        {
            String variable = (String) type;
            qname = XQueryUtils.createQNameFromString(qs, variable);
            letexpr = new LetExpr(qs, expr, qname);
        }
        // Added to the current symbol scope, so later clauses of the same FLWR resolve the name to
        // this LetExpr.
        sym.AddEntry(qname, letexpr);
        stk.pushNode(letexpr);
    }

    private void compileReturn()
    {
        // The return expression is wrapped in a ProjectExpr, which compileFLWR pops as the Join's
        // projection.
        ProjectExpr pr = new ProjectExpr(qs, (Expr) stk.popNode());
        stk.pushNode(pr);
    }

    private void compileWhere()
    {
        // A condition that is a let variable would pass for a binding in compileFLWR.
        if (stk.peekNode() instanceof LetExpr)
            stk.pushNode(new ExprSequence(new Expr[] { (Expr) stk.popNode() }));
    }

    private void compileQuantifiedExpr()
    {
        // A constant projection, since only whether some binding passes the condition matters, not
        // what the join returns.
        LetExpr ConstExpr = new ProjectExpr(qs, new ConstantExpr(qs, 0));
        Expr condExpr = null;
        condExpr = (Expr) stk.popNode();
        int nodeArity = stk.nodeArity();
        // The scope holds the quantifier word followed by one Scan per bound variable; the
        // condition was popped above it.
        Object[] nodes = stk.closeNodeScope();
        if (nodes.length != nodeArity)
        {
            throw new XQException(msg.getMessage2("XQE-0206", Integer
                    .toString(nodeArity), Integer.toString(nodes.length)));
        }
        // For every, the condition is negated here and the Exists negated below, so every $x in S
        // satisfies C becomes not(exists $x in S where not(C)). With S = (1, 2) and C = $x > 0, no
        // binding passes not(C), Exists is false and the result true. Code 3 is the NOT used by
        // compileFunction.
        if (nodes[0].equals("every"))
        {
            condExpr = new LogicalOp(3, condExpr);
        }
        NodeSource nsrc = null;
        int j = 0;
        // One slot fewer than the arity because nodes[0] is the quantifier word; any other node
        // type raises XQE-0001 with its position.
        NodeSource[] nsrca = new NodeSource[nodeArity - 1];
        for (int i = 1; i < nodeArity; i++)
        {
            if (!(nodes[i] instanceof NodeSource))
            {
                throw new XQException(msg.getMessage1("XQE-0001",
                        Integer.toString(i)));
            }
            nsrc = (NodeSource) nodes[i];
            nsrca[j++] = nsrc;
        }
        Join jn = new Join(nsrca, null, condExpr, ConstExpr);
        FLWR flwr = new FLWR(jn);
        Exists exist = new Exists(flwr);
        if (nodes[0].equals("every"))
        {
            LogicalOp lopt = new LogicalOp(3, exist);
            stk.pushNode(lopt);
        }
        else
            stk.pushNode(exist);
        // Closes the symbol scope opened in startElement, after the condition has resolved its
        // variables.
        sym.EndScope();
    }

    private void compileQuery()
    {
        // Pop the last expr on the stack and set that to be
        // retExpr.
        retExpr = (Expr) stk.popNode();
        // If the stack is not empty, it is an error.
        if (!(stk.empty()))
            throw new XQException(msg.getMessage0("XQE-0204"));
        // Closes the global scope the prolog opened.
        if (prolog_exists)
        {
            sym.EndScope();
        }
    }

    private void compileOrderBy()
    {
        // Each order spec leaves four nodes: key expression, direction, empty placement and
        // collation; two specs give an arity of 8, and anything not a multiple of 4 raises
        // XQE-0205.
        int nodeArity = stk.nodeArity();
        if (nodeArity % 4 != 0)
            throw new XQException(msg.getMessage0("XQE-0205"));

        // each order spec is expr, modifier, empty spec and collation
        nodeArity = nodeArity / 4;
        BitSet descend = new BitSet(nodeArity);
        BitSet emptyGreatest = new BitSet(nodeArity);
        String collations[] = new String[nodeArity];
        Expr nonKeyExpr[] = null; // no non key Expr
        Expr sortKeys[] = new Expr[nodeArity];
        // Specs are walked from last to first because the stack yields them in reverse: with 8
        // nodes i is 4 (spec 1) and then 0 (spec 0). Within a spec the four nodes also come off in
        // reverse order.
        for (int i = nodeArity * 4 - 4; i >= 0; i -= 4)
        {
            int index = i / 4;

            collations[index] = (String) (stk.popNode());// pop collation

            // popEmptySpec
            String emptySpec = (String) (stk.popNode());
            // An empty spec of DEFAULT follows the prolog's empty ordering declaration: greatest
            // unless it said least.
            if (emptySpec.equals("EMPTY_GREATEST")
                    || (emptySpec.equals("DEFAULT") && emptyOrderGreatest))
                emptyGreatest.set(index);
            // pop modifier
            if (((String) stk.popNode()).equals("DESCENDING"))
                descend.set(index);
            sortKeys[index] = (Expr) stk.popNode(); // pop expr
        }
        // The sort has no child yet; compileFLWR sets the Join as its child and the Join's output
        // variable as its non-key.
        Variable var = new Variable(qs);
        SortNS sortns = new SortNS(null, sortKeys, nonKeyExpr, descend,
                emptyGreatest, collations, false, var);
        stk.closeNodeScope();
        stk.pushNode(sortns);
    }

    private void compileFLWR()
    {
        // From the bottom the FLWR scope holds the for and let clauses, an optional where
        // condition, an optional SortNS and, on top, the return ProjectExpr.
        LetExpr topExpr = (LetExpr) stk.popNode(); // pop return clause expr

        Expr andExpr = null; // pop where expr
        SortNS sortns = null;
        Object obj = stk.peekNode();

        if (obj instanceof SortNS)
        {
            sortns = (SortNS) stk.popNode(); // pop the sortNS if there is one.
            obj = stk.peekNode(); // look at what ever the next node is.
        }

        // For and let clauses compile to NodeSource and LetExpr, so anything else here is the
        // where condition; this is why compileWhere wraps a bare LetExpr.
        if (!(obj instanceof NodeSource) && !(obj instanceof LetExpr))
        {
            // there is where clause, pop.
            andExpr = (Expr) stk.popNode();
        }

        // The scope now holds only the for and let clauses; the arity must match the number of
        // nodes taken out.
        int nodeArity = stk.nodeArity(); // number of nodes in current
        // scope.
        Object[] nodes = stk.closeNodeScope(); // nodes[] will be at
        // least 1. At least
        // 1 for/let is
        // required.
        if (nodes.length != nodeArity)
        {
            throw new XQException(msg.getMessage2("XQE-0206", Integer
                    .toString(nodeArity), Integer.toString(nodes.length)));
        }

        int i = 0, j = 0, k = 0;
        NodeSource nsProduce = null; // temporary variable
        NodeSource[] nsConsume = new NodeSource[nodeArity]; // temporary
        // variable
        LetExpr[] letExprs = new LetExpr[nodeArity]; // upper bound is
        // number of nodes.

        if (nodes[0] instanceof LetExpr)
        {
            // a leading let needs a dummy source to attach to
            Variable outvar = new Variable( qs );
            // A leading let has no for clause to attach to, so a Scan over a constructed element
            // named dummy is added first as its source.
            nsProduce = new Scan( (new XMLElem((byte) 1,
                        "dummy", null, null, null)), outvar);
            nsConsume[j++] = nsProduce;
        }
        // Each NodeSource is appended to the join sources, and a run of LetExprs is attached to
        // the NodeSource before it. E.g. for $a, let $b, let $c, for $d gives the sources Scan($a)
        // and Scan($d), with $b and $c attached to Scan($a).
        while (i < nodeArity)
        {
            if (nodes[i] instanceof NodeSource)
            {
                nsProduce = (NodeSource) nodes[i];
                nsConsume[j++] = nsProduce; // add the NodeSource now.
                i++;
            }
            else
            {
                // collect the following let exprs and attach them to
                // the last NodeSource
                k = 0;
                while (i < nodeArity && nodes[i] instanceof LetExpr)
                {
                    letExprs[k] = (LetExpr) nodes[i];
                    i++;
                    k++;
                }
                // Copies the run to an array of exact length before attaching it.
                LetExpr[] lex = new LetExpr[k];
                System.arraycopy(letExprs, 0, lex, 0, k);
                nsProduce.setLetExprs(lex);

            } // end of if-else

        } // end of while
        NodeSource[] nsa = new NodeSource[j]; // create new array. and copy
        // NodeSources into it.
        System.arraycopy(nsConsume, 0, nsa, 0, j); // copy.
        if (nsa.length > 1)
        {
        }

        // The Join evaluates the sources, filters by the where condition and projects with the
        // return clause.
        NodeSource jn = new Join(nsa, null, andExpr, topExpr);
        // With an order by, the sort wraps the join and becomes the node source of the FLWR.
        if (sortns != null)
        {
            sortns.setChildNodeSrc(jn);
            sortns.setNonKeys(Expr.createArray(jn.getOutVariable()));
            jn = sortns;
        }
        FLWR flwr = new FLWR( jn );
        stk.pushNode(flwr); // push everything back onto the stack.
        // Ends the scope opened in startElement, so the clause variables are no longer visible.
        sym.EndScope();
    }

    private void compileConst()
    {
        // Text is on top and the datatype marker under it; == works because startElement interned
        // the marker.
        String str = (String) stk.popNode();
        String out = (String) stk.popNode();
        // Any other datatype raises XQE-0208; a string literal keeps the default constant type.
        if (out != "CHARSTRING" && out != "INTEGER_LITERAL"
                && out != "DECIMAL_LITERAL" && out != "DOUBLE_LITERAL")
            throw new XQException(msg.getMessage1("XQE-0208", out));
        if (out == "INTEGER_LITERAL")
        {
            ConstantExpr ce = new ConstantExpr(qs, str, OXMLItem.INTEGER);
            stk.pushNode(ce);
        }
        else if (out == "CHARSTRING")
        {
            ConstantExpr ce = new ConstantExpr(qs, str);
            stk.pushNode(ce);
        }
        else if (out == "DECIMAL_LITERAL")
        {
            ConstantExpr ce = new ConstantExpr(qs, str, OXMLItem.DECIMAL);
            stk.pushNode(ce);
        }
        else
        // double literal.
        {
            ConstantExpr ce = new ConstantExpr(qs, str, OXMLItem.DOUBLE);
            stk.pushNode(ce);
        }
        if (debug)
            System.out.println(" node arity" + stk.nodeArity());
    }

    private void compileVar()
    {
        String variable = (String) stk.popNode();
        QName qname = XQueryUtils.createQNameFromString(qs, variable);
        Variable var = (Variable) sym.GetEntry(qname);
        if (var == null)
        {
            if (!treatUnknownVarsAsExternal)
                throw new XQException(msg.getMessage0("XP0008"), msg
                        .getMessage1("XQE-0209", variable));
            else
            {
                // An unknown variable becomes an external BindExpr with no declared type, added
                // through AddEntryToTopScope, recorded in bindHash for the set methods and
                // registered as a prolog variable.
                var = new BindExpr(qs, qname, null);
                sym.AddEntryToTopScope(qname, var);
                bindHash.put(qname, var);
                qs.addPrologVariable(var);
            }
        }
        stk.pushNode(var);
    }

    private void compilePredicateExpr()
    { // this takes care of the brackets of XQuery
        // Closes the scope opened at predicatedExpr start and sorts its nodes: Predicates go into
        // the set, identifiers, node tests and path steps go back to the enclosing scope, and any
        // other expression is the base the predicates apply to.
        Object[] objs = stk.closeNodeScope();
        PredicateSet ps = new PredicateSet();

        boolean predOnly = true;
        boolean skip = false;
        Expr expr = null;
        // When the enclosing scope is now empty and the first node is an Identifier, that
        // identifier is kept as the base expression instead of being pushed back.
        if (stk.nodeArity() == 0 && objs.length > 0
                && objs[0] instanceof Identifier)
        {
            // treat the identifier as a constant expr, e.g doc('foo.xml')
            skip = true;
        }
        for (int i = 0; i < objs.length; i++)
        {
            if (objs[i] instanceof Predicate)
            {
                ps.addPredicate((Predicate) objs[i]);
            }
            else if ((skip == false && objs[i] instanceof Identifier)
                    || objs[i] instanceof NodeTest
                    || objs[i] instanceof PathStep)
            {
                stk.pushNode(objs[i]);
            }
            else
            {
                predOnly = false;
                expr = (Expr) objs[i];
            }
        }
        // With no base expression only the PredicateSet is pushed, for the step or expression list
        // around it to pick up; otherwise a PredicatedExpr is built from the last base expression
        // found.
        if (predOnly)
            stk.pushNode(ps);
        else
        {
            PredicatedExpr pe = new PredicatedExpr(expr, ps);
            stk.pushNode(pe);
        }
    }

    /**
     * Splits the xpath expr into plain text and $variable tokens. The xpath
     * expr is taken to be valid.
     *
     *@param xpstr
     *            xpath expr
     */
    private String[] tokenizeXpath(String xpstr)
    {
        // Uses its own node scope, leaving the stack outside untouched. E.g. "a/$b/c": at i = 2
        // the text "a/" is pushed, the name runs while letters or digits follow, "$b" is pushed
        // and start moves to 4; after the loop "/c" is pushed, giving {"a/", "$b", "/c"}. A
        // leading $ pushes an empty text first.
        int start = 0, i, len = xpstr.length();
        boolean inString = false;
        stk.openNodeScope();
        for (i = 0; i < len; i++)
        {
            char ch = xpstr.charAt(i);
            if (inString && ch == '\"')
                inString = false;
            else if (ch == '\"')
                inString = true;
            else if (ch == '$')
            {
                stk.pushNode(xpstr.substring(start, i));
                int j = i;
                while (++i < len && Character.isLetterOrDigit(xpstr.charAt(i)));
                stk.pushNode(xpstr.substring(j, i));
                start = i;
            }
        }
        // Trailing text after the last variable.
        if (start < len)
            stk.pushNode(xpstr.substring(start, len));
        String out[] = stk.closeStrNodeScope();
        return out;
    }

    /**
     * create an XPathExpr from the value of the attribute path in xquery.xcg.
     *
     *@param me
     *            the expr on left hand side of "/".
     *@param path
     *            the string or xpath value of the path attribute.
     */
    private XpathExpr createXpathFromPath(XpathExpr me, String path)
    {
        // When me has no path string, each token becomes an Identifier appended to me's children.
        String str[] = tokenizeXpath(path);
        if (me.getPathExpr() == null)
        {
            Expr parray[] = me.getKids();

            Expr[] children = new Expr[parray.length + str.length];
            System.arraycopy(parray, 0, children, 0, parray.length);

            int i, added = parray.length;
            for (i = added; i < children.length; i++)
                children[i] = new Identifier(str[i - added]);
            return new XpathExpr(children);
        }
        else
        {
            // With several tokens a new XpathExpr is built from me's first child, me's path as a
            // constant and then each token, variables looked up in the symbol table and text as
            // constants; a single token is just appended to me's path string.
            if (str.length > 1)
            {
                Expr[] children = new Expr[str.length + 2];
                children[0] = me.getKids()[0]; // expr on left
                children[1] = new ConstantExpr(qs, me.getPathExpr());// string in
                // between
                int i, added = 2;
                for (i = added; i < children.length; i++)
                {
                    String s = str[i - added];
                    if (s.charAt(0) == '$')
                    {
                        QName qname = XQueryUtils.createQNameFromString(qs,
                                s);
                        children[i] = (Variable) sym.GetEntry(qname);
                    }
                    else
                        children[i] = new ConstantExpr(qs, s);
                }
                return new XpathExpr(children);
            }
            else
            {
                me.setPathExpr(me.getPathExpr() + str[0]);
                return me;
            }
        }
    }

    /**
     * Creates an array of Expr in a node scope of its own and returns them as
     * an XpathExpr, leaving the stack as it was.
     */
    private XpathExpr processXPath(Expr parent, String[] str, int start, int end)
    {
        // Works on str[start..end], where text and variable tokens alternate as tokenizeXpath
        // produced them. A single token gives a plain XpathExpr under parent; a longer range must
        // not start with a variable (XQE-0210).
        int i = 0;
        if (start - end == 0)
            return new XpathExpr(str[start], parent);
        if (str[start].charAt(0) == '$')
        {
            throw new XQException(msg.getMessage0("XQE-0210"));
        }
        // Its own scope with parent first, so closeExprNodeScope returns exactly the parts of this
        // path.
        stk.openNodeScope();
        stk.pushNode(parent);
        for (i = start; i <= end;)
        {
            if (str[i].charAt(0) == '$')
            {
                // For a variable token, the following text tokens (every second token) are scanned
                // for the end of the variable's own path: brackets and parentheses raise
                // pred_count, and a closing one or a space at depth zero ends it.
                int pred_count = 0;
                int j, k = 0;
                QName qname = XQueryUtils.createQNameFromString(qs,
                        str[i]);
                Variable var = (Variable) sym.GetEntry(qname);
                // find where the path after the variable ends, skipping
                // over brackets and parentheses
                search:
                for (j = i + 1; j <= end; j += 2)
                {
                    for (k = 0; k < str[j].length(); k++)
                    {
                        char ch = str[j].charAt(k);
                        if (ch == '[' || ch == '(')
                        {
                            pred_count++;
                        }
                        else if (ch == ']' || ch == ')' || ch == ' ')
                        {
                            if (pred_count == 0)
                                break search;
                            if (ch != ' ') pred_count--;
                        }
                    }
                    if (pred_count == 0)
                        break;
                }
                Expr expr = null;
                // Three outcomes: the next text starts with the end mark, so the variable stands
                // alone; the path runs through str[j - 1], so those tokens are compiled
                // recursively under the variable; or the end lies inside str[j], which is cut at
                // k, the head compiled with the variable and the tail restored for the outer loop.
                // E.g. {"a[", "$x", "]/b"} stops at k = 0, giving parent, "a[", $x, "]/b".
                if (j == i + 1 && k == 0)
                {
                    expr = var;
                    i++;
                }
                else if (k == 0)
                {
                    expr = processXPath(var, str, i + 1,
                            j - 1);
                    i = j;
                }
                else
                {
                    String sv = str[j].substring(0, k);
                    String sk = str[j].substring(k);
                    str[j] = sv;
                    expr = processXPath(var, str, i + 1, j);
                    str[j] = sk;
                    i = j;
                }
                stk.pushNode(expr);
            }
            else
            {
                // Plain text between variables becomes a string constant.
                int j = i + 1;
                stk.pushNode(new ConstantExpr(qs, str[i]));
                i = j;
            }
        }
        Expr[] exprs = stk.closeExprNodeScope();
        return new XpathExpr(exprs);
    }

    /**
     * Create a XpathExpr from $variable/identifier1, e.g. $b/a This binds the
     * $b as a correlated value to the child Expr.
     */
    private XpathExpr createXpathFromStr(Expr parent, String path)
    {
        // One token means no variable in the path, giving a single XpathExpr on parent.
        if (debug)
            System.out.println(" createXPathFromStr -- string is " + path);
        String str[] = tokenizeXpath(path);
        if (str.length > 1)
        {
            return processXPath(parent, str, 0, str.length - 1);
        }
        else
        {
            XpathExpr ne = new XpathExpr(str[0], parent);
            return ne;
        }
    }

    /**
     * Filtering Predicate expression: wraps the popped expression in a
     * Predicate.
     */
    private void compilePredicate()
    {
        Expr expr = (Expr) stk.popNode();
        Predicate p = new Predicate(expr);
        stk.pushNode(p);
    }

    /**
     * Pushes Identifier onto stack.
     */
    private void compileIdentifier()
    {
        // The text pushed by characters becomes the Identifier.
        stk.pushNode(new Identifier((String) stk.popNode()));
    }

    private void compileDot()
    {
        stk.pushNode(new Dot());
    }

    private void compileDotDot()
    {
        stk.pushNode(new DotDot());
    }

    // debug helper
    private void printI(int i)
    {
        System.out.println(" is is " + i);
    }

    /**
     * Note that: grammar: XPathPrimaryExpr node arity is 1 other XPathExpr's
     * rules are close to an XPathPrimaryExpr node arity is 1 XPathStep node
     * arity is 2 and can be: 1. leftHandSideExpr + Identifier{SLASH, SLASHSLASH
     * , "" } or 2. leftHandSideExpr + XPathPrimaryExpr or 3.
     * XPath_Rel_abs_SLASH/SLASHSLASH + XPathPrimaryExpr there for arity is 2+1
     * AbbreviatedForwardStep arity is 2 XPathFwdAxis = Identifier /or/ XPathPrim
     *
     * From the tree, the only way to figure out the axis is the Expr before the
     * identifier,i.e. SLASH and SLASHSLASH
     *  
     */
    private void compileXpathStep()
    { // compileStep()
        // The step scope holds the separator from startElement, the left expression, the step
        // itself and, on top, an optional PredicateSet.
        PredicateSet pset = null;
        if (stk.peekNode() instanceof PredicateSet)
        {
            pset = (PredicateSet) stk.popNode();
        }
        // Minus one for the step popped next.
        int nodeArity = stk.nodeArity() - 1;
        String str = null;
        Object op = stk.popNode();

        if (debug)
            System.out.println(" compileStep: node arity ==" + nodeArity
                    + " str = " + str);
        // A PredicateSet directly under the step is taken as the predicates and not counted.
        if (nodeArity > 2)
        {
            if (stk.peekNode() instanceof PredicateSet)
            {
                pset = (PredicateSet) stk.popNode();
                nodeArity--;
            }
        }
        // Exactly the separator and the left expression must remain.
        if (nodeArity != 2)
        { // XpathStep reduces to identifier + separator +
            // predicateExpr or identifier+separator+xpathExpr
            throw new XQException(msg.getMessage0("XQE-0213")); // always 2 +1
            // if there is
            // preds.
        }
        Object xpathExpr = stk.popNode();
        String slash = (String) stk.popNode();
        stk.closeNodeScope();

        // A bare String on the left means raw text that was never compiled into an expression.
        if (xpathExpr instanceof String)
        {
            throw new XQException(msg.getMessage0("XQE-0214"));
        }
        Expr left = (Expr) xpathExpr;

        // grammar must have at least one node test with
        // either prim expr or another abbrev step.
        // optional predicate check is inside.
        Expr q0 = null;
        PathStep sls = null;
        // A kind or name test as the step: SLASH gives a child step (axis 3, as child:: maps in
        // compileNameWithAxis) that may not be reordered; SLASHSLASH also creates a
        // descendant-or-self any-node step (axis 5), so a//b reads as
        // a/descendant-or-self::node()/child::b.
        if (op instanceof NodeTest)
        { // this is
            // QName
            NodeTest qname = (NodeTest) op;
            if (slash == "SLASH")
            {
                q0 = new PathStep(3, qname.getLocalName(),
                        qname.getNameSpace(), pset);
                ((PathStep) q0).setReorder(false);
            }
            else if (slash == "SLASHSLASH")
            {
                sls = new PathStep(5, null, null, null);
                sls.setAnyNode(true);
                q0 = new PathStep(3, qname
                        .getLocalName(), qname.getNameSpace(), pset);
            }

            // Type 0 comes from anyKindTest and matches any node; element, attribute and document
            // tests (1, 2 and 9, as endElement passes them) also carry a sequence type to check
            // against.
            int type = qname.getNodeType();
            if (type == 0)
                ((PathStep) q0).setAnyNode(true);
            else
            {
                ((PathStep) q0).setNodeType(type);
                if (type == 9 || type == 2
                        || type == 1)
                {
                    ((PathStep) q0).setHasNodeTest();
                    OXMLSequenceType qt = qname.getSequenceType(qs);
                    ((PathStep) q0).setSequenceType(qt);
                }
            }
        }
        else if (op instanceof Identifier || op instanceof String)
        {// this is
            // aplain
            // identifier

            str = ((op instanceof Identifier) ?
                ((Identifier) op).getName() :
                (String) op);
            // Namespace for a name step: a real prefix is resolved, a prefix of * or a bare *
            // gives the wildcard "*", and an unprefixed name takes the default element namespace.
            // E.g. x:item uses x's URI, *:item and * use "*", item uses the default.
            String prefix = XQueryUtils.getPrefix(str);
            String localName = XQueryUtils.getLocalName(str);
            String namespace = null;
            if (prefix != null && prefix.equals("") == false && !prefix.equals("*"))
            {
                namespace = qs.resolveNamespacePrefix(prefix);
            }
            else if (prefix != null && prefix.equals("*"))
            {
                namespace = "*";
            }
            else if (prefix == null && "*".equals(localName))
            {
                namespace = "*";
            }
            else if (prefix == null)
            {
                namespace = qs.getDefaultElemNS();
            }
            if (slash == "SLASH")
            {
                q0 = new PathStep(3, localName, namespace, pset);
                ((PathStep) q0).setReorder(false);
            }
            else if (slash == "SLASHSLASH")
            {
                sls = new PathStep(5, null, null, null);
                sls.setAnyNode(true);
                q0 = new PathStep(3, localName, namespace, pset);
            }
        }
        else if (op instanceof PathStep)
        {
            // A step from nameWithAxis already has its axis; it only receives the predicates and,
            // after //, the descendant-or-self step.
            if (slash == "SLASHSLASH")
            {
                sls = new PathStep(5, null, null, null);
                sls.setAnyNode(true);
            }
            ((PathStep) op).setPredicateSet(pset);
            q0 = (Expr) op;
        }
        else if (op instanceof Expr)
        {
            // Any other expression, such as a function call, is used as the step as it is.
            if (slash == "SLASHSLASH")
            {
                sls = new PathStep(5, null, null, null);
                sls.setAnyNode(true);
            }
            q0 = (Expr) op;
        }
        else
        {
            throw new XQException( msg.getMessage0("XQE-0211") );
        }

        XpathExpr expr;
        // compose the new XpathExpr
        if (left instanceof XpathExpr)
        {// Here get the right
            // expr
            expr = (XpathExpr) left;
            // An XpathExpr on the left is extended in place, so a/b/c accumulates its steps in one
            // XpathExpr.
            if (sls != null) expr.addStep(sls);
            expr.addStep(q0);
        }
        else if (left instanceof Identifier)
        {// direct step
            // A bare name on the left becomes a non-reorderable child step ahead of q0; only a
            // real prefix is resolved here, other names keep a null namespace.
            str = ((Identifier) left).getName();
            String prefix = XQueryUtils.getPrefix(str);
            String namespace = null;
            if (prefix != null && prefix.equals("") == false && !prefix.equals("*"))
            {
                namespace = qs.resolveNamespacePrefix(prefix);
            }
            String localName = XQueryUtils.getLocalName(str);
            PathStep nl = new PathStep(3, localName, namespace,
                        null);
            nl.setReorder(false);
            expr = new XpathExpr();
            expr.addStep(nl);
            expr.addStep(q0);
        }
        else
        { // this usually occurs when the xpath expr starts with a
            // variable
            expr = new XpathExpr(left);
            if (sls != null) expr.addStep(sls);
            expr.addStep(q0);
        }
        // note that if the predicate existed, it would have been already added
        // to the q0 PathStep.

        // finally push the composed XpathExpr
        stk.pushNode(expr);
    }

    /**
     * Pop axis node (String) , name node (String) or ElementTest(NodeTestExpr),
     * and predicate (PredicateSet) if any.
     * 
     * create PathStep put the pathStep back onto the nodeScope.
     */
    private void compileNameWithAxis()
    {
        // The nameWithAxis scope holds the axis string and then the name or node test, with an
        // optional PredicateSet on top.
        PredicateSet predSet = null;
        if (stk.peekNode() instanceof PredicateSet)
        {
            predSet = (PredicateSet) stk.popNode();
        }
        if (stk.nodeArity() != 2)
        {
            throw new XQException(msg.getMessage1("XQE-0001",
                    "compileNameWithAxis()"));
        }
        String str = null;
        NodeTest nodeTest = null;
        Object nameNode = stk.popNode();
        // The name can arrive as raw text, an Identifier or a NodeTest; for a NodeTest its local
        // name is used and its kind applied below.
        if (nameNode instanceof String)
        {
            str = (String)nameNode;
        }
        else if (nameNode instanceof Identifier)
        {
            str = ((Identifier)nameNode).getName();
        }
        else if (nameNode instanceof NodeTest)
        {
            nodeTest = (NodeTest) nameNode;
            str = nodeTest.getLocalName();
        }
        else
        {
            throw new XQException( msg.getMessage0("XQE-0211") );
        }
        if (debug)
        {
            System.out.println(" compileNameWithAxis: str = " + str);
        }

        String axis = (String) stk.popNode();
        stk.closeNodeScope();
        String prefix = XQueryUtils.getPrefix(str);
        String localName = XQueryUtils.getLocalName(str);
        // See if the axis is attribute or not.
        boolean attribute = axis.equals("@") || axis.equals("attribute");
        String namespace = null;
        // Same resolution as in compileXpathStep, except that an unprefixed attribute name gets no
        // namespace, since in XQuery the default element namespace does not apply to attributes.
        if (prefix != null && prefix.equals("") == false && !prefix.equals("*"))
        {
            namespace = qs.resolveNamespacePrefix(prefix);
        }
        else if (prefix != null && prefix.equals("*"))
        {
            namespace = "*";
        }
        else if (prefix == null && "*".equals(localName))
        {
            namespace = "*";
        }
        else if (prefix == null && !attribute)
        {
            namespace = qs.getDefaultElemNS();
        }
        PathStep pathstep = null;
        // Each axis maps to a PathStep axis code, e.g. child:: to 3, descendant:: to 4,
        // descendant-or-self:: to 5; attribute steps use code 2 with node type 2.
        if (attribute == true)
        {
            pathstep = new PathStep(2, localName, namespace, predSet);
            pathstep.setNodeType(2);
        }
        else if (axis.equals("child::") == true)
        {
            pathstep = new PathStep(3, localName, namespace, predSet);
            pathstep.setReorder(false);

        }
        else if (axis.equals("descendant::") == true)
        {
            pathstep = new PathStep(4, localName, namespace, predSet);
        }
        else if (axis.equals("self::") == true)
        {
            pathstep = new PathStep(11, localName, namespace, predSet);
        }
        else if (axis.equals("descendant-or-self::") == true)
        {
            pathstep = new PathStep(5, localName, namespace, predSet);
        }
        else if (axis.equals("following::") == true)
        {
            pathstep = new PathStep(6, localName, namespace, predSet);
        }
        else if (axis.equals("following-sibling::") == true)
        {
            pathstep = new PathStep(7, localName, namespace, predSet);
        }
        else if (axis.equals("parent::") == true)
        {
            pathstep = new PathStep(8, localName, namespace, predSet);
        }
        else if (axis.equals("ancestor::") == true)
        {
            pathstep =
                new PathStep(0,localName,namespace, predSet);
        }
        else if (axis.equals("ancestor-or-self::") == true)
        {
            pathstep = new PathStep(1, localName, namespace, predSet);
        }
        else if (axis.equals("preceding::") == true)
        {
            pathstep = new PathStep(9, localName, namespace, predSet);
        }
        else if (axis.equals("preceding-sibling::") == true)
        {
            pathstep = new PathStep(10, localName, namespace, predSet);
        }
        else
        {
            throw new XQException("axis not supportted.");
        }

        // A kind test such as node() or element(x) is applied to the step as in compileXpathStep.
        if (nodeTest != null)
        {
            int type = nodeTest.getNodeType();
            if (type == 0)
                pathstep.setAnyNode(true);
            else
            {
                pathstep.setNodeType(type);
                if (type == 9 || type == 2
                        || type == 1)
                {
                    pathstep.setHasNodeTest();
                    OXMLSequenceType qt = nodeTest.getSequenceType(qs);
                    pathstep.setSequenceType(qt);
                }
            }
        }

        stk.pushNode(pathstep);
    }

    /**
     * Take care of push and pop from attribute scope.
     */
    private void compileAttribute()
    {
        // The scope holds the attribute name and then its value parts; the value parts are popped
        // first, as one array in stack order.
        String URI = null;
        int arity = stk.nodeArity();
        // have to use a temp object array. ------>
        Object[] objs = stk.popNodes(arity - 1);
        // pop attr name....
        String name = (String) stk.popNode();//
        stk.closeNodeScope();
        // Namespace declaration attributes create no attribute node: they change the namespace
        // context of the enclosing element and may have at most one value part, else XQ0022.
        if (name.startsWith("xmlns:") || name.equals("xmlns"))
        {
            // this is for namespace declaration attributes
            if (arity > 2)
                throw new XQException(msg.getMessage0("XQ0022"));
            if (objs == null) //for <a />, no value node is pushed.
                URI = new String();
            else if (objs[0] instanceof String)
            {
                URI = (String) objs[0];
            }
            else if (objs[0] instanceof ConstantExpr)
                URI = ((ConstantExpr) objs[0]).getValue();
            else
                throw new XQException(msg.getMessage0("XQ0022"));

            // valid URI check
            if (!XQueryUtils.validateURI(URI))
            {
                throw new XQException(msg.getMessage0("XQ0046"));
            }
            // the first prefix declared on this element opens a new
            // namespace map
            if (name.startsWith("xmlns:"))
            {
                String prefix = name.substring("xmlns:".length());
                
                // The flag is set on the first prefixed declaration of the element, so later ones
                // on it share the same map and compileElement pops that map once.
                boolean needNewNSMap = !((Boolean)elemNSStack.peek()).booleanValue();
                if (needNewNSMap)
                {
                    elemNSStack.pop();
                    elemNSStack.push(Boolean.TRUE);
                    HashMap localNS = new HashMap(5);
                    qs.pushNamespaceHT(localNS);
                }
                qs.addNamespace(prefix.intern(), URI);
            }
            else
            {                
                // A second xmlns attribute on one element raises XQE-0227; the first pushes a
                // default element namespace that compileElement pops.
                boolean hasDefinedDefault = ((Boolean)elemDefNSStack.peek()).booleanValue();
                if (hasDefinedDefault)
                    throw new XQException(msg.getMessage0("XQE-0227"));
                else
                {
                    elemDefNSStack.pop();
                    elemDefNSStack.push(Boolean.TRUE);
                    qs.pushDefaultElemNS(URI);
                }
            }
        }
        else
        {
            // A normal attribute: literal text parts become string constants and compiled
            // expressions are kept, in document order; anything else raises XQE-0001.
            Expr exprArray[] = new Expr[arity - 1];
            for (int i = 0; i < (arity - 1); i++)
            {
                if (objs[i] instanceof String)
                {
                    exprArray[i] = new ConstantExpr(qs, (String) objs[i]);
                }
                else if (objs[i] instanceof Expr)
                {
                    exprArray[i] = (Expr) objs[i];
                }
                else
                {
                    throw new XQException(msg.getMessage1("XQE-0001",
                            "compileAttribute()"));
                }
            }
            XMLCons attr = new XMLCons(XMLCons.XML_ATTRIBUTE, name, null, null,
                    exprArray);
            stk.pushNode(attr);
        }

    }

    private void compileElement()
    {
        Expr exprArray[] = null;
        HashMap localNS = null;
        String defaultNS = null;

        // Everything above the name is content, popped as expressions; an element without content
        // leaves exprArray null.
        if (stk.nodeArity() > 1)
            exprArray = stk.popExprNodes(stk.nodeArity() - 1);
        Object name = stk.popNode(); //
        
        // Pops this element's entries from both flag stacks and, where it declared namespaces, the
        // matching state from the query state; those namespaces applied to what was compiled after
        // the declaring attribute and stop applying beyond this element. The popped map and
        // default go into the XMLElem.
        boolean hasDefinedDefault = ((Boolean)elemDefNSStack.pop()).booleanValue();
        if (hasDefinedDefault)
            defaultNS = qs.popDefaultElemNS();
        
        boolean hasDefinedNS = ((Boolean)elemNSStack.pop()).booleanValue();
        if (hasDefinedNS)
            localNS = qs.popNamespaceHT();
        
        // Only a literal name is accepted for a direct constructor (XQE-0216); kind 1 marks a
        // direct element, while compileComputedCons uses 2.
        if (name instanceof String)
        {
            XMLElem elem = new XMLElem((byte) 1, (String) name,
                    exprArray, localNS, defaultNS);
            stk.closeNodeScope();
            stk.pushNode(elem);
        }
        else
        {
            throw new XQException(msg.getMessage0("XQE-0216"));
        }
    }

    private void compileXmlComment()
    {
        // The comment text, pushed by characters, is on top of the stack.
        String str = (String) stk.popNode();
        XMLCons comment = new XMLCons(XMLCons.XML_COMMENT, null, null, str, null);
        stk.pushNode(comment);
    }

    private void compileXmlCdataSection()
    {
        String str = (String) stk.popNode();
        XMLCons cdata = new XMLCons(XMLCons.XML_CDATA, null, null, str, null);
        stk.pushNode(cdata);
    }

    private void compileXmlPI()
    {
        // Content text is on top, with the target pushed at start beneath it.
        String str = (String) stk.popNode();
        String target = (String) stk.popNode();
        XMLCons pi = new XMLCons(XMLCons.XML_PI, target, null,
                str, null);
        stk.pushNode(pi);
    }

    private void compileComputedComment()
    {
        // All nodes of the scope are the content expressions.
        Expr exprArray[] = stk.popExprNodes(stk.nodeArity());
        stk.closeNodeScope();
        XMLCons comment = new XMLCons(XMLCons.COMPUTED_COMMENT, null, null, null,
                exprArray);
        stk.pushNode(comment);
    }

    private void compileComputedCons(String name)
    {
        // objs[0] is the name, as literal text or as a name expression, and an optional objs[1] is
        // the content; more than two nodes raise XQE-0001.
        Object[] objs = stk.closeNodeScope();
        Expr[] value = null;//contained in second one if the node is a pair
        Expr key = null;
        String k = null;
        if (objs[0] instanceof String)
        {
            k = (String) objs[0];
        }
        else 
        {
            key = (Expr) objs[0];
        }
        if (objs.length == 2)
        {
            value = new Expr[1];
            value[0] = (Expr) objs[1];
        }
        else if (objs.length > 2)
        {
            throw new XQException(msg.getMessage1("XQE-0001",
                    "compileComputedCons"));
        }

        // A literal name goes in as a String and a computed one as the Expr key; attributes and
        // processing instructions pass both, one of them null.
        if (name == "computedElement")
        {
            if (k != null)
            {
                stk.pushNode(new XMLElem((byte) 2, k, value,
                        null, null));
            }
            else
                stk.pushNode(new XMLElem((byte) 2, key, value,
                        null, null));
        }
        else if (name == "computedAttribute")
        {
            stk.pushNode(new XMLCons(XMLCons.COMPUTED_ATTRIBUTE, k, key, null,
                    value));
        }
        else if (name == "computedXmlPI")
        {
            stk.pushNode(new XMLCons(XMLCons.COMPUTED_PI, k, key, null,
                    value));
        }
    }

    private void compileComputedText()
    {
        // The whole scope is the content; the document constructor below works the same way.
        Expr exprArray[] = stk.closeExprNodeScope();
        XMLCons text = new XMLCons(XMLCons.COMPUTED_TEXT, null, null, null, exprArray);
        stk.pushNode(text);
    }
    
    private void compileComputedDocument()
    {
        Expr exprArray[] = stk.closeExprNodeScope();
        XMLCons node = new XMLCons(XMLCons.COMPUTED_DOCUMENT, null, null, null, exprArray);
        stk.pushNode(node);
    }

    /**
     *  If there exists more than two kids or if there are two but the second
     * one is not predSet, create a sequence expr
     */
    private void compileExprlist()
    {
        // A list whose two items are a PathStep and its PredicateSet is a step with predicates, so
        // the set is attached to the step; every other list becomes an ExprSequence.
        int arity = stk.nodeArity();
        Expr eps[] = null;
        eps = stk.popExprNodes(arity);
        stk.closeNodeScope();
        if (eps != null && eps.length == 2 && eps[0] instanceof PathStep
                && (eps[1] instanceof PredicateSet))
        {
            ((PathStep) eps[0]).setPredicateSet((PredicateSet) eps[1]);
            stk.pushNode(eps[0]);
        }
        else
            stk.pushNode(new ExprSequence(eps));
    }

    private final void compileVariableInExpr()
    {

        // The scope holds the variable name first and the bound expression last; between them may
        // be a positional variable name and a type: {name, expr}, {name, type, expr}, {name, pos,
        // expr} or {name, pos, type, expr}.
        Object[] objs = stk.closeNodeScope(); // this will return a copy so
        // the symbol array is not
        // there.
        Object childNodeSrc = objs[objs.length - 1];
        String variable = (String) objs[0];
        QName qname = XQueryUtils.createQNameFromString(qs, variable);
        Variable outv = null;
        Variable posVar = null;
        QName posVarQName = null;
        // With three nodes objs[1] is told apart by class: a sequence type, or else the positional
        // variable's name; for $x at $i in E gives {name of $x, name of $i, E}.
        switch (objs.length)
        {
            case 2:
                // simulate for $var expr
                outv = new Variable(qs, qname);
                break;
            case 3:
                // could be ('$var' positvar &type) or ('$var' &type
                // expr)
                if (objs[1] instanceof OXMLSequenceType)
                {
                    outv = new Variable(qs, qname,
                            (OXMLSequenceType) objs[1]);
                    break;
                }
                // simulate for $var at $pos in expr
                outv = new Variable(qs, qname);
                posVarQName = XQueryUtils.createQNameFromString(qs,
                        (String) objs[1]);
                posVar = new Variable(qs, posVarQName);
                break;
            case 4:
                // simulate for $var at $pos &type expr
                posVarQName = XQueryUtils.createQNameFromString(qs,
                        (String) objs[1]);
                posVar = new Variable(qs, posVarQName);
                outv = new Variable(qs, qname, (OXMLSequenceType) objs[2]);
        }
        // The variables enter the current symbol scope, opened by the surrounding flwr or
        // quantifiedExpr.
        sym.AddEntry(qname, outv);
        if (posVar != null) sym.AddEntry(posVarQName, posVar);
        // A bound expression left as raw text becomes a string constant.
        if (childNodeSrc instanceof String)
            childNodeSrc = new ConstantExpr(qs, (String) childNodeSrc);

        Scan scn;
        if (posVar == null)
            scn = new Scan((Expr) childNodeSrc, outv);
        else
            scn = new Scan((Expr) childNodeSrc, outv, posVar);
        stk.pushNode(scn);
    }

    /**
     * True for context-item, position and last.
     */
    private boolean isXPathFunction(String function)
    {
        if (function.equals("context-item") || function.equals("position")
                || function.equals("last"))
        {
            return true;
        }
        return false;
    }

    /**
     * Function call is composite of function name and parameter list. When the
     * close marker for function comes, the function base class is populated with
     * a Name and all the params. The resulting function class is pushed onto the
     * stack
     */
    private void compileFunction()
    {
        // Operators arrive as function elements named PLUS, EQUALS and so on, with the name first
        // in the scope and the operands above it.
        Expr[] eps = stk.popExprNodes(stk.nodeArity() - 1);
        String fname = (String) stk.popNode();
        stk.closeNodeScope();
        // With more than two operand nodes, a PredicateSet is merged with the operand before it
        // into a PredicatedExpr. The walk runs backwards, so the list is reversed afterwards: {A,
        // P, B} collects B, then A[P], and becomes {A[P], B}.
        if (eps.length > 2)
        {
            ArrayList exps = new ArrayList(eps.length);
            for (int i = eps.length - 1; i >= 0; i--)
            {
                if (eps[i] instanceof PredicateSet)
                {
                    PredicatedExpr pr = new PredicatedExpr(eps[i - 1],
                            (PredicateSet) eps[i]);
                    exps.add(pr);
                    i--;
                }
                else
                {
                    exps.add(eps[i]);
                }
            }
            Expr[] eps1 = new Expr[exps.size()];
            for (int i = 0; i < eps1.length; i++)
            {
                eps1[i] = (Expr) exps.get(eps1.length - i - 1);
            }
            eps = eps1;
        }
        // After merging, more than two operands raise XQE-0221.
        if (eps.length > 2)
            throw new XQException(msg.getMessage1("XQE-0221", fname));
        if (fname == "TO")
        {
            stk.pushNode(new XQRangeExpr(eps[0], eps[1]));
        }
        else if (fname == "UNION")
        {
            stk.pushNode(new SeqOp(SeqOp.OP_UNION, eps[0], eps[1]));
        }
        else if (fname == "INTERSECT")
        {
            stk.pushNode(new SeqOp(SeqOp.OP_INTERSECT, eps[0], eps[1]));
        }
        else if (fname == "EXCEPT")
        {
            stk.pushNode(new SeqOp(SeqOp.OP_EXCEPT, eps[0], eps[1]));
        }
        else if (fname == "PLUS")
        {
            // Arithmetic codes: 200 plus, 201 minus, 202 multiply, 203 divide, 204 integer divide,
            // 205 mod.
            stk.pushNode(new ArithOp(200, eps));
        }
        else if (fname == "MULTIPLY")
        {
            stk.pushNode(new ArithOp(202, eps));
        }
        else if (fname == "DIVIDE")
        {
            stk.pushNode(new ArithOp(203, eps));
        }
        else if (fname == "MINUS")
        {
            stk.pushNode(new ArithOp(201, eps));
        }
        else if (fname == "MOD")
        {
            stk.pushNode(new ArithOp(205, eps));
        }
        else if (fname == "IDIVIDE")
        {
            stk.pushNode(new ArithOp(204, eps));
        }
        else if (fname == "AND")
        {
            // Logical codes: 1 AND, 2 OR, 3 NOT.
            stk.pushNode(new LogicalOp(1, eps));
        }
        else if (fname == "OR")
        {
            stk.pushNode(new LogicalOp(2, eps));
        }
        else if (fname == "NOT")
        {
            stk.pushNode(new LogicalOp(3, eps));
        }
        else if (fname == "EQUALS")
        {
            // Codes shared by general and value comparisons: 210 equal, 211 not equal, 212 less,
            // 213 less or equal, 214 greater, 215 greater or equal.
            stk.pushNode(new GeneralComparison(210, eps[0], eps[1]));
        }
        else if (fname == "GREATER-THAN")
        {
            stk
                    .pushNode(new GeneralComparison(214,
                            eps[0], eps[1]));
        }
        else if (fname == "LESSER-THAN")
        {
            stk.pushNode(new GeneralComparison(212, eps[0],
                    eps[1]));
        }
        else if (fname == "GREATER-THAN-EQUALS")
        {
            stk.pushNode(new GeneralComparison(215,
                    eps[0], eps[1]));
        }
        else if (fname == "LESSER-THAN-EQUALS")
        {
            stk.pushNode(new GeneralComparison(213,
                    eps[0], eps[1]));
        }
        else if (fname == "NOT-EQUALS")
        {
            stk.pushNode(new GeneralComparison(211, eps[0],
                    eps[1]));
        }
        else if (fname == "VALUE-COMPARISON-EQ")
        {
            stk.pushNode(new RelOp(210, eps[0], eps[1]));
        }
        else if (fname == "VALUE-COMPARISON-NE")
        {
            stk.pushNode(new RelOp(211, eps[0], eps[1]));
        }
        else if (fname == "VALUE-COMPARISON-LT")
        {
            stk.pushNode(new RelOp(212, eps[0], eps[1]));
        }
        else if (fname == "VALUE-COMPARISON-LE")
        {
            stk.pushNode(new RelOp(213, eps[0], eps[1]));
        }
        else if (fname == "VALUE-COMPARISON-GT")
        {
            stk.pushNode(new RelOp(214, eps[0], eps[1]));
        }
        else if (fname == "VALUE-COMPARISON-GE")
        {
            stk.pushNode(new RelOp(215, eps[0], eps[1]));
        }
        else if (fname == "ORDER-COMPARISON-PRE")
        {
            // Order and node comparison codes: 1 LTLT, 2 GTGT, 3 PRE, 4 FOL, 5 IS, 6 ISNOT.
            stk.pushNode(new OrderComparison(3, eps[0], eps[1]));
        }
        else if (fname == "ORDER-COMPARISON-FOL")
        {
            stk.pushNode(new OrderComparison(4, eps[0], eps[1]));
        }
        else if (fname == "ORDER-COMPARISON-LTLT")
        {
            stk.pushNode(new OrderComparison(1, eps[0],
                    eps[1]));
        }
        else if (fname == "ORDER-COMPARISON-GTGT")
        {
            stk.pushNode(new OrderComparison(2, eps[0], eps[1]));
        }
        else if (fname == "NODE-COMPARISON-IS")
        {
            stk.pushNode(new OrderComparison(5, eps[0], eps[1]));
        }
        else if (fname == "NODE-COMPARISON-ISNOT")
        {
            stk.pushNode(new OrderComparison(6, eps[0],
                    eps[1]));
        }
        else
            throw new XQException(msg.getMessage1("XQE-0221", fname));
    }

    private void compileFunctionInv(String namespace, String packageName, 
            String fname, Expr []eps)
    {
        XMLDataSource dataSource;
        // The qualified name is namespace, colon and local name; with the argument count appended
        // it is the key of functions declared in the query, e.g. local name f with two arguments
        // in namespace N gives N:f2.
        StringBuffer qualifiedPackageName = new StringBuffer(100);
        boolean seemsJava = false;
        int noargs = (eps==null)?0:eps.length;
        qualifiedPackageName.append (namespace);
        qualifiedPackageName.append (":");
        qualifiedPackageName.append (packageName);
        String qualifiedName = qualifiedPackageName.toString();
        if (debug) 
        {
            System.out.println( "Function Name: "+fname );
            System.out.println( "Actual Function Name: "+packageName );
            System.out.println( "Function Name Space: "+namespace );
            System.out.println( "Function Qualified Name: " 
                    +qualifiedName );
        }
        // Resolution order: a function declared in the query, the built-in namespaces, a
        // one-argument cast to a type of an imported schema, then the data source table, the
        // resolvers and JNDI, all looked up by namespace.
        FunctionDefn fnDefn = null;
        boolean isFound = false;
        /*
         * checking to see if function lives in the local function definition map.
         *
         * functionDefn is holding an additional field to indicate if the function 
         * call is to external function
         * 
         */

        if ((fnDefn=qs.getFunctionDefn(qualifiedName+String.valueOf(noargs)))
        != null)
        {
            // A declared function marked external still needs a library implementation, so it goes
            // on to the library lookup.
            isFound = true;
            seemsJava = fnDefn.isExternalFunction();
        }
        
        else if (XQueryUtils.fnEquals(namespace)
                || namespace.equals("http://www.w3.org/2001/XMLSchema") 
                || XQueryUtils.xdtEquals(namespace)
                || namespace.equals("http://xmlns.oracle.com/xdb")) 
        {
            // built-in namespaces are resolved through the function libraries
            isFound = true;
            // For built-in namespaces a missing implementation becomes an error rather than a
            // deferred call.
            seemsJava = true;
        }
            
        //see if it is a cast function to a schema type; it takes one
        //argument, the value to convert.
        else if (seemsJava == false
                && namespace.equals("http://www.w3.org/2001/XMLSchema") == false 
                && (qs.getSchema()) != null && noargs == 1)
        {
            OXMLSequenceType sqt = null;
            try
            {
                // createValueType may throw for a name that is not a type; that only means the
                // call is no cast, and resolution continues.
                sqt = OXMLSequenceType.createValueType(
                        new QxName(namespace, packageName), 1,
                        qs.getSchema());
                if (sqt.isSchemaValid(qs.getSchema()))
                    isFound = true;
            }
            catch (oracle.xml.xqxp.XQException e)
            {}
            if (isFound) //pack it up as conversion type op
            {
                // TypeOp kind 2 is the cast also used for castExpr.
                stk.pushNode(new TypeOp((byte) 2, eps[0], sqt));
                return;
            }
        }
        // a function defined in the query itself
        if (isFound && seemsJava==false)
        {
            // Functions with a body from the query are called directly through their definition.
            stk.pushNode(new FunctionCall(fnDefn, eps));
            return;
        }

        Object obj = null;
        if (dstable != null) 
            obj = dstable.get(namespace);
        if (obj == null)
        {
            // With no resolver given, the built-in function libraries are resolved.
            if (resolvers == null || resolvers.isEmpty())
                (resolvers = new Vector()).add(new BuiltInFunctionResolver());
            // The first resolver that knows the namespace supplies the library.
            int i = 0, size = resolvers.size();
            for (i = 0; i < size; i++)
            {
                OXMLFunctionNSResolver resolver = 
                    (OXMLFunctionNSResolver) resolvers.get(i);
                obj = resolver.getLibrary(namespace);
                if (obj != null)
                    break;
            }
        }
        if (obj == null)
        {
            // Last resort: the namespace URI is looked up as a JNDI name; naming errors are
            // ignored so obj stays null, and both contexts are closed.
            InitialContext ic = null;
            try
            {
                ic = new InitialContext();
                Context ctx = NamingManager.getInitialContext(ic.getEnvironment());
                try { obj = ctx.lookup(namespace); } finally { ctx.close(); }
            }
            catch (NamingException ne){}
            finally { try { if (ic != null) ic.close(); } catch (NamingException ne){} }
        }
        // A known function without an implementation raises XP0017; an unknown one becomes a
        // FunctionCall without a definition, registered on the query state under its qualified
        // name, name and arity to be resolved at evaluation.
        if (obj == null && isFound)
        {
            throw new XQException( msg.getMessage0("XP0017"),
                    msg.getMessage1("XQE-0221", fname));
        }
        else if (obj == null && !isFound)
        {
            // might able to find when the eval() is called
            FunctionCall fc = new FunctionCall( eps );
            stk.pushNode(fc);
            qs.addToFnCallRslvrList( qualifiedName, fname , noargs, fc);
            return;
        }
        else if( obj instanceof OXMLFunctionLibrary)
        {
            OXMLFunctionLibrary fl=(OXMLFunctionLibrary)obj;
            int libObjType = fl.getLibObjType();
            // Library object type 1 supplies functions and type 2 data sources; any other type
            // raises an error.
            if( libObjType == 1 )
            {
                OXMLFunction function = fl.getFunction(packageName, noargs);
                if (function == null)
                {
                    if (isFound)
                        throw new XQException( msg.getMessage0("XP0017"),
                                msg.getMessage1("XQE-0221", fname));
                    else //might be able to find when eval() is called
                    {
                        FunctionCall fc = new FunctionCall( eps );
                        stk.pushNode(fc);
                        qs.addToFnCallRslvrList( qualifiedName, fname, noargs, fc);
                        return;
                    }
                }
                // For a function declared external in the query, the declaration must match the
                // library function.
                if( fnDefn != null ) // check the declaration against the implementation
                {
                    typecheckFnArgs( fnDefn, function, msg );
                }
                if (qs.getDBCharSet() != null)
                    checkJavaImplConsistency( namespace, packageName, fname );
                fnDefn = new FunctionDefn(packageName, namespace, function);
                FunctionCall fc = new FunctionCall( fnDefn, eps );
                stk.pushNode(fc);
                // Calls resolved only through a library are still registered on the query state.
                if (!isFound) 
                    qs.addToFnCallRslvrList( qualifiedName, fname, noargs, fc);
            }
            else if( libObjType == 2 )
            {
                // obtain data source in library with the arity and packageName
                dataSource = 
                    ((oracle.xquery.func.OXMLFunctionLibrary) fl).getDataSource(packageName, noargs);
                if( dataSource==null )
                {
                    throw new XQException("Unable to find the data source");
                }
                if( eps!=null )
                    stk.pushNode(new ExternalDataSrc(dataSource, eps) );
                else
                    stk.pushNode(new ExternalDataSrc(dataSource) );
            }
            else
                throw new XQException("Invalid object in Function library" );
        }
        else
        {
            throw new XQException("Function library has to be OXMLFunctionLibrary" );
        }
    }
    
    /**
     * Checks a declaration against a library function: the parameter count, the return type if
     * declared, and each declared parameter type must match exactly, while undeclared types are
     * not checked. Any mismatch raises XQE-0236 with namespace:name.
     */
    public static void typecheckFnArgs( FunctionDefn internal, OXMLFunction external, 
            XQMesg msgs )
    {
        String fname = internal.getNamespace()+":"+internal.getFunctionName();
        Variable[] vars = internal.getParameters();
        int expected = (vars==null)?0:vars.length;
        if( expected != external.getNumberArgs()  ) //number of args doesn't match
        {
            throw new XQException(  msgs.getMessage1("XQE-0236", fname) );
        }
        if( internal.getReturnType() != null && 
            !internal.getReturnType().exactlyMatches(external.getReturnType()) 
            ) //return type not matching
        {
            throw new XQException( msgs.getMessage1("XQE-0236", fname) );
        }
        //otherwise, each arg type needs checking.
        for( int i=0; i<expected; i++ )
        {
            if( vars[i].getDefinedType() != null )
            {
                OXMLSequenceType exp = vars[i].getDefinedType(), 
                    other = external.getArgType(i);
                if( !(exp.exactlyMatches(other)) )
                {
                    throw new XQException(  msgs.getMessage1("XQE-0236", fname) );
                }
            }
        }
    }
    
    /**
     * Applies only to the string matching functions of the fn namespace listed below, and only
     * when a database character set is known.
     */
    private void checkJavaImplConsistency(String namespace,
            String packageName, String fname)
    {
        String dbcs = qs.getDBCharSet();
        if (dbcs == null) // no consistency check with the client side caller
            return;
        if (XQueryUtils.fnEquals(namespace) && (packageName.equals("contains") 
                || packageName.equals("substring-before") 
                        || packageName.equals("substring-after") 
                        || packageName.equals("starts-with")
                        || packageName.equals("ends-with") || packageName.equals("index-of")))
        {
            String sc = qs.getSortCollation(), dc = qs.getDefaultCollation();
            // For these three character sets the sort collation must be BINARY or UNICODE_BINARY;
            // for any other the sort collation must be UNICODE_BINARY and the default collation
            // must not be BINARY; otherwise XQE-0235.
            if (dbcs.equals("AL32UTF8") || dbcs.equals("US7ASCII")
                    || dbcs.equals("WE8ISO8859P1"))
            {
                if (!"BINARY".equals(sc) && !"UNICODE_BINARY".equals(sc))
                {
                    throw new XQException(msg.getMessage1("XQE-0235", fname));
                }
            }
            else if ("UNICODE_BINARY".equals(sc) == false
                    || "BINARY".equals(dc))
            {
                throw new XQException(msg.getMessage1("XQE-0235", fname));
            }
        }
    }

    /**
     * Accepts one to three literal arguments: view; schema and view; or schema, view and
     * connection key. Anything else raises XQE-0219 or XQE-0218.
     */
    private void compileOraView(Expr[] eps, String packageName)
    {
        String schemaName = null;
        SQLQuery sql = null;
        String connKey = null;
        String viewName = null;
        if (eps == null || eps.length < 1 || eps.length > 3)
        {
            throw new XQException(msg.getMessage1("XQE-0219", packageName));
        }
        for (int i = 0; i < eps.length; i++)
        {
            if (!(eps[i] instanceof ConstantExpr))
                throw new XQException(msg.getMessage1("XQE-0218", packageName));
        }

        if (eps.length == 3) connKey = ((ConstantExpr) eps[2]).getValue();

        if (eps.length == 1)
            viewName = ((ConstantExpr) eps[0]).getValue();
        else
        {
            schemaName = ((ConstantExpr) eps[0]).getValue();
            // An empty schema name means no schema.
            if (schemaName.length() == 0) schemaName = null;
            viewName = ((ConstantExpr) eps[1]).getValue();
        }

        if (schemaName != null)
        {
            // A name in double quotes is used without the quotes; an unquoted one is upper-cased,
            // as unquoted SQL identifiers are.
            if (schemaName.startsWith("\"") && schemaName.endsWith("\""))
                schemaName = schemaName.substring(1, schemaName.length() - 1);
            else
                schemaName = schemaName.toUpperCase();
        }
        if (debug)
            System.out.println(" input tablename is " + viewName);
        if (viewName.startsWith("\"") && viewName.endsWith("\""))
        {
            viewName = viewName.substring(1, viewName.length() - 1);
            if (debug)
                System.out.println(" tablename is " + viewName);
        }
        else
        {
            viewName = viewName.toUpperCase();
        }

        Connection con = null;
        String tableName;
        // With a connection key the named connection from the table is used, or SQLQuery creates
        // one from the key; otherwise the default connection is required (XQE-0238).
        if (eps.length == 3)
        {
            if (conntable != null && conntable.containsKey(connKey))
            {
                con = (Connection) conntable.get(connKey);
                sql = new SQLQuery(con, null);
            }
            else
            {
                sql = new SQLQuery(connKey, null);
                con = sql.getSQLConn();
            }
        }
        else
        {
            if (conn == null)
                throw new XQException(msg.getMessage1("XQE-0238",
                        packageName));
            sql = new SQLQuery(conn, null);
            con = conn;
        }
        // Both parts are quoted with embedded double quotes doubled; schema hr and view emp give
        // "HR"."EMP".
        if (schemaName != null)
        {
            tableName = "\"" + schemaName.replaceAll("\"", "\"\"") + "\".";
            tableName += "\"" + viewName.replaceAll("\"", "\"\"") + "\"";
        }
        else
        {
            tableName = "\"" + viewName.replaceAll("\"", "\"\"") + "\"";
        }
        if (debug) System.out.println(" table name is " + tableName);
        String sqlstr;
        // For an XMLType table each row's value is selected as a CLOB column named ROW and the
        // SQLQuery is told the rows are XMLType; for other tables all columns are selected.
        if (isXMLType(con, tableName))
        {
            if (debug) System.out.println("xmltype table");
            sqlstr = "select value(p).getclobval() as \"ROW\" from " + tableName
                    + " p";
            sql.setRowTag("");
            sql.setXMLType(viewName);
        }
        else
        {
            sqlstr = "select * from " + tableName;
        }
        sql.setSQLQuery(sqlstr);
        stk.pushNode(sql);
    }

    /*
     * Note that argument checking for sql:query is tricky since we cannot get
     * the number of bind args. from the sql statement. so we can't really check
     * if we have enough binds. nor do I try to intern the attr name.
     */
    private void compileSQLQuery(Expr[] eps, String packageName)
    {
        // One or two literal arguments: the SQL text and an optional connection key, looked up in
        // the connection table before SQLQuery is given the key itself.
        if (eps.length < 1 || eps.length > 2)
            throw new XQException(msg.getMessage1("XQE-0217", packageName));
        if (eps.length == 2)
        {
            if (!(eps[0] instanceof ConstantExpr)
                    || !(eps[1] instanceof ConstantExpr))
                throw new XQException(msg.getMessage1("XQE-0218",
                        packageName));
            ConstantExpr queryExpr = (ConstantExpr) eps[0];
            String connKey = ((ConstantExpr) eps[1]).getValue();
            if (conntable != null && conntable.containsKey(connKey))
                stk.pushNode(new SQLQuery((Connection) conntable.get(connKey),
                        queryExpr.getValue()));
            else
                stk.pushNode(new SQLQuery(connKey, queryExpr.getValue()));
        }
        else
        {
            if (!(eps[0] instanceof ConstantExpr))
                throw new XQException(msg.getMessage1("XQE-0218",
                        packageName));
            ConstantExpr queryExpr = (ConstantExpr) eps[0];
            stk.pushNode(new SQLQuery(conn, queryExpr.getValue()));
        }
    }

    /**
     * Compiles a function call. The namespace of the name decides whether it
     * is a database view, a document access, a type constructor or a library
     * function.
     */
    private void compileFunctionCall()
    {
        // Same layout as compileFunction: the name at the bottom of the scope, the arguments above
        // it.
        Expr[] eps = stk.popExprNodes(stk.nodeArity() - 1);
        String fname = (String) stk.popNode();
        stk.closeNodeScope();

        String namespace = null;
        String packageName = null;
        // A prefix must resolve (XP0008 with XQE-0232 otherwise); an unprefixed name uses the
        // default function namespace, which must be set.
        int j = fname.indexOf(':');
        if (j != -1)
        {
            String pre = fname.substring(0, j);
            namespace = qs.resolveNamespacePrefix(pre);
            packageName = fname.substring(j + 1).intern();
            if (namespace == null)
            {
                throw new XQException(msg.getMessage0("XP0008"),
                        msg.getMessage1("XQE-0232", pre));
            }
        }
        else
        {
            namespace = qs.getDefaultFuncNS();
            packageName = fname;
            if (namespace == null)
            {
                throw new XQException(msg.getMessage0("XP0008"));
            }
        }
        // view in the xdb namespace becomes a SQL query over a table or view.
        if (namespace.equals("http://xmlns.oracle.com/xdb") && packageName == "view")
        {
            compileOraView(eps, fname);
        }
        else
        {
            // doc and collection take exactly one argument and become a Document using the
            // prolog's base URI, or the constructor's when none was declared.
            if (XQueryUtils.fnEquals(namespace)
                    && (packageName == "doc" || packageName == "collection"))
            {
                if (eps != null && eps.length == 1)
                { //change to static base uri
                    String baseuri = qs.getBaseURI();
                    if (baseuri == null) baseuri = this.baseuri;
                    stk.pushNode(new Document(packageName, baseuri, eps[0]));
                    return;
                }
                throw new XQException(msg.getMessage1("XQE-0219", fname));
            }
            // These three xdb functions are accepted only inside the JServer VM.
            if (namespace.equals("http://xmlns.oracle.com/xdb")
                    && (packageName == "contains" || packageName == "matches" || packageName == "replace"))
            {
                if( System.getProperty( "java.vm.name" ).equals( "JServer VM" ) == false)
                    throw new XQException( msg.getMessage0("XP0017"),
                            msg.getMessage1("XQE-0221", fname));
            }
            else if(namespace.equals("http://www.w3.org/2001/XMLSchema") && 
                    (packageName == "QName" || packageName == "NOTATION"))
            {
                // QName and NOTATION constructors need exactly one literal argument.
                if (eps == null || eps.length != 1)
                    throw new XQException(msg.getMessage1("XQE-0219", fname));
                if (!(eps[0] instanceof ConstantExpr))
                    throw new XQException(msg.getMessage1("XQE-0218", fname));
            }
            compileFunctionInv(namespace, packageName, fname, eps);
        }
    }

    private void compileFunctionDefnStart(Attributes attrs)
    {
        // Function names must carry a prefix (XQ0045); the prefix must resolve, and the reserved
        // namespaces listed below are refused.
        String fname = XQXGen.getAttrValue(attrs, "funcName");
        StringBuffer qualifiedPackageName = new StringBuffer(100);

        int j = fname.indexOf(':');
        if (j == -1)
        {
            throw new XQException(msg.getMessage0("XQ0045"),
                    msg.getMessage1("XQE-0221", fname));
        }
        else
        {
            String pre = fname.substring(0, j);
            String packageName = fname.substring(j + 1);
            String uri = qs.resolveNamespacePrefix(pre);
            if (uri == null) throw new XQException(msg.getMessage0("XP0008"),
                    msg.getMessage1("XQE-0232", pre));

            // functions may not be declared in the reserved namespaces
            if (uri.equals("http://www.w3.org/2001/XMLSchema")
                    || XQueryUtils.xdtEquals(uri)
                    || uri.equals("http://www.w3.org/XML/1998/namespace")
                    || uri.equals("http://xmlns.oracle.com/xdb")
                    || XQueryUtils.fnEquals(uri)
                    || uri
                            .equals("http://www.w3.org/2001/XMLSchema-instance"))
            {
                throw new XQException(msg.getMessage0("XQ0045"), msg
                        .getMessage1("XQE-0233", fname));
            }
            // The interned URI:local string becomes the first node of the definition;
            // compileFunctionParameterList peeks at it and compileFunctionDefinition pops it.
            qualifiedPackageName.append(uri);
            qualifiedPackageName.append(":");
            qualifiedPackageName.append(packageName);
            String qualifiedName = qualifiedPackageName.toString();
            if (debug) System.out.println("Qualified function Name: " + qualifiedName);
            stk.pushNode(qualifiedName.intern());
        }
        // Symbol scope for the parameters and body, closed in compileFunctionDefinition.
        sym.BeginScope();
    }

    /*
     * Pops the optional body and return type, the number of parameters and
     * the qualified name, and completes the function definition registered by
     * compileFunctionParameterList.
     */
    private void compileFunctionDefinition()
    {

        // Pops from the top: the body or the external marker, an optional return type, the
        // argument count and the qualified name; any other shape raises XQE-0001.
        Expr expr = null;
        OXMLSequenceType type = null;
        Object obj = stk.popNode();
        if (!(obj instanceof String)) expr = (Expr) obj;
        obj = stk.popNode();
        if (obj instanceof OXMLSequenceType)
        {
            type = (OXMLSequenceType) obj;
            obj = stk.popNode();
        }
        if (obj instanceof String)
        {
            int noargs = Integer.parseInt((String) obj);
            obj = stk.popNode();
            if (obj instanceof String)
            {
                String qualifiedPackageName = (String) obj;
                FunctionDefn fnDefn = null;
                // The definition was registered when the parameter list ended, before the body was
                // compiled, so calls to the function inside its own body already find it; here it
                // receives its body or is marked external.
                if ((fnDefn = qs
                        .getFunctionDefn(qualifiedPackageName + noargs)) != null)
                {
                    if (expr != null)
                        fnDefn.setFunctionExpr(expr);
                    else
                        fnDefn.setExternalFunction(true);
                    if (type != null) fnDefn.setReturnType(type);
                }
                else
                {
                    throw new XQException(
                            msg
                                    .getMessage1("XQE-0001",
                                            "compileFD3"));
                }
            }
            else
            {
                throw new XQException(
                        msg.getMessage1("XQE-0001",
                                "compileFD2"));
            }
        }
        else
        {
            throw new XQException(
                    msg.getMessage1("XQE-0001",
                            "compileFD1"));
        }
        sym.EndScope();
    }

    private void compileFunctionParameter()
    {
        // Pops an optional type above the parameter name.
        OXMLSequenceType type = null;
        QName qname;
        Object obj = stk.popNode();
        if (obj instanceof OXMLSequenceType)
        {
            type = (OXMLSequenceType) obj;
            String param = (String) stk.popNode();
            qname = XQueryUtils.createQNameFromString(qs, param);
        }
        else
        {
            String param = (String) obj;
            qname = XQueryUtils.createQNameFromString(qs, param);
        }
        // Two parameters with the same name raise XQ0039.
        if( sym.GetEntryFromCurrentScope(qname) != null )
        {
            throw new XQException( msg.getMessage0("XQ0039") );
        }
        
        // The Variable enters the function's scope for the body and goes onto the paramList scope
        // for compileFunctionParameterList.
        Variable var = new Variable(qs, qname, type);
        sym.AddEntry(qname, var);
        stk.pushNode(var);
    }

    /**
     * Registers the function definition for the qualified name on the stack
     * and pushes the number of parameters.
     */
    private void compileFunctionParameterList()
    {
        // The qualified name is peeked, not popped, because compileFunctionDefinition still needs
        // it. The key adds the parameter count, so f with one and with two parameters are
        // different functions, while the same count twice raises XQ0034.
        Variable[] vars = stk.closeVariableNodeScope();
        String qualifiedName = (String) stk.peekNode();
        int noargs = (vars==null)?0:vars.length;
        FunctionDefn fnDefn = null;
        if( (fnDefn=qs.getFunctionDefn(qualifiedName+noargs)) != null )
        {
            throw new XQException( msg.getMessage0("XQ0034"),
                msg.getMessage1("XQE-0230", qualifiedName) );
        }
        // The last colon splits off the local name, so a URI that contains colons stays whole: N:f
        // gives namespace N and name f.
        int j = qualifiedName.lastIndexOf(':');
        String namespace = qualifiedName.substring(0, j);
        String packageName = qualifiedName.substring(j + 1);
        fnDefn = new FunctionDefn(packageName, namespace);
        fnDefn.setParameters(vars);
        qs.addFunctionDefn(qualifiedName + noargs, fnDefn);
        // The count is pushed as a String, which compileFunctionDefinition parses back.
        stk.pushNode(String.valueOf(noargs));
    }

    private void compileUnaryExpr()
    {
        // The operand is on top and the sign strings below it; each "-" flips the sign and "+"
        // leaves it, so three minus signs give a negation and two give none.
        Expr child = (Expr) stk.popNode();
        int nodeArity = stk.nodeArity();
        int sign = '+';
        String[] nodes = stk.popStrNodes(nodeArity);
        stk.closeNodeScope();
        for (int i = 0; i < nodeArity; i++)
        {
            if (sign == '+' && nodes[i].equals("-"))
                sign = '-';
            else if (sign == '-' && nodes[i].equals("-")) sign = '+';
        }
        UnaryExpr expr = new UnaryExpr(sign == '-', child);
        stk.pushNode(expr);
    }

    private void compilePrologVariable()
    {
        // Pops from the top: the value or the external marker, an optional type and the name.
        Expr expr = null;
        OXMLSequenceType sequenceType = null;
        boolean isBinding = false;
        Object obj = stk.popNode();
        if (obj instanceof String)
            isBinding = true;
        else
            expr = (Expr) obj;
        obj = stk.popNode();
        if (obj instanceof OXMLSequenceType)
        {
            sequenceType = (OXMLSequenceType) obj;
            obj = stk.popNode();
        }
        QName qname =
            XQueryUtils.createQNameFromString(qs, (String) obj);
        // Declaring a variable that is already visible raises XQ0049.
        if (sym.GetEntry(qname) != null)
            throw new XQException(msg.getMessage0("XQ0049"));
        Variable tmp;
        // An external variable becomes a BindExpr recorded in bindHash for the set methods, any
        // other a LetExpr over its value; both are registered as prolog variables.
        if (isBinding)
        {
            tmp = new BindExpr(qs, qname, sequenceType);
            sym.AddEntry(qname, tmp);
            bindHash.put(qname, tmp);
        }
        else
        {
            tmp = new LetExpr(qs, expr, qname, sequenceType);
            sym.AddEntry(qname, tmp);
        }
        qs.addPrologVariable(tmp);
    }

    private void compileSequenceType()
    {
        OXMLSequenceType seqType;

        // The scope holds the item type and an optional occurrence indicator, e.g. xs:integer+
        // gives {QxName, "+"} and occurrence 3.
        Object[] objs = stk.closeNodeScope();

        // 1 = exactly one, 2 = zero or one, 3 = one or more, 4 = zero or more
        int occurrence;

        Object obj = objs[0];
        if (objs.length == 2)
        {
            String occurrenceIndicator = (String) objs[1];
            if (occurrenceIndicator.equals("*"))
            {
                occurrence = 4;
            }
            else if (occurrenceIndicator.equals("+"))
            {
                occurrence = 3;
            }
            else if (occurrenceIndicator.equals("?"))
            {
                occurrence = 2;
            }
            else
            {
                occurrence = 1;
            }
        }
        else
            occurrence = 1;

        if (obj instanceof QxName)
        {
            //check namespace is valid
            String nsURI = ((QxName)obj).getNamespaceURI();
            // An atomic type name needs a namespace; an unprefixed name without a default element
            // namespace raises XP0051.
            if (nsURI == null || nsURI.length() == 0)
                throw new XQException(msg.getMessage0("XP0051"));
            seqType = OXMLSequenceType.createValueType((QxName) obj, occurrence,
                    qs.getSchema());

            // The type must be known, built in or from the imported schema, else XP0008.
            if (!seqType.isSchemaValid(qs.getSchema()))
                throw new XQException(msg.getMessage0("XP0008"), msg
                        .getMessage1("XQE-0237",
                                ((QxName) obj).getQName()));
            stk.pushNode(seqType);
        }
        else if (obj instanceof String)
        {
            String atomicTyp = (String) obj;
            // Marker strings pushed at start: item with its occurrence, and empty for the empty
            // sequence.
            if (atomicTyp.equals("item"))
            {
                if (occurrence == 1)
                    stk.pushNode(OXMLSequenceType.ITEM_ONE);
                else if (occurrence == 4)
                    stk.pushNode(OXMLSequenceType.ITEM_ZERO_OR_MORE);
                else if (occurrence == 3)
                    stk.pushNode(OXMLSequenceType.ITEM_ONE_OR_MORE);
                else if (occurrence == 2)
                    stk.pushNode(OXMLSequenceType.ITEM_ZERO_OR_ONE);
            }
            else if (atomicTyp.equals("empty"))
                stk.pushNode(OXMLSequenceType.EMPTY_SEQUENCE);
        }
        else if (obj instanceof NodeTest)
        {
            NodeTest nodeTest = (NodeTest) obj;
            // node() maps to predefined types per occurrence; text and comment tests go by kind,
            // processing instructions by their node name, other kinds through the NodeTest itself.
            if (nodeTest.getNodeType() == 0)
            {
                if (occurrence == 1)
                    stk.pushNode(OXMLSequenceType.NODE_ONE);
                else if (occurrence == 4)
                    stk.pushNode(OXMLSequenceType.NODE_ZERO_OR_MORE);
                else if (occurrence == 3)
                    stk.pushNode(OXMLSequenceType.NODE_ONE_OR_MORE);
                else if (occurrence == 2)
                    stk.pushNode(OXMLSequenceType.NODE_ZERO_OR_ONE);
            }
            else if(nodeTest.getNodeType() == 3)
            {
                stk.pushNode(OXMLSequenceType
                        .createNodeType(3, occurrence));
            }
            else if (nodeTest.getNodeType() == 8)
            {
                stk.pushNode(OXMLSequenceType.createNodeType(
                        8, occurrence));
            }
            else if (nodeTest.getNodeType() == 7)
            {
                stk.pushNode(OXMLSequenceType.createNodeType(nodeTest
                        .getNodeName(),null, nodeTest.getNodeType(),
                        false, occurrence));
            }
            else
            {
                OXMLSequenceType seq =
                    nodeTest.getSequenceType(qs, occurrence);
                stk.pushNode(seq);
            }
        }
        else
        {
            throw new XQException(
                    msg.getMessage1("XQE-0001",
                            "compileSequenceType2"));
        }
        compilingSequenceType = false;
    }

    private void compileQName()
    {
        String str = (String) stk.popNode();
        int j = str.indexOf(':');
        if (j == -1)
        {
            if( compilingPragma )
                throw new XQException(msg.getMessage0("XP0008"));
            String nsuri = qs.getDefaultElemNS();
            if( nsuri==null )nsuri="";
            stk.pushNode(new QxName(nsuri, str));
        }
        else
        {
            // The prefix must resolve, else XP0008; the QxName keeps the prefix and the full text
            // as well.
            String pre = str.substring(0, j);
            String postfix = str.substring(j + 1);
            String uri = qs.resolveNamespacePrefix(pre);
            if (uri == null) 
                throw new XQException(msg.getMessage0("XP0008"), msg
                    .getMessage1("XQE-0232", pre));

            stk.pushNode(new QxName(uri, postfix, pre, str));
        }
    }

    /*
     * Builds a NodeTest of the given node type from the names on the node
     * scope; schemaTest marks schema-element() and schema-attribute() tests.
     */
    private void compileNodeTest(int type, boolean schemaTest)
    {
        // Node kinds follow the codes endElement passes: 0 any, 1 element, 2 attribute, 3 text, 7
        // processing instruction, 8 comment, 9 document.
        Object[] objs = stk.closeNodeScope();
        NodeTest test;
        // For document-node(element(...)) the inner element test is turned into a document test
        // that requires exactly one element; a document test with a number of nodes other than one
        // raises XQE-0001.
        if (type == 9 && objs != null)
        {
            //For document-node(element(tagname)), it can be of
            //form: document-node( element(addr) ) or e.g 
            // document-node( element(addr, addrT) ) when integrated
            // with schema, etc.
            if( objs.length==1 )
            {
                if( objs[0] instanceof NodeTest ) 
                {
                    ((NodeTest)objs[0]).setNodeType(9);
                    ((NodeTest)objs[0]).setExactlyOneElement( true );
                }
            }
            else
                throw new XQException(msg.getMessage1("XQE-0001",
                    "compileNodeTest1"));
            stk.pushNode( objs[0] );
            return;
        }
        // The scope holds no name, a name, a name and a type, or those plus a third node, which
        // makes the boolean argument true; each QxName passes through handleWildcardQName first.
        if( objs == null )
            test = new NodeTest(type);
        else if (objs.length == 1)
        {
            if (objs[0] instanceof QxName == false)
            {
                throw new XQException(msg.getMessage1("XQE-0001",
                        "compileElementTest1"));
            }
            else
            {
                QxName nsname = (QxName) objs[0];
                nsname = XQueryUtils.handleWildcardQName(nsname);
                test = new NodeTest(nsname, type);
            }
        }
        else if (objs.length == 2)
        {
            objs[0] = XQueryUtils
                    .handleWildcardQName((QxName) objs[0]);
            objs[1] = XQueryUtils
                    .handleWildcardQName((QxName) objs[1]);
            test = new NodeTest((QxName) objs[0], (QxName) objs[1], false,
                    type);
        }
        else if (objs.length == 3)
        {
            objs[0] = XQueryUtils
                    .handleWildcardQName((QxName) objs[0]);
            objs[1] = XQueryUtils
                    .handleWildcardQName((QxName) objs[1]);
            test = new NodeTest((QxName) objs[0], (QxName) objs[1], true,
                    type);
        }
        else
        {
            throw new XQException(msg.getMessage1("XQE-0001",
                    "compileElementTest2"));
        }
        // Marks schema-element and schema-attribute tests.
        if (schemaTest == true) test.setSchemaTest(schemaTest);
        stk.pushNode(test);
    }

    /*
     * A typeswitch takes all expressions of its node scope; the other
     * operators take an expression and a sequence type.
     */
    private void compileTypeOperator(byte opType)
    {
        OXMLSequenceType seq;
        Expr child;
        // A typeswitch takes every expression of its scope: the operand and its case and default
        // parts.
        if (opType == 5)
        {
            Expr[] exprs = stk.closeExprNodeScope();
            stk.pushNode(new TypeOp(opType, exprs));
        }
        else
        {
            // For the other operators the sequence type is on top and the operand under it; codes
            // 1 instance of, 2 cast, 3 castable, 4 treat.
            seq = (OXMLSequenceType) stk.popNode();
            child = (Expr) stk.popNode();
            // Casting or testing castability to xs:QName or xs:NOTATION needs a literal operand
            // (XQE-0218).
            if ((opType == 2 || opType == 3) && !(child instanceof ConstantExpr))
            {
                if (seq.isOfTypeIgnoreOccurence(OXMLSequenceType.TQNAME) ||
                    seq.isOfTypeIgnoreOccurence(OXMLSequenceType.TNOTATION))
                {
                    throw new XQException(msg.getMessage1("XQE-0218",
                    "xs:QName or xs:NOTATION constructor"));
                }
            }
            stk.pushNode(new TypeOp(opType, child, seq));
        }
    }

    private void compileTypeswitchCaseClause()
    {
        sym.EndScope();// end of definition for case variable.
    }

    private void compileTypeswitchCaseVariable()
    {
        Variable var;
        // With a name and a type the case variable is bound in the clause's symbol scope; with a
        // type alone an unnamed Variable carries just the type.
        Object[] objs = stk.closeNodeScope();
        if (objs.length == 2)
        {
            QName qname =
                XQueryUtils.createQNameFromString(qs, (String) objs[0]);
            var = new Variable(qs, qname, (OXMLSequenceType) objs[1]);
            sym.AddEntry(qname, var);
        }
        else
        {
            var = new Variable(qs, (OXMLSequenceType) objs[0]);
        }
        stk.pushNode(var);
    }

    private void compileTypeswitchDefaultClause()
    {
        sym.EndScope();// end of definition for case variable.
    }

    /**
     * The default clause variable has a name and no type.
     */
    private void compileTypeswitchDefaultVariable()
    {
        Variable var;
        Object[] objs = stk.closeNodeScope();
        QName qname =
            XQueryUtils.createQNameFromString(qs, (String) objs[0]);
        var = new Variable(qs, qname);
        stk.pushNode(var);
        sym.AddEntry(qname, var);
    }

    private void compileSchemaImport()
    {
        // A default element namespace import fails if one is already set (XQ0058); a prefix import
        // needs a non-empty target namespace (XQ0057).
        SchemaImport si = (SchemaImport) stk.popNode();
        if (si.isDefaultElementNS)
        {
            if (qs.emptyDefaultElemNS() == false)
            {
                throw new XQException(msg.getMessage0("XQ0058"), msg
                        .getMessage0("XQE-0225"));
            }
            qs.pushDefaultElemNS(si.targetNS);
        }
        else if (si.namespacePrefix != null)
        {
            if( si.targetNS.length()==0 )
            {
                throw new XQException( msg.getMessage0("XQ0057") );
            }
            qs.addNamespace(si.namespacePrefix, si.targetNS);
        }
        // At least one location is required (XQ0059).
        if (si.targetLoc == null)
            throw new XQException(msg.getMessage0("XQ0059"));
        else
        {
            URL url = null;
            // Each location is resolved against the base URI, when one is known, with
            // java.net.URI.resolve; any failure moves on to the next location, the first URL
            // obtained is used, and none at all raises XQ0059.
            String base = (qs.getBaseURI() != null) ? qs.getBaseURI() : baseuri;
            for (int i = 0, size = si.targetLoc.size(); i < size; i++)
            {
                try
                {
                    String loc = (String) si.targetLoc.get(i);
                    url = Utils.getURL(base == null ? loc : new java.net.URI(base).resolve(loc).toString());
                }
                catch (Exception e)
                {
                    // one try failed, try the next one
                    continue;
                }
                if (url != null) break;
            }
            if (url == null)
            {
                throw new XQException(msg.getMessage0("XQ0059"));
            }

            try
            {
                // The schema is built for the target namespace and stored on the query state;
                // build errors raise XQ0012.
                if( xsdBuilder == null )  xsdBuilder = new XSDBuilder();
                XMLSchema schema = xsdBuilder.build(si.targetNS, url);
                qs.setSchema(schema);
            }
            catch (XSDException e)
            {
                throw new XQException(qs.getMesg().getMessage0("XQ0012"), e);
            }
        }

    }

    private void compileValidateExpr()
    {
        ValidateExpr vexpr = null;
        // One node is the expression to validate; with two, the first is a mode string and the
        // second the expression.
        Object[] objs = stk.closeNodeScope();
        if (objs.length == 1)
        {
            vexpr = new ValidateExpr((Expr) objs[0]);
        }
        else if (objs.length == 2)
        {
            String str = (String) objs[0];
            vexpr = new ValidateExpr(str, (Expr) objs[1]);
        }
        stk.pushNode(vexpr);
    }

    private void compileOptionDecl()
    {
        // the option name and value are popped and ignored
        ConstantExpr value = (ConstantExpr) stk.popNode();
        QxName nsname = (QxName) stk.popNode();
    }

    private void compilePragma()
    {
        // the pragma name and content are popped and ignored
        stk.popNode();
        stk.popNode();
        compilingPragma = false;
    }

    private void compileExtensionExpr()
    {
        Object[] objs = stk.closeNodeScope();
        if (objs == null)
            throw new XQException(qs.getMesg().getMessage0("XQST0079"));
        stk.pushNode(objs[0]);
    }

    /**
     * Binds a value to the external variable whose QName is the decimal index, e.g. index 1 looks
     * up QName "1"; the other set methods work the same way by index or by QName.
     */
    public void setObject( int index, Object value )
    {
        BindExpr expr = getBindExpr(index);
        expr.setObject(value);
    }
    
    public void setObject( QName qname, Object value )
    {
        BindExpr expr = getBindExpr(qname);
        expr.setObject(value);
    }
    
    public void setFloat( int index, float value )
    {
        BindExpr expr = getBindExpr(index);
        expr.setFloat(value);
    }
    
    public void setFloat( QName qname, float value )
    {
        BindExpr expr=getBindExpr(qname);
        expr.setFloat(value);
    }
    
    /**
     * @see oracle.xquery.comp.SAXComp#setFloat(QName, float)
     */
    public void setInt( int index, int value)
    {
        BindExpr expr = getBindExpr(index);
        expr.setInt( value);
    }
    
    /**
     * @see oracle.xquery.comp.SAXComp#setFloat(int, float)
     */
    public void setInt(QName qname, int value)
    {
        BindExpr expr = getBindExpr(qname);
        expr.setInt(value);
    }

    /**
     * @param index The index of the parameter.
     * @param str   The new value of the parameter.
     */
    public void setString( int index, String str )
    {
        BindExpr expr = getBindExpr(index);
        expr.setString( str );
    }
    
    /**
     * @param qname The QName of the parameter.
     * @param str   The new value of the parameter.
     */
    public void setString( QName qname, String str )
    {
        BindExpr expr = getBindExpr(qname);
        expr.setString( str );
    }
    
    public void setBoolean( int index, boolean b )
    {
        BindExpr expr = getBindExpr(index);
        expr.setBoolean( b );
    }
    
    public void setBoolean( QName qname, boolean b )
    {
        BindExpr expr = getBindExpr(qname);
        expr.setBoolean( b );
    }
    
    public void setNode( int index, XMLNode node )
    {
        BindExpr expr = getBindExpr(index);
        expr.setNode( node );
    }
    
    public void setNode( QName qname, XMLNode node )
    {
        BindExpr expr = getBindExpr(qname);
        expr.setNode( node );
    }
    
    public void setItem( QName qname, OXMLItem item)
    {
        BindExpr expr = getBindExpr(qname);
        expr.setItem(item);
    }
    
    public void setSequence( QName qname, OXMLSequence sequence)
    {
        BindExpr expr = getBindExpr(qname);
        expr.setSequence(sequence);        
    }
    
    
    /**
     * Unknown names raise XQE-0222.
     */
    private BindExpr getBindExpr(QName qname)
    {
        BindExpr var = (BindExpr) bindHash.get(qname);
        if ( var == null )
        {
            throw new XQException (msg.getMessage1("XQE-0222",
                    XQueryUtils.getQNameString( qname )));
        }
        return var;
    }
    
    /**
     * The index digits form the local part of the QName; no such variable raises XQE-0223.
     */
    private BindExpr getBindExpr(int index)
    {
        BindExpr var = (BindExpr) bindHash.get(new QName( Integer.toString(index)));
        if ( var == null )
        {
            throw new XQException (msg.getMessage1("XQE-0223",
                    Integer.toString( index )));
        }
        return var;
    }
    
    /**
     * Null until the query element has ended.
     */
    public Expr getExecTree()
    {
        return retExpr;
    }

    /**
     * Probes a table by selecting value(p) from it and reading the first column's metadata; any
     * SQLException, such as for a table of an object type, gives false.
     */
    private boolean isXMLType(Connection conn, String table)
    {
        boolean is_xmltype = false;
        String sqlstr;
        sqlstr = "select value(p) from " + table + " p ";

        PreparedStatement pstmt = null;
        try
        {
            // A missing connection raises XQException, which the SQLException handler below does
            // not catch.
            if (conn == null)
                throw new XQException(qs.getMesg().getMessage0("XQE-0507"));
            pstmt = conn.prepareStatement(sqlstr);
            ResultSetMetaData metadata = pstmt.executeQuery().getMetaData();
            // 2007 is the JDBC type code of opaque types such as XMLType
            is_xmltype = metadata.getColumnType(1) == 2007
                    && metadata.getColumnTypeName(1).equals("SYS.XMLTYPE");
            pstmt.close();
        }
        catch (SQLException e)
        {
            /* For type like: Type Name "TEST.ADDRTYPE" is not defined */
            try
            {
                if (pstmt != null) pstmt.close();
            }
            catch (SQLException e1)
            {
            }
            is_xmltype = false;
        }
        return is_xmltype;
    }
    
    
    /**
     * Keys come in HashMap iteration order, not declaration order.
     */
    public QName[] getAllExternalVariables()
    {
        QName[] vars = new QName[bindHash.size()];
        Iterator it = bindHash.keySet().iterator();
        int i=0;
        while (it.hasNext())
        {
            vars[i] = (QName) it.next();
            i++;
        }
        return vars;
    }
    
    /**
     * Collects the external variables whose value has not been set yet.
     */
    public QName[] getAllUnboundExternalVariables()
    {
        LinkedList unbound = new LinkedList();
        QName[] ret;
        Iterator it = bindHash.values().iterator();
        while (it.hasNext())
        {
            BindExpr expr = (BindExpr) it.next();
            if (!expr.isBindValSet())
            {
                unbound.add(expr.getVariableQName());
            }
        }
        ret = new QName[unbound.size()];
        
        for (int i=0; i<ret.length; i++)
        {
            ret[i] = (QName) unbound.get(i);
        }
        return ret;
    }
    
    /**
     * Returns null for a name that is not an external variable.
     */
    public BindExpr getStaticVariableExpr(QName qname)
    {
        return (BindExpr)bindHash.get(qname);
    }
}
