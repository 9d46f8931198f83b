/*
 * Implements a child step of a path. For each element, document or document fragment in the
 * context list, it collects the children that pass the step's node test and applies the step's
 * predicates to that parent's children alone. It then appends them to one combined list. That list
 * replaces the context list in ctx, re-sorted into document order when the step asks for it.
 */
package oracle.xquery.exec;

import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

/**
 * Replaces the context item list with the matching children of each element or document item.
 * Other items contribute nothing.
 */
class PathChildAxis extends PathAxis {
    void getItemList(PathStep ps, QueryState ctx) {
        OXMLItemList items = ctx.getContextItemList();
        boolean anyNode = ps.anyNode ;
        boolean reorder = ps.reorder ;
        int nodeType = ps.nodeType ;
        String nameSpace = ps.nameSpace ;
        String name = ps.name ;
        OXMLSequenceType seqType = ps.seqType;
        PredicateSet predicates = ps.predicateSet;
        OXMLItemList ans = new OXMLItemList();
        OXMLItemList all = new OXMLItemList();
        XMLNode n;
        XMLNode cn;

        // A positive position test lets the child scan stop early. Example: a test of 2 with
        // matching children a, b, c stops right after adding b, and the predicates then pick b.
        int pos = 0;
        if (predicates != null && predicates.getPositionTest() > 0)
           pos = predicates.getPositionTest();

        for (int i = 0; i < items.getLength(); i++) {
            n = (XMLNode) items.getNode(i);

            if(n instanceof XMLElement || n instanceof org.w3c.dom.Document || n instanceof org.w3c.dom.DocumentFragment) {
              for (cn = (XMLNode)n.getFirstChild(); (cn != null); cn = (XMLNode)cn.getNextSibling()) {
                  // anyNode skips the node test, so every child is taken.
                  if (anyNode || matchs(cn, nodeType, nameSpace, name, seqType)) {
                     ans.addNode(cn);
                     if ((pos > 0) && ans.getLength() == pos) {
                        break;
                     }
                  }
              }

              // Predicates run per parent, so positions count among one parent's children, not
              // across the whole result.
              if (predicates != null && ans.getLength() > 0)
                 predicates.filter(ans, ctx);
  
              all.addAll(ans);
              // ans is emptied for reuse by the next parent once addAll has appended its nodes to
              // all.
              ans.reset();
            }
        }
        // Results are appended parent by parent, so reorder requests a document-order sort of the
        // whole list.
        if (reorder)
            all.makeDocOrder(1);
        ctx.setContextItemList(all);
    }
}
