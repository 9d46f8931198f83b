package oracle.xquery.comp;

import java.util.ArrayList;

// SKELETON
public class SchemaImport {
  public SchemaImport()  { throw new UnsupportedOperationException(); }
  public ArrayList targetLoc;
  public String namespacePrefix;
  public String targetNS;
  public boolean isDefaultElementNS;
}
