package oracle.xquery.exec;

/**
 * Trace output of the iterators. A message is written to System.err when its level is at most
 * the current level; the level is 0 (no output) unless a caller sets it.
 */
public class Trace
{
  public static int level = 0;

  public static void trace(int lvl, Object caller, String msg)
  {
    if (lvl > level)
      return;
    System.err.println("[" + lvl + "] " + caller.getClass().getName() + ": " + msg);
  }
}
