/*
 * Registers a BajaScript type extension as an agent on alarm:AlarmPriorities, so that type gets
 * the AlarmPriorities script from the alarm JavaScript build. Like its siblings in this package it
 * also implements BIOffline and keeps one instance.
 */
package com.tridium.alarm.ux.baja;

import com.tridium.alarm.ux.BAlarmJsBuild;

import javax.baja.bajascript.BBajaScriptTypeExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIOffline;
import javax.baja.web.js.JsInfo;

@NiagaraType(agent = @AgentOn(types = {"alarm:AlarmPriorities"}))
@NiagaraSingleton
public final class BAlarmPrioritiesTypeExt
    extends BBajaScriptTypeExt
    implements BIOffline
{
  public static final BAlarmPrioritiesTypeExt INSTANCE = new BAlarmPrioritiesTypeExt();

  private BAlarmPrioritiesTypeExt()
  {
  }

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAlarmPrioritiesTypeExt.class);

  public JsInfo getTypeExtJs(Context cx)
  {
    return jsInfo;
  }

  // Pairs the AlarmPriorities script with BAlarmJsBuild.TYPE so it loads through that build; built
  // once when the class initializes.
  private static final JsInfo jsInfo =
      JsInfo.make(
          BOrd.make("module://alarm/rc/baja/AlarmPriorities.js"),
          BAlarmJsBuild.TYPE
      );
}
