package oracle.xquery.exec;


// SKELETON
public class Dot extends PathStep {
  public Dot()  { super(0, null, null, null); throw new UnsupportedOperationException(); }
}
