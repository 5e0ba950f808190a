/*
 * Writes an IPathGeom path into a PDF content stream as path operators (m, l, c, h), converting
 * each coordinate with the graphics object's transX and transY. doPath walks the segments in order
 * and dispatches on the command letter to inline code or to the curve and arc helpers. Those
 * helpers share three mutable Points with doPath: lastPoint, the current position; startPoint, the
 * subpath start used when closing; and controlPoint, which each curve helper fills and returns so
 * doPath can keep it as lastControlPoint for a following smooth segment. Quadratic segments are
 * emitted as equivalent cubics, and IOException from the stream is rethrown as
 * BajaRuntimeException.
 */
package com.tridium.pdf.gx;

import java.io.IOException;

import javax.baja.gx.IPathGeom;
import javax.baja.gx.Point;
import javax.baja.sys.BajaRuntimeException;

public class PathSupport
{
  public static void doPath(PdfGraphics g, IPathGeom p)
  {
    try
    {
      PdfStream stream = g.target.getContentStream();
      Point controlPoint = new Point();
      Point lastPoint = new Point();
      Point startPoint = new Point();
      // Null means the previous segment left no control point, so a following smooth segment takes
      // the current point itself as its first control point instead of a reflection.
      Point lastControlPoint = null;

      for (int i = 0; i < p.size(); i++)
      {
        IPathGeom.Segment seg = p.segment(i);
        char cmd = seg.getCommand();

        // Upper and lower case letters share one branch; the curve helpers tell them apart through
        // isRelative.
        switch(cmd)
        {
          case 'M':
          case 'm':
          {
            IPathGeom.MoveTo m = (IPathGeom.MoveTo)seg;
            double x = g.transX(m.getX());
            double y = g.transY(m.getY());

            stream.println(x + " " + y + " m");
            lastPoint.set(x, y);
            startPoint.set(x, y);
            lastControlPoint = null;
            break;
          }
          case 'L':
          case 'l':
          {
            IPathGeom.LineTo l = (IPathGeom.LineTo)seg;
            double x = g.transX(l.getX());
            double y = g.transY(l.getY());

            stream.println(x + " " + y + " l");
            lastPoint.set(x, y);
            lastControlPoint = null;
            break;
          }
          case 'H':
          case 'h':
          case 'V':
          case 'v':
          {
            // horizontal and vertical lines are not written
            break;
          }
          case 'C':
          case 'c':
          {
            // The returned Point is controlPoint itself, so lastControlPoint is the same shared
            // object and holds whatever the latest curve helper stored in it.
            lastControlPoint = curveTo(g, (IPathGeom.CurveTo)seg, controlPoint, lastPoint);
            break;
          }
          case 'S':
          case 's':
          {
            lastControlPoint = smoothCurveTo(g, (IPathGeom.SmoothCurveTo)seg, controlPoint, lastPoint, lastControlPoint);
            break;
          }
          case 'Q':
          case 'q':
          {
            lastControlPoint = quadTo(g, (IPathGeom.QuadTo)seg, controlPoint, lastPoint);
            break;
          }
          case 'T':
          case 't':
          {
            lastControlPoint = smoothQuadTo(g, (IPathGeom.SmoothQuadTo)seg, controlPoint, lastPoint, lastControlPoint);
            break;
          }
          case 'A':
          case 'a':
          {
            arcTo(g, (IPathGeom.ArcTo)seg, lastPoint);
            lastControlPoint = null;
            break;
          }
          case 'Z':
          case 'z':
          {
            // PDF "h" closes the subpath with a straight line to its start, and lastPoint is moved
            // there so the next segment continues from the subpath start.
            stream.println("h");
            lastPoint.set(startPoint.x, startPoint.y);
            lastControlPoint = null;
            break;
          }
          // Any command letter not listed above ends the path with an exception, leaving whatever
          // was already written in the stream.
          default: throw new IllegalStateException(seg.toString());
        }
      }
    }
    catch (IOException e)
    {
      // Wrapping in the runtime exception lets doPath be called without declaring IOException.
      throw new BajaRuntimeException(e);
    }
  }

  /**
   * Writes the quadratic from lastPoint through control point x1,y1 to x,y with the PDF "c"
   * operator as the equivalent cubic, whose control points lie two thirds of the way from each end
   * point toward x1,y1.
   */
  private static void quadAsCubic(PdfStream stream, Point lastPoint, double x1, double y1, double x, double y) throws IOException
  {
    // Example: lastPoint (0,0), control (3,6), end (6,0) gives cubic controls (2,4) and (4,4).
    double cx1 = lastPoint.x + 2.0 * (x1 - lastPoint.x) / 3.0;
    double cy1 = lastPoint.y + 2.0 * (y1 - lastPoint.y) / 3.0;
    double cx2 = x + 2.0 * (x1 - x) / 3.0;
    double cy2 = y + 2.0 * (y1 - y) / 3.0;

    stream.println(cx1 + " " + cy1 + " " + cx2 + " " + cy2 + " " + x + " " + y + " c");
  }

