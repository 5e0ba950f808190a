package javax.baja.event;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Action;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.IFuture;
import javax.baja.util.Invocation;

/**
 * Recipient of an incoming Event
 *
 */                            
public abstract class BEventRecipient
        extends BEventFilter
{
  ////////////////////////////////////////////////////////////////
  // Action - process
  ////////////////////////////////////////////////////////////////

  /**
   * Lowercase process override so other filters can trigger this as part of their event.
   */
  public static final Action process = newAction(24, new BEvent(), null);
  
  /**
   * Receive an event.  When enabled and the EventService is
   * operational, the event is passed to eventReceived() and
   * then fired on the event topic.
   */
  public final void doProcess(BEvent event)
  {
    // Each event needs a service ancestor that is operational and an enabled recipient; otherwise
    // it is dropped without firing.
    BEventService es = getEventService();
    if (getEnabled() && es!=null && getEventService().isOperational())                  
    {
      // eventReceived runs before the event topic fires, so downstream filters see the event only
      // after this recipient handled it. If it throws, nothing fires.
      eventReceived(event);
      fireEvent(event);
    }
  }


  ////////////////////////////////////////////////////////////////
  // Property - enabled
  ////////////////////////////////////////////////////////////////
  /**
   * Flag to enable/disable the recipient from
   * receiving events.
   */
  public static final Property enabled =
    newProperty(0, true, null);

  /**
   * @see #enabled
   */
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * @see #enabled
   */
  public void setEnabled(boolean v) { setBoolean(enabled,v,null); }

  ////////////////////////////////////////////////////////////////
  // BComponent overrides
  ////////////////////////////////////////////////////////////////
  public Type getType() { return TYPE; }

  /**
   * Called with each event this recipient receives.
   */
  public abstract void eventReceived(BEvent event);

  public static final Type TYPE = Sys.loadType(BEventRecipient.class);

  /**
   * Override post (only for process action) to enqueue the event.
   */
  public IFuture post(Action a, BValue arg, Context cx)
  {
    // Only the process action is queued on the service's queue and run by its worker thread, off
    // the caller's thread. No future is returned.
    if (a.equals(process))
    {
      // Requires a registered EventService; with none, get() returns null and posting process
      // fails.
      BEventService.get().queue.enqueue(new Invocation(this, a, arg, cx));
      return null;
    }
    else
    {
      // Every other action follows the normal post path.
      return super.post(a, arg, cx);
    }
  }

  //////////////////////////////////////////////////////////////
  // Icon
  //////////////////////////////////////////////////////////////                                     

  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.make(
    BOrdList.make(new BOrd[]{ BOrd.make("module://icons/x16/rectangle.png"),
                             BOrd.make("module://event/icons/eventBadge.png") } ) );
}
