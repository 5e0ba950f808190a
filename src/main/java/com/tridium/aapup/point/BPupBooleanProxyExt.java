package com.tridium.aapup.point;

import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupNumericDataResponse;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.aapup.messages.PupTextDataResponse;
import com.tridium.aapup.messages.PupWriteAttributeMessage;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * @noinspection WeakerAccess
 */
public class BPupBooleanProxyExt extends BPupProxyExt
{

  /**
   * The value written to the meter when the value for this
   * boolean point is true. 
   */
  public static final Property valueToWriteIfTrue = newProperty(0, 1.0, null);

  /** Get the value written to the meter when this point is true. */
  public double getValueToWriteIfTrue() { return getDouble(valueToWriteIfTrue); }

  /** Set the value written to the meter when this point is true. */
  public void setValueToWriteIfTrue(double v) { setDouble(valueToWriteIfTrue, v, null); }

  /**
   * The value written to the meter when the value for this
   * boolean point is false. 
   */
  public static final Property valueToWriteIfFalse = newProperty(0, 0.0, null);

  /** Get the value written to the meter when this point is false. */
  public double getValueToWriteIfFalse() { return getDouble(valueToWriteIfFalse); }

  /** Set the value written to the meter when this point is false. */
  public void setValueToWriteIfFalse(double v) { setDouble(valueToWriteIfFalse, v, null); }


////////////////////////////////////////////////////////////////
// BObject
/////////////////////////////////////////////////////////////////

  /** @noinspection RedundantMethodOverride*/
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupBooleanProxyExt.class);


////////////////////////////////////////////////////////////////
// BComponent overrides
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent) { return parent instanceof BBooleanPoint; }

////////////////////////////////////////////////////////////////
// Read/write
////////////////////////////////////////////////////////////////

  /** 
   * Set the value of this boolean point based on the PupResponse.
   */
  public void setValue(PupResponse rsp)
  {
    // Reads a boolean from a numeric or text response; text is decoded with the parent point's
    // facets.
    BBoolean value;
    if (rsp instanceof PupNumericDataResponse)
    {
      PupNumericDataResponse numRsp = (PupNumericDataResponse) rsp;
      value = numRsp.getBoolean();
      setAttributeValue(numRsp.getString().getString());
    }
    else if (rsp instanceof PupTextDataResponse)
    {
      PupTextDataResponse txtRsp = (PupTextDataResponse) rsp;
      value = txtRsp.getBoolean (((BControlPoint)getParent()).getFacets());
      setAttributeValue(txtRsp.getString().getString());
    }
    else
    {
      // Any other response type is a read failure and leaves the value unchanged.
      readFail("message type incorrect");
      return;
    }
    // The new status keeps the prior read status and adds the overridden flag from
    // getOverriddenState, so a live override shows on each read.
    BStatusBoolean bv = new BStatusBoolean(value.getBoolean(), BStatus.makeOverridden(getReadValue().getStatus(), getOverriddenState()));
    
    readOk(bv);
  }
  
  /**
   * Update the output point
   * @noinspection DuplicatedCode
   */
  boolean updateOutput(BStatusValue out)
  {
    // prewriteAttribute must succeed before any write; failing it aborts without sending.
    if (!prewriteAttribute())
    {
      writeFail("unable to set override or manual");
      return false;
    }
    // Booleans are sent as configured doubles, by default true becomes 1.0 and false becomes 0.0.
    double dataOut = Double.NaN;
    if (out instanceof BStatusBoolean)
    {
      boolean bValue = ((BStatusBoolean)out).getValue();
      if (bValue)
      {
        dataOut = getValueToWriteIfTrue();
      }
      else
      {
        dataOut = getValueToWriteIfFalse();
      }
    }
    else
    {
      writeFail("unsupported data type");
      return false;

    }
    PupWriteAttributeMessage msg = new PupWriteAttributeMessage(pupDevice().getUnitNumber(), getChannel(), getAttribute(), getAttributeType(), dataOut);
    PupResponse rsp = (PupResponse)pupNetwork().sendSync(msg);
    // Responses rejected by isValidWriteResponse return false without a further writeFail here.
    if (!isValidWriteResponse(rsp)) return false;
    // Only an ack counts as success; errors and other types call writeFail and return false.
    if (rsp instanceof PupAckResponse)
    {
      getPupLog().fine("Write Succeeded on "+this);
      writeOk(out);
      return true;
    }
    else if (rsp instanceof PupErrorResponse)
    {
      PupErrorResponse errRsp = (PupErrorResponse)rsp;
      getPupLog().fine("Received error response writing "+this);
      writeFail(errRsp.getError());
      return false;
    }
    else
    {
      getPupLog().fine("Received invalid message type writing "+this);
      writeFail("invalid message type");
    }
    return false;      
  }
  
}
