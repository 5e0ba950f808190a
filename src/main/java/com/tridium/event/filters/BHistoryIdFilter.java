/*
 * Passes on only history events that belong to one history id. Values that are not a BHistoryEvent
 * are dropped. An event with no history id matches only when the filter holds BHistoryId.NULL;
 * otherwise ids are compared with equals.
 */
package com.tridium.event.filters;

import javax.baja.event.BEvent;
import javax.baja.event.BEventFilter;
import javax.baja.history.BHistoryEvent;
import javax.baja.history.BHistoryId;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Allow history event filtering based on a BHistoryId.
 *
 */

public class BHistoryIdFilter
    extends BEventFilter
{    
    /**
     * Compared with equals against each event's id; starts as BHistoryId.DEFAULT.
     */
    public static final Property historyId = newProperty(8, BHistoryId.DEFAULT, null);
       
    public BHistoryId getHistoryId() { return (BHistoryId)get(historyId); }
    public void setHistoryId(BHistoryId v) { set(historyId, v, null); }

    ////////////////////////////////////////////////////////////////
    // Reflection
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BHistoryIdFilter.class);
  
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////
    
    public static BHistoryIdFilter make(BHistoryId id) {
        BHistoryIdFilter x = new BHistoryIdFilter();
        x.setHistoryId(id);
        return x;
    }

    public void doProcess(BEvent event) {
        if (event.getValue() == null)
            return;
        if (!event.getValue().getType().is(BHistoryEvent.TYPE))
            return;
        BHistoryEvent he = (BHistoryEvent)event.getValue();
        // A null id on the event cannot be compared with equals, so it is treated as
        // BHistoryId.NULL and passes only if the filter is set to that value.
        if (he.getHistoryId() == null) {
            if (getHistoryId().equals(BHistoryId.NULL))
                fireEvent(event);
        } 
        else if (he.getHistoryId().equals(getHistoryId()))
            fireEvent(event);
    }
}
