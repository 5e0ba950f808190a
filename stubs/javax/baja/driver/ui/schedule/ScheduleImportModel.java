// Stand-in for the driver framework's schedule import manager model (javax.baja.driver.ui.schedule):
// the rows are the local schedules; nameCol is their name, idCol the remote schedule each imports.
package javax.baja.driver.ui.schedule;

import javax.baja.driver.schedule.BScheduleDeviceExt;
import javax.baja.driver.schedule.BScheduleImportExt;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.folder.FolderModel;

public class ScheduleImportModel
  extends FolderModel
{
  public ScheduleImportModel(BScheduleImportManager manager)
  {
    super(manager);
  }

  protected MgrColumn[] makeColumns() { return new MgrColumn[] { nameCol, idCol, new MgrColumn.Type() }; }

  public Type[] getIncludeTypes() { return new Type[] { BAbstractSchedule.TYPE, BFolder.TYPE }; }

  public Type getFolderType() { return BFolder.TYPE; }

  public final MgrColumn nameCol = new MgrColumn.Name();

  /** The supervisor id of the schedule's import extension. */
  public final MgrColumn idCol = new MgrColumn(javax.baja.util.Lexicon.make("driver").getText("scheduling.supervisorId"), 0)
  {
    public Object get(Object row)
    {
      BScheduleImportExt ext = row instanceof BAbstractSchedule ? BScheduleDeviceExt.getExt((BAbstractSchedule)row) : null;
      return ext == null ? "" : ext.getSupervisorId();
    }
  };
}
