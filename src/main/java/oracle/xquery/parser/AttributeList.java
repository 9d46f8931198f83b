/*
 * Parse-tree node holding an array of Attribute children, which it either prints to standard
 * output with indented labels or passes, in order, to an XQXGen generator. A null array prints
 * only the header line and generates nothing.
 */
package oracle.xquery.parser;

public class AttributeList extends SimpleNode {
    Attribute[] attributeList;

    /**
     * Returns the attributeList.
     * @return Attribute[]
     */
    public Attribute[] getAttributeList() {
        return attributeList;
    }

    /**
     * Sets the attributeList.
     * @param attributeList The attributeList to set
     */
    public void setAttributeList(Attribute[] attributeList) {
        this.attributeList = attributeList;
    }



    public AttributeList (int i) { super(i); }
    public AttributeList (XPath p, int i) { super(p, i); }

    public void dump() {
        dump(null);
    }
    public void dump(String ss) {
        System.out.println(ss+"AttributeList");
        if (attributeList != null) {
            int n = attributeList.length; 
            for (int i = 0; i < n; i++) {
                // Each child is labelled with the prefix, two spaces and its index, such as
                // Attribute[0].
                attributeList[i].dump(ss+"  Attribute["+i+"]");
            }
        }
    }
    public void dumpSAX(XQXGen g) {
        if (attributeList != null) {
            for (int i = 0; i < attributeList.length; i++) {
                attributeList[i].dumpSAX(g);
            }
        }
    }
}
