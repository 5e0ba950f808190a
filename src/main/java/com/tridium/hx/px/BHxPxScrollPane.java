/*
 * Renders a scroll pane as a scrolling element. write adds touch scrolling after the base markup.
 * update maps the horizontal and vertical scroll policy ordinals to CSS overflowX and overflowY,
 * and forces both to hidden when the content's preferred size fits the given size. The viewport
 * background defaults to white.
 */
package com.tridium.hx.px;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BScrollPane;

/**
 * PX support for widget type baja::ScrollPane
 *
 */
public class BHxPxScrollPane
        extends BHxPxWidget
{
  /* ------------------------------------------------------------
      Static Fields
     ------------------------------------------------------------ */

    /** Shared static instance of agent - do not modify! */
    public static final BHxPxScrollPane INSTANCE = new BHxPxScrollPane();

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BHxPxScrollPane.class);


  /* ------------------------------------------------------------
      Constructor
     ------------------------------------------------------------ */

    /** Constructor is protected since this class should be singleton */
    protected BHxPxScrollPane() { }


  /* ------------------------------------------------------------
      Facets
     ------------------------------------------------------------ */

    @Override
    public void write( HxOp op )
            throws Exception
    {
        super.write(op);
        // This runs after super.write, so the element at the op's path already exists when touch
        // scrolling is attached.
        HxUtil.addTouchScroll(op.getPath(), op);
    }

    @Override
    public void update( int width, int height, boolean forcedUpdate, HxOp op )
            throws Exception
    {
        BScrollPane pane = (BScrollPane)op.get();

        int ordinalH = pane.getHpolicy().getOrdinal();
        int ordinalV = pane.getVpolicy().getOrdinal();

        // Preferred sizes are truncated to int before they are compared with the given width and
        // height.
        int preferredHeight = (int)pane.getContent().getPreferredHeight();
        int preferredWidth = (int)pane.getContent().getPreferredWidth();

        // Content fits in the pane, so hide both scroll bars
        if (height >= preferredHeight && width >= preferredWidth) {
            // Ordinal 2 maps to hidden below. Example: a 200x100 pane holding 150x80 content hides
            // both bars even when a policy asks for scroll.
            ordinalH = 2;
            ordinalV = 2;
        }

        PropertiesCollection style = new PropertiesCollection.Styles();

        // A white solid brush is passed as the default when the viewport background is used.
        HxUtil.makeBackground(pane.getViewportBackground(), BBrush.makeSolid(BColor.white), style, op);

        // Ordinal 0 is auto, 1 is scroll and 2 is hidden; any other ordinal adds no overflow rule.
        switch( ordinalH )
        {
            case 0: style.add("overflowX", "auto");   break;
            case 1: style.add("overflowX", "scroll"); break;
            case 2: style.add("overflowX", "hidden"); break;
        }

        switch( ordinalV )
        {
            case 0: style.add("overflowY", "auto");   break;
            case 1: style.add("overflowY", "scroll"); break;
            case 2: style.add("overflowY", "hidden"); break;
        }

        style.write(op);
    }
}
