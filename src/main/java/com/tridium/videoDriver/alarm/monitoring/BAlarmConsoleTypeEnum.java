package com.tridium.videoDriver.alarm.monitoring;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Enumeration provided for BTV300 Alarm Popup Settings component.
 * It is used to determine if video Alarm Console is used instead of generic one. 
 */
public final class BAlarmConsoleTypeEnum extends BFrozenEnum
{
  /**
   * Use generic Alarm Console.
   */
  public static final int ALARM_CONSOLE = 0;
  
  //--------------------------------------------------------------------------
  
  /**
   * Use video Alarm Console.
   */
  public static final int VIDEO_ALARM_CONSOLE = 1;
  
  //--------------------------------------------------------------------------
  
  public static final BAlarmConsoleTypeEnum alarmConsole = new BAlarmConsoleTypeEnum(ALARM_CONSOLE);
  /**
   * Only these two instances exist because the constructor is private; the ordinals 0 and 1 match
   * the int constants above.
   */
  public static final BAlarmConsoleTypeEnum videoAlarmConsole = new BAlarmConsoleTypeEnum(VIDEO_ALARM_CONSOLE);
  
//////////////////////////////////////////////////////////////////////////////////
// Factories  
//////////////////////////////////////////////////////////////////////////////////
  
  public static BAlarmConsoleTypeEnum make(int ordinal)
  {
    // Every constant shares one range, so alarmConsole only serves as an entry point to look up
    // the ordinal; 0 gives alarmConsole and 1 gives videoAlarmConsole.
    return (BAlarmConsoleTypeEnum)alarmConsole.getRange().get(ordinal, false);
  }
  
  public static BAlarmConsoleTypeEnum make(String tag)
  {
    // The tag is looked up in the same shared range as make(int), so both factories hand back the
    // same singleton instances.
    return (BAlarmConsoleTypeEnum)alarmConsole.getRange().get(tag);
  }

//////////////////////////////////////////////////////////////////////////////////
// Construction
//////////////////////////////////////////////////////////////////////////////////

// @formatter:off
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////

  private BAlarmConsoleTypeEnum(int ordinal) { super(ordinal); }
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BAlarmConsoleTypeEnum.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
// @formatter:on

//////////////////////////////////////////////////////////////////////////////////
// Public Static Fields
//////////////////////////////////////////////////////////////////////////////////

  public static final BAlarmConsoleTypeEnum DEFAULT = alarmConsole;
}
