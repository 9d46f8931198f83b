/*
 * Stand-in for the outside query function library: what a function gets from the query that calls
 * it (the engine's query state implements it): new items and sequences of the engine's kind, the
 * focus (context item, position and size), the current dateTime and the default collation.
 */
package oracle.xml.xqxp.functions;

import java.util.GregorianCalendar;

import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;

public interface OXMLFunctionContext {

  OXMLItem createItem();

  OXMLSequence createSequence();

  OXMLSequence createSequence(OXMLItem item);

  /** The context item, or null when there is none. */
  OXMLItem getContextItem();

  int getContextPosition();

  int getContextSize();

  /** The current dateTime of the query (the same for the whole query). */
  GregorianCalendar getDateTime();

  /** The default collation URI, or null for the codepoint collation. */
  String getDefaultCollation();
}
