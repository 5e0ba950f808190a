// Stand-in for the driver framework's device manager controller (javax.baja.driver.ui.device): the
// folder manager's commands (New, Edit, Discover, Add, Match, New Folder, All Descendants).
package javax.baja.driver.ui.device;

import javax.baja.workbench.mgr.folder.FolderController;

public class DeviceController
  extends FolderController
{
  public DeviceController(BDeviceManager manager)
  {
    super(manager);
  }
}
