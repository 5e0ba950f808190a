// Stand-in for the driver framework's device manager state (javax.baja.driver.ui.device): the
// folder manager's state kept while the user views other ords.
package javax.baja.driver.ui.device;

import javax.baja.workbench.mgr.folder.FolderState;

public class DeviceState
  extends FolderState
{
}
