// Stand-in for the UI toolkit's widget event (javax.baja.ui.event.BWidgetEvent): an id and the
// widget that fired it, carried by widget topics such as actionPerformed.
package javax.baja.ui.event;

import javax.baja.sys.BStruct;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

public class BWidgetEvent extends BStruct
{
  public static final int ACTION_PERFORMED = 1;
  public static final int MODIFIED = 2;
  public static final int SELECTION_MODIFIED = 3;
  public static final int USER_MODIFIED = 4;

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BWidgetEvent.class);

  public BWidgetEvent() {}
  public BWidgetEvent(int id, BWidget widget) { this.id = id; this.widget = widget; }

  public int getId() { return id; }
  public BWidget getWidget() { return widget; }
  public BWidget getSource() { return widget; }

  private int id;
  private BWidget widget;
}
