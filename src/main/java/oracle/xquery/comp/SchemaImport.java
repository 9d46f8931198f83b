package oracle.xquery.comp;

import java.util.ArrayList;

/**
 * The parts of one schema import, filled by the elements of the import while it is compiled.
 */
public class SchemaImport
{
    public String namespacePrefix;
    public boolean isDefaultElementNS;
    public String targetNS;
    public ArrayList targetLoc;
}
