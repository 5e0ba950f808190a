package com.tridium.hx.px;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * PX support for scroll bar widgets. The scroll bar has no children
 * and takes up no area of its own.
 */
public class BHxPxScrollBar
        extends BHxPxWidget
{
  /* ------------------------------------------------------------
      Static Fields
     ------------------------------------------------------------ */

    /** Shared static instance of agent - do not modify! */
    public static final BHxPxScrollBar INSTANCE = new BHxPxScrollBar();

    /**
     * The scroll bar is drawn by the browser's own overflow scrolling, so this agent writes no
     * children and takes up no area.
     */
    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BHxPxScrollBar.class);


  /* ------------------------------------------------------------
      Constructor
     ------------------------------------------------------------ */

    /** Constructor is protected since this class should be singleton */
    protected BHxPxScrollBar() { }


  /* ------------------------------------------------------------
      Facets
     ------------------------------------------------------------ */

    @Override
    public BWidget[] getChildWidgets(BWidget w, Context cx)
    {
        return new BWidget[0];
    }

    @Override
    public IRectGeom getGeom(BWidget widget, HxOp op)
    {
        // The scroll bar gets an empty area
        return new RectGeom( 0, 0, 0, 0 );
    }
}
