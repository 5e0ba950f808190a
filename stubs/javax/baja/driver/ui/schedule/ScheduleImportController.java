// Stand-in for the driver framework's schedule import manager controller (javax.baja.driver.ui.schedule).
package javax.baja.driver.ui.schedule;

import javax.baja.workbench.mgr.folder.FolderController;

public class ScheduleImportController
  extends FolderController
{
  public ScheduleImportController(BScheduleImportManager manager)
  {
    super(manager);
  }
}
