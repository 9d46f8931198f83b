/*
 * Stand-in for the outside package oracle.xml.parser.schema (XML Schema support). XSDDataValue
 * holds the UTC time zone used for XML Schema date and time values.
 */
package oracle.xml.parser.schema;

import java.util.TimeZone;

public class XSDDataValue {
  public static final TimeZone UTC = TimeZone.getTimeZone("UTC");
}
