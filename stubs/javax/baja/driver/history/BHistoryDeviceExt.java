// Stand-in for the driver framework's history extension (javax.baja.driver.history): the part of a
// device that holds its history import and export descriptors.
package javax.baja.driver.history;

import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistoryDeviceExt extends BDescriptorDeviceExt implements BIArchiveFolder
{
  /** The type of the folders made in the extension. */
  public Type getArchiveFolderType() { return BArchiveFolder.TYPE; }

  /** The extension is its own archive folder's extension. */
  public BHistoryDeviceExt getDeviceExt() { return this; }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryDeviceExt.class);

  /** The type of the export descriptors this extension holds. */
  public Type getExportDescriptorType() { return null; }

  /** The type of the import descriptors this extension holds. */
  public Type getImportDescriptorType() { return null; }

  /** True when histories may be exported into a generic archive folder. */
  public boolean supportsGenericArchiveFolder() { return false; }
}
