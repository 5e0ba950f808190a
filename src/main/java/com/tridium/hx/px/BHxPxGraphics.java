package com.tridium.hx.px;

import com.tridium.hx.gx.HxGraphics;
import com.tridium.hx.gx.HxSvgGraphics;
import com.tridium.hx.gx.IHxGraphics;

import javax.baja.gx.BTransform;
import javax.baja.hx.HxOp;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.io.HtmlWriter;
import javax.baja.naming.ViewQuery;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.shape.BShape;

/**
 * BHxPxGraphics is the HTML5 PX view implementation 
 * for widgets that paint themselves.  <code>paint()</code> methods
 * will have the appropriate <code>Graphics</code> instance for
 * HTML5 PX applications.
 * <p>
 * This class will only write and update a canvas (or svg) element followed by
 * invoking the <code>paint()</code> method.
 *  
 *
 */
public class BHxPxGraphics
    extends BHxPxWidget
{
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxGraphics.class);
  
 /*
 // Constructor
 ************************************************************************/
  
  protected BHxPxGraphics()
  {
  }
  
 /*
 // BHxPxWidget
 ************************************************************************/

  /**
   * Called during the write phase. It is expected that the derived view
   * will write out the necessary HTML to create the necessary 
   * Dynamic Html Objects.
   * <p> 
   * This method isn't responsible for setting positioning DHOs, but
   * this simple derived implementation does exactly that because
   * it has no children DHOs.
   */
  public void write(HxOp op)
    throws Exception
  {
    HtmlWriter out = op.getHtmlWriter();
    
    if (hasSvgGraphics(op))
    {
      out.w("<svg ").attr("class","hxpx-graphics").attr(" id",op.scope("canvas")).w("></svg>");
    }
    else
    {
      out.w("<canvas ").attr("class","hxpx-graphics").attr(" width",0).attr(" height",0).attr(" id",op.scope("canvas")).w("></canvas>");
    }
    
  }
  
  /**
   * Sets styles for the widget element.
   */
  protected void updateStyle(HxOp op)
    throws Exception
  {
    PropertiesCollection style = new PropertiesCollection.Styles();
    style.add("overflow", "visible");
    if (hasSvgGraphics(op))
    {
      style.add("pointerEvents", "none");
    }
    style.write(op);
  }
  
  /**
   * Update and paint the widget.
   */
  public void update(int width, int height, boolean forceUpdate, HxOp op)
    throws Exception
  {
    BWidget w = (BWidget)op.get();
    int penOffset = getPenOffset(w);
    // The canvas grows by the pen offset on each side so stroked shape borders are not clipped;
    // negative sizes are clamped to 0 first.
    height = Math.max(0,height)+(penOffset*2);
    width = Math.max(0,width)+(penOffset*2);
    
    PropertiesCollection properties = new PropertiesCollection.Properties();
    PropertiesCollection styles = new PropertiesCollection.Styles();
    
    if (hasSvgGraphics(op))
    {
     op.getHtmlWriter()
      .w("px.setSvgDimensions('")
      .w(op.scope("canvas"))
      .w("',")
      .w(width)
      .w(",")
      .w(height)
      .w(");");
    }
    else
    {
      properties.add("height",String.valueOf(height));
      properties.add("width",String.valueOf(width));
      properties.write(op.scope("canvas"),op);
    }
    
    updateStyle(op);
    
    // Shifting the element by the negative pen offset keeps the painted shape at the widget's own
    // origin.
    styles.add("top", -penOffset+"px");
    styles.add("left", -penOffset+"px");
    styles.write(op.scope("canvas"),op);
     
    IHxGraphics g;
    
    if (hasSvgGraphics(op))
    {
      g = HxSvgGraphics.makeSvg(op, op.scope("canvas"), Math.max(0,width),Math.max(0,height));
    }
    else
    {
      g = HxGraphics.make(op, op.scope("canvas"), Math.max(0,width),Math.max(0,height));
    }

    // push and pop bracket the translate and the extra transforms so they do not leak past this
    // paint; dispose releases the graphics afterwards.
    g.push();
    g.clear(width,height);
  
    g.transform(BTransform.makeTranslate(penOffset,penOffset));
    // Subclasses may supply extra transforms; the base implementation returns null.
    g.transform(getTransformations(op));
  
    paint(g,op);
    
    g.pop();
    g.dispose();
  }
  
  /**
   * Debug helper that outlines each visible, non-empty child widget recursively with its type
   * name.
   */
  private void dump(BWidget w, IHxGraphics g)
  {
    w.layout();
    g.push();
    
    g.translate(w.getX(), w.getY());
    g.clip(0,0,w.getWidth(),w.getHeight());
    
    g.strokeRect(-1,-1,w.getWidth()-2,w.getHeight()-2);
    g.drawString(w.getTypeDisplayName(null),0,0);
    
    BWidget children[] = w.getChildWidgets();

    for (int i=0;i<children.length;i++)
    {
      if (!children[i].isNull() &&  children[i].isVisible())
      {
        if ((children[i].getHeight() != 0.0) || (children[i].getWidth() != 0.0))
        {
         dump(children[i],g);
        }
      }
    }
    
    g.pop();
    
  }
  
 /*
 // Other Methods
 ************************************************************************/

  public BTransform getTransformations(HxOp op)
  {
    return null;
  }
  
  public void paint(IHxGraphics g, HxOp op)
  {
    BWidget w = (BWidget)op.get();
    w.paint(g);
  }
  
 /*
 // Statics
 ************************************************************************/

  public static int getPenOffset(BObject w)
  {
    // Only shapes get an offset. Example: pen width 2 times 5.6713 gives 11.34, rounded up to 12.
    if( w instanceof BShape)
    {
      return Math.max((int)java.lang.Math.ceil(((BShape)w).getPen().getWidth()*INVERSE_TANGENT_MITER_LIMIT),0);
    }
    return 0;
  } 
  
  /**
   * SVG is used only when the view query parameter "svg" is exactly "true"; a missing or other
   * value selects canvas.
   */
  public boolean hasSvgGraphics(HxOp op)
  {
    String svgParam = getSvgParam(op);
    
    if ("true".equals(svgParam))
    {
      return true;
    }
    if ("false".equals(svgParam))
    {
      return false;
    }
    else
    {
      return false;
    }
  }

  protected static String getSvgParam(HxOp op)
  {
    ViewQuery view = op.getViewQuery();
    return (view != null) ? view.getParameter("svg",null) : null;
  }
  
 /*
 // Constants
 ************************************************************************/
  
  public static final BHxPxGraphics INSTANCE = new BHxPxGraphics();
  
 /**
  * Multiplier applied to the pen width of a shape to offset the bounds of
  * the canvas element, so that stroked borders are not clipped.
  */
  private static final double INVERSE_TANGENT_MITER_LIMIT = 5.6713;

}
