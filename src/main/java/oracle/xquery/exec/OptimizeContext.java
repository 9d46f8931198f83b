package oracle.xquery.exec;

import java.sql.Connection;

/**
 * What the optimizer finds out about a tree: whether the whole query may be pushed down to the
 * database, and the connection to push it to.
 */
public class OptimizeContext {
  public Connection sqlconn;
  public boolean xqPushdown = true;

  public OptimizeContext() {
  }

  public void setSQLConn(Connection conn) {
    sqlconn = conn;
  }

  public void setXqPushdown(boolean b) {
    xqPushdown = b;
  }
}
