/*
 * Proxy extension for a universal input on an Nrio16-style module. On start, or at steady state,
 * it sends the input-type ordinal for its instance to the device, records that instance for undo,
 * and clears that input's total counts in the matching io status. Changes to instance, enabled and
 * uiType reconfigure the device, and a conflict with another point either puts this point in fault
 * or disables it. Polling calls read, which echoes the write value for boolean writable parents
 * and otherwise hands the io status to ioValueChanged, whose base version only prints a message.
 */
package com.tridium.nrio.points;

import com.tridium.basicdriver.util.BIBasicPollable;
import com.tridium.nrio.BIWritable;
import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrio34Module;
import com.tridium.nrio.BNrioNetwork;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.enums.BUniversalInputTypeEnum;
import com.tridium.nrio.messages.NrioMessageConst;

import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BEnum;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProxyExt for an Nrio universal input.
 *
 */
public class BUiProxyExt extends BNrio16ProxyExt
  implements BIBasicPollable, BIWritable, NrioMessageConst
{
  /**
   * Its ordinal is what every setUiConfig call sends to the device for this instance, and it
   * defaults to undefined.
   */
  public static final Property uiType = newProperty(0, BUniversalInputTypeEnum.undefined, null);

  public BEnum getUiType() { return (BEnum)get(uiType); }
  public void setUiType(BEnum v) { set(uiType, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE =  Sys.loadType(BUiProxyExt.class);
// lifecycle
  @Override
  public void started()
    throws Exception
  {
    super.started();

    if (isRunning()) {
      // Before steady state this block is skipped, and atSteadyState performs the same
      // configuration.
      if (Sys.atSteadyState()) {
        BNrioNetwork network = (BNrioNetwork)getNetwork();
        BNrio16Module device = (BNrio16Module)getDevice();
        device.setUiConfig(getInstance(), getUiType().getOrdinal());
        // undoInstance keeps the last accepted instance, so changed() can put it back when a new
        // instance conflicts with another point.
        undoInstance = getInstance();
        int instance = undoInstance;
        BINrioIoStatus devStatus = (BINrioIoStatus)device.getIoStatus();
        // instances above 8 on an Nrio34 belong to the secondary io status
        if (device instanceof BNrio34Module && instance > 8) {
          devStatus = (BINrioIoStatus)((BNrio34Module)device).getIo34Sec().getIoStatus();
          instance -= 8;
        }
        // For example, instance 11 on an Nrio34 clears count 3 of the secondary io status.
        devStatus.setTotalCounts(instance, 0L);
      }
    }
  }
  @Override
  public void stopped()
    throws Exception
  {
    if (isRunning()) {
      BNrioNetwork network = (BNrioNetwork)getNetwork();
      // The extension is removed from the network's poll scheduler before the superclass stops it.
      network.getPollScheduler().unsubscribe(this);
    }
    super.stopped();
  }

  public void atSteadyState() {
    BNrioNetwork network = (BNrioNetwork)getNetwork();
    BNrio16Module device = (BNrio16Module)getDevice();
    device.setUiConfig(getInstance(), getUiType().getOrdinal());

    undoInstance = getInstance();
    // Counter inputs are left out here, so their totals are not cleared. started() has no such
    // check and clears them for every subclass.
    if (!(this instanceof BNrioCounterInputProxyExt)) {
      int instance = undoInstance;
      BINrioIoStatus devStatus = (BINrioIoStatus)device.getIoStatus();
      // instances above 8 on an Nrio34 belong to the secondary io status
      if (device instanceof BNrio34Module && instance > 8) {
        devStatus = (BINrioIoStatus)((BNrio34Module)device).getIo34Sec().getIoStatus();
        instance -= 8;
      }
      devStatus.setTotalCounts(instance, 0L);
    }
  }
/*--------------------------------------------------------------------------------*
 Subscription
 *--------------------------------------------------------------------------------*/
// Abstract Methods
  public boolean requiresPointSubscription() { return false; }
  public Type getDeviceExtType() { return BNrioPointDeviceExt.TYPE; }

// Convenience methods
  public BReadWriteMode getMode() {
    // The mode follows whether the parent point is writable.
    if (getParentPoint().isWritablePoint())
      return BReadWriteMode.readWrite;
    else
      return BReadWriteMode.readonly;
  }
  public void doReadPoint() { read(); }
/*--------------------------------------------------------------------------------*
 Read Subscribe Value
 *--------------------------------------------------------------------------------*/
  public void readSubscribed(Context cx) throws Exception {}
  public void readUnsubscribed(Context cx) throws Exception {}
/*--------------------------------------------------------------------------------*
 Property Change
 *--------------------------------------------------------------------------------*/
  public void changed(Property prop, Context context) {
    super.changed(prop, context);
    if (!isRunning()) return;
    // Changes made while stopped, or while decoding, return here without touching the device.
    if (context == Context.decoding) return;

    if (prop.equals(instance)) {
      BControlPoint conflictPoint = device().checkForProxyExtConflicts(getParentPoint());
      // Only instances 1..getMaxUiInstance() of the device's io status (16 on an Nrio34, whose
      // instances above 8 belong to the secondary) are accepted here; anything else puts the point
      // in fault.
      if (!(getInstance() >= 1 && getInstance() <= ((BINrioIoStatus)device().getIoStatus()).getMaxUiInstance())) {
        readFail(getLexicon().getText("readFail.invalidInstanceOrData"));
      } else if (conflictPoint != null) {
          readFail(getLexicon().getText("readFail.pointInstanceConflict") + " " + conflictPoint.getName());
          // set it back to last undone instance
          setInstance(undoInstance);
        } else {
          undoInstance = getInstance();    // success
        }
      device().setUiConfig(getInstance(), getUiType().getOrdinal());
      device().updateProxyValues();
    } else if (prop.equals(enabled)) {
      // Only enabling is handled, and disabling has no effect here. If enabling would conflict
      // with another point, the point is disabled again.
      if (getEnabled()) {
        BControlPoint conflictPoint = device().checkForProxyExtConflicts(getParentPoint());
        if (conflictPoint != null) {
          readFail(getLexicon().getText("readFail.pointInstanceConflict") + " " + conflictPoint.getName());
          this.setEnabled(false);
        } else {
          device().setUiConfig(getInstance(), getUiType().getOrdinal());
          // Once enabled without conflict, the current read value is reported as ok.
          readOk(getReadValue());
        }
        device().updateProxyValues();
      }
    } else if (prop.equals(uiType)) {
      device().setUiConfig(getInstance(), getUiType().getOrdinal());
    }
  }
  /**
   * This is the BIBasicPollable entry point. It logs a trace line when tracing is on and then
   * reads the point.
   */
  public void poll() {
    BNrioNetwork network = network();
    if (network.getLog().isTraceOn()) network.getLog().trace(this + ".poll()");
    read();
  }

  private void read() {
    // A boolean writable parent has no input to sample, so its write value is reported back as the
    // read value.
    if (getParentPoint() instanceof BBooleanWritable) {
      readOk(getWriteValue());
    } else { /// INPUT POINT
      BINrioIoStatus devStatus = (BINrioIoStatus)((BNrio16Module)getDevice()).getIoStatus();
      // An empty io status means the device has sent no data yet, so the read state is reset
      // instead of decoded.
      if (devStatus.getIoStatus().length() != 0) {
        ioValueChanged();
      } else
      {
        readReset();
      }
    }
  }
/*--------------------------------------------------------------------------------*
 Writable Subscribed Value
 *--------------------------------------------------------------------------------*/
  public boolean write(Context cx) throws Exception {
    // The base version writes nothing and returns false.
    System.out.println("**** subclass should override writeData *******");
    return false;
  }
  public void writeData(BStatusValue out) {
    System.out.println("**** subclass should override writeData *******");
  }
/*--------------------------------------------------------------------------------*
 IO Events
 *--------------------------------------------------------------------------------*/
  public void ioValueChanged() {
    System.out.println(" ***********  subclass must override ioValueChanged method ********");
  }
  public String toString(Context cx) {
    return super.toString(cx);
  }

  private BNrio16Module device() {
    return (BNrio16Module)getDevice();
  }

  private BNrioNetwork network() {
    return (BNrioNetwork)getDevice().getNetwork();
  }
  /**
   * The test is on the type of the parent point's out status value.
   */
  public boolean isBoolean() {
    return getParentPoint().getOutStatusValue() instanceof BStatusBoolean;
  }
  public boolean isEnum() {
    return getParentPoint().getOutStatusValue() instanceof BStatusEnum;
  }
  /**
   * These are one-byte payloads for the active and inactive states.
   */
  public static final byte[] ACTIVE_DATA = new byte[]{1};
  public static final byte[] INACTIVE_DATA = new byte[]{0};

  /**
   * The value stays -1 until started or atSteadyState records an instance.
   */
  private int undoInstance = -1;

}
