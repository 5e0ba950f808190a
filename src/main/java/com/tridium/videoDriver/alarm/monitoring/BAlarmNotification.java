package com.tridium.videoDriver.alarm.monitoring;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Notification generated for all alarms for use in BTV300 Alarm Popup Settings component.
 */
public class BAlarmNotification extends BMonitorNotification
{

// @formatter:off
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////////////
  // Type
  //////////////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  
  /**
   * BMonitor.raiseNotification() creates this class through its Type with getInstance(), so the
   * class needs a Type registered here.
   */
  public static final Type TYPE = Sys.loadType(BAlarmNotification.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
// @formatter:on

//////////////////////////////////////////////////////////////////////////////////
// BMonitorNotification Methods  
//////////////////////////////////////////////////////////////////////////////////
  protected Type getMonitorType()
  {
    // This pairs with BConsoleRecipientMonitor.getNotificationType(), which returns this class's
    // TYPE, so this notification and that monitor each name the other.
    return BConsoleRecipientMonitor.TYPE;
  }

}
