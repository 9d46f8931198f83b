/*
 * Runs a SQL query over JDBC as an XQuery expression and turns each result row into an XML
 * document item. There are two paths. When setXMLType marked the source as an XMLType table, each
 * row's first column is read as a CLOB and parsed, with schema validation if a schema can be
 * found. Otherwise OracleXMLQuery renders relational rows one at a time, with child expressions
 * bound as prepared-statement parameters. Evaluate collects all rows at once, while
 * SQLQueryIterator runs the query in Restart and yields one row per Fetch; both paths share the
 * statement fields, which are closed when rows run out, on error, or in Close.
 */
package oracle.xquery.exec;

import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import oracle.jdbc.OraclePreparedStatement;
import oracle.sql.TIMESTAMPTZ;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLError;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.sql.OracleXMLSQLNoRowsException;
import oracle.xml.sql.query.OracleXMLQuery;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

public class SQLQuery extends Expr {

  // Dynamic SQL

  // This class cannot be multithreaded.

  private String sqlquery = null;

  /**
   * Only the SQL text is written out; the connection, bind types, row tag and XMLType flag are not
   * serialized, although fromXML reads a conn attribute.
   */
  public XMLNode toXML() {
    XMLElement el = (XMLElement) getDoc().createElement("SQLQuery");
    el.appendChild((XMLNode) getDoc().createTextNode(sqlquery));
    return el;
  }

  public ConvertXML fromXML(XMLElement el) {
    String sql = el.getText();
    String conn = el.getAttribute("conn");
    setup(conn);
    setSQLQuery(sql);
    return this;
  }

  /**
   * A string starting with "jdbc" is passed to getConnection as sqlcon with url null, and any
   * other string as url with sqlcon null; for example "jdbc:oracle:thin:..." goes in sqlcon. A
   * null string only records connstr and leaves conn as it was. Connection failures are rethrown
   * wrapped in XQException.
   */
  private void setup(String conn) {
    connstr = conn;

    if (conn == null) {
      return;
    }

    String url = null;
    String sqlcon = null;

    // The length check keeps substring from throwing on strings shorter than four characters.
    if (conn.length() >= 4 &&
        conn.substring(0, 4).equals("jdbc"))
    {
      sqlcon = conn;
    }
    else {
      url = conn;
    }

    try {
      this.conn = XQueryUtils.getConnection(url, sqlcon);
    }
    catch(Exception e) {
      throw new XQException(e);
    }
  }

  public SQLQuery(String conn, String query) {
    setup(conn);
    setSQLQuery(query);
  }
  
  /**
   * Takes the given connection as is; unlike the String constructor, no connection is opened here.
   */
  public SQLQuery(Connection conn, String query) {
    this.sqlquery = query;
    this.conn = conn;
  }

  public SQLQuery() {
  }

  /**
   * Each bind expression becomes a child, bound in order to parameter i+1. bindVarType needs one
   * entry per child before evaluation, because Restart and Evaluate index it by child position.
   */
  public SQLQuery(Connection conn, String query, Expr[] bindVars) {
    super(bindVars);
    this.sqlquery = query;
    this.conn = conn;
  }
  
  public void setSQLQuery(String query) {
    sqlquery = query;
  }

  public String getSQLQuery() {
    return sqlquery;
  }

  /**
   * Only records the string; it neither opens a connection nor changes conn.
   */
  public void setSQLConn(String conn) {
    connstr = conn;
  }

  public Connection getSQLConn() {
    return conn;
  }

  public void setBindVarType(OXMLSequenceType[] types) {
    bindVarType = types;
  }

  public OXMLSequenceType[] getBindVarType() {
    return bindVarType;
  }

