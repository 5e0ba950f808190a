// Stand-in for the framework's file spaces (javax.baja.file.BFileSpace): a named space of files
// (the local file system, a remote platform's files) in which a file path finds a file.
package javax.baja.file;

import javax.baja.space.BSpace;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BFileSpace extends BSpace implements BIFileSpace
{
  protected BFileSpace(String navName) { super(navName); }
  protected BFileSpace(String navName, javax.baja.util.LexiconText displayName) { super(navName); }

  /** The file or directory at the path, or null when there is none. */
  public abstract BIFile findFile(FilePath path);

  /** The file at the path; throws if there is none. */
  public BIFile resolveFile(FilePath path)
  {
    BIFile f = findFile(path);
    if (f == null) throw new javax.baja.naming.UnresolvedException("no file " + path);
    return f;
  }

  /** The store at the path, or null when there is none. */
  public BIFileStore findStore(FilePath path) { BIFile f = findFile(path); return f == null ? null : f.getStore(); }

  /** The files in the directory. */
  public BIFile[] getChildren(BIFile dir) { return new BIFile[0]; }

  /** The file of that name in the directory, or null. */
  public BIFile getChild(BIFile dir, String name)
  {
    for (BIFile f : getChildren(dir)) if (f.getFileName().equals(name)) return f;
    return null;
  }

  /** The file object for a store of this space: a directory, or a file of the type its name implies. */
  public BIFile makeFile(BIFileStore store)
  {
    if (store.isDirectory()) return new BDirectory(store);
    BAbstractFile f = (BAbstractFile)BFileSystem.makeFileObject(store.getFilePath(), null, null);
    f.setStore(store);
    return f;
  }

  public BDirectory makeDir(FilePath path) throws java.io.IOException { return makeDir(path, null); }
  public BDirectory makeDir(FilePath path, javax.baja.sys.Context cx) throws java.io.IOException { throw new java.io.IOException(getNavName() + " is read-only"); }
  public BIFile makeFile(FilePath path) throws Exception { return makeFile(path, null); }
  public BIFile makeFile(FilePath path, javax.baja.sys.Context cx) throws Exception { throw new java.io.IOException(getNavName() + " is read-only"); }
  public void delete(FilePath path, javax.baja.sys.Context cx) throws Exception { throw new java.io.IOException(getNavName() + " is read-only"); }
  public void move(FilePath from, FilePath to, javax.baja.sys.Context cx) throws Exception { throw new java.io.IOException(getNavName() + " is read-only"); }

  public static final Type TYPE = Sys.loadType(BFileSpace.class);
  public Type getType() { return TYPE; }
}
