/*
 * Binds a control point to one attribute on one device channel and exchanges synchronous
 * request/response messages for it over the network. poll can first read an override-state
 * attribute, and does so only for a CV attribute with a prewrite configured. It then reads the
 * attribute and hands a matching numeric or text response to the subclass's setValue, while writes
 * go through the subclass's updateOutput. Every response is checked for checksum and unit number
 * before use, and failures go to readFail or writeFail. started and changed add or remove time,
 * date and CV override actions on the parent point, based on attributeType, writability and the
 * prewrite setting. Those actions queue network requests, and overriddenState carries the latest
 * poll's override result to getOverriddenState.
 */
package com.tridium.aapup.point;

import com.tridium.aapup.AaPupConst;
import com.tridium.aapup.BPupDevice;
import com.tridium.aapup.BPupNetwork;
import com.tridium.aapup.PupException;
import com.tridium.aapup.enums.BPupPrewriteAttributeEnum;
import com.tridium.aapup.messages.PupAckResponse;
import com.tridium.aapup.messages.PupErrorResponse;
import com.tridium.aapup.messages.PupNumericDataResponse;
import com.tridium.aapup.messages.PupReadAttributeMessage;
import com.tridium.aapup.messages.PupResponse;
import com.tridium.aapup.messages.PupTextDataResponse;
import com.tridium.aapup.messages.PupWriteAttributeMessage;
import com.tridium.basicdriver.point.BBasicProxyExt;
import com.tridium.basicdriver.util.BIBasicPollable;

import java.util.logging.Logger;

import javax.baja.driver.point.BReadWriteMode;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.spy.SpyWriter;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BInteger;
import javax.baja.sys.BTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * AaPup proxy extension.
 */
public abstract class BPupProxyExt extends BBasicProxyExt implements BIBasicPollable, AaPupConst {

  /*
   Properties
   */
  public static final Property channel = newProperty(0, -1, BFacets.makeInt(null, 0, 65535, 16));

  /**
   * The channel defaults to -1, meaning unset, and isValid blocks polling until it is changed; the
   * facets limit edited values to 0 through 65535, shown in hex.
   */
  public int getChannel() {
    return getInt(channel);
  }

  public void setChannel(int val) {
    setInt(channel, val, null);
  }

  public static final Property channelDescription = newProperty(0, "", null);

  public String getChannelDescription() {
    return getString(channelDescription);
  }

  public void setChannelDescription(String val) {
    setString(channelDescription, val, null);
  }

  /**
   * The default "??" means no attribute is chosen, and isValid compares against exactly that text.
   */
  public static final Property attribute = newProperty(0, "??", BFacets.make("fieldWidth", BInteger.make(2)));

  public String getAttribute() {
    return getString(attribute);
  }

  public void setAttribute(String val) {
    setString(attribute, val, null);
  }

  /**
   * Overwritten with the data type the device reports on each successful read; this value picks
   * the write encoding and whether time or date actions exist.
   */
  public static final Property attributeType = newProperty(1, 0, 
      BFacets.makeInt(null, 0, 255, 16));

  public int getAttributeType() {
    return getInt(attributeType);
  }

  public void setAttributeType(int val) {
    setInt(attributeType, val, null);
  }

  /**
   * Filled by the subclass's setValue with the raw text of the last reading.
   */
  public static final Property attributeValue = newProperty(3, "", null);

  public String getAttributeValue() {
    return getString(attributeValue);
  }

  public void setAttributeValue(String val) {
    setString(attributeValue, val, null);
  }
  
  public static final Property pollFrequency = newProperty(0,
      BPollFrequency.normal,
      null);

  public BPollFrequency getPollFrequency()
  {
    return (BPollFrequency)get(pollFrequency);
  }

  public void setPollFrequency(BPollFrequency v)
  {
    set(pollFrequency, v, null);
  }
  
  /**
   * The enum decides whether a write must first set another attribute, which attribute that is,
   * and the values written to make the point writable or unwritable.
   */
  public static final Property prewriteAttribute = newProperty(4, 
      BPupPrewriteAttributeEnum.none, null);

  public BPupPrewriteAttributeEnum getPrewriteAttribute() {
    return (BPupPrewriteAttributeEnum)get(prewriteAttribute);
  }

