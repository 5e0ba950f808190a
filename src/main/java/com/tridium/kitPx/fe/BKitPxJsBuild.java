/*
 * Declares the kitPx JavaScript build as one shared instance. It pairs the id "kitPx" with a
 * single minified bundle file and lists the web editors build type as its dependency.
 */
package com.tridium.kitPx.fe;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.js.BJsBuild;
import javax.baja.webeditors.ux.BWebEditorsJsBuild;

/**
 * BKitPxJsBuild is a set of the following javascript source files:
 * <ul>
 *   <li>module://kitPx/rc/fe/SetPointEditor.js</li>
 * </ul>
 */
public class BKitPxJsBuild
  extends BJsBuild
{
  /**
   * Private, so INSTANCE is the only object of this build; arguments go straight to BJsBuild.
   */
  private BKitPxJsBuild(String id, BOrd[] files, Type[] deps)
  {
    super(id, files, deps);
  }
  
  public static final BKitPxJsBuild INSTANCE = new BKitPxJsBuild(
    "kitPx",
    new BOrd[]
    {
      BOrd.make("module://kitPx/rc/kitPx.built.min.js"),
    },
    new Type[]
    {
      BWebEditorsJsBuild.TYPE,
    });
  
//////////////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  
  /**
   * Loaded from the class itself, so editors can refer to this build by TYPE.
   */
  public static final Type TYPE = Sys.loadType(BKitPxJsBuild.class);
}
