package oracle.xquery.exec;


// SKELETON
public class Predicate {
  public Predicate(Expr a0)  { throw new UnsupportedOperationException(); }
}
