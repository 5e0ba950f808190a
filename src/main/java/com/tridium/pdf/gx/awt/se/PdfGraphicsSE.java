/*
 * Writes Java2D geometry into the target PDF page's content stream as path-construction and
 * painting operators. Stroking and filling first emit the path through PathSupportSE.doPath, then
 * append the painting operator, while doEllipse converts an Ellipse2D's segments itself. Every
 * method wraps an IOException from the stream in a BajaRuntimeException.
 */
package com.tridium.pdf.gx.awt.se;

import com.tridium.pdf.gx.PdfGraphics;
import com.tridium.pdf.gx.PdfPage;
import com.tridium.pdf.gx.PdfStream;

import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.PathIterator;
import java.io.IOException;

import javax.baja.gx.IEllipseGeom;
import javax.baja.gx.IPathGeom;
import javax.baja.sys.BajaRuntimeException;

/**
 * PdfGraphicsSE
 */
public class PdfGraphicsSE
    extends PdfGraphics
{
///////////////////////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////////////////////
  
  protected PdfPage getTarget() { return target; }
  
///////////////////////////////////////////////////////////////////////////
// Rendering
///////////////////////////////////////////////////////////////////////////
  
  protected void strokePath(IPathGeom path)
  {
    try
    {
      // S strokes the path as built, leaving open subpaths open.
      PdfStream pStream = getTarget().getContentStream();

      // generate the pdf path
      PathSupportSE.doPath(this, path);

      // stroke the path
      pStream.println("S");
    }
    catch(IOException ioe)
    {
      // An IOException from the stream is rethrown unchecked, so callers see a
      // BajaRuntimeException and nothing further is written.
      throw new BajaRuntimeException(ioe);
    }
  }

  protected void fillPath(IPathGeom path)
  {
    try
    {
      PdfStream pStream = getTarget().getContentStream();
      PathSupportSE.doPath(this, path);
      // "h" closes the current subpath before "f" fills it with the nonzero winding rule, so
      // unlike strokePath an open path is filled as if closed.
      pStream.println("h f");
    }
    catch(IOException ioe)
    {
      throw new BajaRuntimeException(ioe);
    }
  }
  
  protected void doEllipse(IEllipseGeom geom)
  {
    try
    {
      PdfStream pStream = getTarget().getContentStream();
      
      // x is translated directly, but y is the translated y minus the height, so the rectangle
      // spans from transY(y) - height up to transY(y); for example, transY giving 100 with height
      // 20 yields y 80, covering 80 to 100.
      Ellipse2D ellipse = new Ellipse2D.Double(
          transX(geom.x()), transY(geom.y()) - geom.height(), geom.width(), geom.height());
      // The identity transform passes coordinates through unchanged; the iterator yields a moveto,
      // four cubic curves and a close.
      PathIterator points = ellipse.getPathIterator(new AffineTransform());
      int num = 0;
      float[] point = new float[6];
      while( !points.isDone() )
      {
        num++;
        int segType = points.currentSegment(point);
        
        // A segment whose first coordinate is NaN is skipped; next() must run before continue, or
        // the loop would never advance.
        if( Float.isNaN(point[0]) )
        {
          points.next();
          continue;
        }

        // Each case writes the segment's coordinates followed by its PDF operator; only the path
        // is built here, with no painting operator.
        switch( segType )
        {
          case PathIterator.SEG_MOVETO: 
            pStream.println(point[0] + " " + point[1] + " m"); 
            break;
          case PathIterator.SEG_LINETO: 
            pStream.println(point[0] + " " + point[1] + " l"); 
            break;
          case PathIterator.SEG_QUADTO: 
            pStream.println(point[0] + " " + point[1] + " "
                          + point[2] + " " + point[3] + " v"); 
            break;
          case PathIterator.SEG_CUBICTO: 
            pStream.println(point[0] + " " + point[1] + " "
                          + point[2] + " " + point[3] + " "
                          + point[4] + " " + point[5] + " c"); 
            break;
          case PathIterator.SEG_CLOSE: 
            pStream.println("h"); 
            break;
        }
        points.next();
      }
    }
    catch(IOException ioe)
    {
      throw new BajaRuntimeException(ioe);
    }
  }
}
