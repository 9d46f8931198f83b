/*
 * Stand-in for the outside query data-model library: a sequence of items read through a cursor
 * (next() then getItem()). The query engine's own sequence class extends it, keeps the items and
 * supplies the cursor, the copies (clone) and new items and sequences; this class does the value
 * work on top of that: atomization, the effective boolean value and the type test.
 */
package oracle.xml.xqxp.datamodel;

import oracle.xml.xqxp.XQException;

public abstract class OXMLSequence implements Cloneable {

  protected OXMLSequence() {
  }

  // ------------------------------------------------------------------ supplied by the subclass

  /** Moves the cursor to the next item; false when there is none. */
  public abstract boolean next();

  /** The item at the cursor. */
  public abstract OXMLItem getItem();

  /** Adds item at the end. */
  public abstract void appendItem(OXMLItem item);

  /**
   * An independent cursor over the items this one would still return (it may share the item
   * objects). isOfType reads the sequence through a clone, so it leaves this cursor where it is.
   */
  public abstract Object clone();

  /** A new empty sequence of the engine's own kind. */
  protected abstract OXMLSequence createSequence();

  /** A new item of the engine's own kind, holding no value. */
  protected abstract OXMLItem createItem();

  // ------------------------------------------------------------------ value work

  /**
   * The static type known for this sequence. Nothing here reads it (isOfType looks at the items),
   * so it is not kept.
   */
  public void setKnownType(OXMLSequenceType t) {
  }

  /**
   * A new sequence (createSequence) of new items (createItem) holding the typed values of the
   * remaining items: atomic values are copied, nodes give their typed value. Reads this cursor to
   * its end.
   */
  public OXMLSequence atomize() {
    OXMLSequence res = createSequence();
    while (next()) {
      OXMLItem it = res.createItem();
      it.copyItem(getItem());
      it.atomizeInPlace();
      res.appendItem(it);
    }
    return res;
  }

  /**
   * The effective boolean value of the remaining items: false for none, true when the first is a
   * node, else the value of a single boolean, string, untypedAtomic or number; FORG0006 otherwise.
   * Reads this cursor.
   */
  public boolean getEffectiveBooleanValue() {
    if (!next())
      return false;
    OXMLItem first = getItem();
    if (first.getPrimitiveType() == OXMLItem.NODE)
      return true;
    if (next())
      throw new XQException("FORG0006", "no effective boolean value for a sequence of more "
                            + "than one atomic value");
    return first.getBoolean();
  }

  /**
   * The remaining items match t: each item matches its item type and their number fits its
   * occurrence. Reads a clone, so this cursor stays where it is.
   */
  public boolean isOfType(OXMLSequenceType t) {
    if (t == null)
      return false;
    OXMLSequence s = (OXMLSequence) clone();
    int n = 0;
    while (s.next()) {
      n++;
      if (t.isEmptySequence() || !s.getItem().matchesType(t))
        return false;
      if (n > 1 && (t.getOccurrence() == OXMLSequenceType.ONE
                    || t.getOccurrence() == OXMLSequenceType.ZERO_OR_ONE))
        return false;
    }
    if (n == 0)
      return t.isEmptySequence() || t.getOccurrence() == OXMLSequenceType.ZERO_OR_ONE
          || t.getOccurrence() == OXMLSequenceType.ZERO_OR_MORE;
    return true;
  }
}
