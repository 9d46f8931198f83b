/*
 * Stand-in for the outside package oracle.xml.parser.schema (XML Schema support). XMLSchema is a
 * built schema (see XSDBuilder): a javax.xml.validation Schema made by Apache Xerces' schema
 * factory, for validating, plus the Xerces schema model read from its grammars, which answers
 * whether an element is declared, which built-in XML Schema type a simple type derives from, and
 * (through the Xerces simple type itself) whether a lexical value is valid for a simple type.
 */
package oracle.xml.parser.schema;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.validation.Schema;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.ValidatedInfo;
import org.apache.xerces.impl.dv.XSSimpleType;
import org.apache.xerces.impl.validation.ValidationState;
import org.apache.xerces.jaxp.validation.XSGrammarPoolContainer;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSTypeDefinition;

public class XMLSchema {

  private final Schema schema;
  private final XMLGrammarPool pool;
  private final XSModel model;

  XMLSchema(Schema schema) {
    this.schema = schema;
    pool = ((XSGrammarPoolContainer) schema).getGrammarPool();
    Grammar[] grammars = pool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
    XSGrammar[] xs = new XSGrammar[grammars.length];
    System.arraycopy(grammars, 0, xs, 0, grammars.length);
    model = xs[0].toXSModel(xs);
  }

  Schema getSchema() {
    return schema;
  }

  /** The grammars of the schema, for a Xerces parser that validates against it. */
  public XMLGrammarPool getGrammarPool() {
    return pool;
  }

  /**
   * For a simple type ns:local of the schema, the built-in XML Schema type it derives from (the
   * nearest ancestor in the XML Schema namespace; a built-in type gives itself); null when ns:local
   * is not a simple type of the schema.
   */
  public QName getBuiltInBase(String ns, String local) {
    XSTypeDefinition t = model.getTypeDefinition(local, nsOrNull(ns));
    if (t == null || t.getTypeCategory() != XSTypeDefinition.SIMPLE_TYPE)
      return null;
    while (!XMLConstants.W3C_XML_SCHEMA_NS_URI.equals(t.getNamespace()))
      t = t.getBaseType();
    return new QName(t.getNamespace(), t.getName());
  }

  /**
   * Checks the lexical value against the simple type ns:local of the schema (its facets and those
   * of its base types): null when the value is valid, else the validator's reason.
   */
  public String invalidReason(String ns, String local, String value) {
    XSSimpleType t = (XSSimpleType) model.getTypeDefinition(local, nsOrNull(ns));
    try {
      t.validate(value, new ValidationState(), new ValidatedInfo());
      return null;
    } catch (InvalidDatatypeValueException e) {
      return e.getMessage();
    }
  }

  /** Whether the schema declares a global element ns:local. */
  public boolean isElementDeclared(String ns, String local) {
    return model.getElementDeclaration(local, nsOrNull(ns)) != null;
  }

  private static String nsOrNull(String ns) {
    return (ns == null || ns.length() == 0) ? null : ns;
  }
}
