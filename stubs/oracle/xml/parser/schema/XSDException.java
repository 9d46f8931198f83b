/*
 * Stand-in for the outside package oracle.xml.parser.schema (XML Schema support). XSDException is
 * thrown when a schema cannot be built; its message is the schema processor's reason.
 */
package oracle.xml.parser.schema;

public class XSDException extends Exception {
  public XSDException(Throwable cause) {
    super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
  }
}
