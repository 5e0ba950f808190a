package com.tridium.event.filters;

import javax.baja.event.BEvent;
import javax.baja.event.BEventFilter;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Allow component event filtering based on a<br>
 * type spec such as baja:Component, etc..
 *
 */
public class BComponentEventSourceTypeFilter
    extends BEventFilter
{    
    /**
     * Defaults to BValue, which every component is, so a fresh filter passes every component event
     * until narrowed.
     */
    public static final Property typeSpec = 
        newProperty(8, BValue.TYPE.getTypeSpec(), 
            BFacets.make("targetType", BString.make("baja:Component")));
    
    /**
     * Get the typeSpec property.  The type the event's source component must be.
     */
    public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }
    
    /**
     * Set the typeSpec property.  The type the event's source component must be.
     */
    public void setTypeSpec(BTypeSpec v) { set(typeSpec, v, null); }

    ////////////////////////////////////////////////////////////////
    // Reflection
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BComponentEventSourceTypeFilter.class);
  
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////
    
    public static BComponentEventSourceTypeFilter make(BTypeSpec type) {
        BComponentEventSourceTypeFilter x = new BComponentEventSourceTypeFilter();
        x.setTypeSpec(type);
        return x;
    }

    public void doProcess(BEvent event) {
        if (event.getValue() == null)
            return;
        // Only component events are considered; other payloads are dropped.
        if (!event.getValue().getType().is(BComponentEvent.TYPE))
            return;
        BComponentEvent ce = (BComponentEvent)event.getValue();
        // Subtypes match too, because is() tests type assignability and not exact equality.
        if (ce.getSourceComponent().getType().is(getTypeSpec().getResolvedType()))
            fireEvent(event);
    }
}
