// Stand-in for the driver framework's schedules (javax.baja.driver.schedule): the schedules part of
// a device. It holds schedule exports (local schedules sent to the device) and local schedules with
// an import extension (copies of the device's schedules), and answers the device's requests:
// processExport (the device sends one of its schedules), processImport (the device asks for a local
// schedule newer than the copy it has) and processLearn (the local schedules it may import).
package javax.baja.driver.schedule;

import com.tridium.data.BDataTable;

import javax.baja.collection.BITable;
import javax.baja.driver.util.BDescriptorDeviceExt;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BAbstractSchedule;
import javax.baja.schedule.BControlSchedule;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public abstract class BScheduleDeviceExt
  extends BDescriptorDeviceExt
{
  /** A new export of the local schedule of the ord. */
  public abstract BScheduleExport makeExport(String supervisorId);

  /** A new import extension (to put under a local schedule). */
  public abstract BScheduleImportExt makeImportExt();

  /** The version of a schedule: when its events were last saved; NULL when unknown. */
  public static BAbsTime getVersionOf(BAbstractSchedule schedule)
  {
    return schedule instanceof BControlSchedule ? ((BControlSchedule)schedule).getLastModified() : BAbsTime.NULL;
  }

  /** The import extension below this one for the device's schedule; null when there is none. */
  public BScheduleImportExt getExt(String supervisorId)
  {
    return find(this, supervisorId);
  }

  /** The import extension of the local schedule; null when it has none. */
  public static BScheduleImportExt getExt(BAbstractSchedule schedule)
  {
    BScheduleImportExt[] exts = schedule.getChildren(BScheduleImportExt.class);
    return exts.length == 0 ? null : exts[0];
  }

  private static BScheduleImportExt find(BComponent c, String supervisorId)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (kid instanceof BScheduleImportExt && ((BScheduleImportExt)kid).getSupervisorId().equals(supervisorId))
        return (BScheduleImportExt)kid;
      BScheduleImportExt hit = find(kid, supervisorId);
      if (hit != null) return hit;
    }
    return null;
  }

  /** The device sends its schedule: copy it into the local one that imports it; its new version. */
  public BAbsTime processExport(String supervisorId, BAbstractSchedule supervisor)
  {
    BScheduleImportExt ext = getExt(supervisorId);
    if (ext == null) throw new IllegalStateException("No import of " + supervisorId);
    ext.importSupervisor(supervisor);
    return getVersionOf(ext.getSubordinate());
  }

  /** The device asks for the local schedule of the ord: a copy when it is newer than its version, else null. */
  public BAbstractSchedule processImport(String id, BAbsTime subordinateVersion)
  {
    BAbstractSchedule s = (BAbstractSchedule)BOrd.make(id).get(Sys.getStation());
    BAbsTime v = getVersionOf(s);
    if (!subordinateVersion.isNull() && !v.isNull() && !v.isAfter(subordinateVersion)) return null;
    return (BAbstractSchedule)s.newCopy();
  }

  /** The local schedules the device may import (not the schedules inside them, such as a week's days): path, ord and type of each. */
  public BITable<?> processLearn()
  {
    BDataTable table = new BDataTable();
    for (String column : new String[] { "path", "ord", "type" }) table.addColumn(column, BString.TYPE, 0, BFacets.NULL);
    table.startRows();
    collect(Sys.getStation(), table);
    table.endRows();
    return table;
  }

  private static void collect(BComponent c, BDataTable table)
  {
    for (BComponent kid : c.getChildComponents())
    {
      if (!(kid instanceof BAbstractSchedule)) { collect(kid, table); continue; }
      table.startRow();
      table.set(kid.getSlotPath().toString(), BFacets.NULL);
      table.set(kid.getAbsoluteOrd().toString(), BFacets.NULL);
      table.set(kid.getType().getTypeSpec().toString(), BFacets.NULL);
      table.endRow();
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BScheduleDeviceExt.class);
}
