/*
 * Stand-in for the maker's JDBC driver package, which cannot be had: the prepared statement of
 * that driver, which alone binds a TIMESTAMPTZ value. Only that driver's statements implement it;
 * the statements of any other driver are not of this type.
 */
package oracle.jdbc;

import java.sql.SQLException;
import oracle.sql.TIMESTAMPTZ;

public interface OraclePreparedStatement extends java.sql.PreparedStatement {
  void setTIMESTAMPTZ(int parameterIndex, TIMESTAMPTZ x) throws SQLException;
}
