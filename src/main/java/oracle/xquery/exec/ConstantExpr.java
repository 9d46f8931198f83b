/*
 * Holds one literal value in a query-state item and returns a fresh copy of it on each evaluation.
 * Constructors store the value either as given or as a string converted by a type code. The static
 * toSql overloads emit constant elements for SQL generation.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.parser.XQXGen;

/**
 * Expression holding a constant value.
 */
public class ConstantExpr extends Expr
{
  private OXMLItem value;

  private void setup(QueryState qs)
  {
    // Every constructor calls this first, because the setters that follow write into the item it
    // creates.
    this.value = qs.createItem();
  }

  public XMLNode toXML()
  {
    XMLElement el = (XMLElement) Expr.getDoc().createElement("ConstantExpr");
    el.setAttribute("value", value.getLexicalValue());
    return el;
  }

  public ConvertXML fromXML(XMLElement el)
  {
    // The value is restored as a string, whatever its type was when toXML wrote it.
    value.setString(OXMLSequenceType.TSTRING, el.getAttribute("value"));
    return this;
  }

  public void  getStrRep(StringBuffer resultBuf)
  {
    // String values are wrapped in double quotes; all others are written in their lexical form.
    if (value.getPrimitiveType() == OXMLItem.STRING)
       resultBuf.append("\""+value.getLexicalValue()+"\"");
    else
        resultBuf.append(value.getLexicalValue());
  }

  public String getStrRep()
  {
    if (value.getPrimitiveType() == OXMLItem.STRING)
       return("\""+value.getLexicalValue()+"\"");
    else
       return(value.getLexicalValue());
  }

  public static void toSql(XQXGen gen, String str)
  {
    // The overloads differ only in the datatype attribute: varchar for strings, number for float
    // and int.
    gen.startElement("constant", XQXGen.createAttrs("datatype","varchar"));
    gen.characters(str);
    gen.endElement("constant");
  }

  public static void toSql(XQXGen gen, float num)
  {
        gen.startElement("constant", XQXGen.createAttrs("datatype","number"));
        gen.characters(String.valueOf(num));
        gen.endElement("constant");
  }


  public static void toSql(XQXGen gen, int num)
  {
        gen.startElement("constant", XQXGen.createAttrs("datatype","number"));
        gen.characters(String.valueOf(num));
        gen.endElement("constant");
  }

  public void toSql(XQXGen gen)
  {
     ((OXQueryItem)value).toSql(gen);
  } 
 
 
  public  int getDatatype()
  {
    return value.getPrimitiveType();
  }

  public ConstantExpr(QueryState qs)
  {
    setup(qs);
  }
  
  public ConstantExpr(QueryState qs, String val)
  {
    this(qs,val,OXMLItem.STRING);
  }
  
  public ConstantExpr(QueryState qs, int val)
  {
    setup(qs);
    value.setInt(OXMLSequenceType.TINTEGER,val);
  }
  
  public ConstantExpr(QueryState qs, String strval, int xtype)
  {
    setup(qs);
    // The text is stored as a string, then converted for DOUBLE, DECIMAL and INTEGER; any other
    // code leaves it a string. Example: (qs, "2.5", OXMLItem.DECIMAL) holds a decimal 2.5.
    value.setString(OXMLSequenceType.TSTRING,strval);
    switch (xtype)
      {
      case OXMLItem.DOUBLE:
        XQueryUtils.convert(value,OXMLSequenceType.TDOUBLE);
        break;
      case OXMLItem.DECIMAL:
        XQueryUtils.convert(value,OXMLSequenceType.TDECIMAL);
        break;
      case OXMLItem.INTEGER:
        XQueryUtils.convert(value,OXMLSequenceType.TINTEGER);
        break;
      default:
        break;
      }
  }

  public String getValue()
  {
     return value.getString();  
  }
  

  public OXMLSequence Evaluate(QueryState qs)
  {
    OXMLItem tmp = qs.createItem();
    // Copying keeps callers from altering the constant through the returned sequence.
    tmp.copyItem(value);
    return (qs.createSequence(tmp));
  }
  
  public int getIntValue()
  {
    // Returns 0 when no item exists.
    if (value == null)
       return 0;
    return value.getInt();
  }

}
