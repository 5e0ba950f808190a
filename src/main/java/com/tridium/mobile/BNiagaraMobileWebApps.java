package com.tridium.mobile;

import com.tridium.mobile.alarm.BMobileAlarmConsoleApp;
import com.tridium.mobile.history.BMobileHistoryApp;
import com.tridium.mobile.propsheet.BMobilePropertySheetApp;
import com.tridium.mobile.schedule.BMobileScheduleApp;

import javax.baja.app.BAppFolder;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Folder holding the four built-in mobile apps as frozen properties: property sheet, alarm
 * console, history and schedule.
 */
public final class BNiagaraMobileWebApps 
  extends BAppFolder

{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "propSheetApp"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code propSheetApp} property.
   * @see #getPropSheetApp
   * @see #setPropSheetApp
   */
  public static final Property propSheetApp = newProperty(0, new BMobilePropertySheetApp(), null);
  
  /**
   * Get the {@code propSheetApp} property.
   * @see #propSheetApp
   */
  public BMobilePropertySheetApp getPropSheetApp() { return (BMobilePropertySheetApp)get(propSheetApp); }
  
  /**
   * Set the {@code propSheetApp} property.
   * @see #propSheetApp
   */
  public void setPropSheetApp(BMobilePropertySheetApp v) { set(propSheetApp, v, null); }

////////////////////////////////////////////////////////////////
// Property "alarmApp"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code alarmApp} property.
   * @see #getAlarmApp
   * @see #setAlarmApp
   */
  public static final Property alarmApp = newProperty(0, new BMobileAlarmConsoleApp(), null);
  
  /**
   * Get the {@code alarmApp} property.
   * @see #alarmApp
   */
  public BMobileAlarmConsoleApp getAlarmApp() { return (BMobileAlarmConsoleApp)get(alarmApp); }
  
  /**
   * Set the {@code alarmApp} property.
   * @see #alarmApp
   */
  public void setAlarmApp(BMobileAlarmConsoleApp v) { set(alarmApp, v, null); }

////////////////////////////////////////////////////////////////
// Property "historyApp"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code historyApp} property.
   * @see #getHistoryApp
   * @see #setHistoryApp
   */
  public static final Property historyApp = newProperty(0, new BMobileHistoryApp(), null);
  
  /**
   * Get the {@code historyApp} property.
   * @see #historyApp
   */
  public BMobileHistoryApp getHistoryApp() { return (BMobileHistoryApp)get(historyApp); }
  
  /**
   * Set the {@code historyApp} property.
   * @see #historyApp
   */
  public void setHistoryApp(BMobileHistoryApp v) { set(historyApp, v, null); }

////////////////////////////////////////////////////////////////
// Property "scheduleApp"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code scheduleApp} property.
   * @see #getScheduleApp
   * @see #setScheduleApp
   */
  public static final Property scheduleApp = newProperty(0, new BMobileScheduleApp(), null);
  
  /**
   * Get the {@code scheduleApp} property.
   * @see #scheduleApp
   */
  public BMobileScheduleApp getScheduleApp() { return (BMobileScheduleApp)get(scheduleApp); }
  
  /**
   * Set the {@code scheduleApp} property.
   * @see #scheduleApp
   */
  public void setScheduleApp(BMobileScheduleApp v) { set(scheduleApp, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNiagaraMobileWebApps.class);
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  public BIcon getIcon() { return icon; }
  
  @Override
  public String getAppDisplayName(Context cx)
  {
    // Display name comes from the "niagaraMobileApps" lexicon key of this module.
    return Lexicon.make(TYPE.getModule(), cx).get("niagaraMobileApps");
  }
  
  @Override
  public BIcon getAppDisplayIcon() { return appIcon; }

  /**
   * Icon of the folder component; the app display icon below is a separate image.
   */
  private static final BIcon icon = BIcon.make("module://mobile/rc/niagara.png");
  private static final BIcon appIcon = BIcon.make("module://mobile/rc/niagaraApps.png");
}
