package oracle.xquery;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import oracle.xquery.comp.XQCompiler;

/**
 * Runs the command-line program as its users run it and returns what it prints. Query files are
 * written beside the test data (src/test/resources), so a relative doc("books.xml") finds it.
 */
public final class QueryRun
{
  public static final File DATA = new File(QueryRun.class.getResource("/books.xml").getFile()).getParentFile();

  /** XQCompiler.main with these arguments; standard output and standard error together. */
  public static synchronized String main(String... args) throws Exception
  {
    PrintStream out = System.out, err = System.err;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(buf, true, "UTF-8");
    System.setOut(ps);
    System.setErr(ps);
    try
    {
      XQCompiler.main(args);
    }
    finally
    {
      ps.flush();
      System.setOut(out);
      System.setErr(err);
    }
    return buf.toString("UTF-8");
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
}
