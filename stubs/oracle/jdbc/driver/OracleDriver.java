package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;

// SKELETON
public class OracleDriver {
  public OracleDriver()  { throw new UnsupportedOperationException(); }
  public Connection defaultConnection() throws SQLException { throw new UnsupportedOperationException(); }
}
