package javax.baja.event;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BIEventRoutable is implemented by components that process events
 * and can route them on to other routables.
 */
public interface BIEventRoutable
  extends BInterface
{

////////////////////////////////////////////////////////////////
// Events
////////////////////////////////////////////////////////////////

  /**
   * Called for each event received.
   */
  public void process(BEvent event);

////////////////////////////////////////////////////////////////
// Routing
////////////////////////////////////////////////////////////////

  /**
   * Route events from this component to the target.
   *
   * @param target BIEventRoutable component
   * @return the target
   */
  public BIEventRoutable routeTo(BIEventRoutable target);

  /**
   * Route events from this component to the target.
   *
   * @param name slot name for the target
   * @param target BIEventRoutable component
   * @return the target
   */
  public BIEventRoutable routeTo(String name, BIEventRoutable target);

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BIEventRoutable.class);

}
