package oracle.xml.parser.schema;

import java.util.TimeZone;

// SKELETON
public class XSDDataValue {
  public static TimeZone UTC;
}
