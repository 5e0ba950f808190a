// Stand-in for the framework's value document reader (javax.baja.io.ValueDocDecoder): reads what
// ValueDocEncoder writes back into a component tree.
package javax.baja.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.baja.sys.BComplex;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

public class ValueDocDecoder
{
  public ValueDocDecoder(File file) { this.file = file; this.in = null; }

  /** Reads one document from the stream, up to the end of its root element (data may follow it). */
  public ValueDocDecoder(InputStream in) { this.file = null; this.in = in; }

  public void close() throws java.io.IOException { if (in != null) in.close(); }

  public BValue decodeDocument() throws Exception
  {
    if (file == null)
    {
      java.io.ByteArrayOutputStream doc = new java.io.ByteArrayOutputStream();
      byte[] end = "</bajaObjectGraph>".getBytes(java.nio.charset.StandardCharsets.UTF_8);
      int matched = 0;
      for (int b; matched < end.length && (b = this.in.read()) >= 0; )
      {
        doc.write(b);
        matched = (b == end[matched]) ? matched + 1 : (b == end[0] ? 1 : 0);
      }
      return decode(XParser.make(new java.io.ByteArrayInputStream(doc.toByteArray())).parse().elems("p")[0]);
    }
    try (InputStream in = new FileInputStream(file))
    {
      return decode(XParser.make(in).parse().elems("p")[0]);
    }
  }

  BValue decode(XElem e) throws Exception
  {
    Object o = Sys.getType(Class.forName(e.get("t", null))).getInstance();
    if (o instanceof BSimple) return (BValue)((BSimple)o).decodeFromString(e.get("v", ""));
    BComplex c = (BComplex)o;
    for (XElem kid : e.elems("p"))
    {
      String name = kid.get("n", null);
      BValue v = decode(kid);
      Property p = c.getProperty(name);
      if (p == null) c.add(name, v);
      else if (!p.isFrozen() || c.get(p).getType() == v.getType()) c.set(p, v);
    }
    return c;
  }

  /** The value of a document string that ValueDocEncoder.marshal made. */
  public static BValue unmarshal(String doc) throws Exception
  {
    return new ValueDocDecoder(new java.io.ByteArrayInputStream(doc.getBytes(java.nio.charset.StandardCharsets.UTF_8))).decodeDocument();
  }

  public static BValue unmarshal(String doc, javax.baja.sys.Context cx) throws Exception { return unmarshal(doc); }

  private final File file;
  private final InputStream in;
}
