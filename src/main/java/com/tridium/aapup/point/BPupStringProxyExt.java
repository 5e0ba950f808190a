/*
 * Maps numeric or text read replies onto a string point and writes the point's string back to the
 * device. Text data types get a text message; any other type is parsed into a number first.
 */
package com.tridium.aapup.point;

import com.tridium.aapup.AaPupConst;
import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupNumericDataResponse;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.aapup.messages.PupTextDataResponse;
import com.tridium.aapup.messages.PupWriteAttributeMessage;
import com.tridium.aapup.messages.PupWriteTextAttributeMessage;

import javax.baja.control.BStringPoint;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * AaPup string proxy extension.
 */
public class BPupStringProxyExt extends BPupProxyExt implements AaPupConst {

  /*
   Type
   */
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BPupStringProxyExt.class);

  public boolean isParentLegal(BComponent parent) {
    // Only string points can host this extension.
    return parent instanceof BStringPoint;
  }


 /*
  ** Convert message from device to point value here
  */
  public void setValue(PupResponse rsp) {
      // Numeric replies use their string form and text replies their text; either way, the raw
      // text is also stored in attributeValue.
      BString value;
      if (rsp instanceof PupNumericDataResponse) {
        PupNumericDataResponse numRsp = (PupNumericDataResponse)rsp;
        value = numRsp.getString();
        setAttributeValue(numRsp.getString().getString());
      }
      else if (rsp instanceof PupTextDataResponse) {
        PupTextDataResponse txtRsp = (PupTextDataResponse)rsp;
        value = txtRsp.getString();
        setAttributeValue(value.getString());
      }
      else {
        readFail("message type incorrect");
        return;
      }

      // A copy of the current read value gets the new text and is handed to readOk.
      BStatusString bv = (BStatusString)getReadValue().newCopy();
      bv.setValue(value.getString());
      readOk(bv);
  }


  boolean updateOutput(BStatusValue out) {
    // set the override/manual attribute first if required
    if (!prewriteAttribute()) {
      writeFail("unable to set override or manual");
      return false;
    }
    
    PupResponse rsp;
    String dataOut = "";
    // Values other than BStatusString skip to the failure at the end.
    if (out instanceof BStatusString) {
      dataOut = ((BStatusString)out).getValue();
      // text data types
      if (getAttributeType() == 223 || 
          getAttributeType() == 256) {
        BStatusString pointValue = 
                (BStatusString)getReadValue();
        // Text identical to the last value read from the device is not re-sent; it is reported
        // through writeOk and true is returned without sending anything.
        if (dataOut.equals(pointValue.getValue())) {
          // Text equal to the last value read is not sent again; the write is reported as
          // succeeded.
          writeOk(out);
          return true;
        }
        PupWriteTextAttributeMessage txtMsg = 
          new PupWriteTextAttributeMessage(pupDevice().getUnitNumber(),
            getChannel(), getAttribute(), dataOut);
        rsp = (PupResponse)pupNetwork().sendSync(txtMsg);
      }
      else {
        double numericData;
        try {
          // For non-text types the string must parse as a number; if it does not, the write fails
          // and nothing is sent.
          numericData = convertStringToNumeric(dataOut);
        }
        catch (NumberFormatException e) {
          writeFail("cannot convert string to number");
          return false;
        }
        PupWriteAttributeMessage attrMsg = new PupWriteAttributeMessage(
          pupDevice().getUnitNumber(), getChannel(), getAttribute(), 
          getAttributeType(), numericData);
        rsp = (PupResponse)pupNetwork().sendSync(attrMsg);
      }

      // Process response here
      if (!isValidWriteResponse(rsp)) return false;

      if (rsp instanceof PupAckResponse) {
        getPupLog().fine("Write Succeeded on " + this);
        writeOk(out);
        return true;
      }
      else if (rsp instanceof PupErrorResponse) {
        PupErrorResponse errRsp = (PupErrorResponse)rsp;
        getPupLog().fine("Received error response writing " + this);
        writeFail(errRsp.getError());
        return false;
      }
      else {
        getPupLog().fine("Received invalid message type writing " + this);
        writeFail("invalid message type");
        return false;
      }
    }
 
    
    // Reached only when the value is not a BStatusString.
    writeFail("attempt to write string data to non-string point");
    return false;
  }

  /**
   * Tries a decimal int, then a hex int, then a double, then a float, and the float step's
   * exception reaches the caller. For example, "10" gives 10 rather than 16, "ff" gives 255, and
   * "2.5" fails both int parses and gives 2.5.
   */
  private double convertStringToNumeric(String dataOut) 
    throws NumberFormatException {

    try {
      return Integer.parseInt(dataOut);
    }
    catch (NumberFormatException e) {
      try {
        return Integer.parseInt(dataOut, 16);
      }
      catch (NumberFormatException f) {
        try {
          return Double.parseDouble(dataOut);
        }
        catch (NumberFormatException g) {
          return Float.parseFloat(dataOut);
        }
      }
    }
  }

}
