/*
 * Defines a mix-in component that holds the video alarm console settings: an enabled flag, the
 * console layout, and what to do on a new alarm, on an acknowledgement and on a selection. Each
 * setting is a frozen property with a typed getter and setter.
 */
package com.tridium.videoDriver.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIMixIn;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BVideoAlarmConsoleOptions is a mixin used to indicate that what options you set up for the
 * video alarm console.
 *
 */
public class BVideoAlarmConsoleOptions extends BComponent
  implements BIMixIn
{

  /**
   * Starts true on a new instance.
   */
  public static final Property enabled = newProperty(0,true,null);
  public boolean getEnabled(){return getBoolean(enabled);}
  public void setEnabled(boolean bool){setBoolean(enabled,bool,null);}

  /**
   * Defaults to alarm_instr, not the enum's DEFAULT of alarm; this setter, like the others here,
   * passes a null context.
   */
  public static final Property layout = newProperty(0,BVideoAlarmConsoleLayoutEnum.alarm_instr,null);
  public BVideoAlarmConsoleLayoutEnum getLayout(){return (BVideoAlarmConsoleLayoutEnum)get(layout);}
  public void setLayout(BVideoAlarmConsoleLayoutEnum alarmLayoutEnum){set(layout,alarmLayoutEnum,null);}

  /**
   * This property and the two action properties below all default to loadVideo.
   */
  public static final Property actionOnNewAlarm = newProperty(0, BVideoAlarmActionEnum.loadVideo,null);
  public BVideoAlarmActionEnum getActionOnNewAlarm(){return (BVideoAlarmActionEnum)get(actionOnNewAlarm);}
  public void setActionOnNewAlarm(BVideoAlarmActionEnum alarmAction){set(actionOnNewAlarm,alarmAction,null);}

  public static final Property actionOnAlarmAck = newProperty(0,BVideoAlarmActionEnum.loadVideo,null);
  public BVideoAlarmActionEnum getActionOnAlarmAck(){return (BVideoAlarmActionEnum)get(actionOnAlarmAck);}
  public void setActionOnAlarmAck(BVideoAlarmActionEnum videoAlarmActionEnum){set(actionOnAlarmAck,videoAlarmActionEnum,null);}

  public static final Property actionOnAlarmSelection = newProperty(0,BVideoAlarmActionEnum.loadVideo,null);
  public BVideoAlarmActionEnum getActionOnAlarmSelection(){return (BVideoAlarmActionEnum)get(actionOnAlarmSelection);}
  public void setActionOnAlarmSelection(BVideoAlarmActionEnum alarmAction){set(actionOnAlarmSelection,alarmAction,null);}



  //region Type
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BVideoAlarmConsoleOptions.class);
  //endregion Type

  //region Misc
  @Override
  public String getDisplayNameInParent(Context cx)
  {
    // Always returns this fixed English name, whatever the context, instead of the slot name in
    // the parent.
    return "Video Alarm Console Options";
  }
  //endregion Misc
}
