/*
 * Adds commands to the alarm console in the browser. The singleton is registered as an agent on
 * alarm:AlarmUxConsole and marked as a BIJavaScriptDecorator, and through getJsInfo it supplies
 * the script that decorates that console.
 */
package com.tridium.videoDriver.ux;

import com.tridium.webeditors.util.BIJavaScriptDecorator;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIFormFactorMax;
import javax.baja.web.js.BIJavaScript;
import javax.baja.web.js.JsInfo;

@NiagaraType(agent = @AgentOn(types = {"alarm:AlarmUxConsole"}))
@NiagaraSingleton
public class BVideoDriverAlarmAdditionalCommandDecorator
  extends BSingleton
  implements BIJavaScriptDecorator, BIJavaScript, BIFormFactorMax
{

  // Private so that INSTANCE stays the only instance, as the @NiagaraSingleton annotation expects.
  private BVideoDriverAlarmAdditionalCommandDecorator()
  {
  }

  public static final BVideoDriverAlarmAdditionalCommandDecorator INSTANCE = new BVideoDriverAlarmAdditionalCommandDecorator();

  public Type getType() {return TYPE;}

  public static final Type TYPE = Sys.loadType(BVideoDriverAlarmAdditionalCommandDecorator.class);

  public JsInfo getJsInfo(Context cx) {return JS_INFO;}
  // Fixed for every context and packaged by the videoDriver build, which itself depends on the
  // alarm build.
  private static final JsInfo JS_INFO =
    JsInfo.make(BOrd.make("module://videoDriver/rc/videoDriverAlarmAdditionalCommandDecorator.js"), BVideoDriverJsBuild.TYPE);
}