  private String connstr = null;
  private Connection conn = null;
  /**
   * Statement for the XMLType path. getXMLTypeResultSet creates it, and it is closed when rows run
   * out, on error, or in Close.
   */
  private Statement stmt = null;
  /**
   * Prepared statement for bound relational queries. It must stay open while OracleXMLQuery reads
   * its result set, and it is closed once no rows remain.
   */
  private PreparedStatement pstmt = null;
  /**
   * Element name around each unbound relational row; bound queries get an empty row tag from
   * setOXMLQuery instead.
   */
  private String rowTag = "ROW";
  /**
   * Set to true only by setXMLType, together with tabName, which is used only to look up a
   * registered schema.
   */
  private boolean isXMLType = false;
  private String tabName = null;
  /**
   * Expected sequence type of each bind child, indexed like kids. It also decides whether an empty
   * bind value is bound as NUMERIC or VARCHAR null.
   */
  private OXMLSequenceType[] bindVarType = null;

  public void setRowTag(String rowtag) {
    rowTag = rowtag;
  }

  public String getRowTag() {
    return rowTag;
  }

  public void setXMLType(String tabName) {
    isXMLType = true;
    this.tabName = tabName;
  }

  /**
   * Acts only when pushdown is requested. With no context connection yet, this query's connection
   * becomes the pushdown connection if the database reports version 10.1 or later (10.2 or 11.1
   * qualify, 9.2 does not); otherwise pushdown is switched off. With a context connection already
   * set, pushdown stays on only if both connections report the same URL and user name, ignoring
   * case. The superclass optimization always runs afterwards.
   */
  public Expr optimize(OptimizeContext context) {
    
    if (context != null && context.xqPushdown) {

      boolean debug = false;
        
      if(context.sqlconn == null)
        {
          DatabaseMetaData dbmd;
          Connection xqPushDownCntxtConn = conn;
          int majVer, minVer;
          try {
            dbmd = xqPushDownCntxtConn.getMetaData();
            majVer = dbmd.getDatabaseMajorVersion();
            minVer = dbmd.getDatabaseMinorVersion();
          }       
          catch(Exception e) {
            throw new XQException(e);
          }
          if (debug) {
            System.out.println("major version: " + Integer.toString(majVer));
            System.out.println("minor version: " + Integer.toString(minVer));
          }
          // pushdown needs database 10.1 or later
          if ((majVer == 10 && minVer >= 1) || majVer > 10) 
            context.setSQLConn(xqPushDownCntxtConn);
          else
            context.setXqPushdown(false);
        }
      else {
        DatabaseMetaData dbmd;
        try {
          dbmd = context.sqlconn.getMetaData();       
          DatabaseMetaData dbmdCurrent = conn.getMetaData();
          String xqPushDownUrl = dbmd.getURL();
          String xqPushDownUserName = dbmd.getUserName();
          if (debug) {
            System.out.println("URL: " + xqPushDownUrl);
            System.out.println("User Name: " + xqPushDownUserName);
            System.out.println("Current URL: " + dbmdCurrent.getURL());
            System.out.println("Current User: " + dbmdCurrent.getUserName());
          }
          if (xqPushDownUrl.equalsIgnoreCase(dbmdCurrent.getURL()) &&
              xqPushDownUserName.equalsIgnoreCase(dbmdCurrent.getUserName()))
            {}//We can push SQL query here
          else
            context.setXqPushdown(false);
        }
        catch(Exception e) {
          throw new XQException(e);
        }
      }
    }
    return super.optimize(context);
  }

  /**
   * Sets up OracleXMLQuery to return one row per getXMLDOM call, with max rows 1 and the object
   * kept open, and no rowset wrapper. It also makes the query throw OracleXMLSQLNoRowsException
   * when rows run out, which is the end signal used by Evaluate and Fetch.
   */
  private void setOXMLQuery(OracleXMLQuery qry, boolean setRowTag) {
  qry.setDateFormat("yyyy-MM-dd");
  qry.setRowsetTag("");
  if (setRowTag) {
    qry.setRowTag(rowTag);
  } 
  else {
    qry.setRowTag("");
  }
  qry.setRowIdAttrName(null);
  qry.useTypeForCollElemTag(true);
  qry.setMaxRows(1);
  qry.keepObjectOpen(true);
  qry.setRaiseNoRowsException(true);
  qry.setRaiseException(true);
  }

