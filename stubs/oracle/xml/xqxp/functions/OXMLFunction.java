/*
 * Stand-in for the outside query function library: a function that a function library supplies
 * (by name and number of arguments): its argument and return types, and invoke, which computes its
 * result from the argument sequences. Errors are raised as oracle.xml.xqxp.XQException with a
 * standard error code.
 */
package oracle.xml.xqxp.functions;

import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

public abstract class OXMLFunction {

  public abstract int getNumberArgs();

  /** The declared type of argument i (0-based). */
  public abstract OXMLSequenceType getArgType(int i);

  public abstract OXMLSequenceType getReturnType();

  /** The result for the argument sequences args (one per argument; null when there are none). */
  public abstract OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args);
}
