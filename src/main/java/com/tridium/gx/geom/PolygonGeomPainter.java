package com.tridium.gx.geom;

import javax.baja.gx.IPolygonGeom;

/**
 * PolygonGeomPainter implements the {@link IPolygonGeom} painting contract by 
 * converting the semantics into simple vector operations.
 *
 */
public final class PolygonGeomPainter
{
  private PolygonGeomPainter()
  {
  }       
                                                     
  /**
   * Paint the polygon value using the specified vector painter.
   */
  public static void paint(IPolygonGeom value, AbstractVectorPathPainter p)
  {
    // An empty polygon still sends beginPath, closePath and finish with no points.
    p.beginPath();
    for(int i = 0; i<value.size(); ++i)
    {
      double x = value.x(i);
      double y = value.y(i);
      // The first vertex starts the outline and the rest join it; closePath adds the edge back to
      // the start.
      if (i==0) p.moveTo(x, y); else p.lineTo(x, y);
    }
    p.closePath();
    p.finish();
  }  
}
