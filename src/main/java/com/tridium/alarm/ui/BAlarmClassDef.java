package com.tridium.alarm.ui;

import com.tridium.ui.UiEnv;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 *  Slots for configuring how to display the alarm class
 */
public class BAlarmClassDef
  extends BComponent
{

/*- AlarmClass Definitions Schema -*/
/*
class BAlarmClassDef
{
  properties
  {
    defName: String { facets { defaultValue=""; } }
    "Alarm Class Definitions for the ui"
    alarmIcon: BOrd { facets { defaultValue=BOrd.NULL; } }
    "Icon to be displayed on the alarm console for this class of alarm"
    alarmUrl: BOrd{ facets { defaultValue=BOrd.NULL; } }
    "Associated url to be invoked on an alarm"
    alarmSound: BOrd { facets { defaultValue=BOrd.NULL; } }
    "Sound to play when an alarm arrives"
  }
}
*/

  /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
  /*@ $com.tridium.alarm.ui.BAlarmClassDef(1689281103)1.0$ @*/

  //region Property "defName"

  /**
   * Slot for the {@code defName} property.
   * @see #getDefName
   * @see #setDefName
   */
  public static final Property defName = newProperty(0, "", null);

  /**
   * Get the {@code defName} property.
   * @see #defName
   */
  public String getDefName() { return getString(defName); }

  /**
   * Set the {@code defName} property.
   * @see #defName
   */
  public void setDefName(String v) { setString(defName, v, null); }

  //endregion Property "defName"

  //region Property "alarmIcon"

  /**
   * Slot for the {@code alarmIcon} property.
   * Icon to be displayed on the alarm console for this class of alarm
   * @see #getAlarmIcon
   * @see #setAlarmIcon
   */
  public static final Property alarmIcon = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code alarmIcon} property.
   * Icon to be displayed on the alarm console for this class of alarm
   * @see #alarmIcon
   */
  public BOrd getAlarmIcon() { return (BOrd)get(alarmIcon); }

  /**
   * Set the {@code alarmIcon} property.
   * Icon to be displayed on the alarm console for this class of alarm
   * @see #alarmIcon
   */
  public void setAlarmIcon(BOrd v) { set(alarmIcon, v, null); }

  //endregion Property "alarmIcon"

  //region Property "alarmUrl"

  /**
   * Slot for the {@code alarmUrl} property.
   * Associated url to be invoked on an alarm
   * @see #getAlarmUrl
   * @see #setAlarmUrl
   */
  public static final Property alarmUrl = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code alarmUrl} property.
   * Associated url to be invoked on an alarm
   * @see #alarmUrl
   */
  public BOrd getAlarmUrl() { return (BOrd)get(alarmUrl); }

  /**
   * Set the {@code alarmUrl} property.
   * Associated url to be invoked on an alarm
   * @see #alarmUrl
   */
  public void setAlarmUrl(BOrd v) { set(alarmUrl, v, null); }

  //endregion Property "alarmUrl"

  //region Property "alarmSound"

  /**
   * Slot for the {@code alarmSound} property.
   * Sound to play when an alarm arrives
   * @see #getAlarmSound
   * @see #setAlarmSound
   */
  public static final Property alarmSound = newProperty(0, BOrd.NULL, null);

  /**
   * Get the {@code alarmSound} property.
   * Sound to play when an alarm arrives
   * @see #alarmSound
   */
  public BOrd getAlarmSound() { return (BOrd)get(alarmSound); }

  /**
   * Set the {@code alarmSound} property.
   * Sound to play when an alarm arrives
   * @see #alarmSound
   */
  public void setAlarmSound(BOrd v) { set(alarmSound, v, null); }

  //endregion Property "alarmSound"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAlarmClassDef.class);

  //endregion Type

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
////////////////////////////////////////////////////////////////
//  Component
////////////////////////////////////////////////////////////////


  public BAlarmClassDef()
  {
    // On micro edition the alarm sound slot gets flag bit 4 added to its existing flags. This runs
    // per instance, including for DEFAULT.
    if (UiEnv.get().isMicroEdition())
    {
      int flags = getFlags(alarmSound);
      setFlags(alarmSound, flags | 4);
      // the alarm sound property gets an extra slot flag on micro edition
    }
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////
  
  public static BAlarmClassDef DEFAULT = new BAlarmClassDef();

}
