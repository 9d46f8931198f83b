package oracle.xml.xqxp.functions;


// SKELETON
public interface OXMLFunctionContext {

}
