/*
 * Proxy extension for numeric points that reads PUP numeric or text replies as a double and writes
 * a BStatusNumeric's value to the device. Each read builds a fresh status whose overridden flag
 * follows getOverriddenState. A write runs prewriteAttribute, sends a write-attribute message, and
 * reports an ack, an error or another reply type through writeOk or writeFail.
 */
package com.tridium.aapup.point;

import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupNumericDataResponse;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.aapup.messages.PupTextDataResponse;
import com.tridium.aapup.messages.PupWriteAttributeMessage;

import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * @noinspection WeakerAccess, WeakerAccess
 */
public class BPupNumericProxyExt
  extends BPupProxyExt
{
////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupNumericProxyExt.class);

////////////////////////////////////////////////////////////////
// BComponent overrides
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent) { return parent instanceof BNumericPoint; }

////////////////////////////////////////////////////////////////
// Read/write
////////////////////////////////////////////////////////////////

  /** 
   * Set the value of this numeric point based on the PUP message.
   */
  public void setValue(PupResponse rsp)
  {
    BDouble value;
    if (rsp instanceof PupNumericDataResponse)
    {
      PupNumericDataResponse numRsp = (PupNumericDataResponse) rsp;
      // Both reply kinds yield a BDouble, and the raw reply text is kept as attributeValue.
      value = numRsp.getDouble();
      setAttributeValue(numRsp.getString().getString());
    }
    else if (rsp instanceof PupTextDataResponse)
    {
      PupTextDataResponse txtRsp = (PupTextDataResponse) rsp;
      value = txtRsp.getDouble();
      setAttributeValue(txtRsp.getString().getString());
    }
    else
    {
      // Any other reply type fails the read, and the point's value is left unchanged.
      readFail("message type incorrect");
      return;
    }

    // The status starts from the current read status, with its overridden bit set or cleared by
    // getOverriddenState, so an active CV override shows on each fresh reading.
    BStatusNumeric nv = new BStatusNumeric(value.getDouble(), BStatus.makeOverridden(getReadValue().getStatus(), getOverriddenState()));
    readOk(nv);    
  }
  
  /**
   * Update the output point
   * @noinspection DuplicatedCode, DuplicatedCode
   */
  boolean updateOutput(BStatusValue out)
  {
    // A failed prewriteAttribute stops the write before any message is built.
    if (!prewriteAttribute())
    {
      writeFail("unable to set override or manual");
      return false;
    }
    double dataOut = Double.NaN;
    if (out instanceof BStatusNumeric)
    {
        // The numeric value is written as is, with no scaling or rounding.
        dataOut = ((BStatusNumeric)out).getValue();
    }
    else
    {
      writeFail("attempt to write non-numeric data to numeric point");
      return false;

    }
    PupWriteAttributeMessage msg = new PupWriteAttributeMessage(pupDevice().getUnitNumber(), getChannel(), getAttribute(), getAttributeType(), dataOut);
    PupResponse rsp = (PupResponse)pupNetwork().sendSync(msg);
    // Replies rejected by isValidWriteResponse return false without a writeOk or writeFail call
    // here.
    if (!isValidWriteResponse(rsp)) return false;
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
      // The device's error text becomes the write failure reason.
      writeFail(errRsp.getError());
      return false;
    }
    else
    {
      getPupLog().fine("Received invalid message type writing "+this);
      // Any reply that is neither an ack nor an error fails the write.
      writeFail("invalid message type");
    }
    return false;      
  }  
}
