package oracle.xml.parser.v2;

import java.io.PrintStream;
import org.w3c.dom.Document;

// SKELETON
public interface XMLNode extends org.w3c.dom.Node {
  default Document getDocument() { throw new UnsupportedOperationException(); }
  default void print(PrintStream ps) throws java.io.IOException { throw new UnsupportedOperationException(); }
}
