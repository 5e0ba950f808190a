package com.tridium.ace.ux;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BSingleton;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BIOffline;
import javax.baja.web.js.JsInfo;
import javax.baja.webeditors.menu.BIJavaScriptMenuAgent;

/**
 * The JavaScript menu agent for Ace point device extensions and point
 * folders. This agent loads ace/rc/acePointManagerMenuAgent.js to provide
 * menu items on selected objects.
 */
@NiagaraSingleton
@NiagaraType(
  agent = @AgentOn(
    types = {
      "ace:AcePointDeviceExt",
      "ace:AcePointFolder"
    }
  )
)
public final class BAcePointUxManagerJavaScriptMenuAgent
  extends BSingleton
  implements BIJavaScriptMenuAgent, BIOffline
{
  // Only instance, used as the menu agent for the same two types as the point manager.
  public static final BAcePointUxManagerJavaScriptMenuAgent INSTANCE =
    new BAcePointUxManagerJavaScriptMenuAgent();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAcePointUxManagerJavaScriptMenuAgent.class);

  /**
   * Get the JavaScript settings for this menu agent object.
   */
  @Override
  public JsInfo getJsInfo(Context cx) { return JS_INFO; }

  // Hash comes from the type's string form, so every reference to the singleton hashes equally.
  @Override
  public int hashCode()
  {
    return toString(null).hashCode();
  }

  // Menu script served through the Ace driver JS build, the same build the point manager uses, so
  // both load from one bundle.
  private static final JsInfo JS_INFO = JsInfo.make(
    BOrd.make("module://ace/rc/acePointManagerMenuAgent.js"),
    BAceDriverJsBuild.TYPE
  );
}
