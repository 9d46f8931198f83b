package oracle.xml.xqxp.functions;


// SKELETON
public interface OXMLFunctionNSResolver {
  Object getLibrary(String a0);
}
