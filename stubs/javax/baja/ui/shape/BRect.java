// Stand-in for the UI toolkit's rectangle shape (javax.baja.ui.shape.BRect).
package javax.baja.ui.shape;

import javax.baja.gx.IGeom;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BRect extends BShape
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRect.class);

  public BRect() {}
  /** A rectangle of the geometry's size, filled and stroked with the brushes, drawn with the pen. */
  public BRect(javax.baja.gx.BRectGeom geom, javax.baja.gx.BBrush fill, javax.baja.gx.BBrush stroke, javax.baja.gx.BPen pen)
  {
    setSize(geom.width(), geom.height());
    setFill(fill);
    setStroke(stroke);
    setPen(pen);
  }

  public IGeom getShapeGeom() { return new RectGeom(0, 0, getWidth(), getHeight()); }
}
