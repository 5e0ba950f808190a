package com.tridium.nSnmp.datatypes;

import javax.baja.sys.BDouble;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Numeric SNMP agent default value.
 *
 */

public class BSnmpAgentNumericDefaultValue
  extends BSnmpAgentDefaultValue
{
    
    /*-
    class BSnmpAgentNumericDefaultValue
      extends BSnmpAgentDefaultValue
    {
      properties
      {
          defaultValue : double = 0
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
    public static final Property defaultValue = newProperty(0, 0.0, null);
    
    /**
     * Get the {@code defaultValue} property.
     * @see #defaultValue
     */
    public double getDefaultValue() { return getDouble(defaultValue); }
    
    /**
     * Set the {@code defaultValue} property.
     * @see #defaultValue
     */
    public void setDefaultValue(double v) { setDouble(defaultValue, v, null); }
    
    //-------------------------------------------------------------------------
    // Type
    //-------------------------------------------------------------------------
    
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BSnmpAgentNumericDefaultValue.class);
    
    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------
    
    public BSnmpAgentNumericDefaultValue()
    {
    }
    
    public BSnmpAgentNumericDefaultValue(double value)
    {
        setDefaultValue(value);
    }
    
    public BSnmpAgentNumericDefaultValue(double value, boolean autoSet)
    {
        super(autoSet);
        setDefaultValue(value);
    }

    
    //-----------------------------------------------------------------------
    // Public methods
    //-----------------------------------------------------------------------
    
    public final BObject getValue() 
    {
       return BDouble.make(getDefaultValue());
    }
    
    public final Property getValueProperty() { return defaultValue; }
    
    public String valueToString(Context context)
    {
        return BDouble.toString(getDefaultValue(), context);
    }
}
