package javax.baja.event;

import com.tridium.event.BEventSourceFolder;

import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/**
 * BEventFilter is an abstract component that is incountered in the event dataflow.
 * It has an implementation that geneates an event when its input Topic event is processed.
 * It can only be a child of a BEventService or a BEventSourceFolder.
 *
 */
public abstract class BEventFilter
        extends BComponent
        implements BIEventRoutable
{

  /**
   * Override to enforce parent is an BEventService or BEventSourceFolder.
   */
  public final boolean isParentLegal(BComponent parent)
  {
    // Filters may sit directly under the service or inside a source folder; any other parent is
    // refused.
    if(parent instanceof BEventService ||
       parent instanceof BEventSourceFolder)
       return true;
    else
      return false;
  }

  /**
   * Get the EventService that this is work for, could also return null.
   */
  public final BEventService getEventService() 
  { 
    // Walks every ancestor, not just the parent, so filters nested in folders find their service.
    // Returns null when detached.
    for( BComplex parent = getParent() ; parent != null ; parent = parent.getParent() )
      if (parent.getType().is(BEventService.TYPE))
        return (BEventService)parent;
    return null;
  }
  
  /**
  * BIEventRoutable implementation.
  */
  public final BIEventRoutable routeTo(BIEventRoutable target)
  {
    // With a null name the service chooses the slot name for the target.
    return routeTo(null, target);
  }

  /**
   * BIEventRoutable implementation.
   */
  public final BIEventRoutable routeTo(String targetName, BIEventRoutable target)
  {                                                             
    // Uses the registered EventService, not the ancestor from getEventService(), so the target is
    // always added there.
    BEventService es = (BEventService)Sys.getService(BEventService.TYPE);
    // The target must be a BComponent; it is added with the flags given here, then linked to this
    // filter's event topic.
    es.add(targetName, (BComponent)target, 6);
    ((BComponent)target).linkTo(this, event, process);  
            
    // Returns the target so routes can be chained.
    return target;
  }

  ////////////////////////////////////////////////////////////////
  // Action - process
  ////////////////////////////////////////////////////////////////

  /**
   * Action invoked to process an incoming event,
   * used to tickle my subclass.
   */
  public final static Action process = newAction(8, new BEvent(), null);
  
  /**
   * BIEventRoutable implementation.
   */
  public void process(BEvent event) { invoke(process, event, null); }                                                                                                                

  /**
   * Subclasses should implement the doProcess method.
   */
  public abstract void doProcess(BEvent event);

  ////////////////////////////////////////////////////////////////
  // Topic - event
  ////////////////////////////////////////////////////////////////

  /**
   * Topic fired after we process a server
   * event.  This can be used to fire into
   * another event filter.
   */
  public final static Topic event = newTopic(8, null);

  /**
   * Fire the event topic.
   */
  public void fireEvent(BEvent event) { fire(BEventFilter.event, event, null); }

  //////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////
                      
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEventFilter.class);

  //////////////////////////////////////////////////////////////
  // Icon
  //////////////////////////////////////////////////////////////                                     

  public BIcon getIcon() { return icon; }

  private static final BIcon icon = BIcon.make(
    BOrdList.make(new BOrd[]{ BOrd.make("module://icons/x16/filter.png"),
                             BOrd.make("module://event/icons/eventBadge.png") } ) ); 
                                        
}
