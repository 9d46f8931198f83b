package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

// SKELETON
public class TIMESTAMPTZ {
  public TIMESTAMPTZ(Connection a0, Timestamp a1, Calendar a2) throws SQLException { throw new UnsupportedOperationException(); }
  public byte[] toBytes() { throw new UnsupportedOperationException(); }
  public static String toString(Connection a0, byte[] a1) throws SQLException { throw new UnsupportedOperationException(); }
}
