/*
 * Draws a separator as an absolutely placed div of zero thickness, whose two 1px borders, dark
 * gray then white, form the line. write emits the div under the scoped id "divider", and update
 * finds it by that id to center it across the widget's height or width, depending on orientation.
 */
package com.tridium.hx.px;

import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BSeparator;
import javax.baja.ui.enums.BOrientation;

/**
 * PX support for widget type baja::Separator
 *
 */
public class BHxPxSeparator
    extends BHxPxWidget
{
  /* ------------------------------------------------------------
      Static Fields
     ------------------------------------------------------------ */

    /** Shared static instance of agent - do not modify! */
    public static final BHxPxSeparator INSTANCE = new BHxPxSeparator();

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BHxPxSeparator.class);


  /* ------------------------------------------------------------
      Constructor
     ------------------------------------------------------------ */

    /** Constructor is protected since this class should be singleton */
    protected BHxPxSeparator() { }

  /* ------------------------------------------------------------
      Facets
     ------------------------------------------------------------ */

  public void write( HxOp op )
          throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    // The scoped id "divider" is the element that update styles.
    out.w("<div ").attr("id", op.scope("divider")).w("></div>" );
  }

  public void update( int width, int height, boolean forcedUpdate, HxOp op )
          throws Exception
  {
    BSeparator pane = (BSeparator)op.get();

    PropertiesCollection dividerStyle = new PropertiesCollection.Styles();
    int divTop, divLeft, divHeight, divWidth;
    if( pane.getOrientation().equals(BOrientation.horizontal) )
    {
      // Centers the line vertically; height 9 gives top 4, and height 0 gives top 0 because Java
      // integer division truncates -1/2 to 0.
      divTop = (height-1)/2;
      divLeft = 0;
      divHeight = 0;
      divWidth = width;
      dividerStyle.add("borderTop", "1px solid #666666");
      dividerStyle.add("borderBottom", "1px solid white");
    }
    else
    {
      divTop = 0;
      // Centers the line horizontally with the same rounding; width 9 gives left 4.
      divLeft = (width-1)/2;
      divHeight = height;
      divWidth = 0;
      dividerStyle.add("borderLeft", "1px solid #666666");
      dividerStyle.add("borderRight", "1px solid white");
    }

    // Height or width is zero along the line's thickness, so only the two 1px borders show, making
    // a 2px line.
    dividerStyle.add("position", "absolute");
    dividerStyle.add("top", divTop + "px" );
    dividerStyle.add("left", divLeft + "px" );
    dividerStyle.add("height", divHeight + "px");
    dividerStyle.add("width", divWidth + "px");
    dividerStyle.write( op.scope("divider"), op );
  }
}
