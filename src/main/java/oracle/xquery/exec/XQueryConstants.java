package oracle.xquery.exec;

/**
 * Implemented by QueryState and SAXComp; no constant of it is in use.
 */
public interface XQueryConstants {
}
