/*
 * Adjusts a numeric point's value as scale × value + offset, working in the extension's own units
 * when they can be converted from the point's units. Changing scale, offset or units while running
 * makes the parent point execute again, and the point then calls onExecute with its current status
 * value. When both units are set but cannot be converted, onExecute marks the value as faulted and
 * records a reason in faultCause. Otherwise it writes the adjusted value and clears faultCause.
 */
package com.tridium.nrio.ext;

import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BPointExtension;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.BUnit;

/**
 * Built-in linear calibration and scaling extension for point data. 
 * Data is shown in "proxyExt units" with scale and offset applied. 
 **/
public class BLinearCalibrationExt 
    extends BPointExtension
{
////////////////////////////////////////////////////////////////
// Property "scale"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the 'scale' property.
     */
    public static final Property scale = newProperty(0, 1.0F, BFacets.make("precision", BInteger.make(5)));

    public float getScale() { return getFloat(scale); }

    public void setScale(float v) { setFloat(scale, v, null); }

////////////////////////////////////////////////////////////////
// Property "offset"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the 'offset' property.
     */
    public static final Property offset = newProperty(0, 0.0F, BFacets.make("precision", BInteger.make(5)));

    public float getOffset() { return getFloat(offset); }

    public void setOffset(float v) { setFloat(offset, v, null); }

////////////////////////////////////////////////////////////////
// Property "units"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the 'units' property.
     */
    public static final Property units = newProperty(0, BUnit.DEFAULT, null);

    public BUnit getUnits() { return (BUnit)get(units); }

    public void setUnits(BUnit v) { set(units, v, null); }

////////////////////////////////////////////////////////////////
// Property "faultCause"
////////////////////////////////////////////////////////////////

    /**
     * Slot for the 'faultCause' property.
     */
    public static final Property faultCause = newProperty(3, "", null);

    public String getFaultCause() { return getString(faultCause); }

    public void setFaultCause(String v) { setString(faultCause, v, null); }

///////////////////////////////////////////////////////////////////////////
// Constructors
///////////////////////////////////////////////////////////////////////////
    public BLinearCalibrationExt()
    {
    }
    
    /**
     * Presets the units that scale and offset are applied in. The point's own units still come
     * from its facets when onExecute runs.
     */
    public BLinearCalibrationExt(BUnit units)
    {
        setUnits(units);
    }

    @Override
    public boolean isParentLegal(BComponent parent)
    {
        // Only numeric points are accepted because onExecute casts the value it is given to
        // BStatusNumeric.
        if (parent instanceof BNumericPoint)
            return true;
        return false;
    }
    
    @Override
    public void changed(Property p, Context cx)
    {
        super.changed(p, cx);

        // Changes made while the component is not running only update the property and do not
        // execute the point.
        if (!isRunning())
           return;           

        // faultCause is not in this list, so the setFaultCause calls inside onExecute do not cause
        // the point to execute again.
        if (p.equals(scale) || p.equals(offset) || p.equals(units))
        {
            BControlPoint parent = getParentPoint(); 
            if (parent != null)
                getParentPoint().execute();
        }
    }
    
   public void onExecute(BStatusValue o, Context cx)
    {
        BStatusNumeric out = (BStatusNumeric)o;
        // Reads the point's units from its facets, falling back to BUnit.NULL when none are set,
        // so proxyUnit is never null.
        BUnit proxyUnit = (BUnit)getPointFacets().get("units", BUnit.NULL);

        if (proxyUnit.isConvertible(getUnits()))
        {
            double value = out.getValue();
            // For example, with the point in °F, the extension in °C, scale 1.0 and offset 0.5,
            // the value 68 becomes 20 °C, then 20.5 °C, and is converted back to 68.9 °F.
            double calval = proxyUnit.convertTo(getUnits(), value);

            //apply scale and offset
            calval = getFloat(scale) * calval + getFloat(offset);

            // The value is converted back to the point's units so that the output stays in the
            // units the point reports.
            value = getUnits().convertTo(proxyUnit, calval);
            
            o.setValueValue(BDouble.make(value));
            setFaultCause("");
        }
        else if (!proxyUnit.isNull() && !getUnits().isNull())
        {
            // The value itself is left unchanged; only the fault status and the reason are set.
            o.setStatusFault(true);
            setFaultCause("Units between point and extension are not convertible.");
        }
        else // just ignore units
        {
            // This branch is reached when the units are not convertible and at least one of them
            // is null. For example, value 10 with scale 2 and offset 1 gives 21.
            double value = out.getValue();

            //apply scale and offset
            value = getFloat(scale) * value + getFloat(offset);

            o.setValueValue(BDouble.make(value));
            setFaultCause("");
        }
    }

////////////////////////////////////////////////////////////////
// TYPE
////////////////////////////////////////////////////////////////

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BLinearCalibrationExt.class);    
}
