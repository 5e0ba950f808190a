package javax.baja.event;

import com.tridium.event.BEventSourceFolder;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BEventSource fires the events it processes on its event topic,
 * as long as the enclosing event service is operational.
 *
 * @see BIEventRoutable
 */
public class BEventSource   
  extends BComponent
  implements BIEventRoutable
{

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * Fire the event if the enclosing event service is operational.
   */
  @Override
  public final void process(BEvent event)
  {
    BEventService req = getEventService();
    // The service is looked up twice; if the tree changes between the null check and the second
    // lookup, the second call can return null.
    if (req == null || !getEventService().isOperational()) return;

    // Events arriving while there is no operational service are dropped silently, not queued.
    fireEvent(event);
  }

  /**
   * Fire an event to linked event receivers
   */
  public void fireEvent(BEvent event)
  {
    fire(BEventSource.event, event, null);
  }

////////////////////////////////////////////////////////////////
// Routing
////////////////////////////////////////////////////////////////

  /**
   * Only an event service or an event source folder may be the parent.
   */
  public final boolean isParentLegal(BComponent parent)
  {
    return parent instanceof BEventService ||
      parent instanceof BEventSourceFolder;
  }

  /**
   * @see javax.baja.event.BEventSource#routeTo(String, BIEventRoutable)
   */
  @Override
  public final BIEventRoutable routeTo(BIEventRoutable target)
  {
    // A null name defers slot naming to the parent.
    return routeTo(null, target);
  }

  /**
   * Add the target next to this source and link this source's event
   * topic to the target's process action.
   */
  @Override
  public final BIEventRoutable routeTo(String name, BIEventRoutable target)
  {
    BComponent parent = (BComponent)getParent();
    // The target becomes a sibling of this source, so this source must already have a parent. A
    // null name lets the parent pick the slot name. The flags value 6 is passed through as it
    // stands.
    parent.add(name, (BComponent)target, 6);
    ((BComponent)target).linkTo(this, event, BEventFilter.process);
    return target;
  }

////////////////////////////////////////////////////////////////
// Customization
////////////////////////////////////////////////////////////////

  /**
   * Get the nearest enclosing event service, or null if there is none.
   */
  public final BEventService getEventService()
  {
    // The walk starts at the parent, so a source never counts as its own service; the nearest
    // match wins.
    for(BComplex curComplex = getParent(); curComplex != null; curComplex = curComplex.getParent())
    {
      Type curType = curComplex.getType();
      // Type.is also matches subtypes of BEventService, so a subclassed service counts as the
      // enclosing one.
      if (curType.is(BEventService.TYPE))
        return (BEventService)(Object)curComplex;
    }

    return null;
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEventSource.class);

////////////////////////////////////////////////////////////////
// Icon
////////////////////////////////////////////////////////////////

  /** Get icon used to depict this component. */
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.make(BOrdList.make(new BOrd[]
    {
    BOrd.make("module://icons/x16/object.png"),
    BOrd.make("module://event/icons/eventBadge.png")
    }));

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Topic event = newTopic(8, null);

}
