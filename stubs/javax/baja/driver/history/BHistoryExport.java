// Stand-in for the driver framework's history descriptors (javax.baja.driver.history): the export of
// a local history to a device.
package javax.baja.driver.history;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BHistoryExport
  extends BArchiveDescriptor
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryExport.class);
}
