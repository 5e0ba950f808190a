// Stand-in for the framework's diagnostics pages (javax.baja.spy): the HTML writer a spy
// page writes to, with the CSRF token that guards the links of action pages.
package javax.baja.spy;

import java.io.PrintWriter;
import java.io.Writer;
import java.security.SecureRandom;
import java.util.HexFormat;

public class SpyWriter
  extends PrintWriter
{
  public SpyWriter(Writer out)
  {
    super(out);
  }

  /** A writer for the spy page at the path. */
  public SpyWriter(Writer out, javax.baja.file.FilePath path, javax.baja.sys.Context cx)
  {
    super(out);
  }

  /** A link to the page of the name: <a href='name'>name</a>. */
  public SpyWriter a(String name) { return a(name, name); }

  /** A non-breaking space. */
  public SpyWriter nbsp() { return w("&nbsp;"); }

  /** A link: <a href='href'>text</a>. */
  public SpyWriter a(String href, Object text) { return w("<a href='" + href + "'>" + text + "</a>"); }

  /** Start a table of name/value rows. */
  public SpyWriter startProps(String title) { startProps(); return trTitle(title, 2); }

  public SpyWriter startProps()
  {
    print("<table>\n");
    return this;
  }

  /** A name/value row. */
  public SpyWriter prop(Object name, Object value)
  {
    print("<tr><td>" + name + "</td><td>" + value + "</td></tr>\n");
    return this;
  }

  /** Write raw HTML. */
  public SpyWriter w(Object html)
  {
    print(html);
    return this;
  }

  /** Write text with the HTML special characters escaped. */
  public SpyWriter safe(String text)
  {
    print(text == null ? "null" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
    return this;
  }

  /** A title row spanning the given number of columns. */
  public SpyWriter trTitle(Object title, int span)
  {
    print("<tr><th colspan='" + span + "'>" + title + "</th></tr>\n");
    return this;
  }

  /** End a table of name/value rows. */
  public SpyWriter startTable(boolean border) { print(border ? "<table border='1'>\n" : "<table>\n"); return this; }
  public SpyWriter td(Object text) { print("<td>" + text + "</td>"); return this; }
  public SpyWriter th(Object text) { print("<th>" + text + "</th>"); return this; }
  public SpyWriter thTitle(Object text) { print("<th class='title'>" + text + "</th>"); return this; }
  public SpyWriter tr(Object... cells)
  {
    print("<tr>");
    for (Object c : cells) print("<td>" + c + "</td>");
    print("</tr>\n");
    return this;
  }
  public SpyWriter endTable() { print("</table>\n"); return this; }
  public SpyWriter nl() { print("\n"); return this; }

  public SpyWriter endProps()
  {
    print("</table>\n");
    flush();
    return this;
  }

  /** The link to a page relative to the current one. */
  public String href(String path)
  {
    return path;
  }

  /** The name with this process's CSRF token appended. */
  public static String addCsrfToken(String name)
  {
    return name + SEPARATOR + TOKEN;
  }

  /** The name with any CSRF token taken off. */
  public static String getNameWithoutCsrfToken(String key)
  {
    int i = key.lastIndexOf(SEPARATOR);
    return i < 0 ? key : key.substring(0, i);
  }

  /** True when the key is the name with this process's CSRF token. */
  public static boolean verifyNameAndCsrfToken(String key, String name)
  {
    return key != null && key.equals(addCsrfToken(name));
  }

  private static final String SEPARATOR = "~csrf~";
  private static final String TOKEN;
  static
  {
    byte[] b = new byte[12];
    new SecureRandom().nextBytes(b);
    TOKEN = HexFormat.of().formatHex(b);
  }
}
