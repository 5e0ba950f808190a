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

  /** Fired when the divider is moved. */
  public static final javax.baja.sys.Topic dividerMoved = newTopic(0, null);

  public BSplitPane() {}
  /** A split pane of the orientation with the divider at the position (a percentage). */
  public BSplitPane(BOrientation o, double pos) { orientation = o; dividerPosition = pos; }
  public BSplitPane(BWidget a, BWidget b) { setWidget1(a); setWidget2(b); }
  public BSplitPane(BOrientation o, BWidget a, BWidget b) { this(a, b); orientation = o; }
  public BSplitPane(BOrientation o, BWidget a, BWidget b, double pos) { this(a, b); orientation = o; dividerPosition = pos; }

  public BWidget getWidget1() { return (BWidget)get(widget1); }
  public BWidget getWidget2() { return (BWidget)get(widget2); }
  public void setWidget1(BWidget w) { set(widget1, w == null ? new BNullWidget() : w, null); }
  public void setWidget2(BWidget w) { set(widget2, w == null ? new BNullWidget() : w, null); }
  /** The divider's place, in percent of the pane. */
  public void setDividerPosition(double d) { dividerPosition = d; }
  public double getDividerPosition() { return dividerPosition; }
  public double getDividerWidth() { return 5; }
  public void setOrientation(BOrientation o) { orientation = o; }
  public BOrientation getOrientation() { return orientation; }
  private double dividerPosition = 50;
  private BOrientation orientation = BOrientation.horizontal;
}
