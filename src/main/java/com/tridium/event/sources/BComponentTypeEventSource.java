/*
 * Turns component events from components of a chosen type into BEvents and passes them into the
 * event pipeline through process. started builds a TypeSubscriber bound to this source's component
 * space and subscribes it to the resolved type spec. changed rebuilds that subscription when the
 * type spec changes and updates the mask when the events property changes; stopped unsubscribes
 * everything. The inner subscriber reads the events property again for each arriving event, so
 * only ids in the current mask become BEvents.
 */
package com.tridium.event.sources;

import javax.baja.event.BEvent;
import javax.baja.event.BEventSource;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BComponentEventMask;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.TypeSubscriber;
import javax.baja.util.BTypeSpec;

/**
 * Allows developers to listen for different {@link BComponentEvent component events}.
 *
 */
public class BComponentTypeEventSource
  extends BEventSource
{
  /**
   * Created in started; changed only uses it while the source is running, and stopped unsubscribes
   * it.
   */
  private EventTypeSubscriber subscriber;

////////////////////////////////////////////////////////////////
// Property - typeSpec
////////////////////////////////////////////////////////////////
/**
 * type spec.
 *
 */
  public static final Property typeSpec =
      newProperty(8, BTypeSpec.DEFAULT,
      BFacets.make("targetType", BString.make("baja:Component")));

  /**
   * Get the {@link #typeSpec} property.
   *
   */

  public BTypeSpec getTypeSpec() {
    return (BTypeSpec) get(typeSpec);
  }

  /**
   * Set the {@link #typeSpec} property.
   *
   */
  public void setTypeSpec(BTypeSpec v) {
    set(typeSpec, v, null);
  }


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

  public BComponentEventMask getEvents() {
    return (BComponentEventMask) get(events);
  }

  /**
   * Set the {@link #events} property.
   *
   */
  public void setEvents(BComponentEventMask v) {
    set(events, v, null);
  }


  ////////////////////////////////////////////////////////////////
  // Construction
  ////////////////////////////////////////////////////////////////
  @Override
  public Type getType() {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BComponentTypeEventSource.class);

////////////////////////////////////////////////////////////////
// Abstract Implementation Overrides
////////////////////////////////////////////////////////////////
  @Override
  public void started() {
    // The constructor already applies the events mask, so started needs no separate setMask call.
    subscriber = new EventTypeSubscriber(getComponentSpace());
    // A null type spec leaves nothing subscribed, so no events flow until a type spec is set while
    // running.
    if(!getTypeSpec().isNull()) {
      subscriber.subscribe(getTypeSpec().getResolvedType(), null); //may throw unresolvedException
    }
  }

  @Override
  public void stopped() {
    subscriber.unsubscribeAll();
  }

  @Override
  public void changed(Property prop, Context context) {
    if (isRunning())   // are we currently loaded into memory
    {
      // Dropping every old subscription first ensures components of the previous type stop
      // producing events before the new type is subscribed.
      if (prop.equals(typeSpec)) //need to rebuild subscription
      {
        //unsubscribe from old
        subscriber.unsubscribeAll();

        //subscribe to new
        if (!getTypeSpec().isNull()) {
          subscriber.subscribe(getTypeSpec().getResolvedType(), null);
        }
      }
      if (prop.equals(events)) {
        // Only an events change refreshes the mask; event() also checks getEvents on each call, so
        // filtering always follows the property.
        subscriber.setMask(getEvents());
      }
    }
    // Runs whether or not the source is running, so the base class sees every property change.
    super.changed(prop, context);
  }

  //Inner class that extends TypeSubscriber to handle events
  private class EventTypeSubscriber extends TypeSubscriber {
    public EventTypeSubscriber(BComponentSpace componentSpace) {
      super(componentSpace);
      setMask(getEvents());
    }

    public void event(BComponentEvent event) {
      // Ids outside the current mask are dropped; with the default EMPTY mask nothing is
      // forwarded.
      if (getEvents().includes(event.getId())) {
        BEvent newEvent = new BEvent();
        // Cloning gives the BEvent its own copy of the component event to carry as its value.
        newEvent.setValue((BComponentEvent) event.clone());
        BOrd sourceNavOrd = event.getSourceComponent().getNavOrd();
        // When the source component has no nav ord, the event keeps its default source ord list
        // instead of getting a null entry.
        if (sourceNavOrd != null) {
          newEvent.setSource(BOrdList.make(sourceNavOrd));
        }
        BComponentTypeEventSource.this.process(newEvent);
      }
    }
  }

}
