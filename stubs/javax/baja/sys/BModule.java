// Stand-in for the framework core (javax.baja.sys): the module a type comes from, by name, with its
// lexicon.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public final class BModule
  extends javax.baja.file.BFileSpace
{
  public static BModule make(String name) { return new BModule(name); }
  /** The version of the module a class comes from (the stand-in's modules have the framework's version). */
  public static javax.baja.util.Version getClassVersion(Class<?> cls) { return Sys.getBajaVersion(); }

  private BModule(String name) { super(name); this.name = name; }

  public String getModuleName() { return name; }
  /** The registry's record of the module's part of that profile. */
  public javax.baja.registry.ModuleInfo getModuleInfo(javax.baja.nre.platform.RuntimeProfile profile) { return new com.tridium.sys.registry.NModuleInfo(name, false, profile); }
  /** The module part ("name-profile") of the runtime profile. */
  public String getModulePartName(javax.baja.nre.platform.RuntimeProfile profile) { return name + "-" + profile; }
  public javax.baja.util.Version getVendorVersion(javax.baja.nre.platform.RuntimeProfile profile) { return new javax.baja.util.Version("1.0"); }

  /** A file of the module: the classpath resource at the path ("/a/b"), or null. A last name
   *  without an extension is a directory. */
  public javax.baja.file.BIFile findFile(javax.baja.file.FilePath path)
  {
    String r = path.getBody();
    // a module path ("module://name/a/b") names the file below the module's root
    if ("module".equals(path.getScheme()) && r.startsWith("//")) r = r.substring(2).replaceAll("^[^/]*", "");
    r = r.replaceAll("^/+", "");
    java.net.URL url = BModule.class.getClassLoader().getResource(r);
    if (url == null) return null;
    boolean dir = r.substring(r.lastIndexOf('/') + 1).indexOf('.') < 0;
    // the file's path is its module ord, so that its nav ord resolves to it again
    javax.baja.file.FilePath modulePath = new javax.baja.file.FilePath("module", "//" + name + "/" + r);
    // a directory in a class folder is read as that folder, so that its files can be listed
    if (dir && url.getProtocol().equals("file"))
      try { return javax.baja.file.BFileSystem.makeFileObject(modulePath, new java.io.File(url.toURI()), null); }
      catch (java.net.URISyntaxException e) { throw new IllegalStateException(e); }
    return javax.baja.file.BFileSystem.makeFileObject(modulePath, null, dir ? r + "/" : r);
  }

  /** The file of that name in a directory of the module, or null. */
  public javax.baja.file.BIFile getChild(javax.baja.file.BIFile dir, String name)
  {
    return dir == null ? null : findFile(dir.getFilePath().merge(name));
  }

  public Lexicon getLexicon() { return Lexicon.make(name); }

  /** Whether the file space is a module's. */
  public static boolean isModuleFileSpace(javax.baja.file.BFileSpace space) { return space instanceof BModule; }

  /** The module of a module's file space, as a target. */
  public static javax.baja.naming.OrdTarget getModule(javax.baja.file.BFileSpace space)
  {
    return new javax.baja.naming.OrdTarget((javax.baja.naming.OrdTarget)null, (BModule)space);
  }

  /** The URL of a file of the module (a path below its root), or null. */
  public java.net.URL getResource(String path) { return BModule.class.getClassLoader().getResource(path.replaceAll("^/+", "")); }

  /** The module's type of that name (TypeNotFoundException when it has none). */
  public Type getType(String typeName) { return Sys.getType(name + ":" + typeName); }

  /** A class of the module. */
  public Class<?> loadClass(String className) throws ClassNotFoundException { return Class.forName(className); }

  public String toString() { return name; }
  public boolean equals(Object o) { return o instanceof BModule && ((BModule)o).name.equals(name); }
  public int hashCode() { return name.hashCode(); }

  private final String name;

  /** The short symbol bog files use for the module (its name). */
  public String getPreferredSymbol() { return getModuleName(); }
}
