// Stand-in for the framework core (javax.baja.sys): the module a type comes from, by name, with its
// lexicon.
package javax.baja.sys;

import javax.baja.util.Lexicon;

public final class BModule
  extends javax.baja.file.BFileSpace
{
  public static BModule make(String name) { return new BModule(name); }

  private BModule(String name) { super(name); this.name = name; }

  public String getModuleName() { return name; }
  /** The module part ("name-profile") of the runtime profile. */
  public String getModulePartName(String profile) { return name + "-" + profile; }
  public javax.baja.util.Version getVendorVersion(String profile) { return new javax.baja.util.Version("1.0"); }

  /** A file of the module: the classpath resource at the path ("/a/b"), or null. A last name
   *  without an extension is a directory. */
  public javax.baja.file.BIFile findFile(javax.baja.file.FilePath path)
  {
    String r = path.getBody().replaceAll("^/+", "");
    if (BModule.class.getClassLoader().getResource(r) == null) return null;
    boolean dir = r.substring(r.lastIndexOf('/') + 1).indexOf('.') < 0;
    return javax.baja.file.BFileSystem.makeFileObject(path, null, dir ? r + "/" : r);
  }

  /** The file of that name in a directory of the module, or null. */
  public javax.baja.file.BIFile getChild(javax.baja.file.BIFile dir, String name)
  {
    return dir == null ? null : findFile(dir.getFilePath().merge(name));
  }

  public Lexicon getLexicon() { return Lexicon.make(name); }

  public String toString() { return name; }
  public boolean equals(Object o) { return o instanceof BModule && ((BModule)o).name.equals(name); }
  public int hashCode() { return name.hashCode(); }

  private final String name;
}
