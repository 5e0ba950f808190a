/*
 * Registers a BajaScript type extension as an agent on alarm:EnumChangeOfStateAlgorithm, linking
 * it to the EnumChangeOfStateAlgorithm script in the alarm JavaScript build. The single instance
 * always returns one JsInfo, whatever context is given.
 */
package com.tridium.alarm.ux.baja.ext;

import com.tridium.alarm.ux.BAlarmJsBuild;

import javax.baja.bajascript.BBajaScriptTypeExt;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;

@NiagaraType(agent = @AgentOn(types = {"alarm:EnumChangeOfStateAlgorithm"}))
@NiagaraSingleton
public final class BEnumChangeOfStateAlgorithmTypeExt
  extends BBajaScriptTypeExt
{
  public static final BEnumChangeOfStateAlgorithmTypeExt INSTANCE = new BEnumChangeOfStateAlgorithmTypeExt();

  private BEnumChangeOfStateAlgorithmTypeExt() {}

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BEnumChangeOfStateAlgorithmTypeExt.class);

  public JsInfo getTypeExtJs(Context cx)
  {
    return jsInfo;
  }

  // Created once during class initialization; referencing BAlarmJsBuild.TYPE initializes that
  // class first.
  private static final JsInfo jsInfo =
    JsInfo.make(
      BOrd.make("module://alarm/rc/baja/ext/EnumChangeOfStateAlgorithm.js"),
      BAlarmJsBuild.TYPE
    );

}
