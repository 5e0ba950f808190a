/*
 * Runs a Workbench manager over a folder of schedule exports, showing each export's name,
 * supervisor ord and data type, the last two editable, alongside BFolder subfolders; New makes
 * schedule exports.
 */
package com.tridium.bacnet.ui.schedule;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;
import javax.baja.workbench.mgr.MgrColumn;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrState;
import javax.baja.workbench.mgr.MgrTypeInfo;
import javax.baja.workbench.mgr.folder.BFolderManager;
import javax.baja.workbench.mgr.folder.FolderModel;

import com.tridium.bacnet.schedule.BBacnetScheduleExport;

/**
 * BBacnetScheduleExportManager manages the station schedules served as
 * BACnet schedule objects: the schedule exports of an export folder, each
 * naming the station schedule (its supervisor) and the value's data type.
 */
@NiagaraType
public class BBacnetScheduleExportManager
  extends BFolderManager
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetScheduleExportManager.class);

  protected MgrModel makeModel()
  {
    return new FolderModel(this)
    {
      protected MgrColumn[] makeColumns()
      {
        return new MgrColumn[]
        {
          new MgrColumn.Name(),
          new MgrColumn.Prop(BBacnetScheduleExport.supervisorOrd, MgrColumn.EDITABLE),
          new MgrColumn.Prop(BBacnetScheduleExport.dataType, MgrColumn.EDITABLE),
        };
      }
      // Only exports and folders of the edited folder become rows; anything else there is left out
      // of the table.
      public Type[] getIncludeTypes() { return new Type[] { BBacnetScheduleExport.TYPE, BFolder.TYPE }; }
      public MgrTypeInfo[] getNewTypes() { return MgrTypeInfo.makeArray(BBacnetScheduleExport.TYPE); }
      public Type getFolderType() { return BFolder.TYPE; }
    };
  }

  /**
   * Takes its state from ScheduleState.getState(), the same call the schedule import manager
   * makes.
   */
  protected MgrState makeState() { return ScheduleState.getState(); }
}
