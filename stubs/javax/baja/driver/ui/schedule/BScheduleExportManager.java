// Stand-in for the driver framework's schedule export manager view (javax.baja.driver.ui.schedule):
// the manager of the schedule exports (and folders) of a device's schedule extension.
package javax.baja.driver.ui.schedule;

import javax.baja.driver.schedule.BScheduleExport;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrController;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderModel;

public class BScheduleExportManager
  extends BFolderManager
{
  @Override
  protected MgrModel makeModel()
  {
    return new FolderModel(this)
    {
      protected MgrColumn[] makeColumns()
      {
        return new MgrColumn[] { new MgrColumn.Name(), new MgrColumn.Prop(BScheduleExport.supervisorId, MgrColumn.EDITABLE),
          new MgrColumn.Prop(BScheduleExport.enabled, MgrColumn.EDITABLE), new MgrColumn.Prop(BScheduleExport.state) };
      }
      public Type[] getIncludeTypes() { return new Type[] { BScheduleExport.TYPE, BFolder.TYPE }; }
      public Type getFolderType() { return BFolder.TYPE; }
    };
  }

  @Override
  protected MgrController makeController() { return new ScheduleExportController(this); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleExportManager.class);
}
