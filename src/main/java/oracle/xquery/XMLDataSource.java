package oracle.xquery;


// SKELETON
public interface XMLDataSource {
  String getDataSourceName();
  XMLDataSourceIterator getIterator();
}
