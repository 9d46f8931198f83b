/*
 * Stand-in for the outside package oracle.xml.parser.v2 (an XML parser and DOM). SAXParser parses
 * an XML document into a SAX ContentHandler, handing the work to Apache Xerces' SAX parser
 * (namespace aware). Each run of text between two other events reaches the handler in ONE
 * characters call (Xerces may split it), and with setPreserveWhitespace(false) a run that is
 * whitespace only is dropped, unless it is the whole content of an element with no child elements
 * and has no line break.
 */
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SAXParser {

  private final org.apache.xerces.parsers.SAXParser parser = new org.apache.xerces.parsers.SAXParser();
  private ContentHandler handler;
  private boolean preserveWhitespace = true;

  public SAXParser() { }

  public void setContentHandler(ContentHandler handler) {
    this.handler = handler;
  }

  public void setPreserveWhitespace(boolean preserve) {
    preserveWhitespace = preserve;
  }

  public void parse(InputStream in) throws IOException, SAXException {
    parse(new InputSource(in));
  }

  public void parse(Reader in) throws IOException, SAXException {
    parse(new InputSource(in));
  }

  private void parse(InputSource in) throws IOException, SAXException {
    parser.setContentHandler(new TextJoiner(handler, preserveWhitespace));
    parser.parse(in);
  }

  /** Passes events on, holding text back until the next other event. */
  private static class TextJoiner implements ContentHandler {
    private final ContentHandler out;
    private final boolean preserveWhitespace;
    private final StringBuilder text = new StringBuilder();
    /** No child element has started since the current element's start. */
    private boolean leaf;

    TextJoiner(ContentHandler out, boolean preserveWhitespace) {
      this.out = out;
      this.preserveWhitespace = preserveWhitespace;
    }

    private void flush() throws SAXException {
      flush(false);
    }

    /** Hands on the held text; keepBlank keeps it even when whitespace is dropped. */
    private void flush(boolean keepBlank) throws SAXException {
      if (text.length() == 0)
        return;
      String s = text.toString();
      text.setLength(0);
      if (!preserveWhitespace && !keepBlank && DOMParser.isWhitespace(s))
        return;
      out.characters(s.toCharArray(), 0, s.length());
    }

    public void characters(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }

    public void setDocumentLocator(Locator locator) {
      out.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException {
      out.startDocument();
    }

    public void endDocument() throws SAXException {
      flush();
      out.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      flush();
      out.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
      flush();
      out.endPrefixMapping(prefix);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      flush();
      leaf = true;
      out.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      flush(leaf && text.indexOf("\n") < 0);
      leaf = false;
      out.endElement(uri, localName, qName);
    }

    public void processingInstruction(String target, String data) throws SAXException {
      flush();
      out.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
      flush();
      out.skippedEntity(name);
    }
  }
}
