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

  /** The file at the path, kept in the host file (or, when resource is set, that classpath resource). */
  void init(FilePath path, File file, String resource)
  {
    this.path = path;
    this.file = file;
    this.resource = resource;
  }

  public String getFileName()
  {
    String body = path == null ? "" : path.getBody();
    return body.substring(body.lastIndexOf('/') + 1);
  }

  public FilePath getFilePath() { return path; }
  public File getLocalFile() { return file; }
  /** The store that keeps the file. */
  public BLocalFileStore getStore() { return new BLocalFileStore(file); }
  public boolean isDirectory() { return false; }
  /** A file is named and found in the nav tree by its file name and path. */
  public String getNavName() { return getFileName(); }
  public javax.baja.naming.BOrd getNavOrd() { return javax.baja.naming.BOrd.make(String.valueOf(path)); }
  /** A file is found from anywhere by its file path. */
  public javax.baja.naming.BOrd getAbsoluteOrd() { return getNavOrd(); }
  public long getSize() { return file == null || !file.isFile() ? -1 : file.length(); }
  public javax.baja.sys.BAbsTime getLastModified() { return file == null ? javax.baja.sys.BAbsTime.NULL : javax.baja.sys.BAbsTime.make(file.lastModified()); }

  public void delete() throws IOException
  {
    if (file == null || !file.delete()) throw new IOException("cannot delete " + path);
  }

  public javax.baja.nav.BINavNode getNavParent()
  {
    FilePath p = path.getParent();
    return p == null || file == null || file.getParentFile() == null ? null : (javax.baja.nav.BINavNode)BFileSystem.makeFileObject(p, file.getParentFile(), null);
  }

  public InputStream getInputStream() throws IOException
  {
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
    if (file == null) throw new IOException(path + " is read-only");
    return new FileOutputStream(file);
  }

  public String toString(javax.baja.sys.Context cx) { return String.valueOf(path); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractFile.class);

  private FilePath path;
  private File file;
  private String resource;
}