  public void setPrewriteAttribute(BPupPrewriteAttributeEnum val) {
    set(prewriteAttribute, val, null);
  }
  
  public static final Action forceRead = newAction(0, null);

  public void forceRead() {
    invoke(forceRead, null, null);
  }

  public static final Action forceWrite = newAction(0, null);

  public void forceWrite() {
    invoke(forceWrite, null, null);
  }


  /*
   Type
   */
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BPupProxyExt.class);

  /*
   Init
   */
  public void started() throws Exception {
    // super.started runs first so the parent point is available; the three checks then build child
    // actions from the persisted configuration.
    super.started();
    checkCvOverrideAction();
    checkTimeAction();
    checkDateAction();
  }
  
  public void changed(Property property, Context context) {
    super.changed(property, context);
    // Changes that arrive while not running are ignored; started applies the same checks once the
    // component runs.
    if (!isRunning()) return;
    if (property.equals(prewriteAttribute)) checkCvOverrideAction();

    // A new channel or attribute makes the cached value stale and, for writable points, requests a
    // write before the actions are rebuilt and a read is forced.
    if (property.equals(channel) ||
        property.equals(attribute)) {
      // invalidate
      setStale(true, null);

      // send initial write - this will poll
      if (getParentPoint().isWritablePoint()) getTuning().writeDesired();

      // These checks use the attributeType still stored from the previous attribute; the forceRead
      // below replaces it when the new attribute answers.
      checkTimeAction();
      checkDateAction();
      checkCvOverrideAction();
      forceRead();
    }
  }
  
  public void doForceRead() {
    // poll waits on sendSync, so it runs on the network's async queue instead of the calling
    // thread.
    pupNetwork().postAsync(new Runnable() { public void run() { poll();} });
  }
  
  public void doForceWrite() {
    // The write uses a null context; any exception is printed and not rethrown to the action
    // caller.
    try {
      write((Context)null);
    }
    catch (Exception e) {
      e.printStackTrace(); }
  }

  /*
  * BBasicProxyExt Overrides
  */
  /**
   * Type of the matching device extension.
   */
  public Type getDeviceExtType() { return BPupPointDeviceExt.TYPE; }

  /**
   * Read/write mode follows whether the parent point is writable.
   *
   * @see javax.baja.driver.point.BReadWriteMode
   */
  public BReadWriteMode getMode() {
    return getParentPoint().isWritablePoint() ? BReadWriteMode.readWrite : BReadWriteMode.readonly;
  }

  /**
   * Use entry data for write
   *
   * @param out value to write, or null to use the current write value
   */
  public void doWrite(BStatusValue out) {
    // A null argument means the point's current write value is sent.
    if (out == null) {
      updateOutput(getWriteValue());
    }
    else {
      updateOutput(out);
    }

    // whether write succeeds or fails, read back for feedback
    // from the device while subscribed
    if (getParentPoint().isSubscribed()) {
      // The read-back runs whatever updateOutput returned, and only while the point is subscribed.
      poll();
    }
  }

  /**
   * Subclasses send the value, report writeOk or writeFail themselves, and return whether the
   * device acknowledged.
   */
  abstract boolean updateOutput(BStatusValue dataOut);

  /**
   * Returns true at once when no prewrite is needed. Otherwise it writes the make-writable value
   * to the enum's attribute with data type 254 and returns true only for an acknowledgement from
   * the same unit with a good checksum. Every failure returns false without calling writeFail, so
   * the caller reports it.
   */
  boolean prewriteAttribute() {
    if (!getPrewriteAttribute().prewriteRequired()) return true;
                        // no prewrite attribute configured
    
    // write to override state attribute
    String attribute = getPrewriteAttribute().getAttribute();
    double dataOut = getPrewriteAttribute().getMakeWritableValue();
    PupWriteAttributeMessage msg = new PupWriteAttributeMessage(
        pupDevice().getUnitNumber(), getChannel(), attribute,
        254,                     
                        // forced value data type
        dataOut); 
    PupResponse rsp =  (PupResponse)pupNetwork().sendSync(msg);

    // Process response here
    if (rsp == null) return false;
    // Unlike isValidWriteResponse, these checks neither call writeFail nor ping the device.
    if (!rsp.getIn().verifyChecksum()) return false;
    if (rsp.getIn().getUnitNumber() != pupDevice().getUnitNumber()) return false;
    if (rsp instanceof PupAckResponse) {
      getPupLog().fine("preWrite Succeeded on " + this);
      return true;
    }
    else {
      return false;
    }
  }

  
  /**
   * Poll
   *
   */
  public void poll() {
    getPupLog().fine("poll " + getParent().getName() + ":" + this);
    // With no channel or attribute configured, the poll returns without any readFail.
    if (!isValid()) return;

    //Part 1:  Discover overidden state
    if (getAttribute().equalsIgnoreCase("CV") && getPrewriteAttribute().prewriteRequired()) {
        // An override-read failure marks the read as failed and clears the flag, but the data read
        // below still runs and reports its own result.
        try {
          overriddenState = discoverOverriddenState();
        }
        catch (PupException e) {
          overriddenState = false;
          getPupLog().fine("error discovering override state on " + this + ":" + e.getMessage());
          readFail("could not determine override state");
          //continue onto poll of the data value
        }
    }
    else {
      // Any other attribute, or no prewrite, always leaves the override flag false.
      overriddenState = false;
    }
    // Part 2: Poll object
    PupReadAttributeMessage msg = new PupReadAttributeMessage(
        pupDevice().getUnitNumber(), getChannel(), getAttribute());
    PupResponse rsp = (PupResponse)pupDevice().pupNetwork().sendSync(msg);

    // Process response here
    if (!isValidReadResponse(rsp)) return;

    // A numeric reply counts only if its attribute name matches the configured one ignoring case,
    // with only the configured name trimmed; for example, configured "cv " matches a reply naming
    // "CV".
    if (rsp instanceof PupNumericDataResponse) {
      PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
      if (dataRsp.getAttributeName().equalsIgnoreCase(getAttribute().trim())) {
        getPupLog().fine("Read Succeeded!");
        setValue(rsp);
        // The reported data type is stored so later writes and the time/date action checks use the
        // device's type.
        setAttributeType(dataRsp.getDataType());
      }
      else {
        readFail("Polled for " + getAttribute() + " but received " +
          dataRsp.getAttributeName());
      }
    }
    else if (rsp instanceof PupTextDataResponse) {
      PupTextDataResponse textRsp = (PupTextDataResponse)rsp;
      if (textRsp.getAttributeName().equalsIgnoreCase(getAttribute().trim())) {
        getPupLog().fine("Read Succeeded!");
        setValue(rsp);
        // Text replies record type 256, which the string subclass treats as a text write type.
        setAttributeType(256);          // text data type
      }
      else {
        readFail("Polled for " + getAttribute() + " but received " +
                        textRsp.getAttributeName());
      }
    }
    else if (rsp instanceof PupErrorResponse) {
      PupErrorResponse errRsp = (PupErrorResponse)rsp;
      getPupLog().fine("Received error response polling " + this);
      // The device's error text becomes the read fault text.
      readFail(errRsp.getError());
    }
    else {
      getPupLog().fine("Received invalid message type polling " + this);
      readFail("invalid message type");
    }
  }

  /**
   * The checks run in order: no reply, checksum, unit number. A missing reply also pings the
   * device to test whether it still answers.
   */
  boolean isValidReadResponse(PupResponse rsp) {
    if (rsp == null) {
      getPupLog().fine("Read Failed - no response polling "+this);
      readFail("No Response");

      // check to see if device is still there
      pupDevice().ping();
      return false;
    }
    if (!rsp.getIn().verifyChecksum()) {
      getPupLog().fine("Checksum Error polling "+this);
      readFail("Bad Checksum");
      return false;
    }
    if (rsp.getIn().getUnitNumber() != pupDevice().getUnitNumber()) {
      getPupLog().fine("response address not same as requested address "+this);
      readFail("response address not same as requested address");
      return false;
    }
    return true;
  }

  /**
   * These are the same checks as for reads, but failures are reported through writeFail; the
   * timeout case is not logged.
   */
  boolean isValidWriteResponse(PupResponse rsp) {
    if (rsp == null) {
      writeFail("device time out");
      // check to see if device is still there
      pupDevice().ping();
      return false;
    }
    if (!rsp.getIn().verifyChecksum()) {
      getPupLog().fine("Checksum Error writing "+this);
      writeFail("Bad Checksum");
      return false;
    }
    if (rsp.getIn().getUnitNumber() != pupDevice().getUnitNumber()) {
      getPupLog().fine("response address not same as requested address "+this);
      writeFail("response address not same as requested address");
      return false;
    }
    return true;
  }

  /**
   * Reads the enum's state attribute. Only a numeric reply gives a result, as its boolean passed
   * through the enum's isOverridden, and every other outcome is thrown as PupException for poll to
   * record.
   */
  private boolean discoverOverriddenState() throws PupException {
    // read override state attribute
    PupReadAttributeMessage msg = new PupReadAttributeMessage(
        pupDevice().getUnitNumber(), 
        getChannel(), 
        getPrewriteAttribute().getAttribute());

    PupResponse rsp = (PupResponse)pupDevice().pupNetwork().sendSync(msg);

    // Process response here
    if (rsp == null) {
      throw new PupException("device time out");
    }
    if (!rsp.getIn().verifyChecksum()) {
      throw new PupException("Bad Checksum reading override state");
    }
    if (rsp.getIn().getUnitNumber() != pupDevice().getUnitNumber()) {
      throw new PupException("response address not same as requested address");
    }
    if (rsp instanceof PupNumericDataResponse) {
      getPupLog().fine("Read Succeeded!");
      PupNumericDataResponse dataRsp = (PupNumericDataResponse)rsp;
      return getPrewriteAttribute().isOverridden(
        (dataRsp.getBoolean().getBoolean()));
    }
    else if (rsp instanceof PupErrorResponse) {
      PupErrorResponse errRsp = (PupErrorResponse)rsp;
      throw new PupException("Error response reading override:" + 
        errRsp.getError());
    }
    else {
      throw new PupException("invalid message type reading override");
    }
  }

  /**
   * Subclasses turn a validated, name-matched response into the point's read value.
   */
  public abstract void setValue(PupResponse rsp);

  /*
   * Convenience
   */
  public BPupNetwork pupNetwork() { return (BPupNetwork)getNetwork(); }  
  /**
   * Casts the owning device; used for the unit number placed in every message and checked in every
   * reply.
   */
  public BPupDevice  pupDevice()  { return (BPupDevice)getDevice();    }  
  
   /*
   Spy
   */
  public final void spy(SpyWriter out)throws Exception {
    // The base spy output comes first, then one titled table that subclasses extend through
    // pupspy.
    super.spy(out);
    out.startProps();
    out.trTitle("PupProxyExt", 2);
    out.prop("isValid", isValid());
    pupspy(out);
    out.endProps();
  }
  
  /**
   * Override hook; rows written here land inside the table opened by spy.
   */
  public void pupspy(SpyWriter out) throws Exception {}

  /*
   * Helpers
   */
  boolean isValid() {
    // The binding is invalid while the channel is still -1 or the attribute still "??"; for
    // example, channel 5 with attribute "??" is invalid.
    return (getChannel() == -1 || "??".equals(getAttribute())) ? false : true;
  }

  Logger getPupLog() {
    // If getting the network's logger throws, a fixed named logger is returned, so callers always
    // get a logger.
    try {
      return pupNetwork().getPupLog();
    } catch (Exception e) {}
    
    return Logger.getLogger("pup.x");
  }

  /*
   Date/Time
   */
  private void checkTimeAction() {
    // For attribute types 230 and 231, one AdjustTime action is added if none exists; for any
    // other type, all such actions are removed.
    BSetTimeAction[] actions = 
        (BSetTimeAction[])getParentPoint().getChildren(BSetTimeAction.class);
    switch(getAttributeType()) {
      // time data types
      case 230:
      case 231:{
        if (actions.length == 0) {
          BSetTimeAction setpt = new BSetTimeAction();
          getParentPoint().add("AdjustTime", setpt, 2);
        }
        break;}
      default: {
        for(int i = 0; i < actions.length; ++i) getParentPoint().remove(actions[i]);
      }
    }    
  }

  /**
   * Acts only when the argument is a BTime and the attribute type is 230 or 231; it queues a
   * SetTimeRequest with postWrite instead of writing on the caller's thread.
   */
  public void setTimeAttribute(BValue arg, Context cx) {
    if (arg instanceof BTime) {
      getPupLog().fine("Set Time Attribute on " + this + ":value=" + arg);
      switch(getAttributeType()) {
        case 230:
        case 231:
          pupNetwork().postWrite(new SetTimeRequest(this, (BTime)arg));
          break;
      }
    }
  }

  /**
   * Convert time to seconds of day and write it to the attribute.
   */
  public boolean setTimeAttribute(BTime outTime) {
    System.out.println("setTimeAttribute:" + outTime + " " + outTime.getHour() + ":" + 
        outTime.getMinute() + ":" + outTime.getSecond());
    getPupLog().fine("setTimeAttribute:" + outTime + " " + outTime.getHour() + ":" + 
        outTime.getMinute() + ":" + outTime.getSecond());
    // The time is converted to seconds of the day; for example, 13:05:30 gives 13*3600 + 5*60 + 30
    // = 47130.
    int seconds = (outTime.getHour() * (60*60)) + (outTime.getMinute() * 60) + (outTime.getSecond());
    PupWriteAttributeMessage msg = new PupWriteAttributeMessage(
        pupDevice().getUnitNumber(), getChannel(), getAttribute(), 
        getAttributeType(),                     // type to send
        seconds); 
    PupResponse rsp =  (PupResponse)pupNetwork().sendSync(msg);

    // Process response here
    if (!isValidWriteResponse(rsp)) return false;

    if (rsp instanceof PupAckResponse) {
      getPupLog().fine("Write Succeeded on " + this);
      // On an acknowledgement, the write value is reported as the time's text form.
      writeOk(new BStatusString(outTime.toString(null)));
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
  
  /**
   * Date/Time
   * 
   */
  private void checkDateAction() {
    // Mirrors checkTimeAction for types 227 and 228, using an action named AdjustDate.
    BSetDateAction[] actions = 
        (BSetDateAction[])getParentPoint().getChildren(BSetDateAction.class);
    switch(getAttributeType()) {
      // date data types
      case 227:
      case 228:{
        if (actions.length == 0) {
          BSetDateAction setpt = new BSetDateAction();
          getParentPoint().add("AdjustDate", setpt, 2);
        }
        break;}
      default: {
        for(int i = 0; i < actions.length; ++i) getParentPoint().remove(actions[i]);
      }
    }    
  }

  /**
   * Queues a SetDateRequest only for a BAbsTime argument and attribute type 227 or 228.
   */
  public void setDateAttribute(BValue arg, Context cx) {
    if (arg instanceof BAbsTime) {
      getPupLog().fine("Set Date Attribute on " + this + ":value=" + (BAbsTime)arg);
      switch(getAttributeType()) {
        case 227:
        case 228:
          pupNetwork().postWrite(new SetDateRequest(this, (BAbsTime)arg));
          break;
      }
    }
  }

  /**
   * Write date to attribute.
   */
  public boolean setDateAttribute(BAbsTime outTime) {
    // The whole BAbsTime is handed to the message, with the current attribute type deciding how
    // the date is sent.
    PupWriteAttributeMessage msg = new PupWriteAttributeMessage(
        pupDevice().getUnitNumber(), getChannel(), getAttribute(), 
        getAttributeType(),                     // type to send
        outTime);
    
    PupResponse rsp =  (PupResponse)pupNetwork().sendSync(msg);

    // Process response here
    if (!isValidWriteResponse(rsp)) return false;

    if (rsp instanceof PupAckResponse) {
      getPupLog().fine("Write Succeeded on " + this);
      writeOk(new BStatusString(outTime.toString(null)));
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

  /**
   * Check for CV override actions
   */
  
  private void checkCvOverrideAction() {
    // attribute is CV and point is not writable: clear flag 4 on prewriteAttribute
    if (getAttribute().equals("CV") && (!getParentPoint().isWritablePoint())) {
      // This only clears the bit; nothing in this class sets it again.
      setFlags(prewriteAttribute, getFlags(prewriteAttribute) & ~4);
    }
    
    // All existing override and reset actions are removed first, so repeated calls from started
    // and changed rebuild them instead of adding duplicates.
    BCvOverrideAction[] overrideActions = 
        (BCvOverrideAction[])getParentPoint().getChildren(BCvOverrideAction.class);
    BCvResetOverrideAction[] resetActions = 
          (BCvResetOverrideAction[])getParentPoint().getChildren(BCvResetOverrideAction.class);
    for (int i=0; i < overrideActions.length; ++i)
      getParentPoint().remove(overrideActions[i]);
    for (int i=0; i < resetActions.length; ++i)
      getParentPoint().remove(resetActions[i]);
    // Override actions are created only for non-writable CV points with a prewrite; writable
    // points do the prewrite inside updateOutput instead.
    if (!getParentPoint().isWritablePoint()) {
      // output action to simulate prewrite
      if (getAttribute().equals("CV") && 
          getPrewriteAttribute().prewriteRequired()) {
        BCvOverrideAction setpt = new BCvOverrideAction();
        // The action's parameter takes the type of the point's current value, so a string point's
        // action takes a string.
        setpt.setParameterTypeSpec(
            ((BStatusValue)getParentPoint().getStatusValue())
                .getValueValue().getType().getTypeSpec());
        // Prewrite attribute "OI" gives the pair Override and CancelOverride; any other attribute
        // gives Manual and Auto.
        if (getPrewriteAttribute().getAttribute().equals("OI")) {
          getParentPoint().add("Override", setpt, 2);
        }
        else {
          getParentPoint().add("Manual", setpt, 2);
        }
        BCvResetOverrideAction resetpt = new BCvResetOverrideAction();
        if (getPrewriteAttribute().getAttribute().equals("OI")) {
          getParentPoint().add("CancelOverride", resetpt, 2);
        }
        else {
          getParentPoint().add("Auto", resetpt, 2);
        }
      }
    }
  }

  /**
   * Invoke CV override
   */
  public void setCvOverride(BValue arg, Context cx) {
    getPupLog().fine("Set CV override on " + this + ":value=" + arg);
    // These are the same conditions that create the override actions; otherwise the call is only
    // logged.
    if (!getParentPoint().isWritablePoint() && getAttribute().equals("CV") && 
        getPrewriteAttribute().prewriteRequired()) {
      pupNetwork().postWrite(new CvOverrideRequest(this, arg));
    }
  }

  /**
   * Cancel CV override
   */
  public void resetCvOverride(BValue arg, Context cx) {
    getPupLog().fine("Reset CV override on " + this);
    if (!getParentPoint().isWritablePoint() &&
        getAttribute().equals("CV") &&
        getPrewriteAttribute().prewriteRequired()) {
      // On the async queue, writes the make-unwritable value to the prewrite attribute with data
      // type 254. An acknowledgement ends quietly, and every failure goes to writeFail.
      pupNetwork().postAsync(new Runnable() { public void run() {
         // write to override state attribute
          PupWriteAttributeMessage msg = new PupWriteAttributeMessage(
              pupDevice().getUnitNumber(), getChannel(),
              getPrewriteAttribute().getAttribute(), 
              254,                     
                              // forced value data type
              getPrewriteAttribute().getMakeUnwritableValue());
          PupResponse rsp =  (PupResponse)pupNetwork().sendSync(msg);

          // Process response here
          if (!isValidWriteResponse(rsp)) return;
          if (rsp instanceof PupAckResponse) {
            return;
          }
          else if (rsp instanceof PupErrorResponse) {
            PupErrorResponse errRsp = (PupErrorResponse)rsp;
            getPupLog().fine("Received error response while clearing override on " + this);
            writeFail("error response while clearing override:" + 
              errRsp.getError());
            return;
          }
          else {
            getPupLog().fine("Received invalid message type while clearing " + this);
            writeFail("invalid response while clearing override");
            return;
          }
      } });
    }
  }

  /**
   * Returns the result from the latest poll; it stays false unless a CV poll with a prewrite read
   * the override state successfully.
   */
  public boolean getOverriddenState() {
    return overriddenState;
  }

  /**
   * Written by poll and read by getOverriddenState.
   */
  private boolean overriddenState = false;

}
