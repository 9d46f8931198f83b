/*
 * Stand-in for the outside query function library: a function backed by an SQL expression that
 * runs on the caller's database connection. The engine may push the call down to the database as
 * a query built from getSQLExprString, binding the arguments (after the first one, when that one
 * is the SQL expression itself); otherwise it calls invoke like any function.
 */
package oracle.xml.xqxp.functions;

import java.sql.Connection;

public abstract class OXMLSQLExprFunction extends OXMLFunction {

  /** The connection the SQL expression runs on, or null. */
  public abstract Connection getDBConnection();

  /** The SQL expression (a query) that computes the function. */
  public abstract String getSQLExprString();

  /** The first argument is the SQL expression itself rather than a bind value. */
  public abstract boolean isFirstArgSQLExpr();

  /** The call may be handed to the database as a query of its own. */
  public abstract boolean willDelegateSQL();
}
