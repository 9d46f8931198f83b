package oracle.xquery.exec;

import java.sql.Connection;
import org.xml.sax.EntityResolver;

// SKELETON
public class ServerSchemaResolver implements org.xml.sax.EntityResolver {
  public ServerSchemaResolver(Connection a0)  { throw new UnsupportedOperationException(); }
  public org.xml.sax.InputSource resolveEntity(String p, String s) { throw new UnsupportedOperationException(); }
}
