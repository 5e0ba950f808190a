/*
 * Declares the videoDriver JavaScript build, the bundle that each view in this package names in
 * its JsInfo. A single instance holds one minified file.
 */
package com.tridium.videoDriver.ux;

import com.tridium.alarm.ux.BAlarmJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * BVideoDriverJsBuild provides various JavaScript Web resources.
 *
 */
@NiagaraType
@NiagaraSingleton
public class BVideoDriverJsBuild
  extends BJsBuild
{
  private BVideoDriverJsBuild() {
    // The build id, its one bundled file, and the web editors and alarm builds it depends on.
    super("videoDriver",
      new BOrd[]{BOrd.make("module://videoDriver/rc/videoDriver.built.min.js")},
      new Type[]{BWebEditorsJsBuild.TYPE, BAlarmJsBuild.TYPE});
  }

  public static final BVideoDriverJsBuild INSTANCE = new BVideoDriverJsBuild();

  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BVideoDriverJsBuild.class);
}
