package oracle.xml.sql;


// SKELETON
public class OracleXMLSQLNoRowsException extends RuntimeException {

}
