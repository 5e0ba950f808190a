/*
 * Passes on only history events whose numeric id equals the ordinal chosen in the eventId
 * property. doProcess drops events with no value or whose value is not a BHistoryEvent. For the
 * rest it compares BHistoryEvent.getId() with that ordinal.
 */
package com.tridium.event.filters;

import javax.baja.event.BEvent;
import javax.baja.event.BEventFilter;
import javax.baja.history.BHistoryEvent;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Allow history event filtering based on a<br>
 * BHistoryEvent id type.
 *
 */

public class BHistoryEventIdFilter
    extends BEventFilter
{    
    /**
     * Ordinals follow list order, so created is 0, appended is 2 and configChanged is 12; since
     * they are compared directly with BHistoryEvent.getId(), this order is what ties each name to
     * an id.
     */
    public static final Property eventId = newProperty(8, 
        BDynamicEnum.make(0, 
            BEnumRange.make(new String[] { "created", "deleted", "appended", "updated", "clearedAllRecords",
                "clearedOldRecords", "renamed", "resized", "dbOpened", "dbClosed", "dbFlushed", "dbSaved",
                "configChanged" })), null);
       
    public BDynamicEnum getEventId() { return (BDynamicEnum)get(eventId); }
    public void setEventId(BDynamicEnum v) { set(eventId, v, null); }

    ////////////////////////////////////////////////////////////////
    // Reflection
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BHistoryEventIdFilter.class);
  
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////
    
    public static BHistoryEventIdFilter make(int enumId) {
        BHistoryEventIdFilter x = new BHistoryEventIdFilter();
        // For example make(2) selects appended in the default range and passes history events
        // whose id is 2.
        x.setEventId(BDynamicEnum.make(enumId, ((BDynamicEnum)eventId.getDefaultValue()).getRange()));
        return x;
    }

    public void doProcess(BEvent event) {
        if (event.getValue() == null)
            return;
        // Values of any other type are dropped before the cast below.
        if (!event.getValue().getType().is(BHistoryEvent.TYPE))
            return;
        BHistoryEvent he = (BHistoryEvent)event.getValue();
        // Only the ordinal is compared, not the tag name.
        if (he.getId() == getEventId().getOrdinal())
            fireEvent(event);
    }
}
