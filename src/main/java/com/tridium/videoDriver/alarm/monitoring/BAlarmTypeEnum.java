package com.tridium.videoDriver.alarm.monitoring;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration provided for BTV300 Alarm Popup Settings component. 
 * It is used to determine type of alarm to monitor.
 */
public final class BAlarmTypeEnum extends BFrozenEnum
{
  /**
   * Monitor all alarms.
   */
  public static final int ALL_ALARMS = 0;

  //--------------------------------------------------------------------------

  /**
   * Monitor only Video alarms.
   */
  public static final int VIDEO_ALARMS = 1;

  //--------------------------------------------------------------------------

  public static final BAlarmTypeEnum allAlarms = new BAlarmTypeEnum(ALL_ALARMS);
  /**
   * The constructor is private, so allAlarms and videoAlarms are the only instances; allAlarms is
   * both DEFAULT and the monitor's initial alarmTypeToMonitor.
   */
  public static final BAlarmTypeEnum videoAlarms = new BAlarmTypeEnum(VIDEO_ALARMS);

//////////////////////////////////////////////////////////////////////////////////
// Factories  
//////////////////////////////////////////////////////////////////////////////////
  
  public static BAlarmTypeEnum make(int ordinal)
  {
    // allAlarms is only an entry point into the shared range; 0 maps to allAlarms and 1 to
    // videoAlarms.
    return (BAlarmTypeEnum)allAlarms.getRange().get(ordinal, false);
  }
  
  public static BAlarmTypeEnum make(String tag)
  {
    // The tag lookup uses the same range as make(int), so it returns the same two singleton
    // instances.
    return (BAlarmTypeEnum)allAlarms.getRange().get(tag);
  }

//////////////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////////////

// @formatter:off
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////

  private BAlarmTypeEnum(int ordinal) { super(ordinal); }
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BAlarmTypeEnum.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
// @formatter:on

//////////////////////////////////////////////////////////////////////////////////
// Public Static Fields
//////////////////////////////////////////////////////////////////////////////////

  public static final BAlarmTypeEnum DEFAULT = allAlarms;
}
