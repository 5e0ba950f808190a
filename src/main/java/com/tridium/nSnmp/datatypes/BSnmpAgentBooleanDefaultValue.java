package com.tridium.nSnmp.datatypes;

import javax.baja.sys.BBoolean;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Boolean SNMP agent default value.
 *
 */

public class BSnmpAgentBooleanDefaultValue
    extends BSnmpAgentDefaultValue
{
    
    /*-
    class BSnmpAgentBooleanDefaultValue
        extends BSnmpAgentDefaultValue
    {
        properties
        {
            defaultValue : boolean = false
        }
    }
    -*/

    /*
This is a generated file - DO NOT EDIT!

Use the build-generated launch scripts or
the 'baja make' command to refresh these.
*/

//-------------------------------------------------------------------------
// Property "defaultValue"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code defaultValue} property.
     * @see #getDefaultValue
     * @see #setDefaultValue
     */
    public static final Property defaultValue = newProperty(0, false, null);
    
    /**
     * Get the {@code defaultValue} property.
     * @see #defaultValue
     */
    public boolean getDefaultValue() { return getBoolean(defaultValue); }
    
    /**
     * Set the {@code defaultValue} property.
     * @see #defaultValue
     */
    public void setDefaultValue(boolean v) { setBoolean(defaultValue, v, null); }
    
    //-------------------------------------------------------------------------
    // Type
    //-------------------------------------------------------------------------
    
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSnmpAgentBooleanDefaultValue.class);
    
    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------
    
    public BSnmpAgentBooleanDefaultValue()
    {
    }
    
    public BSnmpAgentBooleanDefaultValue(boolean value)
    {
        setDefaultValue(value);
    }
    
    public BSnmpAgentBooleanDefaultValue(boolean value, boolean autoSet)
    {
        super(autoSet);
        setDefaultValue(value);
    }
    
    
    //-----------------------------------------------------------------------
    // Public methods
    //-----------------------------------------------------------------------
    
    public final BObject getValue() 
    { 
        return BBoolean.make(getDefaultValue()); 
    }
    
    public final Property getValueProperty() { return defaultValue; }
    
    public String valueToString(Context context)
    {
        return BBoolean.toString(getDefaultValue(), context);
    }

}
