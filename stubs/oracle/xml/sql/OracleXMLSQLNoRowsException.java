/*
 * Stand-in for the maker's XML-SQL utility package, which cannot be had: the signal that
 * OracleXMLQuery.getXMLDOM raises, when asked to, once the rows of its query have run out.
 */
package oracle.xml.sql;

public class OracleXMLSQLNoRowsException extends RuntimeException {

  public OracleXMLSQLNoRowsException(String message) {
    super(message);
  }
}
