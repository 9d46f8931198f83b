package oracle.xquery;

/**
 * A caller's own source of items, reached as a function of a data-source library
 * (oracle.xquery.func.OXMLFunctionLibrary, library type 2). The query reads it through a fresh
 * iterator each time the call is evaluated.
 */
public interface XMLDataSource
{
    /** The name shown in the query plan. */
    String getDataSourceName();

    XMLDataSourceIterator getIterator();
}
