package com.tridium.obix.driver.alarm.ui;

import com.tridium.obix.driver.alarm.BObixAlarmDeviceExt;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.ui.CommandArtifact;
import javax.baja.workbench.mgr.MgrController;

/**
 * ObixAlarmController runs the obix client discover job
 *           to retrieve the discovery results.
 *
 */
public class ObixAlarmController
  extends MgrController
{

  public ObixAlarmController(BObixAlarmManager mgr)
  {
    super(mgr);
  }

  /**
   * Submits the alarm discovery job on the device extension and
   * registers for the job's component events.
   */
  public final CommandArtifact doDiscover(Context cx)
    throws Exception
  {
    // The base discover runs first, then the job from the current value, which must be an alarm
    // device extension.
    super.doDiscover(cx);
    BObject c = getManager().getCurrentValue();

    // The job is stored on the learn before registering, so the registration below reads this new
    // job.
    getManager().getLearn().setJob( ((BObixAlarmDeviceExt)c).submitAlarmDiscoveryJob());
    getManager().registerForComponentEvents(getManager().getLearn().getJob());

    return null;
  }
}
