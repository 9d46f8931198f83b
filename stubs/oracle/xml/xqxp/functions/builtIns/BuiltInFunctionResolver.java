/*
 * Stand-in for the outside query function library: the resolver of the built-in function
 * libraries, which the query compiler uses when the caller gives none: the fn functions, the xs
 * constructor functions and xdt:untypedAtomic.
 */
package oracle.xml.xqxp.functions.builtIns;

import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunctionNSResolver;

public class BuiltInFunctionResolver implements OXMLFunctionNSResolver {

  private final FNLibrary fn = new FNLibrary();
  private final XSLibrary xs = new XSLibrary(false);
  private final XSLibrary xdt = new XSLibrary(true);

  public BuiltInFunctionResolver() {
  }

  public Object getLibrary(String namespaceURI) {
    if (FNLibrary.FN_NS.equals(namespaceURI))
      return fn;
    if (OXMLSequenceType.XS_NS.equals(namespaceURI))
      return xs;
    if (OXMLSequenceType.XDT_NS.equals(namespaceURI))
      return xdt;
    return null;
  }
}
