/*
 * Stand-in for the outside query data-model library: sequence types (an item type plus an
 * occurrence). Item types are: the empty sequence, item(), node kinds with optional name and type
 * tests, and the atomic types the items can hold (untypedAtomic, string, boolean, float, double,
 * decimal, integer, dateTime, QName, NOTATION, anyAtomicType and "numeric"). A type named in an
 * imported schema is an atomic type whose values are held as the built-in type it derives from; the
 * schema checks a value cast to it, and only an item cast to it is of that type.
 */
package oracle.xml.xqxp.datamodel;

import javax.xml.XMLConstants;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.util.QxName;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

public class OXMLSequenceType {

  public static final String XS_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
  public static final String XDT_NS = "http://www.w3.org/2005/04/xpath-datatypes";

  /** Atomic codes beyond the item primitive codes of OXMLItem. */
  public static final int NOTATION = 19;
  public static final int ANY_ATOMIC = 98;
  public static final int NUMERIC = 99;

  /** Occurrence codes. */
  public static final int ONE = 1;
  public static final int ZERO_OR_ONE = 2;
  public static final int ONE_OR_MORE = 3;
  public static final int ZERO_OR_MORE = 4;

  private static final int K_EMPTY = 0;
  private static final int K_ITEM = 1;
  private static final int K_NODE = 2;
  private static final int K_ATOMIC = 3;

  private int kind;
  private int occurrence;
  private int atomicType = -1;      // K_ATOMIC: an item primitive code, NOTATION, ANY_ATOMIC or NUMERIC
  private String typeNS;            // K_ATOMIC: the type's name; K_NODE: the type-annotation test
  private String typeLocal;
  private boolean schemaType;       // K_ATOMIC: named in an imported schema
  private XMLSchema schema;         //           and that schema
  private boolean valid = true;     // the type name is known
  private int nodeKind;             // K_NODE: 0 any, else the DOM node type
  private String nameNS;            // K_NODE: null = any name; nameNS "*" = any namespace
  private String nameLocal;         //         nameLocal "*" = any local name
  private boolean nillable;

  public static final OXMLSequenceType EMPTY_SEQUENCE = new OXMLSequenceType(K_EMPTY, 0);
  public static final OXMLSequenceType ITEM_ONE = new OXMLSequenceType(K_ITEM, ONE);
  public static final OXMLSequenceType ITEM_ONE_OR_MORE = new OXMLSequenceType(K_ITEM, ONE_OR_MORE);
  public static final OXMLSequenceType ITEM_ZERO_OR_MORE = new OXMLSequenceType(K_ITEM, ZERO_OR_MORE);
  public static final OXMLSequenceType ITEM_ZERO_OR_ONE = new OXMLSequenceType(K_ITEM, ZERO_OR_ONE);
  public static final OXMLSequenceType NODE_ONE = createNodeType(0, ONE);
  public static final OXMLSequenceType NODE_ONE_OR_MORE = createNodeType(0, ONE_OR_MORE);
  public static final OXMLSequenceType NODE_ZERO_OR_MORE = createNodeType(0, ZERO_OR_MORE);
  public static final OXMLSequenceType NODE_ZERO_OR_ONE = createNodeType(0, ZERO_OR_ONE);
  public static final OXMLSequenceType NUMERIC_ZERO_OR_ONE = createAtomicType(NUMERIC, ZERO_OR_ONE);
  public static final OXMLSequenceType TBOOLEAN = createAtomicType(OXMLItem.BOOLEAN, ONE);
  public static final OXMLSequenceType TDATETIME = createAtomicType(OXMLItem.DATETIME, ONE);
  public static final OXMLSequenceType TDECIMAL = createAtomicType(OXMLItem.DECIMAL, ONE);
  public static final OXMLSequenceType TDOUBLE = createAtomicType(OXMLItem.DOUBLE, ONE);
  public static final OXMLSequenceType TFLOAT = createAtomicType(OXMLItem.FLOAT, ONE);
  public static final OXMLSequenceType TINTEGER = createAtomicType(OXMLItem.INTEGER, ONE);
  public static final OXMLSequenceType TNOTATION = createAtomicType(NOTATION, ONE);
  public static final OXMLSequenceType TQNAME = createAtomicType(OXMLItem.QNAME, ONE);
  public static final OXMLSequenceType TSTRING = createAtomicType(OXMLItem.STRING, ONE);
  public static final OXMLSequenceType TSTRING_ZERO_OR_ONE = createAtomicType(OXMLItem.STRING, ZERO_OR_ONE);
  public static final OXMLSequenceType TUNTYPED = createAtomicType(OXMLItem.UNTYPED, ONE);

