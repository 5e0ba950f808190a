/*
 * Proxy extension for enum points that converts PUP read responses into BStatusEnum values and
 * writes enum ordinals back to the device. setValue reports results through readOk or readFail.
 * updateOutput runs prewriteAttribute, sends a write-attribute message through the network, and
 * reports the reply through writeOk or writeFail.
 */
package com.tridium.aapup.point;

import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupNumericDataResponse;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.aapup.messages.PupTextDataResponse;
import com.tridium.aapup.messages.PupWriteAttributeMessage;

import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * @noinspection WeakerAccess, WeakerAccess
 */
public class BPupEnumProxyExt
  extends BPupProxyExt
{

////////////////////////////////////////////////////////////////
// BObject
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPupEnumProxyExt.class);

////////////////////////////////////////////////////////////////
// BComponent overrides
////////////////////////////////////////////////////////////////

  public boolean isParentLegal(BComponent parent) { return parent instanceof BEnumPoint; }
////////////////////////////////////////////////////////////////
// Read/write
////////////////////////////////////////////////////////////////

  /** 
   * Set the value of this enum point based on the PUP message.
   */
  public void setValue(PupResponse rsp)
  {
    // A numeric reply is treated as an ordinal: it is truncated to int and looked up in the range
    // of the enum currently held, so 2.0 selects the entry with ordinal 2.
    BDouble value;
    if (rsp instanceof PupNumericDataResponse)
    {
      PupNumericDataResponse numRsp = (PupNumericDataResponse) rsp;
      value = numRsp.getDouble();
      setAttributeValue(numRsp.getString().getString());
      
      // Copying the current read value keeps its existing range and status, and only the enum
      // value is replaced.
      BStatusEnum sv = (BStatusEnum)getReadValue().newCopy();
      BDynamicEnum en = sv.getValue();
      sv.setValue(en.getRange().get((int)value.getDouble()));
      readOk(sv);
    }
    else if (rsp instanceof PupTextDataResponse)
    {
      PupTextDataResponse txtRsp = (PupTextDataResponse) rsp;
      // A text reply is matched against the parent point's facets. A null result fails the read
      // before attributeValue is updated, so the previous text stays in place.
      BEnum myEnum = txtRsp.getEnum (((BControlPoint)getParent()).getFacets());
      if (myEnum == null)
      {
        readFail("could not convert enum value");
        return;
      }
      setAttributeValue(txtRsp.getString().getString());
      BStatusEnum sv = (BStatusEnum)getReadValue().newCopy();
      sv.setValue(myEnum);
      readOk(sv);
    }
    else
    {
      readFail("message type incorrect");
    }
  }
  

  /**
   * Update the output point
   * @noinspection DuplicatedCode
   */
  boolean updateOutput(BStatusValue out)
  {
    // Nothing is sent unless prewriteAttribute succeeds first.
    if (!prewriteAttribute())
    {
      writeFail("unable to set override or manual");
      return false;
    }
    double dataOut = Double.NaN;
    if (out instanceof BStatusEnum)
    {
        BEnum bValue = ((BStatusEnum)out).getValue();
        // The ordinal is sent as a double, so ordinal 3 goes out as 3.0.
        dataOut = bValue.getOrdinal();
    }
    else
    {
      writeFail("attempt to write non-enum data to enum point");
      return false;
    }
    // Addressed by the device's unit number plus this extension's channel, attribute and attribute
    // type.
    PupWriteAttributeMessage msg = new PupWriteAttributeMessage(pupDevice().getUnitNumber(), getChannel(), getAttribute(), getAttributeType(), dataOut);
    PupResponse rsp = (PupResponse)pupNetwork().sendSync(msg);
    // Replies rejected by isValidWriteResponse end the write here without a writeOk or writeFail
    // call in this method.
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
      writeFail("invalid message type");
    }
    return false;      
  }
 
  
}
