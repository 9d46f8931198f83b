package oracle.xquery;

/**
 * Serial numbers that make names unique within the process (page-manager names of lazily built
 * documents).
 */
public class ThreadSerialNum
{
    private static int next = 0;

    public static synchronized int getNextNum()
    {
        return next++;
    }
}
