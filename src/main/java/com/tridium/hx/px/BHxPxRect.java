/*
 * Renders a rectangle shape as a styled element. getGeom finds its box in the parent's
 * coordinates, grown to hold the outline. update turns the fill into a CSS background and the
 * stroke and pen into border width, color, style and an optional gradient border image. The dotted
 * and dashed arrays are the dash patterns that update matches by value to choose a border style.
 */
package com.tridium.hx.px;

import java.util.Arrays;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BPen;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.hx.HxUtil;
import javax.baja.hx.PropertiesCollection;
import javax.baja.hx.px.BHxPxWidget;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.shape.BRect;
import javax.baja.ui.shape.BShape;
import javax.baja.util.LexiconModule;

/**
 * This agent represents rectangle objects
 *
 */
public class BHxPxRect
        extends BHxPxWidget
{

    public static final BHxPxRect INSTANCE = new BHxPxRect();

    @Override public Type getType() {return TYPE;}

    public static final Type TYPE = Sys.loadType(BHxPxRect.class);

    protected BHxPxRect() {}

///////////////////////////////////////////////////////////////////////////
// Overrides
///////////////////////////////////////////////////////////////////////////

    /**
     * Here we grab the rectangle's bounding box directly from the shapeGeom,
     * translated into the parent's coordinates, and grow it by the outline width.
     *
     * @param  widget    the API object for the rect
     * @param  op   hx object
     * @return      rectangular geometry
     */
    public IRectGeom getGeom(BWidget widget, HxOp op)
    {
        // The bounds are in the shape's own coordinates; the code below translates them or
        // replaces them.
        IRectGeom geom = ((BShape)widget).getShapeGeom().bounds();
        Point tl = new Point(geom.x(), geom.y());
        Point br = new Point(geom.width() + geom.x(), geom.height() + geom.y());
        // With a parent, both corners are mapped into the parent's coordinates, so the box lines
        // up with its siblings.
        if( widget.getParent() != null )
        {
        tl = ((BWidget)widget.getParent()).translateFromChild( widget, tl );
        br = ((BWidget)widget.getParent()).translateFromChild( widget, br );
       }
       else
       {
           // Without a parent, take the X,Y and width and height directly from the BRect
           tl = new Point(widget.getX(), widget.getY());
           br = new Point(widget.getWidth() + widget.getX(), widget.getHeight() + widget.getY());
       }
        // Have to grow the rect by the width of the outline
        int border = (int)Math.ceil( ((BShape)widget).getPen().getWidth() );

        // Width and height grow by the whole border, while top and left move back by half of it
        // with integer division. Example: corners (10,20) and (110,70) with pen width 2.5 give
        // border 3, width 103, height 53, top 19, left 9.
        int width  = (int)((br.x - tl.x) + border);
        int height = (int)((br.y - tl.y) + border);
        int top    = (int)(tl.y() - border / 2);
        int left   = (int)(tl.x() - border / 2);

        return new RectGeom(left, top, width, height);
    }

    public void update(int width, int height, boolean forcedUpdate, HxOp op)
            throws Exception
    {
        BRect rect = (BRect)op.get();

        PropertiesCollection style = new PropertiesCollection.Styles();

        // The fill becomes the background, and null is passed as the default brush.
        HxUtil.makeBackground(rect.getFill(), null, style, op);

        BPen pen = rect.getPen();
        // The stroke becomes a color, falling back to BColor.NULL; a border is written only for a
        // non-null color and a positive pen width.
        BColor borderColor = HxUtil.makeColor(rect.getStroke(), BColor.NULL);
        if (!borderColor.isNull() && pen.getWidth() > 0)
        {
            style.add("borderWidth", pen.getWidth() + "px");
            style.add("borderColor", borderColor.toHtmlStringWithAlpha());
            // Dash arrays must match exactly: {2,2} is dotted and {8,2} is dashed. Any other
            // pattern is solid, or none when the color is fully transparent.
            if(Arrays.equals(pen.getDash(), dotted))
            {
                style.add("borderStyle", "dotted");
            }
            else if(Arrays.equals(pen.getDash(), dashed))
            {
                style.add("borderStyle", "dashed");
            }
            else if(borderColor.getAlpha() == 0)
            {
                style.add("borderStyle", "none");
            }
            else
            {
                style.add("borderStyle", "solid");
            }

            // Border-box keeps the border inside the size that getGeom already grew by the outline
            // width.
            style.add("boxSizing", "border-box");

            // A gradient stroke adds a border image built from the gradient string, the pen width
            // as an integer, and stretch, added through addUnsafe.
            if( rect.getStroke().getPaint() instanceof BBrush.Gradient )
            {
               BBrush.Gradient gradient = (BBrush.Gradient)rect.getStroke().getPaint();
               String gradientString = HxUtil.makeGradientString(gradient) + " " + (int)pen.getWidth() + " stretch";
               style.addUnsafe("borderImage", gradientString);
            }
        }
        else
        {
            // Empty values clear any border written by an earlier update when the stroke is now
            // null or the pen width is zero.
            style.add("borderWidth", "");
            style.add("borderColor", "");
            style.add("borderStyle", "");
        }

        style.write(op);
    }

///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

    private static final double[] dotted = { 2.0, 2.0 };
    /**
     * Both dash arrays are compared by content with Arrays.equals, so their element order and
     * values decide which pen dashes count as dotted or dashed.
     */
    private static final double[] dashed = { 8.0, 2.0 };

///////////////////////////////////////////////////////////////////////////
// Lexicon Module
///////////////////////////////////////////////////////////////////////////
    private static LexiconModule LEX = LexiconModule.make(BHxPxRect.class);
}
