package oracle.xquery.exec;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class Utils
{
  /**
   * The URL of a location: a URL as written, or else a file path (a relative path is taken
   * from the current directory).
   */
  public static URL getURL(String loc) throws MalformedURLException
  {
    try
    {
      return new URL(loc);
    }
    catch (MalformedURLException e)
    {
      return new File(loc).toURI().toURL();
    }
  }

  /**
   * The index of s in strs (compared with equals), or -1.
   */
  public static int indexOf(String[] strs, String s)
  {
    for (int i = 0; i < strs.length; i++)
      if (strs[i].equals(s))
        return i;
    return -1;
  }
}
