// Stand-in for the UI toolkit's mouse event (javax.baja.ui.event.BMouseEvent).
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BMouseEvent extends BInputEvent
{
  public static final int MOUSE_PRESSED = 501, MOUSE_RELEASED = 502, MOUSE_CLICKED = 500,
    MOUSE_MOVED = 503, MOUSE_ENTERED = 504, MOUSE_EXITED = 505, MOUSE_DRAGGED = 506, MOUSE_WHEEL = 507;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMouseEvent.class);

  public BMouseEvent() {}
  public BMouseEvent(int id, BWidget source, int modifiers, double x, double y, int clickCount, boolean popup)
  {
    super(id, source, modifiers);
    this.x = x; this.y = y; this.clickCount = clickCount; this.popup = popup;
  }

  public double getX() { return x; }
  public double getY() { return y; }
  public int getClickCount() { return clickCount; }
  public boolean isPopupTrigger() { return popup; }
  /**
   * This stub takes button 1 and button 3 from the popup flag, not from the modifier masks that
   * the toolkit reads.
   */
  public boolean isButton1Down() { return !popup; }
  public boolean isButton3Down() { return popup; }
  public boolean isButton2Down() { return (getModifiers() & BUTTON2_MASK) != 0 && !popup; }
  /**
   * This stub returns the same event unchanged, unlike the toolkit, which gives an event whose x
   * and y are in the target widget's coordinates.
   */
  public BMouseEvent translate(BWidget to) { return this; }

  private double x, y;
  private int clickCount;
  private boolean popup;
}
