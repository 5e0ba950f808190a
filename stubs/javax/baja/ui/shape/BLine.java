// Stand-in for the UI toolkit's line shape (javax.baja.ui.shape.BLine): a line across the widget's box.
package javax.baja.ui.shape;

import javax.baja.gx.IGeom;
import javax.baja.gx.RectGeom;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BLine extends BShape
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLine.class);

  public BLine() {}

  public IGeom getShapeGeom() { return new RectGeom(0, 0, getWidth(), getHeight()); }
}
