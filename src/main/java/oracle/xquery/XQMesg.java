package oracle.xquery;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The message catalogue, keyed by error code (XQE-0224, XP0006, FODC0002, ...). The texts ship as
 * the resource bundle oracle.xquery.XQMesg; a message reads "code: text" with its arguments
 * filled in. An unknown code throws java.util.MissingResourceException.
 */
public class XQMesg
{
  private static XQMesg instance;

  private ResourceBundle bundle;

  private XQMesg(Locale locale)
  {
    bundle = ResourceBundle.getBundle("oracle.xquery.XQMesg", locale);
  }

  /**
   * A catalogue for the given locale, or the default one when it is not a Locale.
   */
  public static XQMesg newInstance(Object locale)
  {
    return new XQMesg((locale instanceof Locale) ? (Locale) locale : Locale.getDefault());
  }

  public static synchronized XQMesg getInstance()
  {
    if (instance == null)
      instance = newInstance(null);
    return instance;
  }

  public String getMessage0(String code)
  {
    return code + ": " + bundle.getString(code);
  }

  public String getMessage1(String code, String arg)
  {
    String text = bundle.getString(code);
    // XP0006 is raised both plainly and with a detail: a text with no place for it gets it added
    if (text.indexOf("{0}") < 0)
      return code + ": " + text + ": " + arg;
    return code + ": " + MessageFormat.format(text, arg);
  }

  public String getMessage2(String code, String arg1, String arg2)
  {
    return code + ": " + MessageFormat.format(bundle.getString(code), arg1, arg2);
  }
}
