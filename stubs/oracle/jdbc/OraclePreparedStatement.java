package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import oracle.sql.TIMESTAMPTZ;

// SKELETON
public interface OraclePreparedStatement extends java.sql.PreparedStatement {
  void setTIMESTAMPTZ(int a0, TIMESTAMPTZ a1) throws SQLException;
}
