package oracle.xquery.exec;

import java.sql.Connection;

// SKELETON
public class OptimizeContext {
  public OptimizeContext()  { throw new UnsupportedOperationException(); }
  public Connection sqlconn;
  public boolean xqPushdown;
  public void setSQLConn(Connection a0) { throw new UnsupportedOperationException(); }
  public void setXqPushdown(boolean a0) { throw new UnsupportedOperationException(); }
}
