// Stand-in for the framework's HTML writer (javax.baja.io.HtmlWriter): a PrintWriter with short,
// chainable writes, HTML escaping (safe) and attributes (attr) for the server-rendered views.
package javax.baja.io;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

public class HtmlWriter
  extends PrintWriter
{
  public HtmlWriter(Writer out) { super(out); }
  public HtmlWriter(OutputStream out) { super(out); }

  public HtmlWriter w(String s) { print(s); return this; }
  /** A new line. */
  public HtmlWriter nl() { print('\n'); return this; }
  public HtmlWriter w(Object o) { print(o); return this; }
  public HtmlWriter w(int i) { print(i); return this; }
  public HtmlWriter w(long l) { print(l); return this; }
  public HtmlWriter w(double d) { print(d); return this; }
  public HtmlWriter w(boolean b) { print(b); return this; }
  public HtmlWriter w(char c) { print(c); return this; }

  /** Write the text with the HTML special characters escaped. */
  public HtmlWriter safe(String s) { print(escape(s)); return this; }
  public HtmlWriter safe(Object o) { return safe(String.valueOf(o)); }
  /** Writes the text escaped; with keepSpaces its spaces are written as non-breaking ones. */
  public HtmlWriter safe(String s, boolean keepSpaces) { String e = escape(s); print(keepSpaces ? e.replace(" ", "&nbsp;") : e); return this; }

  /** Write name='value', the value escaped. */
  public HtmlWriter attr(String name, String value)
  {
    print(name); print("='"); print(escape(value)); print("'");
    return this;
  }

  /** The text written so far, when writing to a StringWriter. */
  public String toString()
  {
    flush();
    return out instanceof java.io.StringWriter ? out.toString() : super.toString();
  }

  public HtmlWriter attr(String name, int value) { return attr(name, String.valueOf(value)); }

  public static String escape(String s)
  {
    if (s == null) return "null";
    StringBuilder b = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }
}
