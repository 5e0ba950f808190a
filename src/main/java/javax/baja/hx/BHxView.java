package javax.baja.hx;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.servlet.http.HttpServletRequest;

/**
 * BHxView is the hx view base, one of the project's own classes of the hx package, written from its
 * callers: an agent that writes the HTML of its target (write), answers the events it registered
 * (process), writes the script that refreshes a written page (update) and saves posted values
 * (save).
 */
public abstract class BHxView
  extends BObject
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHxView.class);

  public static final Logger log = Logger.getLogger("hx");

  /** Write the HTML of the op's target. */
  public abstract void write(HxOp op) throws Exception;

  /**
   * Answer a fired event: a request of type HxConst.EVENT for this op's path whose event id is
   * one registered here.  Returns false when the request is not for this view.
   */
  public boolean process(HxOp op)
    throws Exception
  {
    HttpServletRequest req = op.getRequest();
    if (req == null || !HxConst.EVENT.equals(req.getContentType())) return false;
    String path = req.getHeader(HxConst.EVENT_PATH);
    if (path == null || path.equals("*")) path = "";
    if (!path.equals(op.getPath())) return false;
    String id = req.getHeader(HxConst.EVENT_ID);
    Event event = getEvent(id);
    if (event == null) return false;
    event.handle(op);
    return true;
  }

  /** Write the script that brings a written page up to date; nothing by default. */
  public void update(HxOp op) throws Exception {}

  /** The page's title: the display name of the target. */
  public String getPageTitle(HxOp op) throws Exception
  {
    return op.getTarget() == null ? getType().getTypeName() : op.getTarget().getObject().toString(op);
  }

  /** Save the posted values; the target as it is by default. */
  public BObject save(HxOp op) throws Exception { return op.get(); }

  /** Register an event so that process can find it by its id (its class name); a later event of
   *  the same class takes the place of the earlier one. */
  public void registerEvent(Event event)
  {
    synchronized (events)
    {
      events.removeIf(e -> e.getId().equals(event.getId()));
      events.add(event);
    }
  }

  public Event getEvent(String id)
  {
    synchronized (events)
    {
      for (Event e : events) if (e.getId().equals(id)) return e;
    }
    return null;
  }

  public Event[] getEvents() { synchronized (events) { return events.toArray(new Event[0]); } }

  private final List<Event> events = new ArrayList<>();
}