  private OXMLSequenceType(int kind, int occurrence) {
    this.kind = kind;
    this.occurrence = occurrence;
  }

  // ---------------------------------------------------------------- factories

  /**
   * An atomic type with its occurrence (1 one, 2 ?, 3 +, 4 *). code is an item primitive code
   * (OXMLItem.STRING, ...), NOTATION, ANY_ATOMIC or NUMERIC.
   */
  public static OXMLSequenceType createAtomicType(int code, int occurrence) {
    OXMLSequenceType t = new OXMLSequenceType(K_ATOMIC, occurrence);
    t.atomicType = code;
    String name = builtInName(code);
    t.typeNS = (code == OXMLItem.UNTYPED || code == ANY_ATOMIC) ? XDT_NS : XS_NS;
    t.typeLocal = name;
    return t;
  }

  /**
   * The atomic type named name: a built-in type (xs:string, xs:integer, xdt:untypedAtomic, ...)
   * or a simple type of the imported schema, which stands for the built-in type it derives from.
   * An unknown name gives a type whose isSchemaValid is false.
   */
  public static OXMLSequenceType createValueType(QxName name, int occurrence, XMLSchema schema) {
    OXMLSequenceType t = new OXMLSequenceType(K_ATOMIC, occurrence);
    t.typeNS = name.getNamespaceURI();
    t.typeLocal = name.getLocalName();
    int code = builtInCode(t.typeNS, t.typeLocal);
    if (code >= 0) {
      t.atomicType = code;
      return t;
    }
    t.schemaType = true;
    t.schema = schema;
    t.atomicType = schemaBaseCode(schema, t.typeNS, t.typeLocal);
    t.valid = (t.atomicType >= 0);
    return t;
  }

  /**
   * A node kind test without names: 0 any node, 1 element, 2 attribute, 3 text, 7 processing
   * instruction, 8 comment, 9 document.
   */
  public static OXMLSequenceType createNodeType(int nodeKind, int occurrence) {
    OXMLSequenceType t = new OXMLSequenceType(K_NODE, occurrence);
    t.nodeKind = nodeKind;
    return t;
  }

  /**
   * A node kind test with a name test (null or "*" parts are wildcards; for a processing
   * instruction the local part is the target) and a type-annotation test (null = any). For kind 9
   * the names test the document element.
   */
  public static OXMLSequenceType createNodeType(QxName name, QxName type, int nodeKind,
                                                boolean nillable, int occurrence) {
    OXMLSequenceType t = createNodeType(nodeKind, occurrence);
    if (name != null) {
      t.nameNS = (name.getNamespaceURI() == null) ? "" : name.getNamespaceURI();
      t.nameLocal = name.getLocalName();
    }
    if (type != null) {
      t.typeNS = type.getNamespaceURI();
      t.typeLocal = type.getLocalName();
    }
    t.nillable = nillable;
    return t;
  }

  /** The type of the node n: its kind and name (the type of a node item). */
  static OXMLSequenceType nodeTypeOf(Node n) {
    int k = n.getNodeType();
    if (k == Node.CDATA_SECTION_NODE)
      k = Node.TEXT_NODE;
    else if (k == Node.DOCUMENT_FRAGMENT_NODE)
      k = Node.DOCUMENT_NODE;
    OXMLSequenceType t = createNodeType(k, ONE);
    if (k == Node.ELEMENT_NODE || k == Node.ATTRIBUTE_NODE) {
      t.nameNS = (n.getNamespaceURI() == null) ? "" : n.getNamespaceURI();
      t.nameLocal = (n.getLocalName() == null) ? n.getNodeName() : n.getLocalName();
    }
    else if (k == Node.PROCESSING_INSTRUCTION_NODE)
      t.nameLocal = n.getNodeName();
    return t;
  }

  // ---------------------------------------------------------------- accessors

  /** 1 one, 2 zero or one, 3 one or more, 4 zero or more (0 for the empty sequence). */
  public int getOccurrence() {
    return occurrence;
  }

  public boolean isEmptySequence() {
    return kind == K_EMPTY;
  }

  /** The item type is atomic (a specific type, numeric or anyAtomicType). */
  public boolean isAtomic() {
    return kind == K_ATOMIC;
  }

  public boolean isNode() {
    return kind == K_NODE;
  }

