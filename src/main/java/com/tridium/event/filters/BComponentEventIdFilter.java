/*
 * Passes on only component events whose numeric id equals the ordinal chosen in the eventId
 * property. doProcess drops events with no value or whose value is not a BComponentEvent, and
 * compares ids for the rest.
 */
package com.tridium.event.filters;

import javax.baja.event.BEvent;
import javax.baja.event.BEventFilter;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Allow component event filtering based on a<br>
 * BComponentEvent id type.
 *
 */

public class BComponentEventIdFilter
    extends BEventFilter
{    
    /**
     * The range is built from BComponentEvent's id strings, so ordinals line up with component
     * event ids; the default is ordinal 0.
     */
    public static final Property eventId = newProperty(8, 
        BDynamicEnum.make(0, BEnumRange.make(BComponentEvent.getIdStrings())), null);
       
    public BDynamicEnum getEventId() { return (BDynamicEnum)get(eventId); }
    public void setEventId(BDynamicEnum v) { set(eventId, v, null); }

    ////////////////////////////////////////////////////////////////
    // Reflection
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BComponentEventIdFilter.class);
  
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////
    
    public static BComponentEventIdFilter make(int enumId) {
        BComponentEventIdFilter x = new BComponentEventIdFilter();
        // Reuses the default value's range so the given int becomes an ordinal on the same list of
        // names; for example make(3) matches events whose getId() is 3.
        x.setEventId(BDynamicEnum.make(enumId, ((BDynamicEnum)eventId.getDefaultValue()).getRange()));
        return x;
    }

    public void doProcess(BEvent event) {
        // An event with no value cannot carry a component event, so it is dropped.
        if (event.getValue() == null)
            return;
        if (!event.getValue().getType().is(BComponentEvent.TYPE))
            return;
        BComponentEvent ce = (BComponentEvent)event.getValue();
        // Only the ordinal is compared; the tag name plays no part in matching.
        if (ce.getId() == getEventId().getOrdinal())
            fireEvent(event);
    }
}
