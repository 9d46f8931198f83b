/*
 * Stand-in for the outside query function library: the constructor functions of the built-in
 * atomic types, xs:string, xs:boolean, xs:integer, xs:decimal, xs:double, xs:float, xs:dateTime
 * and xs:untypedAtomic (in the xs namespace), and xdt:untypedAtomic (in the xdt namespace). Each
 * takes one value and casts it to its type (the empty sequence gives the empty sequence); a value
 * that does not cast raises FORG0001.
 */
package oracle.xml.xqxp.functions.builtIns;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLFunctionContext;
import oracle.xml.xqxp.functions.OXMLFunctionLibrary;

public class XSLibrary extends OXMLFunctionLibrary {

  private final boolean xdt;

  /** The xs library, or with xdt the xdt library (untypedAtomic only). */
  public XSLibrary(boolean xdt) {
    this.xdt = xdt;
  }

  public OXMLFunction getFunction(String name, int arity) {
    if (arity != 1)
      return null;
    OXMLSequenceType t = null;
    if (name.equals("untypedAtomic"))
      t = OXMLSequenceType.TUNTYPED;
    else if (!xdt) {
      if (name.equals("string")) t = OXMLSequenceType.TSTRING;
      else if (name.equals("boolean")) t = OXMLSequenceType.TBOOLEAN;
      else if (name.equals("integer")) t = OXMLSequenceType.TINTEGER;
      else if (name.equals("decimal")) t = OXMLSequenceType.TDECIMAL;
      else if (name.equals("double")) t = OXMLSequenceType.TDOUBLE;
      else if (name.equals("float")) t = OXMLSequenceType.TFLOAT;
      else if (name.equals("dateTime")) t = OXMLSequenceType.TDATETIME;
    }
    return (t == null) ? null : new Constructor(name, t);
  }

  /** The constructor function of type t. */
  private static class Constructor extends BuiltInFunction {
    private final OXMLSequenceType type;

    Constructor(String name, OXMLSequenceType type) {
      super(name, type.withOccurrence(OXMLSequenceType.ZERO_OR_ONE),
            new OXMLSequenceType[] { T_ATOMIC_OPT });
      this.type = type;
    }

    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] a) {
      OXMLItem it = optional(a[0]);
      if (it == null)
        return empty(ctx);
      OXMLItem r = ctx.createItem();
      r.copyItem(it);
      r.convert(type);
      return ctx.createSequence(r);
    }
  }
}
