package oracle.xquery.comp;

import javax.xml.namespace.QName;

// SKELETON
public class SymbolTable {
  public SymbolTable()  { throw new UnsupportedOperationException(); }
  public Object GetEntry(QName a0) { throw new UnsupportedOperationException(); }
  public Object GetEntryFromCurrentScope(QName a0) { throw new UnsupportedOperationException(); }
  public void AddEntry(QName a0, Object a1) { throw new UnsupportedOperationException(); }
  public void AddEntryToTopScope(QName a0, Object a1) { throw new UnsupportedOperationException(); }
  public void BeginScope() { throw new UnsupportedOperationException(); }
  public void EndScope() { throw new UnsupportedOperationException(); }
}
