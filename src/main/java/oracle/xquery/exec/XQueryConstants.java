package oracle.xquery.exec;

// SKELETON
public interface XQueryConstants {
}
