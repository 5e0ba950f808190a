package com.tridium.nSnmp.datatypes;

import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Base class for SNMP agent default values.
 *
 */

public abstract class BSnmpAgentDefaultValue
    extends BStruct
{
    /*-
    abstract class BSnmpAgentDefaultValue
    {
        properties
        {
            autoSet : boolean = true
        }
    }
    -*/

    /*
This is a generated file - DO NOT EDIT!

Use the build-generated launch scripts or
the 'baja make' command to refresh these.
*/

//-------------------------------------------------------------------------
// Property "autoSet"
//-------------------------------------------------------------------------

    /**
     * Slot for the {@code autoSet} property.
     * @see #getAutoSet
     * @see #setAutoSet
     */
    public static final Property autoSet = newProperty(0, true, null);
    
    /**
     * Get the {@code autoSet} property.
     * @see #autoSet
     */
    public boolean getAutoSet() { return getBoolean(autoSet); }
    
    /**
     * Set the {@code autoSet} property.
     * @see #autoSet
     */
    public void setAutoSet(boolean v) { setBoolean(autoSet, v, null); }
    
    //-------------------------------------------------------------------------
    // Type
    //-------------------------------------------------------------------------
    
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSnmpAgentDefaultValue.class);
    
    public BSnmpAgentDefaultValue()
    {
    }
    
    public BSnmpAgentDefaultValue(boolean autoSet)
    {
        setAutoSet(autoSet);
    }
    
    public abstract BObject getValue();
    
    public abstract Property getValueProperty();
    
    public abstract String valueToString(Context context);
    
    public String toString(Context context)
    {
        String value;
        String status;
        
        value = valueToString(context);
        
        if (getAutoSet())
        {
            status = getLexicon().getText("agentDefault.strings.autoOn");
        }
        else
        {
            status = getLexicon().getText("agentDefault.strings.autoOff");
        }
        
        StringBuffer s = new StringBuffer();
        s.append(value).append(' ').append(status);
        
        return s.toString();
    }
    
}
