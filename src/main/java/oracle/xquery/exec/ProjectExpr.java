package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

/**
 * The return clause of a FLWOR expression: a let of an unnamed variable to the return expression.
 * The FLWOR's join sets it for every tuple that passes the where clause, and the FLWOR hands out
 * its value.
 */
public class ProjectExpr extends LetExpr
{
  public ProjectExpr(QueryState qs, Expr returnExpr)
  {
    super(qs, returnExpr);
  }

  /**
   * For restoring a plan; LetExpr.DefinitionFromXML fills it in.
   */
  public ProjectExpr()
  {
    super(null, null, null, 0);
  }

  /**
   * The LetExpr definition under this class's name.
   */
  public XMLNode DefinitionToXML()
  {
    XMLElement let = (XMLElement) super.DefinitionToXML();
    XMLElement e = (XMLElement) getDoc().createElement("ProjectExpr");
    e.setAttribute("name", let.getAttribute("name"));
    while (let.getFirstChild() != null)
      e.appendChild(let.getFirstChild());
    return e;
  }
}
