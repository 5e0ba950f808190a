// Stand-in for the framework's files (javax.baja.file): a file kept in a host file, or read-only in a
// classpath resource (a module's file).
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAbstractFile
  extends BComponent
  implements BIFile
{
  public BAbstractFile() {}

  /** A file whose bytes are kept in the store (of a file space other than the host's). */
  public BAbstractFile(BIFileStore store) { setStore(store); }

  /** Keep the file in the store from now on. */
  public void setStore(BIFileStore store)
  {
    if (store instanceof BLocalFileStore) { init(store.getFilePath(), ((BLocalFileStore)store).getLocalFile(), null); return; }
    this.store = store;
    this.path = store == null ? null : store.getFilePath();
    this.file = null;
    this.resource = null;
  }

  /** The file at the path, kept in the host file (or, when resource is set, that classpath resource). */
  void init(FilePath path, File file, String resource)
  {
    this.path = path;
    this.file = file;
    this.resource = resource;
  }

  public String getFileName()
  {
    if (store != null) return store.getFileName();
    return path == null ? "" : path.getName();
  }

  public FilePath getFilePath() { return path; }
  public File getLocalFile() { return file; }
  /** The store that keeps the file. */
  public BIFileStore getStore() { return store != null ? store : new BLocalFileStore(file); }
  public boolean isDirectory() { return false; }
  /** The CRC-32 of the file's bytes. */
  public long getCrc() throws IOException { if (store != null) return store.getCrc(); try (InputStream in = getInputStream()) { return BajaFileUtil.getCrc(in); } }
  public boolean isReadonly() { return store != null ? store.isReadonly() : file == null || !file.canWrite(); }
  /** A file is named and found in the nav tree by its file name and path. */
  public String getNavName() { return getFileName(); }
  public javax.baja.naming.BOrd getNavOrd() { return getAbsoluteOrd(); }
  /** A file is found from anywhere by its file path. */
  public javax.baja.naming.BOrd getAbsoluteOrd() { return javax.baja.naming.BOrd.make(String.valueOf(path)); }
  /** A file's ord in its session is its file path (not a slot path). */
  public javax.baja.naming.BOrd getOrdInSession() { return getAbsoluteOrd(); }
  public long getSize() { if (store != null) return store.getSize(); return file == null || !file.isFile() ? -1 : file.length(); }
  public javax.baja.sys.BAbsTime getLastModified() { if (store != null) return store.getLastModified(); return file == null ? javax.baja.sys.BAbsTime.NULL : javax.baja.sys.BAbsTime.make(file.lastModified()); }

  public void delete() throws IOException
  {
    if (file == null || !file.delete()) throw new IOException("cannot delete " + path);
  }

  public javax.baja.nav.BINavNode getNavParent()
  {
    if (store != null) return store.getFileSpace();
    FilePath p = path.getParent();
    return p == null || file == null || file.getParentFile() == null ? null : (javax.baja.nav.BINavNode)BFileSystem.makeFileObject(p, file.getParentFile(), null);
  }

  public InputStream getInputStream() throws IOException
  {
    if (store != null) return store.getInputStream();
    if (resource != null)
    {
      InputStream in = BAbstractFile.class.getClassLoader().getResourceAsStream(resource);
      if (in == null) throw new IOException("no resource " + resource);
      return in;
    }
    return new FileInputStream(file);
  }

  public OutputStream getOutputStream() throws IOException
  {
    if (store != null) return store.getOutputStream();
    if (file == null) throw new IOException(path + " is read-only");
    return new FileOutputStream(file);
  }

  public String toString(javax.baja.sys.Context cx) { return String.valueOf(path); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractFile.class);

  private FilePath path;
  private File file;
  private String resource;
  private BIFileStore store;
}
