/*
 * Renders a BSlider as three absolutely positioned divs (a draggable thumb, a static copy of the
 * thumb and a track) plus a hidden input that the browser polls for the dragged position. write
 * emits this markup and registers the hidden field for polling. update, which runs whenever asked
 * because needsUpdate is always true, reads any posted position, applies it to the slider and
 * emits script that restyles the elements. Both update and save treat the posted position as a
 * percentage of the slider's range and map it to min + pct/100 * (max - min); save returns the
 * resulting value.
 */
package com.tridium.hx.px;

import com.tridium.ui.theme.Theme;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BSlider;
import javax.baja.ui.enums.BOrientation;
import javax.baja.ui.event.BSliderEvent;

public class BHxPxSlider
extends BHxPxWidget
{
  public static final BHxPxSlider INSTANCE = new BHxPxSlider();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxSlider.class);
  protected BHxPxSlider() { super(); }

  @Override
  public void write(HxOp op) throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();

    // The mouse and touch handlers both pass the scoped ids of the draggable and static thumbs to
    // the client-side drag code.
    out.w("<div ")
       .w("onmousedown='px.splitPane.doStartDrag(event, \"").w(op.scope("slider")).w("\", \"").w(op.scope("staticSlider")).w("\")' ")
       .attr("id", op.scope("slider"));
    out.w("ontouchstart='px.splitPane.doStartDrag(event, \"").w(op.scope("slider")).w("\", \"").w(op.scope("staticSlider")).w("\")' ")
       .attr("id", op.scope("slider"));
    out.w("></div>");
    out.w("<div ").attr("id", op.scope("staticSlider")).w("></div>");
    out.w("<div ").attr("id", op.scope("track")).w("></div>");
    
    BSlider slider = (BSlider) op.get();
    // The field starts empty, and update and save treat an empty or absent value as no new
    // position.
    out.w("<input type='hidden' id='").w(op.scope("slider.position")).w("' value=''>");
    op.addOnload(" hx.addFormElementToPoll(\"" + op.scope("slider.position") + "\");");
  }
  
  @Override
  public boolean needsUpdate(BAbsTime lastUpdate, BAbsTime lastModified)
  {
    // This ignores both timestamps, so the widget never reports itself as current.
    return true;
  }
  
  @Override
  public void update(int width, int height, boolean forcedUpdate, HxOp op) throws Exception
  {
    BSlider slider = (BSlider) op.get();
    HtmlWriter out = op.getHtmlWriter();
    PropertiesCollection dividerStyle       = new PropertiesCollection.Styles();
    PropertiesCollection staticDividerStyle = new PropertiesCollection.Styles();
    PropertiesCollection trackStyle         = new PropertiesCollection.Styles();
    PropertiesCollection divider            = new PropertiesCollection.Properties();
    PropertiesCollection properties         = new PropertiesCollection.Properties();
    
    // Making the op read-only when the mouse is disabled causes the canWrite checks below to
    // reject posted positions and adds the pxDisabled class.
    if (!isMouseEnabled(op))
    {
      op.setReadonly(true);
    }

    properties.append("className", "hxpx-slider");
    if (!op.canWrite())
    {
      properties.append("className", "pxDisabled");
    }

    // slider position was updated
    if (op.isUpdate())
    {
      String newPositionString = (String) op.getFormValue("slider.position");
      if (newPositionString != null && newPositionString.length() > 0)
      {
        double newPosition = Double.parseDouble(newPositionString);
        // Example: with min 0, max 50 and a posted "40", the new value is 0 + 0.4 * 50 = 20.
        newPosition = slider.getMin() + (newPosition/100) * (slider.getMax() - slider.getMin());
        if (newPosition != slider.getValue() && op.canWrite())
        {
          slider.set(BSlider.value, BDouble.make(newPosition), op);
          slider.fire(BSlider.actionPerformed, new BSliderEvent(602, slider, newPosition), op);
          slider.doLayout(getChildWidgets(slider, op));
        }
        // reset the hidden field value
        out.w("hx.setFormValue('" + op.scope("slider.position") + "','');");
      }
    }

    // style
    dividerStyle.add("border", "1px solid black");
    dividerStyle.add("overflow", "hidden");
    
    staticDividerStyle.add("overflow", "hidden");
    staticDividerStyle.add("border", "1px solid black");

    int divHeight;
    int divWidth;
    int divTop;
    int divLeft;

    int trackHeight;
    int trackWidth;
    int trackTop;
    int trackLeft;
    /** for pixel adjust **/
    dividerStyle.add("padding","-1px"); 
    trackStyle.add("border", "1px solid black");
    trackStyle.add("overflow", "hidden");
    
    // Subtracting 2 leaves room for the thumb's 1px border on each side.
    int thumbWidth = (int)Theme.slider().getThumbWidth(slider) - 2;
    // Horizontal orientation
    if (slider.getOrientation().equals(BOrientation.horizontal))
    {
      //account for border sizes
      divHeight = height - 2; 
      divWidth  = thumbWidth; 
      divTop    = 0;
      // The left offset scales the value's fraction of the range over the free track width; e.g.
      // width 200, thumb 18 and value 25 in 0..100 give (200 - 18 - 2) * 0.25 = 45 px.
      divLeft   = (int) ((width - divWidth -2) * (slider.getValue() - slider.getMin()) / ((double)slider.getMax() - slider.getMin()));
      
      divider.add("dividerOrient", "horiz");
      // dividerMax gives the client drag code the largest pixel offset the thumb may reach.
      divider.add("dividerMax", "" + (width - divWidth -2));
      
      dividerStyle.add("cursor", "e-resize");
      
      trackTop    = 4; 
      trackLeft   = 0;
      trackHeight = 5;
      trackWidth  = width - 2;
    }
    // Vertical orientation
    else
    {
      trackTop    = 0; 
      trackLeft   = 4;
      trackHeight = height - 2;
      trackWidth  = 5;
      
      divHeight   = thumbWidth; 
      divWidth    = width - 2; 
      int initialDivHeight = height - divHeight -2; 
      // Vertical sliders grow upward, so the scaled offset is subtracted from the lowest position;
      // e.g. height 120, thumb 20 and value 75 in 0..100 give 98 - (int) 73.5 = 25 px.
      divTop      = initialDivHeight - (int) (initialDivHeight * ( slider.getValue() - slider.getMin()) / ((double)slider.getMax() - slider.getMin())); 
      divLeft     = 0;
      
      
      divider.add("dividerOrient", "vert");
      divider.add("dividerMax", "" + (initialDivHeight));
      
      dividerStyle.add("cursor", "n-resize");
    }

    // The current value becomes the thumb's tooltip.
    divider.add("title", Double.toString(slider.getValue()));

    dividerStyle.add("position", "absolute");
    dividerStyle.add("top", divTop  + "px");
    dividerStyle.add("left", divLeft + "px");
    dividerStyle.add("height", divHeight + "px");
    dividerStyle.add("width", divWidth + "px");
    dividerStyle.add("zIndex", "99");
    // The draggable thumb's fallback brush is light gray with alpha 191, and its zIndex of 99
    // keeps it above the static copy at 98.
    HxUtil.makeBackground(slider.getThumbBrush(), BBrush.makeSolid(BColor.make(211, 211, 211, 191)), dividerStyle, op);
    
    staticDividerStyle.add("position", "absolute");
    staticDividerStyle.add("top", divTop  + "px");
    staticDividerStyle.add("left", divLeft + "px");
    staticDividerStyle.add("height", divHeight + "px");
    staticDividerStyle.add("width", divWidth + "px");
    HxUtil.makeBackground(slider.getThumbBrush(), BBrush.makeSolid(BColor.lightGray), staticDividerStyle, op);
    staticDividerStyle.add("zIndex", "98");
   
    trackStyle.add("position", "absolute");
    trackStyle.add("top", trackTop  + "px");
    trackStyle.add("left", trackLeft + "px");
    trackStyle.add("height", trackHeight + "px");
    trackStyle.add("width", trackWidth + "px");
    HxUtil.makeBackground(slider.getTrackBrush(), BBrush.makeSolid(BColor.gray), trackStyle, op);
    
    // Skipping the thumb restyle while a client drag is active stops a poll from moving the thumb
    // away from the pointer.
    out.write("if(px.splitPane.dragObj.elNode==null) {");//Dont update if there has been a value change on mouse down and up
    dividerStyle.write(op.scope("slider"), op);
    out.write("};");
    trackStyle.write(op.scope("track"), op);
    staticDividerStyle.write(op.scope("staticSlider"), op);
    // Orientation, dividerMax and title are set as properties on the draggable element, where the
    // drag script reads them.
    divider.write(op.scope("slider"), op);
    properties.write(op);
  }

  @Override
  public BObject save(HxOp op) throws Exception
  {
    BSlider slider = (BSlider) op.get();
    
    if (op.isUpdate())
    {
      String newPositionString = (String) op.getFormValue("slider.position");
      if (newPositionString != null && newPositionString.length() > 0)
      {
        double newPosition  = Double.parseDouble(newPositionString);
        // This is the same percentage mapping as in update; e.g. "50" over the range -10..10 gives
        // 0.5 * 20 - 10 = 0.
        double newValue     = ((newPosition/100) * (slider.getMax() - slider.getMin())) + slider.getMin();
        // The read-only flag has to be set before the canWrite check so that a mouse-disabled
        // slider ignores the posted value.
        if (!isMouseEnabled(op))
        {
          op.setReadonly(true);
        }
        if (newValue != slider.getValue() && op.canWrite())
        {
          slider.set(BSlider.value, BDouble.make(newValue), op);
          slider.fire(BSlider.actionPerformed, new BSliderEvent(602, slider, newValue), op);
          slider.doLayout(getChildWidgets(slider, op));
          return (BDouble.make(newValue));
        }
      }
    }
    // The unchanged value is returned when no position was posted, when it equals the current
    // value, or when writing is not allowed.
    return(BDouble.make(slider.getValue()));
  }
  
}
