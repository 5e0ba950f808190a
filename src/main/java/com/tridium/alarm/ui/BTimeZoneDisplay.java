package com.tridium.alarm.ui;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BTimeZoneDisplay enumeration is used to determine how times included in
 * Alarm Records should be displayed. The two modes are:
 * <ul>
 * <li>console</li>
 * <li>source</li>
 * </ul>
 */ 
public final class BTimeZoneDisplay
  extends BFrozenEnum
{         
 /**
  * Display time in Console timezone
  */
  public static final int CONSOLE = 0;
  
 /**
  * Display time in Source timezone
  */
  public static final int SOURCE  = 1;
  
  
  public static final BTimeZoneDisplay console = new BTimeZoneDisplay(CONSOLE);
  public static final BTimeZoneDisplay source  = new BTimeZoneDisplay(SOURCE);
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTimeZoneDisplay.class);
  
  /**
   * Passing false means an unknown ordinal is not an error here; what comes back for it is up to
   * the range lookup.
   */
  public static BTimeZoneDisplay make(int ordinal)
  {                   
    return (BTimeZoneDisplay)console.getRange().get(ordinal, false);
  }                   
  
  /**
   * Looks the tag up in the same range, so tags match the constant names "console" and "source".
   */
  public static BTimeZoneDisplay make(String tag)
  {
    return (BTimeZoneDisplay)console.getRange().get(tag);
  }

  private BTimeZoneDisplay(int ordinal) { super(ordinal); }
  
  /**
   * Console time zone is the default when no display mode is chosen.
   */
  public static final BTimeZoneDisplay DEFAULT = console;
}
