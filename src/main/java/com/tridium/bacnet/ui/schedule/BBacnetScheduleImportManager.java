package com.tridium.bacnet.ui.schedule;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.schedule.BBooleanSchedule;
import javax.baja.schedule.BEnumSchedule;
import javax.baja.schedule.BNumericSchedule;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrEditRow;
import javax.baja.workbench.mgr.MgrLearn;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.BFolderManager;

/**
 * BBacnetScheduleImportManager manages the station schedules that import the schedule and calendar objects of a BACnet device: Discover lists the device's schedules, and Add makes a local schedule of the object's data type.
 */
@NiagaraType
public class BBacnetScheduleImportManager
  extends BFolderManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetScheduleImportManager.class);

  protected MgrLearn makeLearn()
  {
    return new ScheduleLearn(this)
    {
      /** A schedule of the object's data type: binary, multi-state or analog. */
      public MgrTypeInfo[] toTypes(Object discovery)
      {
        String t = disc(discovery).getDataType().toLowerCase();
        if (t.contains("binary") || t.contains("boolean")) return MgrTypeInfo.makeArray(BBooleanSchedule.TYPE);
        if (t.contains("multi") || t.contains("enum")) return MgrTypeInfo.makeArray(BEnumSchedule.TYPE);
        return MgrTypeInfo.makeArray(BNumericSchedule.TYPE);
      }

      public void toRow(Object discovery, MgrEditRow row)
      {
        row.setName(disc(discovery).getObjectName().isEmpty() ? disc(discovery).getObjectId().toString().replace(':', '_') : disc(discovery).getObjectName());
      }
    };
  }

  protected MgrState makeState() { return ScheduleState.getState(); }
}
