// Stand-in for the driver framework's device extensions column (javax.baja.driver.ui.device): shows
// the device extensions (points, alarms, histories...) of each device row.
package javax.baja.driver.ui.device;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.naming.SlotPath;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.sys.BValue;

public class DeviceExtsColumn
  extends MgrColumn
{
  /** The prototype is a device of the manager's type (may be null). */
  public DeviceExtsColumn(BDevice prototype)
  {
    this(prototype, 0);
  }

  /** With shown false the column starts unseen. */
  public DeviceExtsColumn(BDevice prototype, boolean shown)
  {
    this(prototype, shown ? 0 : UNSEEN);
  }

  public DeviceExtsColumn(BDevice prototype, int flags)
  {
    super("Exts", flags & ~EDITABLE);
    this.prototype = prototype;
  }

  public BDevice getPrototype() { return prototype; }

  public Object get(Object row)
  {
    if (!(row instanceof BDevice)) return "";
    StringBuilder s = new StringBuilder();
    for (BDeviceExt ext : ((BDevice)row).getDeviceExts())
    {
      if (s.length() > 0) s.append(", ");
      s.append(SlotPath.unescape(ext.getName()));
    }
    return s.toString();
  }

  public BValue load(MgrEditRow row) { return null; }

  final BDevice prototype;
}
