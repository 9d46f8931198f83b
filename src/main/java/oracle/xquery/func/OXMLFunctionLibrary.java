package oracle.xquery.func;

import oracle.xquery.XMLDataSource;

/**
 * A caller's library of data sources (library type 2): handed in through the data-source table
 * (keyed by namespace URI), a resolver or JNDI, each of its data sources is called in a query as a
 * function of that namespace, by name and number of arguments.
 */
public abstract class OXMLFunctionLibrary extends oracle.xml.xqxp.functions.OXMLFunctionLibrary
{
    public int getLibObjType()
    {
        return 2;
    }

    /**
     * The data source called name with arity arguments, or null when there is none.
     */
    public abstract XMLDataSource getDataSource(String name, int arity);
}
