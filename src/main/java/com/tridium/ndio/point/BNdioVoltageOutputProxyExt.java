/*
 * Drives an Ndio analog output as a read-write numeric proxy in volts, mapping 0 to 10 V onto the
 * 12-bit range 0 to 4095. A write must pass the pointSynchronized gate and a null and NaN check;
 * the value is then clamped and sent only when the board reports output type 1 for this address. A
 * read converts the board value back to volts and applies the board's override flag through the
 * hardware override. A write made before the station reaches steady state sets a pending flag,
 * which atSteadyState uses to write again.
 */
package com.tridium.ndio.point;

import com.tridium.ndio.enums.BNdioPointTypeEnum;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * BNdioVoltageOutputProxyExt will provide the capability to write
 * a numeric value in volts to an Ndio analog output point
 * installable to BNumericPoint.
 *
 */


public class BNdioVoltageOutputProxyExt extends BNdioAnalogOutputProxyExt
{


////////////////////////////////////////////////////////////////
// pointType
////////////////////////////////////////////////////////////////
public static final Property pointType = newProperty(1, BNdioPointTypeEnum.voltageOutput, null);

////////////////////////////////////////////////////////////////
// deviceFacets
////////////////////////////////////////////////////////////////
public static final Property deviceFacets = newProperty(1, BFacets.makeInt(UnitDatabase.getUnit("volt")));


// Register the Type
public Type getType() { return TYPE; }
public static final Type TYPE = Sys.loadType(BNdioVoltageOutputProxyExt.class);

/* ------------------------------------------------------------
  Constructors
------------------------------------------------------------ */
  public BNdioVoltageOutputProxyExt() { super(); }

/* ------------------------------------------------------------
  BProxyExt
------------------------------------------------------------ */

  public boolean isParentLegal(BComponent parent)
  {
    // Narrows the base parent rule to numeric points.
    if ( (super.isParentLegal(parent)) && (parent instanceof BNumericPoint) )
      return true;
    else
      return false;
  }

  public BReadWriteMode getMode()
  {
    return BReadWriteMode.readWrite;
  }

  public void read()
  {
    // While the point is not synchronized, nothing is read and no failure is reported.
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

  public boolean write(Context cx)
  {
    // Before steady state the write is flagged for a retry from atSteadyState, but the attempt
    // below still goes ahead.
    if (!Sys.atSteadyState())
    {
      pendingValue = true;
    }

    if (!pointSynchronized())
    {
        return false;
    }

    // A null write value returns false without calling writeFail.
    if (getWriteValue().getStatus().isNull())
      return false;

    float value = (float)((BStatusNumeric)getWriteValue()).getValue();

    // NaN is refused the same way, before anything reaches the board.
    if (Float.isNaN(value))
    {
      return false;
    }

    try
    {
      writeFloatValue(value);
      writeOk(getWriteValue());
      // The read value is set to the requested value as it stood before writeFloatValue clamped
      // it, without reading the board back.
      readOk(new BStatusNumeric(value));
      return true;
    }
    catch (Exception e)
    {
      // Exceptions from writeFloatValue, including the wrong output type, end in writeFail with
      // their message.
      writeFail(e.getMessage());
    }
    return false;
  }

  public void atSteadyState() throws Exception
  {
    // Replays the write with a null context if an earlier write flagged it.
    if (pendingValue)
      write(null);
  }

  protected BStatusNumeric readNumericValue() throws Exception
  {
    float value = getBoard().readValue(2, getAddress());
    setRaw((long)value);
    // Uses the same scale as the write: raw 2047 gives 10 * 2047 / 4095, about 5.0 V; negative
    // results become 0.
    value = (10.0f * value) / 4095.0f;
    if (value < 0.0f)
      value = 0.0f;
    boolean orval = getBoard().readOverrideValue(2, getAddress());
    BStatusNumeric svalue = new BStatusNumeric(value);
    // The override flag read from the board is applied to the status value through the hardware
    // override before the value is returned.
    getHardwareOverride().evaluate(svalue, orval);
    return svalue; 
  }

  protected void writeFloatValue(float value) throws Exception
  {

    // only write if the hardware analog output is configured for voltage
      if (getBoard().getAoType(getAddress()) == 1)
      {
        float max = 10.0f;
        float min = 0.0f;
        if (value > max)
          value = max;
        else if (value < min)
          value = min;
        // Example: 5.0 V gives 0.5 * 4095 = 2047.5, truncated to 2047; 12.0 V is first clamped to
        // 10 and gives 4095. The mask keeps the result within 12 bits.
        int ivalue = (int)((value / max) * 4095) & 0xFFF;
        getBoard().writeValue(2, getAddress(), ivalue);
      }
      else
      {
        log.error("physical analog out is not voltage type");
        throw new Exception("physical analog out is not voltage type");
      }
  }

  private boolean pendingValue = false;
}
