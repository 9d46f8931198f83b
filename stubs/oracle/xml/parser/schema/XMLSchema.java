package oracle.xml.parser.schema;


// SKELETON
public class XMLSchema {

}
