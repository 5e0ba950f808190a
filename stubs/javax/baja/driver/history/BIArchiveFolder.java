// Stand-in for the driver framework's histories (javax.baja.driver.history.BIArchiveFolder): a
// container of archive descriptors (a device's history extension or a folder in it), with the type of
// the folders made in it.
package javax.baja.driver.history;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIArchiveFolder extends BInterface
{
  /** The type of the folders made in this one. */
  Type getArchiveFolderType();

  /** The history extension the folder is in. */
  BHistoryDeviceExt getDeviceExt();

  Type TYPE = Sys.loadType(BIArchiveFolder.class);
}
