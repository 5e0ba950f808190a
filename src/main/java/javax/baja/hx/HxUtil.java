// Stand-in for the hx web renderer's utilities (javax.baja.hx.HxUtil, the host's part of the hx
// package): escaping for hrefs and script strings, image tags, hidden form values, the onload
// script block and the script that puts a new value into a written field.
package javax.baja.hx;

import java.io.StringWriter;
import java.io.Writer;

import javax.baja.gx.BImage;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.BOrd;

public final class HxUtil
{
  private HxUtil() {}

  /** Encode a URI or ord for an href attribute: characters outside URIs are %-escaped. */
  public static String encodeURLForHref(String s)
  {
    StringBuilder b = new StringBuilder();
    for (byte x : s.getBytes(java.nio.charset.StandardCharsets.UTF_8))
    {
      int c = x & 0xff;
      if (c <= ' ' || c >= 0x7f || "'\"<>\\`{}^".indexOf(c) >= 0) b.append('%').append(String.format("%02X", c));
      else b.append((char)c);
    }
    return b.toString();
  }

  /** Escape a text for a quoted script string literal in a page. */
  public static String escapeJsStringLiteral(String s)
  {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '\\': b.append("\\\\"); break;
        case '\'': b.append("\\'"); break;
        case '"': b.append("\\\""); break;
        case '\n': b.append("\\n"); break;
        case '\r': b.append("\\r"); break;
        case '<': b.append("\\x3C"); break;
        case '>': b.append("\\x3E"); break;
        case '&': b.append("\\x26"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  public static void makeImageJS(BImage image, HxOp op) { makeImageJS(image, null, null, null, op); }
  public static void makeImageJS(BImage image, String attrs, HxOp op) { makeImageJS(image, attrs, null, null, op); }
  public static void makeImageJS(BImage image, String attrs, String alt, HxOp op) { makeImageJS(image, attrs, alt, null, op); }

  /** Write an img tag of the image (nothing for a null image). */
  public static void makeImageJS(BImage image, String attrs, String alt, String id, HxOp op)
  {
    if (image == null || image.isNull()) return;
    HtmlWriter out = op.getHtmlWriter();
    out.w("<img ").attr("src", op.toUri(image.getOrd()));
    if (id != null) out.w(" ").attr("id", id);
    if (alt != null) out.w(" ").attr("alt", alt);
    if (attrs != null) out.w(" ").w(attrs);
    out.w("/>");
  }

  /** Write a hidden form field of the op. */
  public static void writeFormValue(String key, String value, HxOp op)
  {
    op.getHtmlWriter().w("<input type='hidden' ").attr("name", op.scope(key)).w(" ").attr("value", value).w("/>");
  }

  /** Write the posted value of a form field again, so that the next post carries it on. */
  public static void persistFormValue(String key, HxOp op)
  {
    String v = op.getUnsafeFormValue(key);
    if (v != null) writeFormValue(key, v, op);
  }

  /** The script that puts a new value into the written field of that id. */
  public static String getUpdateValueInvokeCode(String id, String value, String quote, HxOp op)
  {
    return "hx.setValue(" + quote + escapeJsStringLiteral(id) + quote + "," + quote + escapeJsStringLiteral(value) + quote + ");";
  }

  /** From now on what is written to the op goes into the page's onload script; returns the page writer. */
  public static Writer startOnloadWriter(HxOp op)
  {
    HtmlWriter page = op.getHtmlWriter();
    op.setHtmlWriter(new HtmlWriter(new StringWriter()));
    return page;
  }

  /** Add what was written since startOnloadWriter to the onload script and write to the page again. */
  public static void finishOnloadWriter(Writer page, HxOp op)
  {
    HtmlWriter js = op.getHtmlWriter();
    js.flush();
    op.setHtmlWriter((HtmlWriter)page);
    op.addOnload(js.toString());
  }

  /** What the marshaller writes to the op, as text (it is not written to the page). */
  public static <T extends HxOp> String marshal(Marshaller<T> m, T op)
    throws Exception
  {
    HtmlWriter page = op.getHtmlWriter();
    HtmlWriter text = new HtmlWriter(new StringWriter());
    op.setHtmlWriter(text);
    try { m.marshal(op); }
    finally { op.setHtmlWriter(page); }
    return text.toString();
  }

  /** Writes to an op for marshal. */
  public interface Marshaller<T extends HxOp>
  {
    void marshal(T op) throws Exception;
  }

  /** Write the onload script collected so far into the response script (and clear it). */
  public static void addJavascriptOnload(HxOp op) { op.getHtmlWriter().w(op.takeOnload()); }

  /** True when the request is a post. */
  public static boolean isPost(HxOp op) { return op.getRequest() != null && "POST".equalsIgnoreCase(op.getRequest().getMethod()); }

  /** The URI of an ord. */
  /** The quote for strings inside invoke code (written in single-quoted attributes). */
  public static String getInnerQuote(HxOp op) { return "\""; }
  /** The quote around invoke code. */
  public static String getOuterQuote(HxOp op) { return "'"; }
  /** How often, in ms, a page polls the station. */
  public static int getPollFreq() { return 5000; }
  /** Text made safe to write into a page. */
  public static String encodeText(String s) { return s == null ? null : javax.baja.io.HtmlWriter.escape(s); }

  public static String toUri(BOrd ord, HxOp op) { return op.toUri(ord); }
}
