package oracle.xquery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

import oracle.xquery.comp.XQCompiler;
import oracle.xquery.exec.QueryState;

/**
 * Runs the command-line program as its users run it and returns what it prints. Query files are
 * written beside the test data (src/test/resources), so a relative doc("books.xml") finds it.
 */
public final class QueryRun
{
  public static final File DATA = new File(QueryRun.class.getResource("/books.xml").getFile()).getParentFile();

  interface Run
  {
    void run() throws Exception;
  }

  /** What the run prints: standard output and standard error together. */
  static synchronized String printed(Run run) throws Exception
  {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(buf, true, "UTF-8");
    System.setOut(ps);
    System.setErr(ps);
    try
    {
      run.run();
    }
    finally
    {
      ps.flush();
      System.setOut(out);
      System.setErr(err);
    }
    return buf.toString("UTF-8");
  }

  /** XQCompiler.main with these arguments; standard output and standard error together. */
  public static String main(String... args) throws Exception
  {
    return printed(() -> XQCompiler.main(args));
  }

  /** The query text written to a file (name) in the data folder, run with these options. */
  public static String file(String name, String text, String... options) throws Exception
  {
    File f = new File(DATA, name);
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    String[] args = new String[options.length + 1];
    System.arraycopy(options, 0, args, 0, options.length);
    args[options.length] = f.getPath();
    return main(args);
  }

  /** The printed items of a query text, one a line, as the command line prints them. */
  public static String query(String text) throws Exception
  {
    return file("query.xq", text).trim();
  }

  /** The printed items of a query text on one line, space-separated. */
  public static String items(String text) throws Exception
  {
    return query(text).replaceAll("\\s*\n\\s*", " ");
  }

  /** The message of the error a query text raises: thrown while it compiles, or printed first while it runs. */
  public static String error(String text) throws Exception
  {
    try
    {
      String line = query(text).split("\n")[0];
      return line.substring(line.indexOf(": ") + 2);
    }
    catch (XQException e)
    {
      return e.getMessage();
    }
  }

  /** The code of the error a query text raises (FORG0001, XP0006, ...). */
  public static String code(String text) throws Exception
  {
    return error(text).split("[ :]")[0];
  }

  /**
   * The query text run through the API as a caller runs it (printResult), with the caller's
   * connection and data-source tables and query state; its base URI is the data folder.
   */
  public static String call(String text, Hashtable conntable, Hashtable dstable, QueryState qs) throws Exception
  {
    return printed(() -> new XQCompiler(new StringReader(text), DATA.getPath() + "/", false, conntable, dstable,
        XQMesg.newInstance(null), qs, null).printResult(System.out)).trim();
  }
}
