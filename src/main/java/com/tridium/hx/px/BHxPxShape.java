package com.tridium.hx.px;

import javax.baja.gx.BBrush;
import javax.baja.gx.BTransform;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.Point;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.shape.BShape;
import javax.baja.util.LexiconModule;

/**
 * BHxPxShape is the agent for BShape.
 *
 */
public class BHxPxShape
extends BHxPxSvgGraphics
{
	/**
	 * Shared static instance of agent - do not modify!
	 */
	public static final BHxPxShape INSTANCE = new BHxPxShape();

	@Override
	public Type getType()
	{
		return TYPE;
	}
	
	public static final Type TYPE = Sys.loadType(BHxPxShape.class);
	
	/**
	 * Constructor is protected since this class should be
	 * singleton
	 */
	protected BHxPxShape()
	{
	}
	
	/**
	 * Here we grab the shape's bounding box directly from the shapeGeom,
	 * translated into the parent's coordinates. Each side is at least
	 * as large as the outline width.
	 *
	 * @param  widget    the API object for the shape
	 * @param  op   hx object
	 * @return      rectangular geometry
	 */
	@Override
	public IRectGeom getGeom( BWidget widget, HxOp op )
	{
		// This reads the shape from op.get(), but the pen width below comes from the widget
		// argument; both are expected to be the same shape.
		BShape shape = (BShape)op.get();
		IRectGeom geom = shape.getShapeGeom().bounds();
		Point tl = new Point(geom.x(), geom.y());
		Point br = new Point(geom.width() + geom.x(), geom.height() + geom.y());
		if( shape.getParent() != null )
		{
			tl = ((BWidget)shape.getParent()).translateFromChild( shape, tl );
			br = ((BWidget)shape.getParent()).translateFromChild( shape, br );
		}
		else
		{
			// Without a parent, place the shape at 0,100 with the shape's own width and height
			tl = new Point(0, 100);
			br = new Point(shape.getWidth(), shape.getHeight() + 100);
		}
	    //Outlines need to be grown when defining the rect
        int border = (int)Math.ceil( ((BShape)widget).getPen().getWidth() );

		int width = (int)(br.x - tl.x);
		int height = (int)(br.y - tl.y);
		// Each side is held to at least the outline width, so a zero-height line with a pen of 2
		// still gets a 2-pixel box.
		return new RectGeom( tl.x(), tl.y(), Math.max( width, border ), Math.max(height, border) );
	}

	/**
	 * Gets the transformations for the BHxPxShape.
	 */
	@SuppressWarnings("IntegerDivisionInFloatingPointContext")
    public BTransform getTransformations( HxOp op )
	{
		BShape shape = (BShape)op.get();
	
		IRectGeom geom = shape.getShapeGeom().bounds();
		Point tl = new Point(geom.x(), geom.y());
		Point br = new Point(geom.width() + geom.x(), geom.height() + geom.y());
		if( shape.getParent() != null )
		{
			tl = ((BWidget)shape.getParent()).translateFromChild( shape, tl );
			br = ((BWidget)shape.getParent()).translateFromChild( shape, br );
		}
		else
		{
			// Without a parent, place the shape at 0,100 with the shape's own width and height
			tl = new Point(0, 100);
			br = new Point(shape.getWidth(), shape.getHeight() + 100);
		}
		int widgetWidth = (int)(br.x - tl.x);
		int widgetHeight = (int)(br.y - tl.y);

		// The scale is a whole-number ratio of the widget size to the geometry size, because of
		// integer division. Example: 100 over 40 gives 2, not 2.5.
		int scaleX = getScale(widgetWidth, (int)geom.width());
		int scaleY = getScale(widgetHeight, (int)geom.height());

		// The translate by minus the geometry origin moves the shape's bounds to 0,0; it is listed
		// after the scale in this transform list.
		return BTransform.make( new BTransform.Transform[] {
			new BTransform.Scale(scaleX, scaleY),
			new BTransform.Translate(-geom.x(), -geom.y()) } );
	}

	/**
	 * Gets the scale needed to compensate for the difference in 
	 * widget X vs JS image X value.
	 */
	private static int getScale(int widgetDim, int geomDim)
	{
		// A zero geometry size returns 0, which avoids dividing by zero but collapses that axis.
		if (widgetDim == geomDim) return 1;
		else if (geomDim == 0) return 0;
		else return widgetDim / geomDim;
	}

	/**
	 * Override of validateWidget(). For BShape, we only support tiled fill images.
	 */
	public String validateWidget(BWidget w, Context cx)
	{
		// Warnings are joined with newlines; null means nothing is unsupported.
		StringBuilder b = new StringBuilder();
		
		BShape shape = (BShape)w;
		
		BBrush.Paint fillPaint = shape.getFill().getPaint();
		// Fill images are accepted only when tiled; any other tile value adds a warning.
		if (fillPaint instanceof BBrush.Image && ((BBrush.Image)fillPaint).getTile() != 1) 
		{ 
			if( b.length() > 0 ) b.append("\n");
			b.append( LEX.getText("validateMedia.onlyTiledFillImages", cx) );  
		}
		
		BBrush.Paint strokePaint = shape.getStroke().getPaint();
		if (strokePaint instanceof BBrush.Image) 
		{ 
			if( b.length() > 0 ) b.append("\n");
			b.append( LEX.getText("validateMedia.onlySomeSupportForTiledStrokeImages", cx) );  
		}
		
		if( b.length() > 0 ) return b.toString();
		return null;
	}
	
	  //////////////////////////////////////////////////////////////////////////
	  // Lexicon Module
	  //////////////////////////////////////////////////////////////////////////

	  private static LexiconModule LEX = LexiconModule.make(BHxPxRect.class);
}
