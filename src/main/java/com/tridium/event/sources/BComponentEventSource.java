package com.tridium.event.sources;

import javax.baja.event.BEvent;
import javax.baja.event.BEventSource;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.sys.BComponent;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BComponentEventMask;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Allows developers to listen for different {@link BComponentEvent component events}.
 * Each of these components events will become a new BEvent.
 *
 */
public class BComponentEventSource
    extends BEventSource
{
  /**
   * Created in started(); stopped() and changed() assume started() has already run.
   */
  private EventSubscriber subscriber;

////////////////////////////////////////////////////////////////
// Property - ord
////////////////////////////////////////////////////////////////
/**
 * Ord of the component to subscribe to.
 *
 */
  public static final Property ord = newProperty(8, BOrd.DEFAULT, null);

 /**
 * Get the {@link #ord} property.
 *
 */

  public BOrd getOrd() { return (BOrd)get(ord); }

/**
 * Set the {@link #ord} property.
 *
 */
  public void setOrd(BOrd v) { set(ord,v,null); }

  
////////////////////////////////////////////////////////////////
// Property - depth
////////////////////////////////////////////////////////////////
/**
 * depth.
 *
 */
  public static final Property depth = newProperty(8, 0, null);

 /**
 * Get the {@link #depth} property.
 *
 */

  public int getDepth() { return getInt(depth); }

/**
 * Set the {@link #depth} property.
 *
 */
  public void setDepth(int v) { setInt(depth,v,null); }

  
////////////////////////////////////////////////////////////////
// Property - events
////////////////////////////////////////////////////////////////
/**
 * events.
 *
 */
  public static final Property events = newProperty(0, BComponentEventMask.EMPTY, null);

 /**
 * Get the {@link #events} property.
 *
 */

  public BComponentEventMask getEvents() { return (BComponentEventMask)get(events); }

/**
 * Set the {@link #events} property.
 *
 */
  public void setEvents(BComponentEventMask v) { set(events,v,null); }

  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BComponentEventSource.class);   
  
////////////////////////////////////////////////////////////////
// Abstract Implementation Overrides
////////////////////////////////////////////////////////////////
  @Override
  public void started()
  {
    subscriber = new EventSubscriber();
    // A null ord leaves the subscriber with no component. Resolving the ord may throw when the
    // target cannot be found.
    if(!getOrd().isNull())
      subscriber.subscribe((BComponent)getOrd().get(), getDepth(), null); //may throw unresolvedException
    // The mask is applied after subscribing; the constructor has already set it once.
    subscriber.setMask(getEvents());
  }
  
  @Override
  public void stopped() 
  {
    subscriber.unsubscribeAll();
  }
  
  @Override
  public void changed(Property prop, Context context)
  {
    // Only a running source holds a live subscriber. Edits while stopped take effect at the next
    // start.
    if(isRunning()) // are we currently loaded into memory
    {
      // The ord and the depth both shape the subscription, so a change to either drops every old
      // subscription before subscribing again.
      if(prop.equals(ord) || prop.equals(depth)) //need to rebuild subscription
      {
        //unsubscribe from old
        subscriber.unsubscribeAll();

        //subscribe to new
        if(!getOrd().isNull())
          subscriber.subscribe((BComponent)getOrd().get(), getDepth(), context); //may throw unresolvedException
      }
      // An events change only updates the mask; the current subscription is kept.
      if(prop.equals(events))
        subscriber.setMask(getEvents());
    }
    super.changed(prop, context);
  }

  //Inner class that extends Subscriber to handle events
  private class EventSubscriber
    extends Subscriber
  {
    public EventSubscriber()
    {
      // The mask starts from the current events property so the subscriber filters from its first
      // event.
      setMask(getEvents());
    }
    
    public void event(BComponentEvent event)
    {
      // Events outside the configured mask are checked again here and dropped.
      if(getEvents().includes(event.getId()))
      {
        BEvent newEvent = new BEvent();
        // Holds a clone, so later reuse of the incoming event object cannot alter the routed
        // BEvent. The source is the nav ord of the component that fired.
        newEvent.setValue((BComponentEvent)event.clone());
        newEvent.setSource(BOrdList.make(event.getSourceComponent().getNavOrd()));
        BComponentEventSource.this.process(newEvent);
      } 
    }
  }
}
