package oracle.xquery.exec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * An element constructor: type 1 a direct constructor <name ...>...</name>, type 2 a computed one
 * (element name {...} or element {nameExpr} {...}). The kids are the attributes and the content,
 * in order. A direct constructor also carries the namespace declarations written on it: localNS
 * maps each declared prefix to its URI, and defaultNS is the default element namespace it
 * declares. They are in scope while the constructor's name and content are evaluated, and the
 * element gets them as xmlns attributes.
 *
 * The element is made from the query state's dummy document and has no parent. Content is added
 * as XMLCons adds the content of a document: attribute nodes become the element's attributes, a
 * document node gives its children, other nodes are deep copies, and each run of atomic values of
 * one kid becomes a text node of their lexical values joined by single spaces. Adjacent text is
 * merged and empty text dropped.
 */
public class XMLElem extends Expr
{
  private byte type;
  private String name;
  private Expr nameExpr;
  private HashMap localNS;
  private String defaultNS;

  public XMLElem(byte type, String name, Expr[] kids, HashMap localNS, String defaultNS)
  {
    super(kids);
    this.type = type;
    this.name = name;
    this.localNS = localNS;
    this.defaultNS = defaultNS;
  }

  public XMLElem(byte type, Expr nameExpr, Expr[] kids, HashMap localNS, String defaultNS)
  {
    super(kids);
    this.type = type;
    this.nameExpr = nameExpr;
    this.localNS = localNS;
    this.defaultNS = defaultNS;
  }

  public XMLElem()
  {
  }

  public OXMLSequence Evaluate(QueryState qs)
  {
    XMLElement e;
    if (localNS != null)
      qs.pushNamespaceHT(localNS);
    if (defaultNS != null)
      qs.pushDefaultElemNS(defaultNS);
    try
    {
      e = createElement(qs);
      addContent(qs, e);
    }
    finally
    {
      if (defaultNS != null)
        qs.popDefaultElemNS();
      if (localNS != null)
        qs.popNamespaceHT();
    }
    OXMLItem item = qs.createItem();
    item.setNode(e);
    return qs.createSequence(item);
  }

