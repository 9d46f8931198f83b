/*
 * Stand-in for the outside query function library: a library of functions of one namespace,
 * which the query compiler finds through the data-source table, a resolver (OXMLFunctionNSResolver)
 * or JNDI. Library type 1 supplies functions by name and number of arguments; the engine's own
 * data-source libraries are type 2.
 */
package oracle.xml.xqxp.functions;

public abstract class OXMLFunctionLibrary {

  /** 1: a function library (getFunction); 2: a data-source library. */
  public int getLibObjType() {
    return 1;
  }

  /** The function called name taking arity arguments, or null when the library has none. */
  public OXMLFunction getFunction(String name, int arity) {
    return null;
  }
}
