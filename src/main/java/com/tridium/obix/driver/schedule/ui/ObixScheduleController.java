/*
 * Starts schedule discovery for the manager by taking the BObixScheduleDeviceExt the manager is
 * viewing and handing the job it submits to the learn pane.
 */
package com.tridium.obix.driver.schedule.ui;

import com.tridium.obix.driver.schedule.BObixScheduleDeviceExt;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrController;

public class ObixScheduleController extends MgrController
{
  public ObixScheduleController(BObixScheduleManager mgr) { super(mgr); }
  
//////////////////////////////////////////////////////////////////////////
// Discovery
//////////////////////////////////////////////////////////////////////////  
  
  public CommandArtifact doDiscover(Context c) throws Exception
  {
    super.doDiscover(c);
    BObject current = getManager().getCurrentValue();
    // The cast throws ClassCastException if the manager is showing any other kind of component.
    BObixScheduleDeviceExt ext = (BObixScheduleDeviceExt) current;
    getManager().getLearn().setJob(ext.submitScheduleDiscoveryJob());
    // Registering for the job's component events lets the manager follow the job while it runs.
    getManager().registerForComponentEvents(getManager().getLearn().getJob());

    // No undoable artifact is returned.
    return null;
  }  
}
