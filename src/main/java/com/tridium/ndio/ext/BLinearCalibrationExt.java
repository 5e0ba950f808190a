/*
 * A point extension, legal only under numeric points, that calibrates the point's output on each
 * execute as scale times value plus offset. When the point's units can convert to the extension's
 * units, the value is converted into them, calibrated and converted back; when both units are set
 * but not convertible, the output is marked faulty and faultCause says why; otherwise the
 * calibration applies to the raw value. faultCause is cleared on each successful pass.
 */
package com.tridium.ndio.ext;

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
 * A linear calibration extension for numeric points.
 *
 */
public class BLinearCalibrationExt
  extends BPointExtension
{

  /**
   * The scaling factor the value is multiplied by once it is converted to the extension's units.
   */

  public float getScale() { return getFloat(scale); }
  public void setScale(float v) { setFloat(scale, v, null); }
  public static final Property scale = newProperty(0, 1.0f, BFacets.make("precision", BInteger.make(5)));

  /**
   * The offset added to the value before it is converted into proxy point if necessary.
   */

  public float getOffset() { return getFloat(offset); }
  public void setOffset(float v) { setFloat(offset, v, null); }
  public static final Property offset = newProperty(0, 0.0f, BFacets.make("precision", BInteger.make(5)));

  /**
   * The units that this extension converts the value to.
   */

  public BUnit getUnits() { return (BUnit)get(units); }
  public void setUnits(BUnit v) { set(units, v, null); }
  public static final Property units = newProperty(0, BUnit.DEFAULT, null);
  
  /**
   * Place holder for faults that happen during
   * onExecute().
   */

  public String getFaultCause() { return getString(faultCause); }
  public void setFaultCause(String v) { setString(faultCause, v, null); }
  public static final Property faultCause = newProperty(3, "", null);
  
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////
  
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BLinearCalibrationExt.class);

  public BLinearCalibrationExt() 
  { 
  }
  
////////////////////////////////////////////////////////////////
// Construction
////////////////////////////////////////////////////////////////
  
  public BLinearCalibrationExt(BUnit units)
  {
    setUnits(units);
  }
  
////////////////////////////////////////////////////////////////
// BComponent
////////////////////////////////////////////////////////////////  
  
  public boolean isParentLegal(BComponent parent)
  {
    // Limiting parents to numeric points is what lets onExecute cast the output to BStatusNumeric.
    if (parent instanceof BNumericPoint) return true; 
    else return false;
  }
  
////////////////////////////////////////////////////////////////
// Execute
////////////////////////////////////////////////////////////////    
  
  public void onExecute(BStatusValue out, Context cx)
  {
    double value;
    double calval;
    BStatusNumeric proxyOut = (BStatusNumeric)out;
    // Units come from the parent point's facets, falling back to BUnit.NULL when the point
    // declares none.
    BUnit proxyUnit = (BUnit)getPointFacets().get("units", BUnit.NULL);
    
    if (proxyUnit.isConvertible(getUnits()))
    {
      value = proxyOut.getValue();
      // Example: point in degrees Fahrenheit, extension in degrees Celsius, scale 1, offset 0.5;
      // 212 converts to 100, calibrates to 100.5 and converts back to about 212.9.
      calval = proxyUnit.convertTo(getUnits(), value);
      value = (getScale() * calval) + getOffset();
      value = getUnits().convertTo(proxyUnit, value);
      out.setValueValue(BDouble.make(value));
      setFaultCause("");
    }
    else if (!proxyUnit.isNull() && !getUnits().isNull())
    {
      // The fault branch leaves the output value as it arrived; only the status and faultCause
      // change.
      out.setStatusFault(true);
      setFaultCause("Units between point and extension are not convertible.");
    }
    else
    {
      value = proxyOut.getValue();
      // Example: with scale 2 and offset 1, an input of 10 becomes 21.
      value = (getScale() * value) + getOffset();
      out.setValueValue(BDouble.make(value));
      setFaultCause("");
    }
  }
}
