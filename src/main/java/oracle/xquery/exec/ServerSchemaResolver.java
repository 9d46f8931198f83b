package oracle.xquery.exec;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves the schema documents that a schema being built imports or includes, inside the
 * database: the system id is looked up among the schemas registered in the database over the
 * given connection, and the registered schema text is handed back. An id that is not registered
 * is left to the default resolution (null).
 */
public class ServerSchemaResolver implements EntityResolver
{
  private Connection conn;

  public ServerSchemaResolver(Connection conn)
  {
    this.conn = conn;
  }

  public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException, IOException
  {
    if (systemId == null)
      return null;
    String schema = null;
    try
    {
      PreparedStatement stmt = conn.prepareStatement(
        "select extract(schema, '/').getclobval() from all_xml_schemas s where s.schema_url = ?");
      try
      {
        stmt.setString(1, systemId);
        ResultSet rs = stmt.executeQuery();
        if (rs.next())
        {
          Clob clob = rs.getClob(1);
          // read while the statement is open
          if (clob != null && clob.length() != 0L)
            schema = clob.getSubString(1, (int) clob.length());
        }
        rs.close();
      }
      finally
      {
        stmt.close();
      }
    }
    catch (SQLException e)
    {
      throw new SAXException(e);
    }
    if (schema == null)
      return null;
    InputSource src = new InputSource(new StringReader(schema));
    src.setPublicId(publicId);
    src.setSystemId(systemId);
    return src;
  }
}
