package oracle.xml.xqxp.datamodel;


// SKELETON
public interface XMLItem {

}
