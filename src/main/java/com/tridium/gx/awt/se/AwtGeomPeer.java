/*
 * Adapts gx geometry objects to java.awt.Shape so that hit testing and drawing can be handed to
 * AWT. The make factory picks a nested peer from the geometry's case number, and every peer
 * supplies shape() and its own bounds. Line, Rect and Ellipse each hold one mutable Shape that is
 * refilled from the geometry on every shape() call, so later changes to the geometry show up.
 * Polygon and Path build an ExtendedGeneralPath once, in the constructor, and compute their bounds
 * lazily from it.
 */
package com.tridium.gx.awt.se;

import com.tridium.gx.DefaultGeomPeer;
import com.tridium.gx.geom.PathGeomPainter;
import com.tridium.gx.geom.PolygonGeomPainter;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IGeom;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.IPathGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.gx.IRectGeom;

import org.apache.batik.ext.awt.geom.ExtendedGeneralPath;

/**
 * AwtGeomPeer is the AWT implementation of Geom
 */
public abstract class AwtGeomPeer
  extends DefaultGeomPeer
{
  /**
   * Casts the geometry to the interface that matches its case number, so a case number that
   * disagrees with the real type fails with a ClassCastException. Any case outside 1 to 5 throws
   * IllegalStateException.
   */
  public static DefaultGeomPeer make(IGeom geom)
  {
    // geom case: 1 line, 2 rect, 3 ellipse, 4 polygon, 5 path
    switch(geom.getGeomCase())
    {
      case 1:  return new Line((ILineGeom)geom);
      case 2:  return new Rect((IRectGeom)geom);
      case 3:  return new Ellipse((IEllipseGeom)geom);
      case 4:  return new Polygon((IPolygonGeom)geom);
      case 5:  return new Path((IPathGeom)geom);
      default: throw new IllegalStateException();
    }
  }

  abstract public Shape shape();

  public boolean contains(double x, double y)
  {
    // Delegates to the current Shape; for a Line peer this is a Line2D, which encloses no area, so
    // no point is ever inside it.
    return shape().contains(x, y);
  }

  public boolean contains(IGeom geom)
  {
    IRectGeom r = toRect(geom);
    // True only when the whole rectangle that toRect gives for the argument lies inside this
    // shape.
    return shape().contains(r.x(), r.y(), r.width(), r.height());
  }

  public boolean contains(double x, double y, double w, double h)
  {
    return shape().contains(x, y, w, h);
  }

  public boolean intersects(IGeom geom)
  {
    IRectGeom r = toRect(geom);
    // Unlike contains, any overlap between this shape and the argument's rectangle is enough.
    return shape().intersects(r.x(), r.y(), r.width(), r.height());
  }

  public boolean intersects(double x, double y, double w, double h)
  {
    return shape().intersects(x, y, w, h);
  }

//////////////////////////////////////////////////////////////////////////
// Peer Implementations
//////////////////////////////////////////////////////////////////////////

  /** Line peer */
  static public class Line extends AwtGeomPeer
  {
    Line(ILineGeom geom) { this.geom = geom; }

    public final IGeom geom() { return geom; }

    /**
     * The same Line2D is returned on every call and reset from the geometry first, so a caller
     * keeping it sees it change on the next call.
     */
    public final Shape shape() { shape.setLine(geom.x1(), geom.y1(), geom.x2(), geom.y2()); return shape; }

    /**
     * Bounds are normalised from the two end points: for x1 = 10 and x2 = 4, x() is 4 and width()
     * is 10 - 4 = 6.
     */
    public final double x() { return Math.min(geom.x1(), geom.x2()); }

    public final double y() { return Math.min(geom.y1(), geom.y2()); }

    public final double width() { return Math.max(geom.x1(), geom.x2()) - x(); }

    public final double height() { return Math.max(geom.y1(), geom.y2()) - y(); }

    ILineGeom geom;
    Line2D.Double shape = new Line2D.Double();
  }

//////////////////////////////////////////////////////////////////////////
// Rect Peer
//////////////////////////////////////////////////////////////////////////

  /** Rect peer */
  static public class Rect extends AwtGeomPeer
  {
    Rect(IRectGeom geom) { this.geom = geom; }

    public final IGeom geom() { return geom; }

    /**
     * Refreshed from the geometry on each call, like the Line peer; the returned rectangle is
     * shared.
     */
    public final Shape shape() { shape.setRect(geom.x(), geom.y(), geom.width(), geom.height()); return shape; }

    public final double x() { return geom.x(); }

    public final double y() { return geom.y(); }

    public final double width() { return geom.width(); }

    public final double height() { return geom.height(); }

    IRectGeom geom;
    Rectangle2D.Double shape = new Rectangle2D.Double();
  }

//////////////////////////////////////////////////////////////////////////
// Ellipse Peer
//////////////////////////////////////////////////////////////////////////

  /** Ellipse peer */
  static public class Ellipse extends AwtGeomPeer
  {
    Ellipse(IEllipseGeom geom) { this.geom = geom; }

    public final IGeom geom() { return geom; }

    /**
     * setFrame fits the ellipse into the geometry's bounding box, so x, y, width and height are
     * those of the box, not the centre and radii.
     */
    public final Shape shape() { shape.setFrame(geom.x(), geom.y(), geom.width(), geom.height()); return shape; }

    public final double x() { return geom.x(); }

    public final double y() { return geom.y(); }

    public final double width() { return geom.width(); }

    public final double height() { return geom.height(); }

    IEllipseGeom geom;
    Ellipse2D.Double shape = new Ellipse2D.Double();
  }

//////////////////////////////////////////////////////////////////////////
// PathPeer
//////////////////////////////////////////////////////////////////////////

  /** PathPeer is used for paths and polygons */
  static abstract public class PathPeer extends AwtGeomPeer
  {
    /**
     * Unlike the other peers, the path is filled once in the subclass constructor and never
     * rebuilt here.
     */
    public final Shape shape() { return shape; }

    public final double x() { return b().getX(); }

    public final double y() { return b().getY(); }

    public final double width() { return b().getWidth(); }

    public final double height() { return b().getHeight(); }

    final Rectangle2D b()
    {
      // Bounds are computed on first use and then cached, so they reflect the path as it was when
      // first asked for.
      if (bounds == null) bounds = shape.getBounds2D();
      return bounds;
    }

    ExtendedGeneralPath shape;
    Rectangle2D bounds;
  }

//////////////////////////////////////////////////////////////////////////
// Polygon
//////////////////////////////////////////////////////////////////////////

  /** Polygon peer */
  static public class Polygon extends PathPeer
  {
    Polygon(IPolygonGeom geom)
    {
      this.geom = geom;
      // Non-zero winding decides what counts as inside for outlines that cross themselves; the
      // second argument is the path's initial capacity.
      this.shape = new ExtendedGeneralPath(GeneralPath.WIND_NON_ZERO, geom.size() + 4);
      // Must run after shape is assigned, because the painter appends its segments into that path.
      draw();
    }

    public final IGeom geom() { return geom; }

    void draw()
    {
      // PolygonGeomPainter walks the polygon and sends its drawing calls to a BatikPathPainter
      // that wraps this peer's path.
      PolygonGeomPainter.paint(geom, new BatikPathPainter(shape));
    }

    IPolygonGeom geom;
  }

//////////////////////////////////////////////////////////////////////////
// Path
//////////////////////////////////////////////////////////////////////////

  /** Path peer */
  static public class Path extends PathPeer
  {
    Path(IPathGeom geom)
    {
      this.geom = geom;
      this.shape = new ExtendedGeneralPath(GeneralPath.WIND_NON_ZERO, geom.size() + 4);
      draw();
    }

    public final IGeom geom() { return geom; }

    void draw()
    {
      // Same scheme as Polygon, but PathGeomPainter reads the path geometry's segments.
      PathGeomPainter.paint(geom, new BatikPathPainter(shape));
    }

    IPathGeom geom;
  }

}
