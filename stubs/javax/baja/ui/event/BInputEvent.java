// Stand-in for the UI toolkit's input event base (javax.baja.ui.event.BInputEvent): id, source widget, modifiers.
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BInputEvent extends BWidgetEvent
{
  public static final int SHIFT_MASK = 1, CTRL_MASK = 2, META_MASK = 4, ALT_MASK = 8;
  public static final int BUTTON1_MASK = 16, BUTTON2_MASK = 32, BUTTON3_MASK = 64;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BInputEvent.class);

  public BInputEvent() {}
  public BInputEvent(int id, BWidget source, int modifiers) { super(id, source); this.modifiers = modifiers; }

  public int getModifiers() { return modifiers; }
  public boolean isShiftDown() { return (modifiers & SHIFT_MASK) != 0; }
  public boolean isControlDown() { return (modifiers & CTRL_MASK) != 0; }
  public boolean isAltDown() { return (modifiers & ALT_MASK) != 0; }
  public boolean isMetaDown() { return (modifiers & META_MASK) != 0; }
  public void consume() { consumed = true; }
  public boolean isConsumed() { return consumed; }

  private int modifiers;
  private boolean consumed;
}
