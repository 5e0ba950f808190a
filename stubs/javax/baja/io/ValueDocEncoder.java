// Stand-in for the framework's value document writer (javax.baja.io.ValueDocEncoder): writes a
// component tree as XML, one <p> element a property: n = name, t = "key:TypeName" (m = "key=module"
// where the document first uses the module), v = the simple's encoding.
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

  /** An encoder writing through the plugin (a bog file's). */
  public ValueDocEncoder(BogEncoderPlugin plugin, javax.baja.sys.Context cx) { out = plugin.w; this.plugin = plugin; this.cx = cx; }


  /** Write transient slots too. */
  public void setEncodeTransients(boolean on) { encodeTransients = on; }

  /** Zip the document; not done here (the text is written as is). */
  public void setZipped(boolean zipped) {}


  /** The bog format writer: the stream written to and the document version. */
  public static class BogEncoderPlugin
    implements IEncoderPlugin
  {
    public BogEncoderPlugin(java.io.OutputStream out, javax.baja.sys.Context cx) { this.out = out; this.w = out == null ? null : new XWriter(out); }
    /** Writes the bog file. */
    public BogEncoderPlugin(File file) throws IOException { this(new java.io.FileOutputStream(file), null); }
    public void setVersion(javax.baja.util.Version version) { this.version = version; }
    public javax.baja.util.Version getVersion() { return version; }
    /** How the document's passwords are encoded (its header names the key source). */
    public void setBogPasswordObjectEncoder(com.tridium.nre.security.io.BogPasswordObjectEncoder encoder) { this.passwordEncoder = encoder; }
    public com.tridium.nre.security.io.BogPasswordObjectEncoder getBogPasswordObjectEncoder() { return passwordEncoder; }

    // the XML of an element: start, attributes, end of the start tag, end (empty element or named)
    public IEncoderPlugin start(String name) { w.w("<").w(name); return this; }
    public IEncoderPlugin attr(String name, String value) { w.attr(" " + name, value); return this; }
    public IEncoderPlugin attrSafe(String name, String value) { return attr(name, value); }
    public IEncoderPlugin endAttr() { w.w(">"); return this; }
    public IEncoderPlugin end() { w.w("/>"); return this; }
    public IEncoderPlugin end(String name) { w.w("</").w(name).w(">"); return this; }
    public IEncoderPlugin newLine() { w.nl(); return this; }
    public void flush() { w.flush(); }
    public void close() { w.close(); }

    final java.io.OutputStream out;
    final XWriter w;
    private javax.baja.util.Version version;
    private com.tridium.nre.security.io.BogPasswordObjectEncoder passwordEncoder;
  }


  /** Writes out what has been encoded so far. */
  public void flush() throws IOException { out.flush(); }

  public void encodeDocument(BValue value) throws IOException
  {
    out.prolog();
    out.w("<bajaObjectGraph version='1.0'");
    com.tridium.nre.security.io.BogPasswordObjectEncoder pe = plugin instanceof BogEncoderPlugin ? ((BogEncoderPlugin)plugin).passwordEncoder : null;
    if (pe != null && pe.getKeySource() == com.tridium.nre.security.EncryptionKeySource.keyring) out.attr(" keyRing", "true");
    if (pe != null && pe.getPBEEncodingInfo() != null)
      out.attr(" reversibleEncodingValidator", pe.getPBEEncodingInfo().getEncodedValidator())
         .attr(" reversibleEncodingSalt", pe.getPBEEncodingInfo().getEncodingSaltHex())
         .attr(" reversibleEncodingIterationCount", String.valueOf(pe.getPBEEncodingInfo().getEncodingIterationCount()));
    out.w(">\n");
    moduleKeys.clear();
    encode("root", value, 1);
    out.w("</bajaObjectGraph>\n");
    out.flush();
  }

  void encode(String name, BValue v, int depth) throws IOException
  {
    out.indent(depth).w("<p").attr(" n", name);
    writeType(v);
    writeValue(v, depth);
  }

  /** Writes the type spec "key:TypeName", declaring the module key (m) on its first use. */
  private void writeType(BValue v)
  {
    String module = v.getType().getModuleName();
    if (moduleKeys.add(module)) out.attr(" m", module + "=" + module);
    out.attr(" t", module + ":" + v.getType().getTypeName());
  }
  private final java.util.Set<String> moduleKeys = new java.util.HashSet<>();

  /** Writes the rest of a started element: a simple's v, or a complex's properties, and its end. */
  private void writeValue(BValue v, int depth) throws IOException
  {
    if (v instanceof BSimple) { out.attr(" v", encodeSimple((BSimple)v)).w("/>\n"); return; }
    out.w(">\n");
    BComplex c = (BComplex)v;
    for (Property p : c.getPropertiesArray())
      if (encodeTransients || !Flags.isTransient(c, p))
      {
        out.indent(depth + 1).w("<p").attr(" n", p.getName());
        writeType(c.get(p));
        encodePropertyValue(c, p, depth + 1, null, cx);
      }
    out.indent(depth).w("</p>\n");
  }

  /**
   * Writes the value of the property into its started element (name and type are written) and
   * ends the element; true when written. A format overrides it for values it writes its own way.
   */
  protected boolean encodePropertyValue(BComplex parent, Property prop, int depth, javax.baja.security.BPermissions permissions,
                                        javax.baja.sys.Context context) throws IOException
  {
    writeValue(parent.get(prop), depth);
    return true;
  }

  /** The string form of the simple. */
  public String encodeSimple(BSimple simple) throws IOException { return simple.encodeToString(); }

  public void close() throws IOException
  {
    if (plugin instanceof BogEncoderPlugin) out.close();
    else plugin.close();
  }

  // -------- encoding through a plugin (a format other than the XML document) --------

  /**
   * A document format: receives elements (start/end), attributes, arrays and values. The bog
   * (XML) format is written by the encoder itself, so its plugin takes none of these.
   */
  public interface IEncoderPlugin
  {
    default IEncoderPlugin encodeDocStart() throws IOException { return this; }
    default IEncoderPlugin encodeDocEnd() throws IOException { return this; }
    default IEncoderPlugin encodeDocument(ValueDocEncoder enc, BValue doc) throws IOException { enc.encode(doc); return this; }
    default IEncoderPlugin start(String name) throws IOException { throw unsupported(); }
    default IEncoderPlugin startArray(String name) throws IOException { throw unsupported(); }
    default IEncoderPlugin endArray() throws IOException { throw unsupported(); }
    default IEncoderPlugin end(String name) throws IOException { throw unsupported(); }
    /** Ends the element as an empty one (no content). */
    default IEncoderPlugin end() throws IOException { throw unsupported(); }
    /** An attribute whose value may hold any characters (escaped as needed). */
    default IEncoderPlugin attrSafe(String name, String value) throws IOException { return attr(name, value); }
    default IEncoderPlugin endAttr() throws IOException { return this; }
    default IEncoderPlugin newLine() throws IOException { return this; }
    default IEncoderPlugin attr(String name, String value) throws IOException { throw unsupported(); }
    default IEncoderPlugin key(String key) throws IOException { throw unsupported(); }
    default IEncoderPlugin value(String value) throws IOException { throw unsupported(); }
    default IEncoderPlugin comment(String text) throws IOException { return this; }
    default IEncoderPlugin incrementIndent() throws IOException { return this; }
    default IEncoderPlugin decrementIndent() throws IOException { return this; }
    default IEncoderPlugin indent() throws IOException { return this; }
    default int getIndent() { return -1; }
    default void flush() throws IOException {}
    default void close() throws IOException {}
    default boolean isZipped() { return false; }
    default void setZipped(boolean zipped) throws IOException {}
    /** The document version (bog format). */
    default void setVersion(javax.baja.util.Version version) {}
    private UnsupportedOperationException unsupported() { return new UnsupportedOperationException(getClass().getName()); }
  }

  public ValueDocEncoder(IEncoderPlugin plugin) throws IOException { this(plugin, null); }
  public ValueDocEncoder(IEncoderPlugin plugin, javax.baja.sys.Context cx) throws IOException
  {
    this.out = plugin instanceof BogEncoderPlugin ? ((BogEncoderPlugin)plugin).w : null;
    this.plugin = plugin;
    this.cx = cx;
  }

  public IEncoderPlugin getPlugin() { return plugin; }
  public javax.baja.sys.Context getContext() { return cx; }
  public void setEncodeComments(boolean b) { encodeComments = b; }
  /** A black-listed type is written without its display text. */
  public boolean isTypeBlackListed(javax.baja.sys.Type type) { return false; }

  /** Names the next value written (e.g. an encode) in the current element. */
  public ValueDocEncoder key(String key) throws IOException { plugin.key(key); return this; }
  public ValueDocEncoder attr(String name, String value) throws IOException { plugin.attr(name, value); return this; }
  public ValueDocEncoder attr(String name, boolean value) throws IOException { return attr(name, String.valueOf(value)); }

  /**
   * Writes the value as one element "p": attributes n (slot name, when in a parent), t (type spec),
   * v (a simple's encoding), then the hooks' attributes; a complex's properties follow as elements
   * of the array "s".
   */
  public void encode(BValue value) throws IOException
  {
    if (plugin instanceof BogEncoderPlugin) encodeDocument(value);
    else encode(null, null, value);
  }

  void encode(BComplex parent, Property slot, BValue v) throws IOException
  {
    plugin.start("p");
    if (slot != null) { plugin.attr("n", slot.getName()); encodingSlot(parent, slot); }
    plugin.attr("t", v.getType().toString());
    if (v instanceof BSimple) plugin.attr("v", ((BSimple)v).encodeToString());
    if (v instanceof javax.baja.sys.BComponent) encodingComponent((javax.baja.sys.BComponent)v);
    encodingValue(v, cx);
    if (slot != null) encodingFacets(parent.getSlotFacets(slot));
    plugin.endAttr();
    if (v instanceof BComplex)
    {
      BComplex c = (BComplex)v;
      plugin.startArray("s");
      for (Property p : c.getPropertiesArray())
        if (encodeTransients || !Flags.isTransient(c, p)) encode(c, p, c.get(p));
      plugin.endArray();
    }
    plugin.end("p");
  }

  /** A context of the property's slot facets over those of the context (its user kept). */
  public static javax.baja.sys.Context getMergedContext(BComplex parent, Property prop, javax.baja.sys.Context cx)
  {
    javax.baja.sys.BFacets base = cx == null ? javax.baja.sys.BFacets.NULL : cx.getFacets();
    return new javax.baja.sys.BasicContext(cx, javax.baja.sys.BFacets.make(base, parent.getSlotFacets(prop)));
  }

  /** Hooks a format adds its own attributes in. */
  protected void encodingSlot(BComplex parent, javax.baja.sys.Slot slot) throws IOException {}
  protected void encodingValue(BValue value, javax.baja.sys.Context cx) throws IOException {}
  protected void encodingFacets(javax.baja.sys.BFacets facets) throws IOException {}
  protected void encodingComponent(javax.baja.sys.BComponent c) throws IOException {}
  protected void encodingComponentStub(javax.baja.sys.BComponent c) throws IOException {}

  protected IEncoderPlugin plugin = new BogEncoderPlugin(null, null);
  private javax.baja.sys.Context cx;
  private boolean encodeComments = true;
  private boolean encodeTransients;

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

  /** The version of bog documents that encode passwords with the key ring or a pass phrase. */
  public static final javax.baja.util.Version BOG_VERSION_4 = new javax.baja.util.Version("4.0");

  /** An encoder for the stream, writing as the user of the context may see. */
  public ValueDocEncoder(java.io.OutputStream s, javax.baja.sys.Context cx) { this(s); this.cx = cx; }
}
