/*
 * Fits a canvas pane's fixed-size view into the widget's real bounds with a CSS transform. update
 * gets offsets and scale factors from ScaledLayout, using the view size, widget size, alignments,
 * scale mode and min and max factors. It writes the view size and a translate-then-scale transform
 * to the "scale" element, then writes the pane background to the widget's own element.
 */
package com.tridium.hx.px;

import com.tridium.ui.util.ScaledLayout;

import javax.baja.gx.BSize;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.pane.BCanvasPane;

/**
 * BHxPxCanvasPane is the HTML5 PX platform 
 * view for the baja canvas pane widget.
 *
 */
public class BHxPxCanvasPane
    extends BHxPxWidget
{
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxCanvasPane.class);

 /*
 // Constructor
 ************************************************************************/
  
  protected BHxPxCanvasPane()
  {
  }

 /*
 // BHxPxWidget
 ************************************************************************/
  
  /**
   * Called during the update phase. HTML should not be written,
   * but rather thru calls JavaScript to maniuplate the DOM.
   */
  public void update(int width, int height, boolean forcedUpdate, HxOp op)
    throws Exception
  {
    // The object behind op must be a BCanvasPane for this cast to succeed.
    BCanvasPane w = (BCanvasPane)op.get();
    BSize viewSize = w.getViewSize();
    
    ScaledLayout layout = ScaledLayout.scale(
      viewSize, 
      BSize.make(w.getWidth(), w.getHeight()), 
      w.getHalign(), 
      w.getValign(), 
      w.getScale(), 
      w.getMinScaleFactor(), 
      w.getMaxScaleFactor());
    
    PropertiesCollection scale = new PropertiesCollection.Styles();
    // The scaled element keeps the unscaled view size and the transform does the resizing, so a
    // scale x of 2 makes a 200px wide view cover 400px.
    scale.add("width", viewSize.width+"px");
    scale.add("height", viewSize.height+"px");
    // The origin is set to left top so the scale grows from the element's corner and the translate
    // offsets are measured from that corner.
    scale.add("transform-origin", "left top");
    scale.add("transform", "translate("+layout.getOffsetX()+"px, "+layout.getOffsetY()+"px) scale("+layout.getScaleX()+","+layout.getScaleY()+")");
    scale.write(op.scope("scale"), op);

    PropertiesCollection style = new PropertiesCollection.Styles();
    // Passing null as the fallback brush leaves the choice of default to HxUtil.
    HxUtil.makeBackground(w.getBackground(), null, style, op);
    style.write(op);
  }
  
 /*
 // Constants
 ************************************************************************/
  
  public static final BHxPxCanvasPane INSTANCE = new BHxPxCanvasPane();
  
}
