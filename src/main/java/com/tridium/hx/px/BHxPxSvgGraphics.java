/*
 * Picks the rendering mode for svg elements on px views. When the request carries no svg
 * parameter, SVG is used unless the hx.graphics.canvas system property was true when the class
 * loaded; otherwise the parent class decides.
 */
package com.tridium.hx.px;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.hx.HxOp;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BHxPxSvgGraphics is used by svg elements on pxViews.
 * 
 */
@NiagaraType
@NiagaraSingleton
public class BHxPxSvgGraphics
extends BHxPxGraphics
{
  public static final BHxPxSvgGraphics INSTANCE = new BHxPxSvgGraphics();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxSvgGraphics.class);

  @Override
  public boolean hasSvgGraphics(HxOp op)
  {
    String svgParam = getSvgParam(op);

    if (svgParam == null)
    {
      // use SVG rendering unless HX_GRAPHICS_CANVAS specified
      return !HX_GRAPHICS_CANVAS;
    }
   
    return super.hasSvgGraphics(op);
  }

  /**
   * The property is read once, inside doPrivileged, and Boolean.getBoolean yields true only for
   * the text "true" in any letter case.
   */
  private static boolean HX_GRAPHICS_CANVAS = AccessController.doPrivileged(
    (PrivilegedAction<Boolean>)() -> Boolean.getBoolean("hx.graphics.canvas"));
}
