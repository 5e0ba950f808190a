// Stand-in for the UI toolkit's edge pane (javax.baja.ui.pane.BEdgePane): top, bottom, left,
// right and center children.
package javax.baja.ui.pane;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;

public class BEdgePane extends BPane
{
  public static final Property top = newProperty(0, new BNullWidget(), null);
  public static final Property left = newProperty(0, new BNullWidget(), null);
  public static final Property center = newProperty(0, new BNullWidget(), null);
  public static final Property right = newProperty(0, new BNullWidget(), null);
  public static final Property bottom = newProperty(0, new BNullWidget(), null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEdgePane.class);

  public BEdgePane() {}
  public BEdgePane(BWidget top, BWidget bottom, BWidget left, BWidget right, BWidget center)
  {
    setTop(top); setBottom(bottom); setLeft(left); setRight(right); setCenter(center);
  }

  private void put(Property p, BWidget w) { set(p, w == null ? new BNullWidget() : w, null); }

  public BWidget getTop() { return (BWidget)get(top); }
  public BWidget getBottom() { return (BWidget)get(bottom); }
  public BWidget getLeft() { return (BWidget)get(left); }
  public BWidget getRight() { return (BWidget)get(right); }
  public BWidget getCenter() { return (BWidget)get(center); }
  public void setTop(BWidget w) { put(top, w); }
  public void setBottom(BWidget w) { put(bottom, w); }
  public void setLeft(BWidget w) { put(left, w); }
  public void setRight(BWidget w) { put(right, w); }
  public void setCenter(BWidget w) { put(center, w); }
}
