// Stand-in for the UI toolkit's split pane (javax.baja.ui.pane.BSplitPane): two children.
package javax.baja.ui.pane;

import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BNullWidget;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BOrientation;

public class BSplitPane extends BPane
{
  public static final Property widget1 = newProperty(0, new BNullWidget(), null);
  public static final Property widget2 = newProperty(0, new BNullWidget(), null);

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSplitPane.class);

  public BSplitPane() {}
  public BSplitPane(BWidget a, BWidget b) { setWidget1(a); setWidget2(b); }
  public BSplitPane(BOrientation o, BWidget a, BWidget b) { this(a, b); }
  public BSplitPane(BOrientation o, BWidget a, BWidget b, double pos) { this(a, b); }

  public BWidget getWidget1() { return (BWidget)get(widget1); }
  public BWidget getWidget2() { return (BWidget)get(widget2); }
  public void setWidget1(BWidget w) { set(widget1, w == null ? new BNullWidget() : w, null); }
  public void setWidget2(BWidget w) { set(widget2, w == null ? new BNullWidget() : w, null); }
  public void setDividerPosition(double d) {}
  public void setOrientation(BOrientation o) {}
}