  /**
   * Written as the equivalent cubic (quadAsCubic).
   */
  protected static Point quadTo(PdfGraphics g, IPathGeom.QuadTo s, Point controlPoint, Point lastPoint) throws IOException
  {
    double x = g.transX(s.getX());
    double y = g.transY(s.getY());

    double x1 = g.transX(s.getX1());
    double y1 = g.transY(s.getY1());

    if (s.isRelative())
    {
      x += lastPoint.x;
      y -= lastPoint.y;

      x1 += lastPoint.x;
      y1 -= lastPoint.y;
    }

    PdfStream stream = g.target.getContentStream();

    // Must run before lastPoint.set, because quadAsCubic reads lastPoint as the curve's start
    // point.
    quadAsCubic(stream, lastPoint, x1, y1, x, y);

    lastPoint.set(x, y);
    // Storing the quadratic's control lets a following T segment reflect it about the new end
    // point.
    controlPoint.set(x1, y1);

    return controlPoint;
  }

  protected static Point smoothQuadTo(PdfGraphics g, IPathGeom.SmoothQuadTo s, Point controlPoint, Point lastPoint, Point lastControlPoint) throws IOException
  {
    double x = g.transX(s.getX());
    double y = g.transY(s.getY());
    
    // Reflects the previous control through the current point; e.g. lastPoint (10,10) and
    // lastControlPoint (8,6) give (12,14). This must happen before controlPoint.set below, since
    // lastControlPoint is usually that same object.
    double x1 = lastPoint.x;
    double y1 = lastPoint.y;
    if (lastControlPoint != null)
    {
      x1 += (lastPoint.x - lastControlPoint.x);
      // The y component is reflected like x, since both points are already transformed.
      y1 += (lastPoint.y - lastControlPoint.y);
    }

    if (s.isRelative())
    {
      x += lastPoint.x;
      y -= lastPoint.y;
    }

    PdfStream stream = g.target.getContentStream();

    quadAsCubic(stream, lastPoint, x1, y1, x, y);

    lastPoint.set(x, y);
    // The reflected point becomes the new control, so a chain of T segments keeps reflecting.
    controlPoint.set(x1, y1);

    return controlPoint;
  }

  protected static Point curveTo(PdfGraphics g, IPathGeom.CurveTo s, Point controlPoint, Point lastPoint) throws IOException
  {
    double x = g.transX(s.getX());
    double y = g.transY(s.getY());

    double x1 = g.transX(s.getX1());
    double y1 = g.transY(s.getY1());

    double x2 = g.transX(s.getX2());
    double y2 = g.transY(s.getY2());

    if (s.isRelative())
    {
      x += lastPoint.x;
      y -= lastPoint.y;

      x1 += lastPoint.x;
      y1 -= lastPoint.y;

      x2 += lastPoint.x;
      y2 -= lastPoint.y;
    }

    PdfStream stream = g.target.getContentStream();

    // Coordinates are written with Java's default double formatting, one "c" operator per segment.
    stream.println(x1 + " " + y1 + " " +
                   x2 + " " + y2 + " " +
                   x  + " " + y  + " c");

    lastPoint.set(x, y);
    // Only the second control point is kept, since a following S reflects that point about the end
    // point.
    controlPoint.set(x2, y2);

    return controlPoint;
  }

  protected static Point smoothCurveTo(PdfGraphics g, IPathGeom.SmoothCurveTo s, Point controlPoint, Point lastPoint, Point lastControlPoint) throws IOException
  {
    double x = g.transX(s.getX());
    double y = g.transY(s.getY());
    
    // The first control point defaults to the current point and is replaced by a reflection when a
    // previous curve left a control point.
    double x1 = lastPoint.x;
    double y1 = lastPoint.y;
    double x2 = g.transX(s.getX2());
    double y2 = g.transY(s.getY2());

    if (lastControlPoint != null)
    {
      x1 += (lastPoint.x - lastControlPoint.x);
      y1 += (lastPoint.y - lastControlPoint.y);
    }

    if (s.isRelative())
    {
      x += lastPoint.x;
      y -= lastPoint.y;

      x2 += lastPoint.x;
      y2 -= lastPoint.y;
    }
    
    PdfStream stream = g.target.getContentStream();

    stream.println(x1 + " " + y1 + " " +
                   x2 + " " + y2 + " " +
                   x  + " " + y  + " c");

    lastPoint.set(x, y);
    // As with curveTo, the explicit second control point is what the next smooth segment reflects.
    controlPoint.set(x2, y2);

    return controlPoint;
  }

  protected static void arcTo(PdfGraphics g, IPathGeom.ArcTo s, Point lastPoint)
  {
    System.out.println("PathSupport.arcTo converting arc to PDF: " + s.toString());
    double rx = s.getRadiusX();
    double ry = s.getRadiusY();

    double x0 = lastPoint.x;
    double y0 = lastPoint.y;

    double x1 = g.transX(s.getX());
    double y1 = g.transY(s.getY());

    System.out.println("Starting point: " + x0 + " , " + y0);

    if (s.isRelative())
    {
      x1 += x0;
      y1 += y0;
    }

    double a = rx;
    double b = ry;
    // derive angle
    double c = Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2));
    // Treats the two radii and the chord length c as the sides of a triangle and takes the angle
    // opposite the chord by the law of cosines; Math.acos yields NaN when the ratio falls outside
    // -1 to 1.
    double angle = Math.acos((a*a + b*b - c*c) / (2*a*b));

    if (s.getLargeArcFlag() &&
        s.getSweepFlag())
    {
      if (angle == 0) angle = 360;
    }

    PdfStream stream = g.target.getContentStream();


    // Moving lastPoint to the arc's end point lets later segments continue from where the arc
    // ends.
    lastPoint.set(x1, y1);
  }
}