  /**
   * The atomic code (OXMLItem primitive code, NOTATION, ANY_ATOMIC, NUMERIC); 90 for a node type;
   * -1 for item() and the empty sequence.
   */
  public int getPrimitiveType() {
    if (kind == K_ATOMIC)
      return atomicType;
    if (kind == K_NODE)
      return OXMLItem.NODE;
    return -1;
  }

  /** The node kind of a node type (0 any). */
  public int getNodeKind() {
    return nodeKind;
  }

  /** The same item type with occurrence exactly one (what OXMLItem.convert takes). */
  public OXMLSequenceType getItemType() {
    return withOccurrence(ONE);
  }

  /** The same item type with another occurrence. */
  public OXMLSequenceType withOccurrence(int occ) {
    if (occ == occurrence || kind == K_EMPTY)
      return this;
    OXMLSequenceType t = copy();
    t.occurrence = occ;
    return t;
  }

  /** The type as written in a query (xs:/xdt: for built-in names), for messages. */
  public String toString() {
    String s;
    switch (kind) {
      case K_EMPTY: return "empty()";
      case K_ITEM: s = "item()"; break;
      case K_NODE: s = nodeKindName(nodeKind) + "(" + (nameLocal == null ? "" : nameLocal)
                       + (typeLocal == null ? "" : ", " + typeLocal) + ")"; break;
      default: s = (XS_NS.equals(typeNS) ? "xs:" : XDT_NS.equals(typeNS) ? "xdt:" : "")
                   + (typeLocal == null ? "?" : typeLocal); break;
    }
    switch (occurrence) {
      case ZERO_OR_ONE: return s + "?";
      case ONE_OR_MORE: return s + "+";
      case ZERO_OR_MORE: return s + "*";
      default: return s;
    }
  }

  // ---------------------------------------------------------------- type relations

  /** Every sequence of this type is also of type t (item types and occurrences both). */
  public boolean isOfType(OXMLSequenceType t) {
    if (t == null)
      return false;
    if (kind == K_EMPTY)
      return t.kind == K_EMPTY || t.occurrence == ZERO_OR_ONE || t.occurrence == ZERO_OR_MORE;
    if (t.kind == K_EMPTY)
      return false;
    return occurrenceWithin(occurrence, t.occurrence) && isOfTypeIgnoreOccurence(t);
  }

  /** Every item of this item type is also of t's item type. */
  public boolean isOfTypeIgnoreOccurence(OXMLSequenceType t) {
    if (t == null)
      return false;
    if (kind == K_EMPTY || t.kind == K_EMPTY)
      return kind == t.kind;
    if (t.kind == K_ITEM)
      return true;
    if (kind == K_ITEM)
      return false;
    if (kind != t.kind)
      return false;
    if (kind == K_ATOMIC) {
      if (t.schemaType)
        return schemaType && sameName(typeNS, typeLocal, t.typeNS, t.typeLocal);
      return atomicDerivesFrom(atomicType, t.atomicType);
    }
    // nodes
    if (t.nodeKind != 0 && nodeKind != t.nodeKind)
      return false;
    if (t.nameLocal != null && !"*".equals(t.nameLocal)) {
      if (nameLocal == null || !nameLocal.equals(t.nameLocal))
        return false;
    }
    if (t.nameNS != null && !"*".equals(t.nameNS)) {
      if (nameNS == null || !nameNS.equals(t.nameNS))
        return false;
    }
    if (t.typeLocal != null && !isAnyType(t.typeNS, t.typeLocal)) {
      if (typeLocal == null || !sameName(typeNS, typeLocal, t.typeNS, t.typeLocal))
        return false;
    }
    return true;
  }

  /** The same type: item type, names and occurrence. */
  public boolean exactlyMatches(OXMLSequenceType t) {
    if (t == null)
      return false;
    if (t == this)
      return true;
    return kind == t.kind && occurrence == t.occurrence && atomicType == t.atomicType
        && schemaType == t.schemaType && nodeKind == t.nodeKind && nillable == t.nillable
        && eq(nameNS, t.nameNS) && eq(nameLocal, t.nameLocal)
        && (kind == K_ATOMIC ? (!schemaType || sameName(typeNS, typeLocal, t.typeNS, t.typeLocal))
                             : sameName(typeNS, typeLocal, t.typeNS, t.typeLocal));
  }

