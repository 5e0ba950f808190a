/*
 * Acts as the point manager view agent for ace point device extensions and point folders, pointing
 * the web UI at AcePointManager.js with the ace driver JS build type as its build.
 */
package com.tridium.ace.ux;

import com.tridium.ndriver.ux.BNPointUxManager;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.JsInfo;

@NiagaraSingleton
@NiagaraType(
  agent = @AgentOn(
    types = {
      "ace:AcePointDeviceExt",
      "ace:AcePointFolder"
    }
  )
)
public class BAcePointUxManager
  extends BNPointUxManager
{
  public final static BAcePointUxManager INSTANCE = new BAcePointUxManager();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAcePointUxManager.class);

  /**
   * Get the JavaScript settings for this manager object.
   */
  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }

  @Override
  public int hashCode()
  {
    return toString(null).hashCode();
  }

  // Built once when the class loads and returned for every context, since getJsInfo ignores cx.
  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://ace/rc/AcePointManager.js"),
    BAceDriverJsBuild.TYPE
  );
}
