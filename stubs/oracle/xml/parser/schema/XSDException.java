package oracle.xml.parser.schema;


// SKELETON
public class XSDException extends Exception {

}
