/*
 * Stand-in for the outside globalization library (package oracle.i18n.text): the collator of the
 * query language's collations, a java.text.Collator. The one collation known here, the Unicode
 * codepoint collation, compares strings by their code points.
 */
package oracle.i18n.text;

import java.text.CollationKey;
import java.text.Collator;

public class OraCollator extends Collator {

  public int compare(String a, String b) {
    return compareCodepoints(a, b);
  }

  public CollationKey getCollationKey(String s) {
    return (s == null) ? null : new CodepointKey(s);
  }

  public int hashCode() {
    return OraCollator.class.hashCode();
  }

  /** Compares two strings code point by code point (negative, zero or positive). */
  public static int compareCodepoints(String a, String b) {
    int i = 0, j = 0;
    while (i < a.length() && j < b.length()) {
      int c1 = a.codePointAt(i), c2 = b.codePointAt(j);
      if (c1 != c2)
        return c1 < c2 ? -1 : 1;
      i += Character.charCount(c1);
      j += Character.charCount(c2);
    }
    if (i < a.length())
      return 1;
    return (j < b.length()) ? -1 : 0;
  }

  /** Orders by code point, like compare. */
  private static class CodepointKey extends CollationKey {
    CodepointKey(String s) {
      super(s);
    }

    public int compareTo(CollationKey k) {
      return compareCodepoints(getSourceString(), k.getSourceString());
    }

    public byte[] toByteArray() {
      String s = getSourceString();
      byte[] b = new byte[s.codePointCount(0, s.length()) * 3];
      int n = 0;
      for (int i = 0; i < s.length(); ) {
        int c = s.codePointAt(i);
        b[n++] = (byte) (c >> 16);
        b[n++] = (byte) (c >> 8);
        b[n++] = (byte) c;
        i += Character.charCount(c);
      }
      return b;
    }
  }
}
