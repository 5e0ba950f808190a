/*
 * Keeps a Px line from being thinner than its pen. The inherited shape geometry keeps its
 * position, and its width and height are each raised to at least the pen width.
 */
package com.tridium.hx.px;

import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;
import javax.baja.hx.HxOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.shape.BLine;

/**
 * Display line in Px
 */
public class BHxPxLine
  extends BHxPxShape
{

  @Override
  public Type getType() { return TYPE; }

  public static final BHxPxLine INSTANCE = new BHxPxLine();
  public static final Type TYPE = Sys.loadType( BHxPxLine.class );

  protected BHxPxLine()
  {
  }

  /**
   * Compute geom on server-side, based on either widget or px object.
   */
  public IRectGeom getGeom( BWidget widget, HxOp op )
  {
    IRectGeom geom = super.getGeom( widget, op );
    BLine line = (BLine)op.get();

    // The cast truncates the pen width, so a 2.7 pen counts as 2.
    int pen = (int)( line.getPen().getWidth() );

    // A horizontal line with geometry 100x0 and a pen of 3 becomes 100x3, so a zero-height line
    // still gets a visible box.
    return new RectGeom( geom.x(), geom.y(), Math.max( geom.width(), pen ), Math.max( geom.height(), pen ) );
  }
}
