// Stand-in for the UI toolkit's focus event (javax.baja.ui.event.BFocusEvent).
package javax.baja.ui.event;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BFocusEvent extends BWidgetEvent
{
  public static final int FOCUS_GAINED = 1004, FOCUS_LOST = 1005;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFocusEvent.class);

  public BFocusEvent() {}
  public BFocusEvent(int id, BWidget source) { super(id, source); }
  /** A focus event; temporary when the focus is to come back (a popup took it). */
  public BFocusEvent(int id, BWidget source, boolean temporary) { super(id, source); this.temporary = temporary; }

  public boolean isTemporary() { return temporary; }
  private boolean temporary;
}
