package oracle.xml.parser.v2;


// SKELETON
public interface NSResolver {

}
