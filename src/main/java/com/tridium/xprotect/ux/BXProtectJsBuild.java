package com.tridium.xprotect.ux;

import com.tridium.videoDriver.ux.BVideoDriverJsBuild;

import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;

/**
 * BXProtectJsBuild is the BJsBuild for the xprotect module. This provides
 * a reference to the built.min.js containing all of the xprotect javascript
 * used for the web ux.
 */
@NiagaraSingleton
public class BXProtectJsBuild
  extends BJsBuild
{
////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final BXProtectJsBuild INSTANCE = new BXProtectJsBuild();

  /**
   * Private so INSTANCE stays the only build object for this module.
   */
  private BXProtectJsBuild()
  {
    // Registers the "xprotect" build served from the module's minified bundle, listing the video
    // driver build as a dependency so its scripts are available before the xprotect code that
    // builds on them.
    super("xprotect", BOrd.make("module://xprotect/rc/xprotect.built.min.js"),
      new Type[] { BVideoDriverJsBuild.TYPE });
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }

  /**
   * TYPE is referenced from BXProtectVideoStream's JsInfo, tying that script to this build.
   */
  public static final Type TYPE = Sys.loadType(BXProtectJsBuild.class);
}