  /**
   * The type is known: a built-in type, a node or item type, or a type the imported schema
   * defines.
   */
  public boolean isSchemaValid(XMLSchema schema) {
    if (kind != K_ATOMIC || !schemaType)
      return valid;
    return schemaBaseCode(schema, typeNS, typeLocal) >= 0;
  }

  /** The node n matches this node type's kind, name and type tests (occurrence ignored). */
  public boolean matchesNode(Node n) {
    if (kind == K_ITEM)
      return true;
    if (kind != K_NODE || n == null)
      return false;
    int nt = n.getNodeType();
    if (nt == Node.CDATA_SECTION_NODE)
      nt = Node.TEXT_NODE;
    if (nodeKind == 0)
      return true;
    if (nodeKind == Node.DOCUMENT_NODE) {
      if (nt != Node.DOCUMENT_NODE && nt != Node.DOCUMENT_FRAGMENT_NODE)
        return false;
      if (nameLocal == null && typeLocal == null)
        return true;
      // document-node(element(...)): exactly one element child that matches
      Node elem = null;
      for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
        if (c.getNodeType() == Node.ELEMENT_NODE) {
          if (elem != null)
            return false;
          elem = c;
        }
        else if (c.getNodeType() == Node.TEXT_NODE && c.getNodeValue().trim().length() > 0)
          return false;
      }
      return elem != null && matchesName(elem) && matchesTypeAnnotation(elem);
    }
    if (nt != nodeKind)
      return false;
    if (nodeKind == Node.PROCESSING_INSTRUCTION_NODE)
      return nameLocal == null || nameLocal.equals(n.getNodeName());
    if (nodeKind == Node.ELEMENT_NODE || nodeKind == Node.ATTRIBUTE_NODE)
      return matchesName(n) && matchesTypeAnnotation(n);
    return true;
  }

  // ---------------------------------------------------------------- helpers

  /** The type is a simple type of an imported schema. */
  boolean isSchemaType() {
    return schemaType;
  }

  /** For a schema type: null when the lexical value is valid for it, else the schema's reason. */
  String invalidReason(String value) {
    return schema.invalidReason(typeNS, typeLocal, value);
  }

  private boolean matchesName(Node n) {
    if (nameLocal != null && !"*".equals(nameLocal)) {
      String ln = n.getLocalName();
      if (ln == null)
        ln = n.getNodeName();
      if (!nameLocal.equals(ln))
        return false;
    }
    if (nameNS != null && !"*".equals(nameNS)) {
      String ns = n.getNamespaceURI();
      if (!nameNS.equals(ns == null ? "" : ns))
        return false;
    }
    return true;
  }

  private boolean matchesTypeAnnotation(Node n) {
    if (typeLocal == null || isAnyType(typeNS, typeLocal))
      return true;
    TypeInfo ti = null;
    if (n instanceof Element)
      ti = ((Element) n).getSchemaTypeInfo();
    else if (n instanceof Attr)
      ti = ((Attr) n).getSchemaTypeInfo();
    if (ti == null || ti.getTypeName() == null)
      return false;
    if (sameName(ti.getTypeNamespace(), ti.getTypeName(), typeNS, typeLocal))
      return true;
    return ti.isDerivedFrom(typeNS, typeLocal, TypeInfo.DERIVATION_RESTRICTION
                            | TypeInfo.DERIVATION_EXTENSION | TypeInfo.DERIVATION_LIST
                            | TypeInfo.DERIVATION_UNION);
  }

  private static boolean isAnyType(String ns, String local) {
    return XS_NS.equals(ns) && ("anyType".equals(local) || "untyped".equals(local))
        || XDT_NS.equals(ns) && "untyped".equals(local);
  }

  private OXMLSequenceType copy() {
    OXMLSequenceType t = new OXMLSequenceType(kind, occurrence);
    t.atomicType = atomicType;
    t.typeNS = typeNS;
    t.typeLocal = typeLocal;
    t.schemaType = schemaType;
    t.schema = schema;
    t.valid = valid;
    t.nodeKind = nodeKind;
    t.nameNS = nameNS;
    t.nameLocal = nameLocal;
    t.nillable = nillable;
    return t;
  }

  /** Occurrence o1 is within o2 (as sets of possible counts). */
  private static boolean occurrenceWithin(int o1, int o2) {
    switch (o2) {
      case ZERO_OR_MORE: return true;
      case ZERO_OR_ONE: return o1 == ONE || o1 == ZERO_OR_ONE;
      case ONE_OR_MORE: return o1 == ONE || o1 == ONE_OR_MORE;
      default: return o1 == ONE;
    }
  }

  /** Atomic code a is the same as or derived from atomic code b. */
  static boolean atomicDerivesFrom(int a, int b) {
    if (a == b || b == ANY_ATOMIC)
      return a >= 0 && a != OXMLItem.NODE;
    if (b == NUMERIC)
      return isNumeric(a);
    if (b == OXMLItem.DECIMAL)
      return a == OXMLItem.INTEGER;
    return false;
  }

  static boolean isNumeric(int code) {
    return code == OXMLItem.FLOAT || code == OXMLItem.DOUBLE || code == OXMLItem.DECIMAL
        || code == OXMLItem.INTEGER || code == NUMERIC;
  }

  private static boolean sameName(String ns1, String l1, String ns2, String l2) {
    return eq(l1, l2) && eq(ns1 == null ? "" : ns1, ns2 == null ? "" : ns2);
  }

  private static boolean eq(String a, String b) {
    return (a == null) ? b == null : a.equals(b);
  }

  /** The code of a built-in atomic type name, or -1. */
  static int builtInCode(String ns, String local) {
    if (XS_NS.equals(ns)) {
      if ("string".equals(local)) return OXMLItem.STRING;
      if ("boolean".equals(local)) return OXMLItem.BOOLEAN;
      if ("float".equals(local)) return OXMLItem.FLOAT;
      if ("double".equals(local)) return OXMLItem.DOUBLE;
      if ("decimal".equals(local)) return OXMLItem.DECIMAL;
      if ("integer".equals(local)) return OXMLItem.INTEGER;
      if ("dateTime".equals(local)) return OXMLItem.DATETIME;
      if ("QName".equals(local)) return OXMLItem.QNAME;
      if ("NOTATION".equals(local)) return NOTATION;
      if ("anyAtomicType".equals(local)) return ANY_ATOMIC;
      if ("untypedAtomic".equals(local)) return OXMLItem.UNTYPED;
    }
    else if (XDT_NS.equals(ns)) {
      if ("untypedAtomic".equals(local)) return OXMLItem.UNTYPED;
      if ("anyAtomicType".equals(local)) return ANY_ATOMIC;
    }
    return -1;
  }

  static String builtInName(int code) {
    switch (code) {
      case OXMLItem.UNTYPED: return "untypedAtomic";
      case OXMLItem.STRING: return "string";
      case OXMLItem.BOOLEAN: return "boolean";
      case OXMLItem.FLOAT: return "float";
      case OXMLItem.DOUBLE: return "double";
      case OXMLItem.DECIMAL: return "decimal";
      case OXMLItem.INTEGER: return "integer";
      case OXMLItem.DATETIME: return "dateTime";
      case OXMLItem.QNAME: return "QName";
      case NOTATION: return "NOTATION";
      case ANY_ATOMIC: return "anyAtomicType";
      case NUMERIC: return "numeric";
      default: return null;
    }
  }

  private static String nodeKindName(int k) {
    switch (k) {
      case Node.ELEMENT_NODE: return "element";
      case Node.ATTRIBUTE_NODE: return "attribute";
      case Node.TEXT_NODE: return "text";
      case Node.PROCESSING_INSTRUCTION_NODE: return "processing-instruction";
      case Node.COMMENT_NODE: return "comment";
      case Node.DOCUMENT_NODE: return "document-node";
      default: return "node";
    }
  }

  /**
   * The code of the built-in type that the imported schema's simple type ns:local derives from,
   * or -1 when the schema does not define it.
   */
  private static int schemaBaseCode(XMLSchema schema, String ns, String local) {
    if (schema == null || local == null)
      return -1;
    javax.xml.namespace.QName base = schema.getBuiltInBase(ns, local);
    if (base == null)
      return -1;
    String b = base.getLocalPart();
    int code = builtInCode(base.getNamespaceURI(), b);
    if (code >= 0 || !XS_NS.equals(base.getNamespaceURI()))
      return code;
    // built-in types derived from xs:integer and xs:string stand for those
    if (b.endsWith("Integer") || b.equals("long") || b.equals("int") || b.equals("short")
        || b.equals("byte") || b.startsWith("unsigned"))
      return OXMLItem.INTEGER;
    if (b.equals("normalizedString") || b.equals("token") || b.equals("language")
        || b.equals("Name") || b.equals("NCName") || b.equals("NMTOKEN") || b.equals("ID")
        || b.equals("IDREF") || b.equals("ENTITY"))
      return OXMLItem.STRING;
    return -1;
  }
}