  /**
   * A prefixed name takes its namespace from the prefixes in scope (an unknown prefix raises
   * XP0008), an unprefixed one the default element namespace. A name expression must give one
   * QName, or a string or untyped value, which is converted to a QName; anything else raises
   * XP0006.
   */
  private XMLElement createElement(QueryState qs)
  {
    String qname;
    String uri;
    if (nameExpr == null)
    {
      qname = name;
      if (name.indexOf(':') > 0)
        uri = XQueryUtils.createQNameFromString(qs, name).getNamespaceURI();
      else
        uri = qs.getDefaultElemNS();
    }
    else
    {
      OXMLSequence s = nameExpr.Evaluate(qs).atomize();
      OXMLItem item = XQueryUtils.getSingleItem(s);
      switch (item.getPrimitiveType())
      {
        case OXMLItem.UNTYPED:
        case OXMLItem.STRING:
          XQueryUtils.convert(item, OXMLSequenceType.TQNAME);
        case OXMLItem.QNAME:
          break;
        default:
          throw new XQException(qs.getMesg().getMessage0("XP0006"));
      }
      QName q = item.getQName();
      qname = XQueryUtils.getQNameString(q);
      uri = q.getNamespaceURI();
    }
    if (uri != null && uri.length() == 0)
      uri = null;
    XMLElement e = (XMLElement) qs.getDummyDocumentNode().createElementNS(uri, qname);

    if (localNS != null)
    {
      Iterator it = localNS.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry d = (Map.Entry) it.next();
        e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + d.getKey(), (String) d.getValue());
      }
    }
    if (defaultNS != null)
      e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns", defaultNS);
    return e;
  }

  private void addContent(QueryState qs, XMLElement e)
  {
    if (kids == null)
      return;
    XMLDocument d = qs.getDummyDocumentNode();
    for (int i = 0; i < kids.length; i++)
    {
      OXMLSequence s = kids[i].Evaluate(qs);
      StringBuffer text = null;
      while (s.next())
      {
        OXMLItem item = s.getItem();
        if (item.getPrimitiveType() == OXMLItem.NODE)
        {
          if (text != null)
          {
            appendText(d, e, text.toString());
            text = null;
          }
          appendNode(d, e, item.getNode());
        }
        else if (text == null)
          text = new StringBuffer(item.getLexicalValue());
        else
          text.append(' ').append(item.getLexicalValue());
      }
      if (text != null)
        appendText(d, e, text.toString());
      qs.returnSequence(s);
    }
  }

  private void appendNode(XMLDocument d, XMLElement e, Node n)
  {
    switch (n.getNodeType())
    {
      case Node.ATTRIBUTE_NODE:
        e.setAttributeNodeNS((Attr) d.adoptNode(n.cloneNode(true)));
        break;
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
          if (c.getNodeType() != Node.DOCUMENT_TYPE_NODE)
            appendNode(d, e, c);
        break;
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        appendText(d, e, n.getNodeValue());
        break;
      default:
        e.appendChild(d.adoptNode(n.cloneNode(true)));
    }
  }

  private void appendText(XMLDocument d, XMLElement e, String s)
  {
    if (s.length() == 0)
      return;
    Node last = e.getLastChild();
    if (last != null && last.getNodeType() == Node.TEXT_NODE)
      ((Text) last).appendData(s);
    else
      e.appendChild(d.createTextNode(s));
  }

  /**
   * The name expression is optimized with the content.
   */
  public Expr optimize(OptimizeContext optContext)
  {
    if (nameExpr != null)
      nameExpr = nameExpr.optimize(optContext);
    return super.optimize(optContext);
  }

  /**
   * Laid out as XMLCons does: the name under Name (a StringValue or the name expression), the
   * kids under Value, and the namespace declarations under Namespaces.
   */
  public XMLNode toXML()
  {
    XMLElement x = (XMLElement) getDoc().createElement("XMLElem");
    x.setAttribute("type", (type == 2) ? "computed-element" : "direct-element");
    XMLElement xname = (XMLElement) getDoc().createElement("Name");
    if (name != null)
    {
      XMLElement sv = (XMLElement) getDoc().createElement("StringValue");
      sv.setAttribute("value", name);
      xname.appendChild(sv);
    }
    else if (nameExpr != null)
      xname.appendChild(nameExpr.toXML());
    x.appendChild(xname);

    if (localNS != null || defaultNS != null)
    {
      XMLElement xns = (XMLElement) getDoc().createElement("Namespaces");
      if (defaultNS != null)
        xns.setAttribute("default", defaultNS);
      if (localNS != null)
      {
        Iterator it = localNS.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry d = (Map.Entry) it.next();
          XMLElement ns = (XMLElement) getDoc().createElement("Namespace");
          ns.setAttribute("prefix", (String) d.getKey());
          ns.setAttribute("uri", (String) d.getValue());
          xns.appendChild(ns);
        }
      }
      x.appendChild(xns);
    }

    XMLElement xvalue = (XMLElement) getDoc().createElement("Value");
    if (kids != null)
      toXMLKids(xvalue);
    x.appendChild(xvalue);
    return x;
  }

  public ConvertXML fromXML(XMLElement x)
  {
    type = x.getAttribute("type").equals("computed-element") ? (byte) 2 : (byte) 1;
    for (Node c = x.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (!(c instanceof XMLElement))
        continue;
      XMLElement ce = (XMLElement) c;
      String tag = ce.getTagName();
      if (tag.equals("Name"))
      {
        Node n = ce.getFirstChild();
        if (n instanceof XMLElement && ((XMLElement) n).getTagName().equals("StringValue"))
          name = ((XMLElement) n).getAttribute("value");
        else if (n instanceof XMLElement)
          nameExpr = Expr.CreateFromXML((XMLElement) n);
      }
      else if (tag.equals("Namespaces"))
      {
        if (ce.hasAttribute("default"))
          defaultNS = ce.getAttribute("default");
        for (Node n = ce.getFirstChild(); n != null; n = n.getNextSibling())
          if (n instanceof XMLElement)
          {
            if (localNS == null)
              localNS = new HashMap(5);
            localNS.put(((XMLElement) n).getAttribute("prefix"),
                        ((XMLElement) n).getAttribute("uri"));
          }
      }
      else if (tag.equals("Value"))
        fromXMLKids(ce);
    }
    return this;
  }
}
