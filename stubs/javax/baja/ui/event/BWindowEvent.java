// Stand-in for the UI toolkit's window event (javax.baja.ui.event.BWindowEvent): a window opened,
// closing, closed, (de)activated or (de)iconified.
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BWindowEvent extends BWidgetEvent
{
  public static final int WINDOW_OPENED = 20;
  public static final int WINDOW_CLOSING = 21;
  public static final int WINDOW_CLOSED = 22;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWindowEvent.class);

  public BWindowEvent() {}
  public BWindowEvent(int id, BWidget window) { super(id, window); }
}
