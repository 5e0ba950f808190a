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

  /** Reads the document of a file of a file space. */
  public ValueDocDecoder(javax.baja.file.BIFile file) throws java.io.IOException { this(file.getInputStream()); }

  public void close() throws java.io.IOException { if (in != null) in.close(); }

  /** Skips the element being decoded (its resolver gives no value for it, so it is left out). */
  public void skip() {}

  /** Decodes the document, then closes the input if asked. */
  public BValue decodeDocument(boolean close) throws Exception
  {
    try { return decodeDocument(); }
    finally { if (close) close(); }
  }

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
      return decodeRoot(XParser.make(new java.io.ByteArrayInputStream(doc.toByteArray())).parse().elems("p")[0]);
    }
    return decodeFile(file);
  }

  BValue decodeFile(File f) throws Exception
  {
    try (InputStream in = openDocument(f))
    {
      return decodeRoot(XParser.make(in).parse().elems("p")[0]);
    }
  }

  /** The document of the file: the first entry of a zipped document, else the file. */
  static InputStream openDocument(File f) throws java.io.IOException
  {
    if (!isZipFile(f)) return new FileInputStream(f);
    java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new FileInputStream(f));
    if (zin.getNextEntry() == null) { zin.close(); throw new java.io.IOException("empty zipped document " + f); }
    return zin;
  }

  static boolean isZipFile(File f)
  {
    try (InputStream in = new FileInputStream(f)) { return in.read() == 'P' && in.read() == 'K'; }
    catch (java.io.IOException e) { return false; }
  }

  /** Whether the document is zipped. */
  public boolean isZipped()
  {
    File f = file != null ? file : plugin instanceof BogDecoderPlugin ? ((BogDecoderPlugin)plugin).file : null;
    return f != null && isZipFile(f);
  }

  /** The log of the decoding's warnings. */
  public void setLog(java.util.logging.Logger log) { this.log = log; }
  private java.util.logging.Logger log = java.util.logging.Logger.getLogger("sys.xml");

  /** The plugin of the format: given, else the bog (XML) format's. */
  public IDecoderPlugin getPlugin()
  {
    if (plugin == null) { bogFormat = bogFormat != null ? bogFormat : new BogDecoderPlugin(file); bogFormat.log = log; return bogFormat; }
    return plugin;
  }
  private BogDecoderPlugin bogFormat;

  /** A new value of the module's type of that name. */
  public static BValue typeResolverNewInstance(com.tridium.sys.module.NModule module, String typeName)
  {
    return (BValue)module.getType(typeName).getInstance();
  }

  /**
   * How the bog file's passwords are encoded, as its header says: external (a pass phrase, with its
   * validator, salt and count), the key ring, or null when it names none.
   */
  public static com.tridium.nre.security.io.BogPasswordObjectEncoder getBogEncodingInfo(File f) throws Exception
  {
    XElem root;
    try (InputStream in = openDocument(f)) { root = XParser.make(in).parse(); }
    if (root.get("reversibleEncodingValidator", null) != null)
      return com.tridium.nre.security.io.BogPasswordObjectEncoder.make(com.tridium.nre.security.EncryptionKeySource.external,
        new com.tridium.nre.security.PBEEncodingInfo(root.get("reversibleEncodingValidator"), root.get("reversibleEncodingSalt"),
                                                     root.geti("reversibleEncodingIterationCount")));
    if (root.get("keyRing", null) != null)
      return com.tridium.nre.security.io.BogPasswordObjectEncoder.makeKeyring();
    return null;
  }

  /**
   * The bog (XML) format as a plugin of a file: it decodes whole documents (through the decoder's
   * type resolver), and reports errors and skipped elements. The pass phrase is the one of the
   * document's passwords.
   */
  public static class BogDecoderPlugin
    implements IDecoderPlugin
  {
    public BogDecoderPlugin(File file) { this.file = file; }

    public void setPassPhrase(java.util.Optional<javax.baja.security.BPassword> passPhrase) { this.passPhrase = passPhrase; }

    public BValue decodeDocument(ValueDocDecoder decoder) throws Exception { return decoder.decodeFile(file); }
    public int next() { throw whole(); }
    public int type() { throw whole(); }
    public com.tridium.nre.util.IElement elem() { throw whole(); }
    public int depth() { throw whole(); }
    public void skip() { throw whole(); }
    public void close() {}
    public ITypeResolver getTypeResolver() { return resolver; }
    public void setTypeResolver(ITypeResolver resolver) { this.resolver = resolver; }
    public RuntimeException err(String msg) { return new javax.baja.xml.XException(msg + where()); }
    public RuntimeException err(String msg, Throwable cause) { return new javax.baja.xml.XException(msg + where(), null, cause); }
    public void warningAndSkip(String msg) { log.warning(msg + " (skipped)" + where()); }
    public void warning(String msg) { log.warning(msg + where()); }
    private String where() { return file == null ? "" : " [" + file + "]"; }

    private static UnsupportedOperationException whole() { return new UnsupportedOperationException("the bog format decodes whole documents"); }

    final File file;
    private ITypeResolver resolver;
    private java.util.Optional<javax.baja.security.BPassword> passPhrase = java.util.Optional.empty();
    java.util.logging.Logger log = java.util.logging.Logger.getLogger("sys.xml");
  }

  private BValue decodeRoot(XElem e) throws Exception
  {
    if (resolver == null) resolver = new BogTypeResolver();
    return decodeResolved(e, null, null);
  }

  /**
   * The value of an element through the type resolver: "m" declares the modules ("key=name", comma
   * separated) and "t" is a "key:TypeName" spec; without "t" the element fills the frozen property
   * of its name. An element whose module or type the resolver skips (null) is left out.
   */
  private BValue decodeResolved(XElem e, BComplex parent, String name) throws Exception
  {
    String t = e.get("t", null);
    String m = e.get("m", null);
    if (m != null)
      for (String decl : m.split(","))
        if (resolver.loadModule(this, parent, name, decl.trim(), t) == null) return null;
    Property prop = parent == null ? null : parent.getProperty(name);
    BValue v = t == null && prop != null ? parent.get(prop) : resolver.newInstance(this, parent, name, prop, t);
    if (v == null) return null;
    if (v instanceof BSimple) return e.get("v", null) == null ? v : (BValue)((BSimple)v).decodeFromString(e.get("v"));
    BComplex c = (BComplex)v;
    for (XElem kid : e.elems("p"))
    {
      String kname = kid.get("n", null);
      BValue kv = decodeResolved(kid, c, kname);
      if (kv == null) continue;
      Property p = c.getProperty(kname);
      if (p == null) c.add(kname, kv, javax.baja.sys.Context.decoding);
      else if (kv != c.get(p)) c.set(p, kv, javax.baja.sys.Context.decoding);   // a frozen property takes its saved value, as a set does
    }
    return c;
  }

  /** The framework's resolver of bog modules and types ("key=name" modules, "key:TypeName" types). */
  public static class BogTypeResolver
    implements ITypeResolver
  {
    public javax.baja.sys.BModule loadModule(ValueDocDecoder decoder, BComplex parent, String propName, String moduleStr, String typeStr)
    {
      int eq = moduleStr.indexOf('=');
      String key = moduleStr.substring(0, Math.max(eq, 0)).trim(), name = moduleStr.substring(eq + 1).trim();
      getModuleNameMap(decoder).put(key, name);
      return javax.baja.sys.BModule.make(name);
    }

    public BValue newInstance(ValueDocDecoder decoder, BComplex parent, String propName, Property prop, String typeStr)
    {
      if (typeStr == null) return prop == null ? null : prop.getDefaultValue();
      int x = typeStr.indexOf(':');
      Object module = x < 0 ? null : getModuleNameMap(decoder).get(typeStr.substring(0, x));
      return (BValue)Sys.getType(module == null ? typeStr : module + ":" + typeStr.substring(x + 1)).getInstance();
    }

    /** Note the parts of a module the document uses, by module name and runtime profile. */
    protected void updateModuleMap(ValueDocDecoder decoder, com.tridium.sys.module.NModule[] modules)
    {
      java.util.Map<javax.baja.nre.platform.RuntimeProfile, com.tridium.sys.module.NModule> parts = new java.util.LinkedHashMap<>();
      for (com.tridium.sys.module.NModule m : modules) parts.put(m.getRuntimeProfile(), m);
      if (modules.length > 0) getModuleMap(decoder).put(modules[0].getModuleName(), parts);
    }

    /** The module parts the document's module key names (noted by updateModuleMap), or null. */
    protected com.tridium.sys.module.NModule[] getMappedModules(ValueDocDecoder decoder, String key)
    {
      Object name = getModuleNameMap(decoder).get(key);
      Object parts = name == null ? null : getModuleMap(decoder).get(name);
      return parts == null ? null : ((java.util.Map<?, ?>)parts).values().toArray(new com.tridium.sys.module.NModule[0]);
    }

    /** The module names by the document's module keys. */
    protected java.util.Map<String, Object> getModuleNameMap(ValueDocDecoder decoder) { return decoder.moduleNames; }

    /** The module parts (by runtime profile) by module name. */
    protected java.util.Map<String, Object> getModuleMap(ValueDocDecoder decoder) { return decoder.moduleParts; }
  }

  private ITypeResolver resolver;
  private final java.util.Map<String, Object> moduleNames = new java.util.HashMap<>();
  private final java.util.Map<String, Object> moduleParts = new java.util.HashMap<>();

  /** The value of a document string that ValueDocEncoder.marshal made. */
  public static BValue unmarshal(String doc) throws Exception
  {
    return new ValueDocDecoder(new java.io.ByteArrayInputStream(doc.getBytes(java.nio.charset.StandardCharsets.UTF_8))).decodeDocument();
  }

  public static BValue unmarshal(String doc, javax.baja.sys.Context cx) throws Exception { return unmarshal(doc); }

  /** The value of a document string whose modules and types the resolver resolves (a bog's "m" and "key:Name"). */
  public static BValue unmarshal(String doc, ITypeResolver resolver) throws Exception
  {
    ValueDocDecoder d = new ValueDocDecoder(new java.io.ByteArrayInputStream(doc.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    d.setTypeResolver(resolver);
    XElem root = XParser.make(new java.io.ByteArrayInputStream(doc.getBytes(java.nio.charset.StandardCharsets.UTF_8))).parse();
    return d.decodeResolved("p".equals(root.name()) ? root : root.elems("p")[0], null, null);
  }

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
    /** Reports a problem that does not stop the decoding. */
    default void warning(String msg) { java.util.logging.Logger.getLogger("sys.xml").warning(msg); }
  }

  /** Makes the value of an element's type; null when it skipped the element. */
  public interface ITypeResolver
  {
    javax.baja.sys.BModule loadModule(ValueDocDecoder decoder, BComplex parent, String propName, String moduleStr, String typeStr);
    BValue newInstance(ValueDocDecoder decoder, BComplex parent, String propName, Property prop, String typeStr);
  }

  public ValueDocDecoder(IDecoderPlugin plugin) { this.file = null; this.in = null; this.plugin = plugin; }

  /**
   * The next element; on a stream of documents (no plugin) the start of the next document, or
   * TOK_EOF at the end of the stream.
   */
  public int next() throws Exception
  {
    if (plugin != null) return plugin.next();
    if (!in.markSupported()) in = new java.io.BufferedInputStream(in);
    while (true)
    {
      in.mark(1);
      int b = in.read();
      if (b < 0) return TOK_EOF;
      if (!Character.isWhitespace(b)) { in.reset(); return TOK_ELEM; }
    }
  }
  /** Resolve the document's modules and types with the resolver (a bog's "m" and "key:Name" attributes). */
  public void setTypeResolver(ITypeResolver resolver) { this.resolver = resolver; if (plugin != null) plugin.setTypeResolver(resolver); }
  public RuntimeException err(String msg) { return plugin.err(msg); }
  public RuntimeException err(String msg, Throwable cause) { return plugin.err(msg, cause); }
  public void warningAndSkip(String msg) { plugin.warningAndSkip(msg); }

  /**
   * The value of the current element: its type from attribute t, a simple's encoding from v, a
   * complex's properties from the elements inside it named by n. Ends on the element's end.
   */
  /** The next value: through the plugin, else the next document of the stream. */
  public BValue decode() throws Exception { return plugin == null && file == null ? decodeDocument() : decode(null, null); }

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
      if (p == null) c.add(kid, kv, javax.baja.sys.Context.decoding);
      else c.set(p, kv, javax.baja.sys.Context.decoding);
    }
  }

  private final File file;
  private InputStream in;
  private IDecoderPlugin plugin;

  /** The document as XML, without decoding it: a BogElement. */
  public Object parse() throws Exception
  {
    javax.baja.xml.XParser p = file != null ? javax.baja.xml.XParser.make(openDocument(file)) : javax.baja.xml.XParser.make(in);
    return new BogElement(p.parse());
  }

  /** The root element of a bog document. */
  public static class BogElement
  {
    public BogElement(javax.baja.xml.XElem root) { this.root = root; }
    public javax.baja.xml.XElem getXmlElement() { return root; }
    private final javax.baja.xml.XElem root;
  }
}
