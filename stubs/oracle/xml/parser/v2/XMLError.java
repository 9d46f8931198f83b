/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). XMLError collects
 * the errors a validator or schema builder reports to it (it is a SAX ErrorHandler): getFirstError
 * tells whether there is one, and flushErrors throws them all as one exception and clears them.
 */
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLError implements ErrorHandler {

  private final List<SAXParseException> errors = new ArrayList<SAXParseException>();

  public XMLError() { }

  public void warning(SAXParseException e) { }

  public void error(SAXParseException e) {
    errors.add(e);
  }

  /** Fatal errors are collected and also stop the work that reported them. */
  public void fatalError(SAXParseException e) throws SAXException {
    errors.add(e);
    throw e;
  }

  /** The number of the first error collected (0), or -1 when there is none. */
  public int getFirstError() {
    return errors.isEmpty() ? -1 : 0;
  }

  /** Throws the collected errors as one exception, whose message lists them, and clears them. */
  public void flushErrors() throws SAXException {
    if (errors.isEmpty())
      return;
    StringBuilder sb = new StringBuilder();
    for (SAXParseException e : errors) {
      if (sb.length() > 0)
        sb.append('\n');
      if (e.getLineNumber() > 0)
        sb.append("line ").append(e.getLineNumber()).append(": ");
      sb.append(e.getMessage());
    }
    SAXException all = new SAXException(sb.toString());
    errors.clear();
    throw all;
  }
}
