/*
 * Stand-in for the outside query data-model library: the item type that a function context hands
 * around (a context item). OXMLItem implements it.
 */
package oracle.xml.xqxp.datamodel;

public interface XMLItem {
}
