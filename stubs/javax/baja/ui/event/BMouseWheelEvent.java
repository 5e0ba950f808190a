// Stand-in for the UI toolkit's mouse wheel event (javax.baja.ui.event.BMouseWheelEvent).
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BMouseWheelEvent extends BMouseEvent
{
  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMouseWheelEvent.class);

  public BMouseWheelEvent() {}
  public BMouseWheelEvent(int id, BWidget source, int modifiers, double x, double y, int clickCount, boolean popup, int rotation)
  {
    super(id, source, modifiers, x, y, clickCount, popup);
    this.rotation = rotation;
  }

  public int getWheelRotation() { return rotation; }
  public double getPreciseWheelRotation() { return rotation; }

  private int rotation;
}
