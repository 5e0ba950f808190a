// Stand-in for the driver framework's device manager view (javax.baja.driver.ui.device): the
// manager of the devices and device folders of a network (or of one of its device folders).
package javax.baja.driver.ui.device;

import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.BIDeviceFolder;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.folder.BFolderManager;

public class BDeviceManager
  extends BFolderManager
{
  @Override
  protected MgrModel makeModel() { return new DeviceModel(this); }

  @Override
  protected MgrController makeController() { return new DeviceController(this); }

  @Override
  protected MgrState makeState() { return new DeviceState(); }

  /** The network of the network or device folder the manager is on, or null. */
  public BDeviceNetwork getNetwork()
  {
    BObject v = getCurrentValue();
    return v instanceof BIDeviceFolder ? ((BIDeviceFolder)v).getNetwork() : null;
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeviceManager.class);
}
