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
    if (plugin != null) return plugin.decodeDocument(this);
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

  // -------- decoding through a plugin (a format other than the XML document) --------

  public static final int TOK_EOF = -1;
  public static final int TOK_ELEM = 1;
  public static final int TOK_END_ELEM = 2;

  /** A document format, read as a flat run of element starts and ends (start and end share a depth). */
  public interface IDecoderPlugin
  {
    BValue decodeDocument(ValueDocDecoder decoder) throws Exception;
    int next() throws Exception;
    int type();
    com.tridium.nre.util.IElement elem();
    int depth();
    void skip() throws Exception;
    void close();
    ITypeResolver getTypeResolver();
    void setTypeResolver(ITypeResolver resolver);
    RuntimeException err(String msg);
    RuntimeException err(String msg, Throwable cause);
    void warningAndSkip(String msg);
  }

  /** Makes the value of an element's type; null when it skipped the element. */
  public interface ITypeResolver
  {
    javax.baja.sys.BModule loadModule(ValueDocDecoder decoder, BComplex parent, String propName, String moduleStr, String typeStr);
    BValue newInstance(ValueDocDecoder decoder, BComplex parent, String propName, Property prop, String typeStr);
  }

  public ValueDocDecoder(IDecoderPlugin plugin) { this.file = null; this.in = null; this.plugin = plugin; }

  public int next() throws Exception { return plugin.next(); }
  public void setTypeResolver(ITypeResolver resolver) { plugin.setTypeResolver(resolver); }
  public RuntimeException err(String msg) { return plugin.err(msg); }
  public RuntimeException err(String msg, Throwable cause) { return plugin.err(msg, cause); }
  public void warningAndSkip(String msg) { plugin.warningAndSkip(msg); }

  /**
   * The value of the current element: its type from attribute t, a simple's encoding from v, a
   * complex's properties from the elements inside it named by n. Ends on the element's end.
   */
  public BValue decode() throws Exception { return decode(null, null); }

  BValue decode(BComplex parent, String name) throws Exception
  {
    int depth = plugin.depth();
    Property prop = parent == null ? null : parent.getProperty(name);
    BValue v = plugin.getTypeResolver().newInstance(this, parent, name, prop, plugin.elem().get("t", null));
    if (v == null) return null;
    if (v instanceof BSimple) v = (BValue)((BSimple)v).decodeFromString(plugin.elem().get("v", ""));
    while (true)
    {
      int tok = plugin.next();
      if (tok == TOK_EOF) throw err("Unexpected end of document");
      if (tok == TOK_END_ELEM && plugin.depth() == depth) return v;
      if (tok != TOK_ELEM) continue;
      String kid = plugin.elem().get("n", null);
      if (!(v instanceof BComplex) || kid == null) { plugin.skip(); continue; }
      BComplex c = (BComplex)v;
      BValue kv = decode(c, kid);
      if (kv == null) continue;
      Property p = c.getProperty(kid);
      if (p == null) c.add(kid, kv);
      else if (!p.isFrozen() || c.get(p).getType() == kv.getType()) c.set(p, kv);
    }
  }

  private final File file;
  private final InputStream in;
  private IDecoderPlugin plugin;
}
