/*
 * Provides a service that, when started, turns on two mix-ins across the component space it lives
 * in: the video alarm console options and the console recipient monitor. Startup runs the parent's
 * started first, then enables each mix-in type through one shared helper.
 */
package com.tridium.videoDriver.alarm;

import com.tridium.videoDriver.alarm.monitoring.BConsoleRecipientMonitor;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Service that enables the video alarm mix-ins in its component space when started.
 *
 */
public class BVideoAlarmConfigurationService
  extends BAbstractService
{
  //region Type
  @Override
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BVideoAlarmConfigurationService.class);
  
  @Override
  public Type[] getServiceTypes()
  {
    // Only this service's own type is advertised for service lookup.
    return new Type[] { TYPE };
  }
  //endregion Type

  //region SlotOverrides
  ////////////////////////////////////////////////////////////////
  // Lifecycle
  ////////////////////////////////////////////////////////////////

  @Override
  public void started()
    throws Exception
  {
    super.started();
    enableVideoAlarmConsoleOptionsMixIn();
    enableVideoAlarmMonitoringMixIn();
  }
  //endregion Slot Overrides

  //region Misc
  ////////////////////////////////////////////////////////////////
  // Enable Mix-ins
  ////////////////////////////////////////////////////////////////

  private void enableVideoAlarmConsoleOptionsMixIn()
  {
    enable(BVideoAlarmConsoleOptions.TYPE);
  }
  
  private void enableVideoAlarmMonitoringMixIn()
  {
    enable(BConsoleRecipientMonitor.TYPE);
  }
  
  private void enable(Type mixInType)
  {
    // Enabling acts on the whole component space, not just this service, so the service must
    // already be mounted in a space when started runs.
    getComponentSpace().enableMixIn(mixInType);
  }

  @Override
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make("module://videoDriver/icons/alarmExtParmeters.png");
  //endregion Misc
}
