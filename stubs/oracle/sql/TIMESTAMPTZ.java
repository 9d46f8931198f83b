/*
 * Stand-in for the maker's SQL type package, which cannot be had: a timestamp with a time zone,
 * as the maker's driver binds it (OraclePreparedStatement.setTIMESTAMPTZ). It is built from a
 * timestamp whose local fields are the date and time, and a calendar whose zone is the value's
 * zone. Its bytes here are the value's text, "yyyy-MM-dd HH:mm:ss.fffffffff +hh:mm".
 */
package oracle.sql;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class TIMESTAMPTZ {
  private final byte[] bytes;

  public TIMESTAMPTZ(Connection conn, Timestamp ts, Calendar cal) throws SQLException {
    String local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts);
    TimeZone zone = cal.getTimeZone();
    int off = zone.getOffset(ts.getTime()) / 60000;
    String text = local + "." + String.format("%09d", ts.getNanos()) + " "
        + (off < 0 ? "-" : "+") + String.format("%02d:%02d", Math.abs(off) / 60, Math.abs(off) % 60);
    bytes = text.getBytes(StandardCharsets.UTF_8);
  }

  public byte[] toBytes() {
    return bytes.clone();
  }

  public static String toString(Connection conn, byte[] bytes) throws SQLException {
    return new String(bytes, StandardCharsets.UTF_8);
  }
}
