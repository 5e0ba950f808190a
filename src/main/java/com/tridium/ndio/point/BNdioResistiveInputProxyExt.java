package com.tridium.ndio.point;

import com.tridium.ndio.enums.BNdioPointTypeEnum;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * BNdioResistiveInputProxyExt will provide the capability to convert
 * the value on an Ndio point that is configured as a Resistive Input to a
 * numeric value in ohms.
 * installable to BNumericPoint.
 *
 */

public class BNdioResistiveInputProxyExt extends BNdioUniversalInputProxyExt
{

////////////////////////////////////////////////////////////////
// pointType
////////////////////////////////////////////////////////////////
public static final Property pointType = newProperty(1, BNdioPointTypeEnum.resistiveInput, null);

////////////////////////////////////////////////////////////////
// deviceFacets
////////////////////////////////////////////////////////////////
public static final Property deviceFacets = newProperty(1, BFacets.makeInt(UnitDatabase.getUnit("ohm")));


// Register the Type
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNdioResistiveInputProxyExt.class);

/* ------------------------------------------------------------
  Constructors
------------------------------------------------------------ */

  public BNdioResistiveInputProxyExt() { super(); }

/* ------------------------------------------------------------
  BProxyExt
------------------------------------------------------------ */
   
  public boolean isParentLegal(BComponent parent) 
  { 
    if ( (super.isParentLegal(parent)) && (parent instanceof BNumericPoint) )
      return true;
    else
      return false;
  }

  public BReadWriteMode getMode()
  {
    return BReadWriteMode.readonly;
  }

  /**
   * read 
   * Reads the resistance from the hardware and updates the proxy.
   * Failures are reported through readFail rather than thrown.
   */
  public void read()
  {
    if (!pointSynchronized())
      return;

    try
    {
      BStatusNumeric value=readNumericValue();
      readOk(value);
    }
    catch (Exception e)
    {
      readFail(e.getMessage());
    }
  }

  protected BStatusNumeric readNumericValue() throws Exception
  {
    float value = getBoard().readValue(0, getAddress());
    setRaw((long)value);
    if (value < 4095)  // open circuit?
    {
	// resistor circuit
        value = (10000.0f * value) / (4095.0f - value);
        if (value < 0.0f) value = 0.0f;
        if (value > 100000.0f) value = 100000.0f;
    }
    else
       value = 100000.0f;  // open circuit

    return new BStatusNumeric(value); 
  }
}
