/*
 * A Workbench manager for schedule exports that installs its own controller. That controller turns
 * off the New command and turns a double-click on a row into navigation to the exported schedule.
 * The manager builds the controller through makeController, and the inner class reaches back to
 * the enclosing manager for the shell.
 */
package com.tridium.nd.ui;

import javax.baja.driver.schedule.BScheduleExport;
import javax.baja.driver.ui.schedule.BScheduleExportManager;
import javax.baja.driver.ui.schedule.ScheduleExportController;
import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.mgr.BMgrTable;
import javax.baja.workbench.mgr.MgrController;

public class BNiagaraScheduleExportManager extends BScheduleExportManager
{

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraScheduleExportManager.class);


////////////////////////////////////////////////////////////////
// Overrides
////////////////////////////////////////////////////////////////

  protected MgrController makeController() { return new Controller(); }


  /**
   * Custom MgrController.
   */
  private class Controller extends ScheduleExportController
  {
    Controller()
    {
      super(BNiagaraScheduleExportManager.this);
      newCommand.setFlags(0);  // disable the New Cmd
    }

    public void cellDoubleClicked(BMgrTable table, BMouseEvent event, int row, int col)
    {
      // The row may hold no component, so both the export and the shell are checked before any
      // navigation happens.
      BScheduleExport xp = (BScheduleExport)table.getComponentAt(row);
      BWbShell shell = getManager().getWbShell();
      // The target ord appends the export's supervisor id to the nav ord of the component space
      // that holds the export, and the shell then opens that location.
      if (xp != null && shell != null) shell.hyperlink(BOrd.make(xp.getComponentSpace().getNavOrd(), xp.getSupervisorId()));
    }

  }


}
