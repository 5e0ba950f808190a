// Stand-in for the driver framework's schedule import manager view (javax.baja.driver.ui.schedule):
// the manager of the local schedules (and folders) of a device's schedule extension, each a copy
// of a remote schedule through its import extension.
package javax.baja.driver.ui.schedule;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;

public class BScheduleImportManager
  extends BFolderManager
{
  @Override
  protected MgrModel makeModel() { return new ScheduleImportModel(this); }

  @Override
  protected MgrController makeController() { return new ScheduleImportController(this); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleImportManager.class);
}
