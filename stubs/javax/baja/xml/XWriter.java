// Stand-in for the framework's XML writer (javax.baja.xml.XWriter): writes text and escaped values to a file.
package javax.baja.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class XWriter implements AutoCloseable
{
  public XWriter(File file) throws IOException
  {
    if (file.getParentFile() != null) file.getParentFile().mkdirs();
    out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
  }

  public XWriter(OutputStream s) { out = new OutputStreamWriter(s, StandardCharsets.UTF_8); }

  public XWriter w(Object s) { try { out.write(String.valueOf(s)); } catch (IOException e) { throw new RuntimeException(e); } return this; }

  /** Write the text with the XML special characters escaped. */
  public XWriter safe(String s)
  {
    StringBuilder b = new StringBuilder();
    for (char c : s.toCharArray())
    {
      switch (c)
      {
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '&': b.append("&amp;"); break;
        case '\'': b.append("&#x27;"); break;
        case '"': b.append("&quot;"); break;
        default: b.append(c);
      }
    }
    return w(b);
  }

  /** Write name='value' (the name carries its leading space). */
  /** The text with the XML special characters escaped (newlines too when escapeWhitespace). */
  public static String safeToString(String s, boolean escapeWhitespace)
  {
    StringBuilder b = new StringBuilder();
    for (char c : String.valueOf(s).toCharArray())
    {
      switch (c)
      {
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '&': b.append("&amp;"); break;
        case '\'': b.append("&#39;"); break;
        case '"': b.append("&quot;"); break;
        case '\n': b.append(escapeWhitespace ? "&#x0a;" : "\n"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  public XWriter attr(String name, String value) { return w(name).w("='").safe(value).w("'"); }

  /** A new line. */
  public XWriter nl() { return w("\n"); }
  /** Writes the text as it is. */
  public void write(String s) { w(s); }

  public XWriter prolog() { return w("<?xml version='1.0' encoding='UTF-8'?>\n"); }

  public XWriter indent(int n) { for (int i = 0; i < n; ++i) w("  "); return this; }

  public void flush() { try { out.flush(); } catch (IOException e) { throw new RuntimeException(e); } }

  public void close() { try { out.close(); } catch (IOException e) { throw new RuntimeException(e); } }

  private final Writer out;
}
