/*
 * Stand-in for the outside query data-model library (package oracle.xml.xqxp): the error that its
 * items, types and built-in functions raise. It carries a standard error code (FORG0001,
 * FOTY0011, ...) and an optional plain description; the caller maps the code to its own message.
 */
package oracle.xml.xqxp;

/**
 * Unchecked. getMessage() returns the error code itself (callers compare it with codes), and
 * getDescription() the detail, or null.
 */
public class XQException extends RuntimeException {
  private final String errorCode;
  private final String description;

  public XQException(String errorCode) {
    this(errorCode, null);
  }

  public XQException(String errorCode, String description) {
    super(errorCode);
    this.errorCode = errorCode;
    this.description = description;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getDescription() {
    return description;
  }

  public String getMessage() {
    return errorCode;
  }
}
