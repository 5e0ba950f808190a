// Stand-in for the driver framework's histories (javax.baja.driver.history.BArchiveFolder): a folder of
// archive descriptors (history imports or exports) in a device's history extension.
package javax.baja.driver.history;

import javax.baja.sys.BComplex;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

public class BArchiveFolder
  extends BFolder
  implements BIArchiveFolder
{
  public Type getArchiveFolderType() { return TYPE; }

  /** The history extension the folder is in, or null. */
  public BHistoryDeviceExt getDeviceExt()
  {
    for (BComplex p = getParent(); p != null; p = p.getParent()) if (p instanceof BHistoryDeviceExt) return (BHistoryDeviceExt)p;
    return null;
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BArchiveFolder.class);
}
