// Stand-in for the driver framework's schedule export manager controller (javax.baja.driver.ui.schedule).
package javax.baja.driver.ui.schedule;

import javax.baja.workbench.mgr.folder.FolderController;

public class ScheduleExportController
  extends FolderController
{
  public ScheduleExportController(BScheduleExportManager manager)
  {
    super(manager);
  }
}
