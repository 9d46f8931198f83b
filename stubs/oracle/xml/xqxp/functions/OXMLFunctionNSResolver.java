/*
 * Stand-in for the outside query function library: finds the function library of a namespace
 * (the query compiler asks each resolver it was given in turn).
 */
package oracle.xml.xqxp.functions;

public interface OXMLFunctionNSResolver {

  /** The library (an OXMLFunctionLibrary) for namespaceURI, or null when this resolver has none. */
  Object getLibrary(String namespaceURI);
}
