// Stand-in for the framework's value document writer (javax.baja.io.ValueDocEncoder): writes a
// component tree as XML, one <p> element a property: n = name, t = class, v = the simple's encoding.
package javax.baja.io;

import java.io.File;
import java.io.IOException;

import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.xml.XWriter;

public class ValueDocEncoder implements AutoCloseable
{
  public ValueDocEncoder(File file) throws IOException { out = new XWriter(file); }
  public ValueDocEncoder(java.io.OutputStream s) { out = new XWriter(s); }

  public void encodeDocument(BValue value) throws IOException
  {
    out.prolog();
    out.w("<bajaObjectGraph version='1.0'>\n");
    encode("root", value, 1);
    out.w("</bajaObjectGraph>\n");
    out.flush();
  }

  void encode(String name, BValue v, int depth) throws IOException
  {
    out.indent(depth).w("<p").attr(" n", name).attr(" t", v.getClass().getName());
    if (v instanceof BSimple) { out.attr(" v", ((BSimple)v).encodeToString()).w("/>\n"); return; }
    out.w(">\n");
    BComplex c = (BComplex)v;
    for (Property p : c.getPropertiesArray())
      if (!Flags.isTransient(c, p)) encode(p.getName(), c.get(p), depth + 1);
    out.indent(depth).w("</p>\n");
  }

  public void close() { out.close(); }

  /** The value as a document string. */
  public static String marshal(BValue value) throws IOException
  {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    try (ValueDocEncoder e = new ValueDocEncoder(bytes)) { e.encodeDocument(value); }
    return new String(bytes.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
  }

  /** The document version older peers read; null means the current one. */
  public static final javax.baja.util.Version BOG_VERSION_1 = new javax.baja.util.Version("1.0");

  private final XWriter out;
}
