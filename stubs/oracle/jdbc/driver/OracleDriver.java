/*
 * Stand-in for the maker's JDBC driver, which cannot be had. Its defaultConnection is the session
 * connection of the Java VM that runs inside the database server; outside that VM there is no
 * such connection, so it always refuses here.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleDriver {
  public OracleDriver() {
  }

  public Connection defaultConnection() throws SQLException {
    throw new SQLException("no default connection: not running inside the database server");
  }
}
