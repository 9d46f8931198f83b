/*
 * Stand-in for the maker's XML-SQL utility (package oracle.xml.sql.query), which cannot be had.
 * It renders the rows of an SQL query, or of a ResultSet it is handed, as XML through JDBC
 * metadata: a rowset element (default ROWSET) around one row element a row (default ROW), and in
 * each row one child element a non-null column, named by the column label and holding the value
 * as text, or, for an XML-typed (SQLXML) column, the value's nodes. Labels that are not XML names
 * are escaped as _xHHHH_. An empty rowset or row tag leaves that level out. getXMLDOM appends what it renders to the node it is given, at most maxRows rows
 * a call (all when maxRows is not positive); the query runs on the first call, and with
 * keepObjectOpen the result set stays open so the next call goes on from the next row. When a call
 * finds no row left it raises OracleXMLSQLNoRowsException if asked to, and otherwise appends
 * nothing. DATE columns are written with the date format when one is set. SQL errors are raised
 * as RuntimeException, or with setRaiseException(false) appended as an ERROR element holding the
 * message.
 */
package oracle.xml.sql.query;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.sql.OracleXMLSQLNoRowsException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class OracleXMLQuery {
  private final Connection conn;
  private final String sql;
  private Statement stmt;
  private ResultSet rs;
  private boolean exhausted = false;

  private String rowsetTag = "ROWSET";
  private String rowTag = "ROW";
  private String rowIdAttrName = null;
  private String dateFormat = null;
  private int maxRows = -1;
  private int rowCount = 0;
  private boolean keepOpen = false;
  private boolean raiseNoRows = false;
  private boolean raiseException = false;

  public OracleXMLQuery(Connection conn, ResultSet rs) {
    this.conn = conn;
    this.sql = null;
    this.rs = rs;
  }

  public OracleXMLQuery(Connection conn, String sql) {
    this.conn = conn;
    this.sql = sql;
  }

  public void setRowsetTag(String tag) {
    rowsetTag = tag;
  }

  public void setRowTag(String tag) {
    rowTag = tag;
  }

  public void setRowIdAttrName(String name) {
    rowIdAttrName = name;
  }

  public void setDateFormat(String format) {
    dateFormat = format;
  }

  public void setMaxRows(int rows) {
    maxRows = rows;
  }

  public void keepObjectOpen(boolean keep) {
    keepOpen = keep;
  }

  public void setRaiseNoRowsException(boolean raise) {
    raiseNoRows = raise;
  }

  public void setRaiseException(boolean raise) {
    raiseException = raise;
  }

  /**
   * Collections (SQL ARRAY columns) are rendered as their text here, so this setting changes
   * nothing in the output and is not kept.
   */
  public void useTypeForCollElemTag(boolean use) {
  }

  /**
   * Appends the next rows to root (an element, a fragment or a document).
   */
  public void getXMLDOM(XMLNode root) throws OracleXMLSQLNoRowsException {
    Document doc = (root.getNodeType() == Node.DOCUMENT_NODE)
        ? (Document) root : root.getOwnerDocument();
    int rows = 0;
    try {
      if (rs == null && !exhausted) {
        stmt = conn.createStatement();
        rs = stmt.executeQuery(sql);
      }
      Node parent = root;
      Element rowset = null;
      if (rowsetTag != null && rowsetTag.length() > 0) {
        rowset = doc.createElement(xmlName(rowsetTag));
        parent = rowset;
      }
      while (!exhausted && (maxRows <= 0 || rows < maxRows)) {
        if (!rs.next()) {
          exhausted = true;
          break;
        }
        rows++;
        rowCount++;
        parent.appendChild(renderRow(doc));
      }
      if (rowset != null && rows > 0)
        root.appendChild(rowset);
    } catch (SQLException e) {
      close();
      if (raiseException)
        throw new RuntimeException(e);
      Element err = doc.createElement("ERROR");
      err.appendChild(doc.createTextNode(e.toString()));
      root.appendChild(err);
      return;
    } finally {
      if (!keepOpen || exhausted)
        close();
    }
    if (rows == 0 && raiseNoRows)
      throw new OracleXMLSQLNoRowsException("no rows");
  }

  /**
   * The current row: a row element holding one element a non-null column, or the column
   * elements alone (in a fragment) when the row tag is empty.
   */
  private Node renderRow(Document doc) throws SQLException {
    ResultSetMetaData md = rs.getMetaData();
    Node row;
    if (rowTag != null && rowTag.length() > 0) {
      Element el = doc.createElement(xmlName(rowTag));
      if (rowIdAttrName != null && rowIdAttrName.length() > 0)
        el.setAttribute(xmlName(rowIdAttrName), Integer.toString(rowCount));
      row = el;
    } else {
      row = doc.createDocumentFragment();
    }
    for (int i = 1; i <= md.getColumnCount(); i++) {
      int type = md.getColumnType(i);
      String value = columnText(type, i);
      if (value == null)
        continue;
      Element col = doc.createElement(xmlName(md.getColumnLabel(i)));
      if (type == Types.SQLXML)
        appendXML(doc, col, value);
      else
        col.appendChild(doc.createTextNode(value));
      row.appendChild(col);
    }
    return row;
  }

  private String columnText(int type, int i) throws SQLException {
    if (dateFormat != null && type == Types.DATE) {
      java.util.Date d = rs.getDate(i);
      return (d == null) ? null : new SimpleDateFormat(dateFormat).format(d);
    }
    return rs.getString(i);
  }

  /**
   * Parses an XML value (a document or a fragment of content) and appends its nodes to col.
   */
  private static void appendXML(Document doc, Element col, String value) throws SQLException {
    DOMParser parser = new DOMParser();
    try {
      parser.parse(new StringReader("<xml>" + value + "</xml>"));
    } catch (IOException | SAXException e) {
      throw new SQLException(e);
    }
    for (Node n = parser.getDocument().getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
      col.appendChild(doc.importNode(n, true));
  }

  /**
   * A column label as an element name: characters that may not stand in an XML name (or begin
   * one) are written as _xHHHH_ with their hexadecimal code.
   */
  private static String xmlName(String label) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < label.length(); i++) {
      char c = label.charAt(i);
      boolean ok = Character.isLetter(c) || c == '_'
          || (i > 0 && (Character.isDigit(c) || c == '-' || c == '.'));
      if (ok)
        sb.append(c);
      else
        sb.append(String.format("_x%04X_", (int) c));
    }
    return sb.toString();
  }

  /**
   * Closes the result set, and the statement when this object made it.
   */
  public void close() {
    try {
      if (rs != null)
        rs.close();
    } catch (SQLException e) {
    }
    try {
      if (stmt != null)
        stmt.close();
    } catch (SQLException e) {
    }
    rs = null;
    stmt = null;
    exhausted = true;
  }
}