  private OracleXMLQuery getOracleXMLQuery(Connection conn,
                                           String sql) {
    OracleXMLQuery qry = new OracleXMLQuery(conn, sql);
    setOXMLQuery(qry, true);
    return qry;
  }

  /**
   * Binds each evaluated child to parameter i+1, executes pstmt and hands the open ResultSet to
   * OracleXMLQuery, which then reads it row by row. On any bind or execute error, pstmt is closed
   * and the error is rethrown wrapped.
   */
  private OracleXMLQuery getOraXMLQueryBind(Connection conn,
                                            String sql, OXMLSequence[] bindValues) {
    ResultSet rs = null;
    boolean debug = false;
    if (debug) {
      System.out.println("sql query bind : " +sql);
      if (conn == null)
        System.out.println("sql query bind : connection is null" );
    } 
    try {
      pstmt = conn.prepareStatement(sql);
      int i;
      for (i = 0; i < bindValues.length; i++) {
        // An empty sequence gives null here and is bound as SQL NULL below. Otherwise the item's
        // primitive type code picks the JDBC setter and the getter used to read the value.
        OXMLItem val = XQueryUtils.getEmptyOrSingleItem(bindValues[i]);
        if (val != null) {
          switch(val.getPrimitiveType()) {
          case OXMLItem.STRING:
            pstmt.setString(i + 1, val.getString());
            break;
          case OXMLItem.FLOAT:
          case OXMLItem.DOUBLE:
            pstmt.setDouble(i + 1, val.getDouble());
            break;
          case OXMLItem.DECIMAL:
          case OXMLItem.INTEGER:
            // When withinRange reports true the value is bound as an int; otherwise it is bound
            // from getDecimal as a BigDecimal.
            if (val.withinRange()) {
              pstmt.setInt(i + 1, val.getInt());
              if (debug) {
                System.out.println(Integer.toString(val.getInt()));
              }
            }else  {
              pstmt.setBigDecimal(i + 1, val.getDecimal());
            }
            break;          
          case OXMLItem.DATETIME:
            {
              GregorianCalendar cal = val.getCalendar();
              // The calendar's zone must be a SimpleTimeZone, or the cast throws
              // ClassCastException. The instant is shifted by minus the JVM default offset plus
              // the item's raw offset. Example: item offset +2h and default offset -5h give millis
              // + 5h + 2h.
              if (val.hasTimeZone()) {
                TimeZone tz = cal.getTimeZone();
                SimpleTimeZone simpleTz = (SimpleTimeZone)tz;
                int off = simpleTz.getRawOffset();
                long millis = cal.getTimeInMillis();
                long timeval = millis;
                int shift = java.util.TimeZone.getDefault().getOffset(timeval);
                timeval -= shift;
                timeval = timeval + off;
                Timestamp ts = new Timestamp(timeval);
                
                if (debug) {
                  System.out.println("Offset: "+Integer.toString(off));
                  System.out.println("Time: " + millis);
                  System.out.println("JAVA Timestamp: " + ts.toString());
                  System.out.println("Default Offset: " + shift);
                }
                
                GregorianCalendar calTz; 
                // A zero offset gets a new zero-offset calendar; any other offset keeps the item's
                // own zone for the TIMESTAMPTZ.
                if(off == 0){
		   SimpleTimeZone zone = new SimpleTimeZone(0,"");
		   calTz=new GregorianCalendar(zone); 
                }             
		else{                      
                   calTz = new GregorianCalendar(tz);        
                }
                TIMESTAMPTZ tstz = new TIMESTAMPTZ(conn, ts, calTz);
                if (debug) {
                  System.out.println("TSTZ " + 
                                     TIMESTAMPTZ.toString(conn, tstz.toBytes()));
                }
                if (pstmt instanceof OraclePreparedStatement) ((OraclePreparedStatement)pstmt ).setTIMESTAMPTZ(i + 1, tstz);
                else pstmt.setTimestamp(i + 1, new Timestamp(millis), calTz); // other drivers: the instant, in the item's zone
              } else {
                long millis = cal.getTimeInMillis();
                TimeZone tz = cal.getTimeZone();
                SimpleTimeZone simpleTz = (SimpleTimeZone)tz;
                int off = simpleTz.getRawOffset();
                long timeval = millis;
                int shift = java.util.TimeZone.getDefault().getOffset(timeval);
                timeval -= shift;
                timeval = timeval + off;
                Timestamp ts = new Timestamp(timeval);
                
                SimpleTimeZone szone = new SimpleTimeZone(0,"");
                GregorianCalendar zoneCal = new GregorianCalendar(szone); 


                TIMESTAMPTZ tstz = new TIMESTAMPTZ(conn, ts, zoneCal);
                if (pstmt instanceof OraclePreparedStatement) ((OraclePreparedStatement)pstmt ).setTIMESTAMPTZ(i + 1, tstz);
                else pstmt.setTimestamp(i + 1, new Timestamp(millis + off), zoneCal); // other drivers: the local time, as UTC
              }
            }
            break;
          } 
        } else {
            // A declared type matching NUMERIC_ZERO_OR_ONE binds a NUMERIC null; every other type
            // binds a VARCHAR null.
            if (bindVarType[i].isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
              pstmt.setNull(i+1, java.sql.Types.NUMERIC);
            else
              pstmt.setNull(i+1, java.sql.Types.VARCHAR);
        }
      }
      rs = pstmt.executeQuery();

    } catch(Exception e) {
      if (pstmt != null)
        try{
        pstmt.close();
      }catch(Exception ex){}
      throw new XQException(e);
    }

    OracleXMLQuery qry = new OracleXMLQuery(conn, rs);
    setOXMLQuery(qry, false);
    return qry;
  }


  /**
   * Runs sqlquery as a plain statement and keeps the Statement in stmt, so the caller can close it
   * when rows run out or on error.
   */
  private ResultSet getXMLTypeResultSet() throws Exception {

    stmt = conn.createStatement();
    return stmt.executeQuery(sqlquery);
  }

  /**
   * Parses the CLOB text into a DOM document and sets it as the item's node. A schema from
   * getXMLSchema is attached only when one is found. The validation mode and the SchemaPSVI
   * attribute are set either way, and whitespace is not kept.
   */
  private void getXMLTypeItem(QueryState qryState, 
			      Clob c,
			      OXMLItem item) throws Exception {

    Reader r = c.getCharacterStream();
    DOMParser parser = new DOMParser();
    XMLSchema schema = getXMLSchema(qryState);
    if (schema != null) {
      parser.setXMLSchema(schema);
    }
    parser.setValidationMode(3);
    parser.setAttribute("oracle.xml.parser.DOMParser.SchemaPSVI",Boolean.TRUE);
    parser.setPreserveWhitespace(false); // QUERY ONLY! No roundtripping!
    parser.parse(r);

    item.setNode(parser.getDocument());
  }

  /**
   * Renders the next row into a fragment of a new XMLDocument and appends that fragment to the
   * document, so each row becomes its own document item. When no row is left, getXMLDOM throws
   * OracleXMLSQLNoRowsException, which passes to the caller as the end signal.
   */
  private void getRelationalXMLItem(OracleXMLQuery qry,
                                    OXMLItem item) throws OracleXMLSQLNoRowsException
  {
    XMLNode elem = (XMLNode)
      (new XMLDocument()).createDocumentFragment();
    qry.getXMLDOM(elem);
    XMLDocument doc = (XMLDocument) elem.getDocument();
    doc.appendChild(elem);
    item.setNode(doc);
  }

  /**
   * A schema already held by QueryState is used first. Otherwise, for an XMLType source with a
   * table name, the registered schema is looked up among XML views and then among XML tables. It
   * is built with a resolver that loads referenced schemas over the same connection. The result is
   * null when nothing matches or the stored schema is empty.
   */
  private XMLSchema getXMLSchema(QueryState qryState) throws Exception {

    Statement qstmt = null;
    ResultSet rset = null;

    /*
      The schema is set in QueryState @ a prepare call.
      If no schema is set by the above mechanism then we
      look for a schema associated with the table if the
      source is an XMLType table.
    */

    XMLSchema schema = qryState.getSchema();
    if (schema == null &&
        isXMLType      &&
        tabName != null) {
      // quote the table name for use inside a SQL string literal
      String quotedTabName = tabName.replace("'", "''");
      qstmt = conn.createStatement();
      try {
        /* Go for XMLViews */
        rset = qstmt.executeQuery("select extract(schema, '/').getclobval() "+
                                  "from all_xml_schemas s, "+
                                  "all_xml_views e "+
                                  "where e.view_name = '" + quotedTabName +
                                  "' and e.xmlschema = s.schema_url");
        if (rset.next()) {
          Clob c = rset.getClob(1);
          if (c.length() != 0) {
            Reader r = c.getCharacterStream();
            XSDBuilder builder = new XSDBuilder();
            builder.setEntityResolver(new ServerSchemaResolver(conn));
            builder.setError(new XMLError());
            schema = builder.build(r, null);
          }
        } else {
          /* Go for XMLTables */
          rset = qstmt.executeQuery("select extract(schema, '/').getclobval() "+
                                    "from all_xml_schemas s, "+
                                    "all_xml_tables e "+
                                    "where e.table_name = '" + quotedTabName +
                                    "' and e.xmlschema = s.schema_url");
          if (rset.next()) {
            Clob c = rset.getClob(1);
            if (c.length() != 0) {
              Reader r = c.getCharacterStream();
              XSDBuilder builder = new XSDBuilder();
              builder.setEntityResolver(new ServerSchemaResolver(conn));
              builder.setError(new XMLError());
              schema = builder.build(r, null);
            }
          }
        }
      } finally {
        // Closing qstmt also closes whichever result set it last produced, so rset is not closed
        // on its own.
        try {
          qstmt.close();
        } catch (Exception e) {}
      }
    }
    return schema;
  }


  /**
   * Pull-style iterator. It starts at end of rows until Restart runs the query, and Fetch then
   * fills one item per call. It reads the enclosing SQLQuery's kids and bindVarType and uses its
   * stmt and pstmt fields.
   */
  class SQLQueryIterator implements ExprResultIterator {

    SQLQuery myExpr;
    OracleXMLQuery qry;
    boolean eof;
    QueryState qryState;
    ResultSet rset;
    public SQLQueryIterator(SQLQuery expr, QueryState qState) {
      myExpr = expr;
      eof = true;
      qryState = qState;
    }

    /**
     * Each bind child is evaluated, normalized to its declared type and checked; a mismatch throws
     * XP0006 before any SQL runs. The XMLType path opens rset, and the relational path builds qry,
     * binding values only when there are children.
     */
    public void Restart() {
      eof = false;
      OXMLSequence[] result = null;
      if (kids != null) {
        result = new OXMLSequence[kids.length];
        for (int i = 0; i < kids.length; i++) {
          OXMLSequenceType expectedType = bindVarType[i];

          result[i] = kids[i].Evaluate(qryState);
          result[i] = XQueryUtils.normalizeParameter(qryState, bindVarType[i], result[i]);
          if (!result[i].isOfType(expectedType))
            throw new XQException(qryState.getMesg().getMessage0("XP0006"));

        }
      }

      if (myExpr.isXMLType) {
        try {
          rset = getXMLTypeResultSet();
        }
        catch(Exception e) {
          if (stmt != null) {
            try {
              stmt.close();
            } catch(Exception ex){}
          }
          throw new XQException(e);
        }
      } else {
          if (kids != null) {
            qry = getOraXMLQueryBind(myExpr.conn,
                                     myExpr.sqlquery, result);
          } else {
            qry = getOracleXMLQuery(myExpr.conn, myExpr.sqlquery);
          }
      } 

    }

    /**
     * On the XMLType path, a row whose CLOB is empty still returns true but leaves item unfilled.
     * On the relational path, the no-rows exception marks the end, closes pstmt and qry, and
     * returns false.
     */
    public boolean Fetch(OXMLItem item)  {

    if (eof) return false;

    if (isXMLType) {

        try {
          if (rset.next()) {
            Clob c = rset.getClob(1);
            // check for empty Clobs
            if (c.length() > 0) {
              myExpr.getXMLTypeItem(qryState, c, item);
            }
            return true;
          }
          else {
            eof = true;
            if (stmt != null) {
              try {
                stmt.close();
              } catch(Exception ex){}
            }

            return false;
          }

        }
        catch(Exception e) {

          if (stmt != null) {
            try {
              stmt.close();
            } catch(Exception ex){}
          }
          throw new XQException(e);
        }
      }

      try {
        getRelationalXMLItem(qry, item);
        return true;
      } catch(OracleXMLSQLNoRowsException e) {
        eof = true;
        if (pstmt != null) {
          try{
            pstmt.close();
          }catch(Exception ex){}
        }
        qry.close();
        return false;
      }
    }

    /**
     * Every resource is checked for null and close errors on the statements are ignored, so Close
     * also works before Restart or after rows ran out.
     */
    public void Close() {
      Trace.trace(1,this,"Entering Close");
      eof = true;
      if (qry != null)
        qry.close();
      if (stmt != null) {
        try{
          stmt.close();
        }catch(Exception ex){}
      }
      if (pstmt != null) {
        try{
          pstmt.close();
        }catch(Exception ex){}
      }
    }
  }

  public ExprResultIterator getIterator(QueryState qryState) {
    return new SQLQueryIterator(this, qryState);
  }

  /**
   * Eager form of the iterator that collects every row into one sequence. On the XMLType path,
   * rows with empty CLOBs are skipped entirely, and stmt is closed in finally whatever happens.
   */
  public OXMLSequence Evaluate(QueryState qryState) {

    // Okay, we execute the query and return the results.

    OXMLItem item;
    OXMLSequence resultseq = qryState.createSequence();

    if (isXMLType) {
      try {
        ResultSet rset = getXMLTypeResultSet();
        while (rset.next()) {
          Clob c = rset.getClob(1);
          // check for empty Clobs
          if (c.length() > 0) {
            item = qryState.createItem();
            getXMLTypeItem(qryState, c, item);
            resultseq.appendItem(item);
          }
        }
      }
      catch (XQException e) {
        throw e;
      }
      catch(Exception e) {
        throw new XQException(e);
      }
      finally {
        if (stmt != null) {
          try{
            stmt.close();
          }catch(Exception ex){}
        }
      }
      return resultseq;
    }

    OracleXMLQuery qry;
    OXMLSequence result[] = null;
    if (kids != null) {
      result = new OXMLSequence[kids.length];
      for (int i = 0; i < kids.length; i++) {
        OXMLSequenceType expectedType = bindVarType[i];

        result[i] = kids[i].Evaluate(qryState);
        result[i] = XQueryUtils.normalizeParameter(qryState, bindVarType[i], result[i]);
        if (!result[i].isOfType(expectedType))
          throw new XQException(qryState.getMesg().getMessage0("XP0006"));

      }

      qry = getOraXMLQueryBind(conn, sqlquery, result);
    } else {
      qry = getOracleXMLQuery(conn, sqlquery);
    }

    try {
      // The loop ends only by an exception. OracleXMLSQLNoRowsException is the normal finish;
      // every other error closes pstmt and qry and is rethrown, wrapped unless it is already an
      // XQException.
      for(;;) {
        item = qryState.createItem();
        getRelationalXMLItem(qry, item);
        resultseq.appendItem(item);
      }
    } catch(OracleXMLSQLNoRowsException e) {
      if (pstmt != null) {
        try{
          pstmt.close();
        }catch(Exception ex){}
      }
      qry.close();
    }
    catch (XQException e) {
      if (pstmt != null) {
        try{
          pstmt.close();
        }catch(Exception ex){}
      }
      qry.close();
      throw e;
    }
    catch(Exception e) {
      if (pstmt != null) {
        try{
          pstmt.close();
        }catch(Exception e2){}
      }
      qry.close();
      Trace.trace(1,this,"Error in Evaluate");
      throw new XQException(e);
    }
    return resultseq;
  }
}
