// Stand-in for the framework's files (javax.baja.file): a directory.
package javax.baja.file;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BDirectory
  extends BAbstractFile
  implements BIDirectory
{
  public BDirectory() {}

  /** A directory kept in the store (of a file space other than the host's). */
  public BDirectory(BIFileStore store) { super(store); }

  /** A directory kept in the store, shown under the display name. */
  public BDirectory(BIFileStore store, javax.baja.util.LexiconText displayName)
  {
    super(store);
    this.displayName = displayName;
  }

  public boolean isDirectory() { return true; }

  public String getNavDisplayName(javax.baja.sys.Context cx) { return displayName != null ? displayName.getText(cx) : getNavName(); }

  public void setIcon(javax.baja.sys.BIcon icon) { this.icon = icon; }
  public javax.baja.sys.BIcon getIcon() { return icon != null ? icon : javax.baja.sys.BIcon.std("folder.png"); }
  public javax.baja.sys.BIcon getNavIcon() { return getIcon(); }

  public javax.baja.nav.BINavNode[] getNavChildren() { return listFiles(); }

  /** The files and directories in the directory. */
  public BIFile[] listFiles()
  {
    BIFileStore store = getStore();
    if (!(store instanceof BLocalFileStore) && store.getFileSpace() != null) return store.getFileSpace().getChildren(this);
    java.io.File[] fs = getLocalFile() == null ? null : getLocalFile().listFiles();
    if (fs == null) return new BIFile[0];
    BIFile[] r = new BIFile[fs.length];
    for (int i = 0; i < fs.length; ++i) r[i] = BFileSystem.makeFileObject(getFilePath().merge(fs[i].getName()), fs[i], null);
    return r;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectory.class);

  private javax.baja.util.LexiconText displayName;
  private javax.baja.sys.BIcon icon;
}
