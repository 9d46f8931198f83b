package oracle.xquery.parser;

import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Sends SAX events to a ContentHandler: the parser's nodes replay the query's XML form through it,
 * and the toSql methods of the expression tree write their SQL form through it. Elements are sent
 * with the bare name as local name, and each text in one characters call. A SAXException from the
 * handler becomes an XQException.
 */
public class XQXGen
{
  private static final Attributes NO_ATTRIBUTES = new AttributesImpl();

  private ContentHandler handler;
  private XQMesg mesg;
  private String uri = "";
  private String prefix = "";

  public XQXGen(ContentHandler h, XQMesg m)
  {
    handler = h;
    mesg = m;
  }

  /**
   * Sends the following events to h, with the elements in namespace nsURI and their qualified
   * names carrying prefix (none when it is empty).
   */
  public void setContentHandler(ContentHandler h, String nsURI, String prefix)
  {
    handler = h;
    uri = nsURI;
    this.prefix = prefix;
  }

  public void startElement(String name)
  {
    startElement(name, null);
  }

  /**
   * A null a sends the element without attributes.
   */
  public void startElement(String name, Attributes a)
  {
    try
    {
      handler.startElement(uri, name, qName(name), (a == null) ? NO_ATTRIBUTES : a);
    }
    catch (SAXException e)
    {
      throw new XQException(e);
    }
  }

  public void endElement(String name)
  {
    try
    {
      handler.endElement(uri, name, qName(name));
    }
    catch (SAXException e)
    {
      throw new XQException(e);
    }
  }

  /**
   * Sends s in one characters call, also when it is empty.
   */
  public void characters(String s)
  {
    char[] c = s.toCharArray();
    try
    {
      handler.characters(c, 0, c.length);
    }
    catch (SAXException e)
    {
      throw new XQException(e);
    }
  }

  void startDocument()
  {
    try
    {
      handler.startDocument();
    }
    catch (SAXException e)
    {
      throw new XQException(e);
    }
  }

  void endDocument()
  {
    try
    {
      handler.endDocument();
    }
    catch (SAXException e)
    {
      throw new XQException(e);
    }
  }

  /**
   * The message catalogue for the parser's errors.
   */
  XQMesg getMesg()
  {
    return (mesg != null) ? mesg : XQMesg.getInstance();
  }

  private String qName(String name)
  {
    return (prefix == null || prefix.length() == 0) ? name : prefix + ":" + name;
  }

  public static Attributes createAttrs(String n1, String v1)
  {
    return addAttrs(new AttributesImpl(), n1, v1);
  }

  public static Attributes createAttrs(String n1, String v1, String n2, String v2)
  {
    return addAttrs(addAttrs(new AttributesImpl(), n1, v1), n2, v2);
  }

  public static Attributes createAttrs(String n1, String v1, String n2, String v2,
                                       String n3, String v3)
  {
    return addAttrs(addAttrs(addAttrs(new AttributesImpl(), n1, v1), n2, v2), n3, v3);
  }

  /**
   * Adds a CDATA attribute without namespace; a null value leaves the attribute out.
   */
  private static AttributesImpl addAttrs(AttributesImpl a, String name, String value)
  {
    if (value != null)
      a.addAttribute("", name, name, "CDATA", value);
    return a;
  }

  /**
   * The value of the attribute name, or null when a is null or has no such attribute.
   */
  public static String getAttrValue(Attributes a, String name)
  {
    return (a == null) ? null : a.getValue(name);
  }
}
