/*
 * Translates an IPathGeom's segments, in index order, into calls on an AbstractVectorPathPainter,
 * turning relative coordinates into absolute ones from the painter's current last point. The
 * static paint entry builds a one-shot instance, and its loop dispatches each segment to a method
 * for that kind. Those methods share two pieces of state: the painter's last point, which each
 * drawing segment updates through setLastPoint, and lastControlPoint, which the smooth curves
 * reflect to derive their implicit first control point. subpathStart records the latest moveTo so
 * that a close in mid-path can restart from there.
 */
package com.tridium.gx.geom;

import javax.baja.gx.IPathGeom;
import javax.baja.gx.Point;

/**
 * PathGeomPainter implements the {@link IPathGeom} painting contract by 
 * converting the semantics into simple vector operations using a {@link 
 * AbstractVectorPathPainter}.
 *
 */
public final class PathGeomPainter
{
  /**
   * Constructor.
   */
  private PathGeomPainter(IPathGeom g, AbstractVectorPathPainter painter)
  {
    this.pathGeom = g;
    this.painter = painter;                 
  }       
                                                     
  /**
   * Static constructor and invoke convenience.
   */
  public static void paint(IPathGeom g, AbstractVectorPathPainter p)
  {
    // The instance lives only for this call, so lastControlPoint and subpathStart start out null
    // for every path painted.
    new PathGeomPainter(g, p).paint();
  }  

  /**
   * Invoke the painter top down sequentially through the vector segments.
   */
  private void paint()
  {
    int size = pathGeom.size();
    for(int i = 0; i < size; ++i)
    {
      // beginPath is called only when the path has at least one segment; an empty path gets just
      // finish.
      if (i == 0) painter.beginPath();
      
      IPathGeom.Segment seg = pathGeom.segment(i);
      // closePath is told to begin a new subpath only when more segments follow. A segment of none
      // of the listed kinds is skipped without any painter call.
      if (seg instanceof IPathGeom.ClosePath)
        closePath(i < size-1);
      else if (seg instanceof IPathGeom.MoveTo)
        moveTo((IPathGeom.MoveTo)seg);
      else if (seg instanceof IPathGeom.LineTo)
        lineTo((IPathGeom.LineTo)seg);
      else if (seg instanceof IPathGeom.CurveTo)    
        curveTo((IPathGeom.CurveTo)seg);
      else if (seg instanceof IPathGeom.SmoothCurveTo)    
        smoothCurveTo((IPathGeom.SmoothCurveTo)seg);
      else if (seg instanceof IPathGeom.QuadTo)    
        quadTo((IPathGeom.QuadTo)seg);
      else if (seg instanceof IPathGeom.SmoothQuadTo)    
        smoothQuadTo((IPathGeom.SmoothQuadTo)seg);
      else if (seg instanceof IPathGeom.HLineTo)    
        hLineTo((IPathGeom.HLineTo)seg); 
      else if (seg instanceof IPathGeom.VLineTo)    
        vLineTo((IPathGeom.VLineTo)seg); 
      else if (seg instanceof IPathGeom.ArcTo)    
        arcTo((IPathGeom.ArcTo)seg);
    }
    
    // finish is reached for every path, including an empty one.
    painter.finish();
  }
                      
  //////////////////////////////////////////////////////////////// 
  // IPathGeom Implementation
  ////////////////////////////////////////////////////////////////   

  /**
   * Paint arc
   */
  private void arcTo(IPathGeom.ArcTo arcTo)
  {
    double rx = arcTo.getRadiusX();
    double ry = arcTo.getRadiusY();
    double angle = arcTo.getXAxisRotation();
    boolean largeArcFlag = arcTo.getLargeArcFlag();
    boolean sweepFlag = arcTo.getSweepFlag();
    double x = arcTo.getX();
    double y = arcTo.getY();

    // if relative, convert to absolute
    if (arcTo.isRelative())
    {
      // Only the endpoint is offset; radii and rotation are used as given. For example, last point
      // (10,5) and relative (3,-2) give (13,3).
      Point lastPoint = painter.getLastPoint();
      x += lastPoint.x;
      y += lastPoint.y;
    }

    painter.arcTo(x, y, rx, ry, angle, largeArcFlag, sweepFlag);
    // lastControlPoint is left as it was, so a smooth curve right after an arc reflects the
    // control point from before the arc.
    painter.setLastPoint(new Point(x, y));
  }
  
