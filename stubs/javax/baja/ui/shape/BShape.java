// Stand-in for the UI toolkit's shape widget (javax.baja.ui.shape.BShape): a geometry drawn with a
// pen, a stroke brush and a fill brush (nothing is painted).
package javax.baja.ui.shape;

import javax.baja.gx.BBrush;
import javax.baja.gx.BPen;
import javax.baja.gx.IGeom;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public abstract class BShape extends BWidget
{
  public static final Property pen = newProperty(0, BPen.DEFAULT, null);
  public static final Property stroke = newProperty(0, BBrush.NULL, null);
  public static final Property fill = newProperty(0, BBrush.NULL, null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BShape.class);

  public BPen getPen() { return (BPen)get(pen); }
  public void setPen(BPen v) { set(pen, v, null); }
  public BBrush getStroke() { return (BBrush)get(stroke); }
  public void setStroke(BBrush v) { set(stroke, v, null); }
  public BBrush getFill() { return (BBrush)get(fill); }
  public void setFill(BBrush v) { set(fill, v, null); }

  /** The shape's geometry, in the widget's coordinates. */
  public abstract IGeom getShapeGeom();
}
