package com.tridium.nSnmp.datatypes;

import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * String SNMP agent default value.
 *
 */

public class BSnmpAgentStringDefaultValue
    extends BSnmpAgentDefaultValue
{
    
    /*-
    class BSnmpAgentStringDefaultValue
      extends BSnmpAgentDefaultValue
    {
      properties
      {
          defaultValue : String = ""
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
    public static final Property defaultValue = newProperty(0, "", null);
    
    /**
     * Get the {@code defaultValue} property.
     * @see #defaultValue
     */
    public String getDefaultValue() { return getString(defaultValue); }
    
    /**
     * Set the {@code defaultValue} property.
     * @see #defaultValue
     */
    public void setDefaultValue(String v) { setString(defaultValue, v, null); }
    
    //-------------------------------------------------------------------------
    // Type
    //-------------------------------------------------------------------------
    
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSnmpAgentStringDefaultValue.class);
    
    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------
    
    public BSnmpAgentStringDefaultValue()
    {
    }
    
    public BSnmpAgentStringDefaultValue(String value)
    {
        setDefaultValue(value);
    }
    
    public BSnmpAgentStringDefaultValue(String value, boolean autoSet)
    {
        super(autoSet);
        setDefaultValue(value);
    }

    
    //-----------------------------------------------------------------------
    // Public methods
    //-----------------------------------------------------------------------
    
    public final BObject getValue() 
    {
       return BString.make(getDefaultValue());
    }
    
    public final Property getValueProperty() { return defaultValue; }
    
    public String valueToString(Context context)
    {
        return getDefaultValue();
    }
}