  /**
   * Close the path.
   */
  private void closePath(boolean beginNew)
  {
    // A null lastControlPoint means nothing has been drawn since the start or since a final close,
    // so no closePath is issued.
    if (lastControlPoint != null)
    {
      painter.closePath();
      if (beginNew)
      {
        painter.beginPath();
        // The new subpath restarts at the start of the subpath just closed.
        Point start = subpathStart != null ? subpathStart : lastControlPoint;
        painter.moveTo(start.x, start.y);
        painter.setLastPoint(start);
        lastControlPoint = start;
      }
      else
      {
        // On the last segment both the painter's last point and lastControlPoint are cleared.
        painter.setLastPoint(null);
        lastControlPoint = null;
      }
    }
  }
            
  /**
   * Paint a bezier curve.
   */
  private void curveTo(IPathGeom.CurveTo bezier)
  {
    // convert back to absolute
    Point lastPoint = painter.getLastPoint();
    double x = bezier.getX();
    double y = bezier.getY();
    double x1 = bezier.getX1();
    double y1 = bezier.getY1();
    double x2 = bezier.getX2();
    double y2 = bezier.getY2();
    // The same offset applies to the endpoint and both control points.
    if (bezier.isRelative())
    {
      x += lastPoint.x;
      y += lastPoint.y;
      x1 += lastPoint.x;
      y1 += lastPoint.y;
      x2 += lastPoint.x;
      y2 += lastPoint.y;
    }

    // The painter takes the endpoint first, then the two control points.
    painter.bezierCurveTo(x, y, x1, y1, x2, y2);
    painter.setLastPoint(new Point(x, y));
    // The second control point is kept for smoothCurveTo to reflect.
    lastControlPoint = new Point(x2, y2);
  }
  
  /**
   * Paint horiziontal line.
   */  
  private void hLineTo(IPathGeom.HLineTo hLine)
  {
    // convert back to absolute
    Point lastPoint = painter.getLastPoint();
    double x = hLine.getX();
    // A horizontal line keeps the current y; only x is offset when relative.
    double y = lastPoint.y;
    if (hLine.isRelative()) x += lastPoint.x;
    
    painter.lineTo(x, y);
    painter.setLastPoint(new Point(x, y));
    // Line segments store their endpoint as the control point, so a following smooth curve's
    // reflection adds zero and starts at the current point.
    lastControlPoint = new Point(x, y);
  }
 
  /**
   * Paint line to.
   */
  private void lineTo(IPathGeom.LineTo lineTo)
  {
    double x = lineTo.getX();
    double y = lineTo.getY();

    // convert to absolute
    if (lineTo.isRelative())
    {
      Point lastPoint = painter.getLastPoint();
      x += lastPoint.x;
      y += lastPoint.y;
    }

    painter.lineTo(x, y);
    painter.setLastPoint(new Point(x, y));
    lastControlPoint = new Point(x, y);
  }
  
  /**
   * Paint line move.
   */
  private void moveTo(IPathGeom.MoveTo moveTo)
  {
    double x = moveTo.getX();
    double  y = moveTo.getY();

    // if relative, offset from the current point
    if (moveTo.isRelative())
    {
      Point lastPoint = painter.getLastPoint();
      x += lastPoint.x;
      y += lastPoint.y;
    }
        
    painter.moveTo(x, y);
    // Remembered so that a closePath followed by more segments can move back here.
    subpathStart = new Point(x, y);
    painter.setLastPoint(new Point(x, y));  
    lastControlPoint = new Point(x, y);
  }
 
