/*
 * Describes the alarm module's JavaScript build as one shared instance naming a single minified
 * bundle and one dependency, the web editors build. The alarm views and type extensions cite its
 * TYPE in their JsInfo, so their scripts resolve against this bundle.
 */
package com.tridium.alarm.ux;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

public class BAlarmJsBuild extends BJsBuild {

  public Type getType()
  {
    return TYPE;
  }

  /**
   * The only instance, since the constructor is private; its id is "alarm".
   */
  public static final BAlarmJsBuild INSTANCE = new BAlarmJsBuild("alarm",
    new BOrd[] { BOrd.make("module://alarm/rc/alarm.built.min.js") },
    new Type[] { BWebEditorsJsBuild.TYPE });

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  private BAlarmJsBuild(String id, BOrd[] js, Type[] dependsOn)
  {
    super(id, js, dependsOn);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BAlarmJsBuild.class);

}
