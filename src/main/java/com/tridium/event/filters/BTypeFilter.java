/*
 * Passes on events whose value's type is the type named by typeSpec, or a subtype of it; events
 * with no value are dropped. Two factories build it, from either a Type or a BTypeSpec.
 */
package com.tridium.event.filters;

import javax.baja.event.BEvent;
import javax.baja.event.BEventFilter;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Allow event filtering based on a<br>
 * baja type spec.
 *
 */
public class BTypeFilter
    extends BEventFilter
{    
    /**
     * Defaults to BStruct, so an unconfigured filter passes any event whose value is a struct.
     */
    public static final Property typeSpec = newProperty(8, BStruct.TYPE.getTypeSpec(), null);
    
    public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }
    public void setTypeSpec(BTypeSpec v) { set(typeSpec, v, null); }

    ////////////////////////////////////////////////////////////////
    // Reflection
    ////////////////////////////////////////////////////////////////

    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BTypeFilter.class);
  
    ////////////////////////////////////////////////////////////////
    // Methods
    ////////////////////////////////////////////////////////////////
    
    public static BTypeFilter make(Type type) { return make(type.getTypeSpec()); }
    
    public static BTypeFilter make(BTypeSpec type) {
        BTypeFilter x = new BTypeFilter();
        x.setTypeSpec(type);
        return x;
    }

    public void doProcess(BEvent event) {
        if (event.getValue() == null)
            return;
        // The spec is resolved again on every event, so a changed typeSpec applies to the next
        // event; is() also accepts subtypes.
        if (event.getValue().getType().is(getTypeSpec().getResolvedType()))
            fireEvent(event);
    }
}