  /**
   * Paint quad bezier.
   */
  private void quadTo(IPathGeom.QuadTo quad)
  {
    // convert back to absolute
    double x = quad.getX();
    double y = quad.getY();
    double x1 = quad.getX1();
    double y1  = quad.getY1();
    if (quad.isRelative())
    {
      Point lastPoint = painter.getLastPoint();
      x += lastPoint.x;
      y += lastPoint.y;
      x1 += lastPoint.x;
      y1 += lastPoint.y;
    }

    painter.quadraticCurveTo(x, y, x1, y1);
    painter.setLastPoint(new Point(x, y));
    lastControlPoint = new Point(x1, y1);
  }
  
  /**
   * Paint smooth bezier.
   */
  private void smoothCurveTo(IPathGeom.SmoothCurveTo bezier)
  {
    // convert back to absolute, including implicit first control point
    Point lastPoint = painter.getLastPoint();
    double x = bezier.getX();
    double y = bezier.getY();
    // Without a stored control point, the implicit control point is just the current point.
    double x1 = lastPoint.x;  //implict first control point from bezier
    double y1 = lastPoint.y;
    double x2 = bezier.getX2();
    double y2 = bezier.getY2();

    if (lastControlPoint != null)
    {
      // Reflects the previous control point through the current point, that is 2*last minus
      // control: last (10,10) with control (8,6) gives (12,14).
      x1 += lastPoint.x - lastControlPoint.x;
      y1 += lastPoint.y - lastControlPoint.y;
    }

    // x1 and y1 are already absolute, so only the endpoint and second control point are offset.
    if (bezier.isRelative())
    {
      x += lastPoint.x;
      y += lastPoint.y;
      x2 += lastPoint.x;
      y2 += lastPoint.y;
    }

    painter.bezierCurveTo(x, y, x1, y1, x2, y2);
    painter.setLastPoint(new Point(x, y));
    lastControlPoint = new Point(x2, y2);
  }
  
  /**
   * Paint smooth quad.
   */
  private void smoothQuadTo(IPathGeom.SmoothQuadTo quad)
  {
    // convert back to absolute, including implicit first control point
    Point lastPoint = painter.getLastPoint();
    double x = quad.getX();
    double y = quad.getY();
    double x1 = lastPoint.x;  //implict first control point from bezier
    double y1  = lastPoint.y;

    if (lastControlPoint != null)
    {
      x1 += lastPoint.x - lastControlPoint.x;
      y1 += lastPoint.y - lastControlPoint.y;
    }

    if (quad.isRelative())
    {
      x += lastPoint.x;
      y += lastPoint.y;
    }

    painter.quadraticCurveTo(x, y, x1, y1);
    painter.setLastPoint(new Point(x, y));  
    // The reflected point is stored, so chained smooth quads keep reflecting from it.
    lastControlPoint = new Point(x1, y1);
  }
  
  /**
   * Paint vertical line.
   */
  private void vLineTo(IPathGeom.VLineTo vLine)
  {
    // convert back to absolute
    Point lastPoint = painter.getLastPoint();
    double x = lastPoint.x;
    double y = vLine.getY();
    // A vertical line keeps the current x; only y is offset when relative.
    if (vLine.isRelative()) y += lastPoint.y;
    
    painter.lineTo(x, y);   
    painter.setLastPoint(new Point(x, y)); 
    lastControlPoint = new Point(x, y);
  } 

////////////////////////////////////////////////////////////////
//Fields
////////////////////////////////////////////////////////////////

  private Point lastControlPoint;
  /**
   * Set by each moveTo; it stays null when the path has no moveTo.
   */
  private Point subpathStart;

  /**
   * Both are fixed for the instance's single paint pass.
   */
  private final IPathGeom pathGeom; 
  private final AbstractVectorPathPainter painter;  
}
