// Stand-in for the hx px renderer's widget agent (javax.baja.hx.px.BHxPxWidget, host code): the hx
// agent that writes one px widget's HTML (write), its restyling script (update), and answers its
// events and saves.  makeFor picks the agent the registry lists for the nearest type of the widget
// (the modules declare them in module-agents.txt).
package javax.baja.hx.px;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.agent.NoSuchAgentException;
import javax.baja.gx.IRectGeom;
import javax.baja.hx.BHxView;
import javax.baja.hx.Event;
import javax.baja.hx.HxOp;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BInputEvent;
import javax.baja.ui.event.BMouseEvent;

public abstract class BHxPxWidget
  extends BHxView
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxPxWidget.class);

  protected BHxPxWidget() {}

  /** The agent of the widget; NoSuchAgentException when none is registered for its type. */
  public static BHxPxWidget makeFor(BWidget widget, Context cx)
  {
    Object agent = PxAgents.make(widget, BHxPxWidget.class);
    if (agent == null) throw new NoSuchAgentException("No hx px agent for " + widget.getType());
    return (BHxPxWidget)agent;
  }

  /** Write the widget's own markup: none by default (panes only hold their children). */
  public void write(HxOp op) throws Exception {}

  /** Write the script that restyles the widget at its laid-out size: nothing by default. */
  public void update(int width, int height, boolean forcedUpdate, HxOp op) throws Exception {}

  /** Whether the widget changed since the page's last update. */
  public boolean needsUpdate(BAbsTime lastUpdate, BAbsTime lastModified)
  {
    return lastUpdate == null || lastUpdate.isNull() || !lastModified.isBefore(lastUpdate);
  }

  /** The widgets written inside this one: its child widgets. */
  public BWidget[] getChildWidgets(BWidget widget, Context cx) { return widget.getChildWidgets(); }

  /** The widget's area in its parent, as laid out. */
  public IRectGeom getGeom(BWidget widget, HxOp op) { return widget.getBounds(); }

  /** Whether the widget's div scrolls its content. */
  public boolean needsOverflowAuto(HxOp op) { return false; }

  /** Whether the widget takes mouse input: it is enabled and the op may write. */
  public boolean isMouseEnabled(HxOp op)
  {
    BObject w = op.get();
    return !(w instanceof BWidget) || ((BWidget)w).isEnabled();
  }

  /** Answer an input event the page posted for the widget: pressed and released mice go to the widget. */
  public void handle(BInputEvent event, HxOp op)
    throws Exception
  {
    if (!(event instanceof BMouseEvent) || !(op.get() instanceof BWidget)) return;
    BWidget w = (BWidget)op.get();
    BMouseEvent me = (BMouseEvent)event;
    if (me.getId() == BMouseEvent.MOUSE_PRESSED) w.mousePressed(me);
    else if (me.getId() == BMouseEvent.MOUSE_RELEASED) w.mouseReleased(me);
  }

  /** The command that passes the page's mouse events to the widget; null for none. */
  public MouseEventCommand getMouseEventHandler() { return mouseEventCommand; }

  /** Register an event under a name of the agent's own. */
  public void registerEvent(Event event, String name)
  {
    synchronized (named) { named.put(name, event); }
    registerEvent(event);
  }

  public boolean isEventRegistered(Event event)
  {
    for (Event e : getEvents()) if (e == event) return true;
    return false;
  }

  /** The default mouse command of the agent. */
  public final MouseEventCommand mouseEventCommand = new MouseEventCommand(this);

  private final Map<String, Event> named = new LinkedHashMap<>();
}
