package oracle.xml.xqxp.functions;

import java.sql.Connection;

// SKELETON
public abstract class OXMLSQLExprFunction extends OXMLFunction {
  public Connection getDBConnection() { throw new UnsupportedOperationException(); }
  public String getSQLExprString() { throw new UnsupportedOperationException(); }
  public boolean isFirstArgSQLExpr() { throw new UnsupportedOperationException(); }
  public boolean willDelegateSQL() { throw new UnsupportedOperationException(); }
}
