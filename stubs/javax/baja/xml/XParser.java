// Stand-in for the framework's XML parser (javax.baja.xml): parses a document with the JDK's XML
// parser (no external entities) and hands back its root element.
package javax.baja.xml;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

public class XParser
{
  public static XParser make(InputStream in) { return new XParser(in); }
  /** A parser of the XML text. */
  public static XParser make(String xml) { return new XParser(new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8))); }
  public static XParser make(java.io.File f) throws java.io.IOException { return new XParser(new java.io.ByteArrayInputStream(java.nio.file.Files.readAllBytes(f.toPath()))); }

  private XParser(InputStream in) { this.in = in; }

  /** Parses the document; the stream is closed when asked (left open for more, as a zip's next entry, when not). */
  public XElem parse(boolean close) throws Exception
  {
    if (close) return parse();
    InputStream open = new java.io.FilterInputStream(in) { public void close() {} };
    return new XElem(builder().parse(open).getDocumentElement());
  }

  /** The JDK's parser, with secure processing on and no DOCTYPE (so no external entities). */
  private static javax.xml.parsers.DocumentBuilder builder() throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    return f.newDocumentBuilder();
  }

  public XElem parse() throws Exception
  {
    try { return new XElem(builder().parse(in).getDocumentElement()); }
    finally { in.close(); }
  }

  // Pull reading: the input is parsed whole on the first next(), then walked in document order as
  // element starts (1) and ends (2); -1 at its end. The input may hold several top-level elements
  // (a stream of them, such as a fox circuit carries), each at depth 0.

  /** Step to the next element start or end; its type, or -1 at the end of the document. */
  public int next() throws Exception
  {
    if (events == null)
    {
      events = new java.util.ArrayList<>();
      for (XElem top : fragment()) walk(top, 1);
    }
    if (pos + 1 >= events.size()) { pos = events.size(); return -1; }
    return events.get(++pos).type;
  }

  /** The type of the current step: 1 element start, 2 element end, -1 end of document. */
  public int type() { return pos < 0 || pos >= events.size() ? -1 : events.get(pos).type; }

  /** The current element. */
  public XElem elem() { return elem(depth() - 1); }

  /** The open element at the depth: 0 is the root, depth() - 1 the current one. */
  public XElem elem(int depth) { return events.get(pos).path[depth]; }

  /** How many elements are open, the current one included. */
  public int depth() { return pos < 0 || pos >= events.size() ? 0 : events.get(pos).path.length; }

  /** The text of the current element. */
  public XText text() { return new XText(elem().string()); }

  /** Done reading: the input is closed. */
  public void close() { try { in.close(); } catch (java.io.IOException ignore) {} }

  /** The whole current element; reading goes on after its end. */
  public XElem parseCurrent(boolean close) throws Exception
  {
    XElem cur = elem();
    int d = depth();
    while (!(events.get(pos).type == 2 && events.get(pos).path.length == d)) pos++;
    return cur;
  }

  /** The top-level elements of the input (after its XML declaration, if any). */
  private XElem[] fragment() throws Exception
  {
    byte[] bytes;
    try { bytes = in.readAllBytes(); }
    finally { in.close(); }
    String head = new String(bytes, 0, Math.min(bytes.length, 200), java.nio.charset.StandardCharsets.ISO_8859_1);
    java.util.regex.Matcher enc = java.util.regex.Pattern.compile("^\\s*<\\?xml[^>]*encoding=[\"']([^\"']+)").matcher(head);
    String s = new String(bytes, enc.find() ? java.nio.charset.Charset.forName(enc.group(1)) : java.nio.charset.StandardCharsets.UTF_8);
    if (s.startsWith("\uFEFF")) s = s.substring(1);
    s = s.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
    org.w3c.dom.Document doc = builder().parse(new org.xml.sax.InputSource(new java.io.StringReader("<fragment>" + s + "</fragment>")));
    return new XElem(doc.getDocumentElement()).elems();
  }

  private void walk(XElem e, int depth)
  {
    XElem[] path = new XElem[depth];
    if (depth > 1) System.arraycopy(parents, 0, path, 0, depth - 1);
    path[depth - 1] = e;
    events.add(new Event(1, path));
    XElem[] saved = parents;
    parents = path;
    for (XElem kid : e.elems()) walk(kid, depth + 1);
    parents = saved;
    events.add(new Event(2, path));
  }

  private static final class Event
  {
    Event(int type, XElem[] path) { this.type = type; this.path = path; }
    final int type;
    final XElem[] path;
  }

  private java.util.List<Event> events;
  private XElem[] parents = new XElem[0];
  private int pos = -1;
  private final InputStream in;
}
