// Stand-in for the framework's files (javax.baja.file): a directory.
package javax.baja.file;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDirectory
  extends BAbstractFile
  implements BIDirectory
{
  public boolean isDirectory() { return true; }

  /** The files and directories in the directory. */
  public BIFile[] listFiles()
  {
    java.io.File[] fs = getLocalFile() == null ? null : getLocalFile().listFiles();
    if (fs == null) return new BIFile[0];
    BIFile[] r = new BIFile[fs.length];
    for (int i = 0; i < fs.length; ++i) r[i] = BFileSystem.makeFileObject(getFilePath().merge(fs[i].getName()), fs[i], null);
    return r;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectory.class);
}
