/*
 * Holds the Alarm Portal's per-user settings as properties: the console record list, tray and
 * popup switches, popup position, kiosk mode, reconnect interval and default alarm time range.
 * getDefault loads the stored options once and then hands out that cached object.
 */
package com.tridium.alarm.ui.portal;

import com.tridium.bql.util.BDynamicTimeRange;

import javax.baja.gx.BPoint;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.options.BUserOptions;

////////////////////////////////////////////////////////////////
// BAlarmPortalOptions
//
//  Stores the Alarm Portal options as BUserOptions.
////////////////////////////////////////////////////////////////
public class BAlarmPortalOptions extends BUserOptions
{
  public BAlarmPortalOptions()
  {
  }

  // consoleList
  public static final Property consoleList = newProperty(4, BConsoleRecordList.DEFAULT, null);
  public BConsoleRecordList getConsoleList() { return (BConsoleRecordList)get(consoleList); }
  public void setConsoleList(BConsoleRecordList v) { set(consoleList, v, null); }

  // trayIconEnabled
  public static final Property trayIconEnabled = newProperty(0, true, null);
  public boolean getTrayIconEnabled() { return getBoolean(trayIconEnabled); }
  public void setTrayIconEnabled(boolean v) { setBoolean(trayIconEnabled, v, null); }

  // alarmPopupEnabled
  public static final Property alarmPopupEnabled = newProperty(0, true, null);
  public boolean getAlarmPopupEnabled() { return getBoolean(alarmPopupEnabled); }
  public void setAlarmPopupEnabled(boolean v) { setBoolean(alarmPopupEnabled, v, null); }

  // alarmPopupAlwaysOnTop
  public static final Property alarmPopupAlwaysOnTop = newProperty(0, true, null);
  public boolean getAlarmPopupAlwaysOnTop() { return getBoolean(alarmPopupAlwaysOnTop); }
  public void setAlarmPopupAlwaysOnTop(boolean v) { setBoolean(alarmPopupAlwaysOnTop, v, null); }

  // alarmPopupUncloseable
  public static final Property alarmPopupUncloseable = newProperty(0, true, null);
  public boolean getAlarmPopupUncloseable() { return getBoolean(alarmPopupUncloseable); }
  public void setAlarmPopupUncloseable(boolean v) { setBoolean(alarmPopupUncloseable, v, null); }

  // popupPosition
  public static final Property popupPosition = newProperty(4, BPoint.make(0.0, 0.0), null);
  public BPoint getPopupPosition() { return (BPoint)get(popupPosition); }
  public void setPopupPosition(BPoint v) { set(popupPosition, v, null); }

  // kioskMode
  public static final Property kioskMode = newProperty(0, false, null);
  public boolean getKioskMode() { return getBoolean(kioskMode); }
  public void setKioskMode(boolean v) { setBoolean(kioskMode, v, null); }

  // reconnectInterval
  public static final Property reconnectInterval = newProperty(0, BRelTime.make(120000), null);
  public BRelTime getReconnectInterval() { return (BRelTime)get(reconnectInterval); }
  public void setReconnectInterval(BRelTime v) { set(reconnectInterval, v, null); }

  // defaultTimeRange
  public static final Property defaultTimeRange = newProperty(0, BDynamicTimeRange.TODAY, null);
  public BDynamicTimeRange getDefaultTimeRange() { return (BDynamicTimeRange) get(defaultTimeRange); }
  public void setDefaultTimeRange(BDynamicTimeRange v) { set(defaultTimeRange, v, null); }

////////////////////////////////////////////////////////////////
// Reflection
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmPortalOptions.class);

  public static BAlarmPortalOptions getDefault()
  {
    // The first call loads the stored options through BUserOptions.load; later calls return the
    // same cached object.
    if (options == null)
    {
      options = (BAlarmPortalOptions) BUserOptions.load(TYPE);
    }
    
    return options;
  }
  
  /**
   * Cache for getDefault, null until the first load.
   */
  private static BAlarmPortalOptions options = null;
}
