/*
 * Supplies an externally set value for a query variable, held either as one item filled through
 * the typed setters or as a whole sequence. The typed setters check the value against the
 * variable's user-specified type before storing it. Evaluate returns the stored sequence or a copy
 * of the stored item, and fails if neither was set.
 */
package oracle.xquery.exec;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;
import oracle.xquery.parser.XQXGen;

/**
 * Bind variable whose value is supplied from outside the query.
 */
public class BindExpr extends Variable
{
  /**
   * Created empty by the constructors; it counts as set once its item type is non-null.
   */
  private OXMLItem bindValue;
  /**
   * When non-null, it takes priority over bindValue in isBindValSet and Evaluate.
   */
  private OXMLSequence bindSeq;

  public BindExpr(QueryState qs, QName name)
  {
    super(qs,name);
    bindValue = qs.createItem();
    this.setDatatype(0);
  }

  public BindExpr(QueryState qs, QName name, OXMLSequenceType btype)
  {
    super(qs,name,btype);
    bindValue = qs.createItem();
    this.setDatatype(0);
  }

  public boolean isBindValSet()
  {
    if (bindSeq != null) 
	return true;
    if (bindValue.getItemType() != null)
	return true;
    return false;
  }

  public void setInt(int val)
  { 
    checkType(OXMLSequenceType.TINTEGER);
    bindValue.setInt(OXMLSequenceType.TINTEGER,val); 
  }

  public void setFloat(float val)
  {
    checkType(OXMLSequenceType.TFLOAT);
    bindValue.setDouble(OXMLSequenceType.TFLOAT,val);
  }

  public void setNode(XMLNode val)
  {
    checkType(OXMLSequenceType.NODE_ONE);
    bindValue.setNode(val);
  }
 
  public void setBoolean(boolean val)
  {
    checkType(OXMLSequenceType.TBOOLEAN);
    bindValue.setBoolean(OXMLSequenceType.TBOOLEAN,val);
  }

  public void setString(String val)
  {
    checkType(OXMLSequenceType.TSTRING);
    bindValue.setString(OXMLSequenceType.TSTRING,val);
  }

  public void setItem(OXMLItem item)
  {
    checkType(item.getItemType());
    bindValue.copyItem(item);
  }
 
  public void setSequence(OXMLSequence seq)
  {
    // The sequence is cloned and not type-checked; Evaluate returns a fresh clone of it on each
    // call.
    bindSeq = (OXMLSequence)seq.clone();
  }


  private void checkType(OXMLSequenceType itype)
  {
     // With no user-specified type, any value is accepted; otherwise a value whose type is not of
     // that type raises XP0006.
     if (userSpecifiedType != null)
     {
	    if (!itype.isOfType(userSpecifiedType))
		   {
		      throw new XQException(XQMesg.getInstance().getMessage0("XP0006"));
		   }
     } 
     return;
          
  }


  /**
   * Return the result of this expression evaluated over the given input.
   */
  public OXMLSequence Evaluate(QueryState qs)
  {
    if (bindSeq  != null) 
	return (OXMLSequence)bindSeq.clone();
   
    if (!isBindValSet())
	throw new XQException(" Value for bind variable "+XQueryUtils.getQNameString(qname)+" not set ");
    // The stored item is copied into a fresh one, so later setter calls do not change sequences
    // already returned.
    OXMLItem  item = qs.createItem();
    item.copyItem(bindValue);
    return qs.createSequence(item); 
  }
  

  public void setObject(Object v)  
  {
      // Accepts only String and XMLNode values and, unlike the typed setters, skips checkType; any
      // other type throws.
      if (v instanceof  String)
      {
          bindValue.setString(OXMLSequenceType.TSTRING, (String)v);
          return;
      }
      if (v instanceof XMLNode)
      {
	  bindValue.setNode((XMLNode)v);
          return;
      }

      throw new XQException(" Object type not supported in expression binds "+v.getClass().getName());
  }


  public XMLNode DefinitionToXML()
  {
     XMLElement el = (XMLElement)Expr.getDoc().createElement("BindExpr");
     el.setAttribute("name",qname.toString());
     return el;
  }

  public XMLNode toXML()
   {
     return super.DefinitionToXML();
   }

  public ConvertXML DefinitionFromXML(XMLElement el)
  {
     // Reads the name back into qname, restores the value and registers this variable in the
     // symbol table under that name.
     String name = el.getAttribute("name");
     qname = XQueryUtils.createQNameFromString(null, name);
     bindValue =(OXQueryItem) ConvertXMLUtils.fromXMLUntag(el);
     (Expr.getSymbolTable()).put(name, this);
     return this;
  }


  public void toSqlDefn(XQXGen gen)
  {
	gen.startElement("bindexpr", XQXGen.createAttrs("name",  qname.toString()));
	gen.endElement("bindexpr");
  }

  public void toSql(XQXGen gen)
  {
	gen.startElement("bindexpr", XQXGen.createAttrs("name",  qname.toString()));
        gen.endElement("bindexpr");
  }

 protected void toSqlSuper(XQXGen gen)
 {
       super.toSql(gen);
 }

  public void typeCheck()
  {
	// The datatype is taken from the bound item; a bound sequence keeps datatype 0, as its items'
	// types may differ.
	if (bindSeq != null)
	   return;
	if (bindValue.getItemType() == null)
	   throw new XQException(" Value for bind variable "+XQueryUtils.getQNameString(qname)+" not set ");
 
       setDatatype(bindValue.getPrimitiveType());
  }

}
