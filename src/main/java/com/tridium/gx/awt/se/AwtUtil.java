/*
 * Flattens a path geometry into a polyline of points using the AWT shape held by its peer and a
 * flattening path iterator. The path must start with a move and have at least one more segment, or
 * an IllegalStateException is thrown. The variable start is set only once, so each close segment
 * appends a copy of the path's first point.
 */
package com.tridium.gx.awt.se;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

import javax.baja.gx.BPathGeom;
import javax.baja.gx.Point;
import javax.baja.nre.util.Array;

/**
 * AwtUtil exposes utility methods for working with AWT and BajaGx.
 */
public abstract class AwtUtil 
{
  /**
   * Get an array of points representing a flattened polyline of 
   * a path's outline.
   */                                           
  public static Point[] flatten(BPathGeom g, double flatness) 
  {
    Array<Point> arr = new Array<Point>(Point.class);

    AwtGeomPeer.Path ap = (AwtGeomPeer.Path)AwtSeEnv.peer(g);

    // With the identity transform, coordinates come back unchanged, and the flattening iterator
    // turns curves into line segments.
    PathIterator it = ap.shape.getPathIterator(new AffineTransform(), flatness);
    // Six doubles is the array size that currentSegment needs for any segment type.
    double[] coords = new double[6];

    if (it.isDone())
    {
      throw new IllegalStateException();
    }

    if (it.currentSegment(coords) != PathIterator.SEG_MOVETO)
    {
      throw new IllegalStateException();
    }
    
    Point start = new Point(coords[0], coords[1]);
    arr.add(start);

    it.next();

    // A path that has only its initial move gives no polyline.
    if (it.isDone())
    {
      throw new IllegalStateException();
    }

    while (!it.isDone())
    {
      switch (it.currentSegment(coords))
      {
        case PathIterator.SEG_MOVETO:
        case PathIterator.SEG_LINETO:
        {
          arr.add(new Point(coords[0], coords[1]));
          break;
        }
        case PathIterator.SEG_CLOSE:
        {
          arr.add(new Point(start.x, start.y));
          break;
        }
        default:
          // Curve segments should already have been flattened, so any other type is rejected.
          throw new IllegalStateException();
      }

      it.next();
    }

    // trim gives an array sized to the points added.
    return (Point[])(arr.trim());
  }
}
