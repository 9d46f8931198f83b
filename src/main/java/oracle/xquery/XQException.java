package oracle.xquery;

/**
 * The engine's own error: unchecked, since it is raised from SAX callbacks and evaluation code
 * that declare no exceptions. The parent exception is the cause it wraps, if any.
 */
public class XQException extends RuntimeException
{
  public XQException(String mesg) { super(mesg); }

  public XQException(String mesg, String detail) { super(mesg + " " + detail); }

  public XQException(String mesg, Throwable cause) { super(mesg, cause); }

  public XQException(Throwable cause) { super(describe(cause), cause); }

  public XQException(Throwable cause, String where) { super(describe(cause) + " " + where, cause); }

  private static String describe(Throwable cause)
  {
    return (cause.getMessage() != null) ? cause.getMessage() : cause.toString();
  }

  public Throwable getParentException() { return getCause(); }
}
