package oracle.xquery.exec;

/**
 * One bracketed predicate [expr] as the compiler collects it; a PredicateSet gathers them for a
 * step or a filter expression.
 */
public class Predicate
{
  private Expr expr;

  public Predicate(Expr expr)
  {
    this.expr = expr;
  }

  public Expr getExpr()
  {
    return expr;
  }
}
