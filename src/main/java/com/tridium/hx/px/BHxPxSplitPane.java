/*
 * Renders a split pane's divider as a draggable div over a static copy and keeps the divider
 * position, a percentage, in step with the client through the polled field divider.position. write
 * emits both divs and an onload script that seeds the field with the current position. update
 * applies a posted position and relays out the children when it differs. It then sizes the divider
 * in pixels for the orientation and emits style and property scripts. The draggable div's style is
 * skipped while a drag is underway.
 */
package com.tridium.hx.px;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.pane.BSplitPane;

public class BHxPxSplitPane
extends BHxPxWidget
{
  public static final BHxPxSplitPane INSTANCE = new BHxPxSplitPane();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxSplitPane.class);
  
  protected BHxPxSplitPane() { super(); }

  @Override
  public void write(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    
    // Unlike the slider, no static element id is passed to the drag script, and the extra true
    // argument is given.
    out.w("<div ")
       .w("onmousedown='px.splitPane.doStartDrag(event, \"").w(op.scope("divider")).w("\", null, true)' ")
       .attr("id", op.scope("divider"));
    out.w("ontouchstart='px.splitPane.doStartDrag(event, \"").w(op.scope("divider")).w("\", null, true)' ")
       .attr("id", op.scope("divider"));
    out.w("></div>");
    out.w("<div ").attr("id", op.scope("staticDivider")).w("></div>");
    
    BSplitPane pane = (BSplitPane) op.get();

    // The field is seeded with the position cut to an int, so 33.7 is written as 33.
    op.addOnload("hx.setFormValue('" +
        op.scope("divider.position") + "', "+ (int)pane.getDividerPosition()+");hx.addFormElementToPoll('" + op.scope("divider.position") + "');");
  }
  
  @Override
  public boolean needsUpdate(BAbsTime lastUpdate, BAbsTime lastModified)
  {
    return true;
  }
  
  @Override
  public void update(int width, int height, boolean forcedUpdate, HxOp op) throws Exception
  {
    BSplitPane pane = (BSplitPane) op.get();
    PropertiesCollection dividerStyle = new PropertiesCollection.Styles();
    PropertiesCollection staticDividerStyle = new PropertiesCollection.Styles();
    PropertiesCollection divider = new PropertiesCollection.Properties();
    

    // dividerPosition was updated
    if (op.isUpdate())
    {
      String newPositionString = (String) op.getFormValue("divider.position");
      // Only null is checked; an empty or non-numeric value makes Integer.parseInt throw
      // NumberFormatException.
      if (newPositionString != null)
      {
        int newPosition = Integer.parseInt(newPositionString);
        // The int post is compared with the pane's double position, so a fractional position such
        // as 33.7 always differs from any posted int.
        if (newPosition != pane.getDividerPosition())
        {
          pane.setDividerPosition(newPosition);
          pane.doLayout(getChildWidgets(pane, op));
        }
      }
    }

    // get/set properties
    int divTop, divLeft, divHeight, divWidth;
    if (pane.getOrientation().equals(BOrientation.horizontal))
    {
      divTop = 0;
      // The divider moves across width minus its own width; with width 400, divider 6 and position
      // 50 it sits at 394 * 50 / 100 = 197px.
      divLeft = 
          (int) ((width - pane.getDividerWidth()) * pane.getDividerPosition() / 100);
      divHeight = height;
      divWidth = (int) pane.getDividerWidth();
      
      divider.add("dividerOrient", "horiz");
      // The pixel travel is handed to the client drag script.
      divider.add("dividerMax", "" + (int) (width - pane.getDividerWidth()));
      
      dividerStyle.add("borderLeft", "1px solid black");
      dividerStyle.add("borderRight", "1px solid black");
      dividerStyle.add("cursor", "e-resize");
    }
    else
    {
      int initialDivHeight = (int) (height - pane.getDividerWidth());
      divTop =
        (int) (initialDivHeight * pane.getDividerPosition() / 100);
      divLeft = 0;
      divHeight = (int) pane.getDividerWidth();
      divWidth = width;
      
      divider.add("dividerOrient", "vert");
      divider.add("dividerMax", "" + (initialDivHeight));
      
      dividerStyle.add("borderTop", "1px solid black");
      dividerStyle.add("borderBottom", "1px solid black");
      dividerStyle.add("cursor", "n-resize");
    }

    // The title shows both sides, so position 30 reads "Split 30/70".
    divider.add("title", "Split " + Integer.toString((int)pane.getDividerPosition()) + "/" + Integer.toString(100 - (int)pane.getDividerPosition()));
    
    // style
    dividerStyle.add("position", "absolute");
    dividerStyle.add("top", divTop  + "px");
    dividerStyle.add("left", divLeft + "px");
    dividerStyle.add("height", divHeight + "px");
    dividerStyle.add("width", divWidth + "px");
    dividerStyle.add("zIndex", "99");
    
    // A fixed translucent gray with no fallback brush; the static copy below uses the opaque
    // #CCCCCC.
    HxUtil.makeBackground(BBrush.makeSolid(BColor.make(204, 204, 204, 191)), null, dividerStyle, op);
    
    staticDividerStyle.add("position", "absolute");
    staticDividerStyle.add("top", divTop  + "px");
    staticDividerStyle.add("left", divLeft + "px");
    staticDividerStyle.add("height", divHeight + "px");
    staticDividerStyle.add("width", divWidth + "px");
    staticDividerStyle.add("backgroundColor", "#CCCCCC");
    staticDividerStyle.add("zIndex", "98");

    HtmlWriter out = op.getHtmlWriter();
    // This has the same drag guard as the slider: only the draggable div's style is held back
    // during a drag.
    out.write("if(px.splitPane.dragObj.elNode==null) {");//Dont update if there has been a value change on mouse down and up
    dividerStyle.write(op.scope("divider"), op);
    out.write("};");
    staticDividerStyle.write(op.scope("staticDivider"), op);
    divider.write(op.scope("divider"), op);
  }
}
