// Stand-in for the graphics library's plain geometry peer (com.tridium.gx.DefaultGeomPeer): the
// geom's bounds, worked out from its case (line, rect, ellipse, polygon; a path has none here).
package com.tridium.gx;

import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IGeom;
import javax.baja.gx.ILineGeom;
import javax.baja.gx.IPolygonGeom;
import javax.baja.gx.IRectGeom;
import javax.baja.gx.RectGeom;

public abstract class DefaultGeomPeer implements GeomPeer
{
  public abstract IGeom geom();
  public abstract double x();
  public abstract double y();
  public abstract double width();
  public abstract double height();

  /** A peer that knows only the geom's bounds. */
  public static DefaultGeomPeer make(IGeom geom)
  {
    IRectGeom r = toRect(geom);
    return new DefaultGeomPeer()
    {
      public IGeom geom() { return geom; }
      public double x() { return r.x(); }
      public double y() { return r.y(); }
      public double width() { return r.width(); }
      public double height() { return r.height(); }
    };
  }

  /** The bounds of a geom. */
  public static IRectGeom toRect(IGeom geom)
  {
    if (geom instanceof IRectGeom) return (IRectGeom)geom;
    if (geom instanceof IPolygonGeom)
    {
      IPolygonGeom p = (IPolygonGeom)geom;
      if (p.size() == 0) return new RectGeom();
      double x1 = p.x(0), y1 = p.y(0), x2 = x1, y2 = y1;
      for (int i = 1; i < p.size(); i++)
      {
        x1 = Math.min(x1, p.x(i)); x2 = Math.max(x2, p.x(i));
        y1 = Math.min(y1, p.y(i)); y2 = Math.max(y2, p.y(i));
      }
      return new RectGeom(x1, y1, x2 - x1, y2 - y1);
    }
    if (geom instanceof IEllipseGeom) { IEllipseGeom e = (IEllipseGeom)geom; return new RectGeom(e.x(), e.y(), e.width(), e.height()); }
    if (geom instanceof ILineGeom)
    {
      ILineGeom l = (ILineGeom)geom;
      return new RectGeom(Math.min(l.x1(), l.x2()), Math.min(l.y1(), l.y2()), Math.abs(l.x2() - l.x1()), Math.abs(l.y2() - l.y1()));
    }
    throw new IllegalArgumentException("no bounds for geom case " + geom.getGeomCase());
  }
}
