/*
 * Drives a relay output from a boolean writable point. The extension accepts only a
 * BBooleanWritable parent and always reports read-write mode. writeData sends the boolean to the
 * module's digital output at this extension's instance, and a zero status from the device means
 * the write succeeded.
 */
package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.BNrioNetwork;

import javax.baja.control.BBooleanWritable;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BProxyExt for a read-write relay output.
 *
 */
public class BNrioRelayOutputProxyExt extends BNrio16WriteProxyExt
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioRelayOutputProxyExt.class);

  public boolean isParentLegal(BComponent parent) {
    if (super.isParentLegal(parent) && parent instanceof BBooleanWritable) {
      return true;
    } else {
      return false;
    }

  }

  public BReadWriteMode getMode() { return BReadWriteMode.readWrite; }
  @Override
  public void writeData(BStatusValue facetedValue) {
    BNrioNetwork nrioNetwork = (BNrioNetwork)getNetwork();
    // With no network, or a device that is not a BNrio16Module, the method returns without calling
    // writeOk or writeFail, so the write status is left unchanged.
    if (nrioNetwork == null) return;
    if (!(device() instanceof BNrio16Module)) return;

    int wrStatus = 1;
    wrStatus = device().setDoValue(((BStatusBoolean)facetedValue).getValue(), getInstance());
    // Any nonzero device status is reported as a failure, and the status code is included in the
    // message.
    if (wrStatus == 0) writeOk(facetedValue);
    else writeFail("writeError: " + wrStatus);
  }

  /**
   * Clamps the value to 0..10 and scales it to a 12-bit count: 5.0 gives 2047.5, truncated to
   * 2047, and 12.0 clamps to 10, giving 4095.
   */
  protected int getVoltageValue(BStatusNumeric out) {
    float max = 10.f, min = 0.f;
    float value = (float)out.getValue();
    if (value > max) value = max;
    else if (value < min) value = min;
    // scale 0..10 V onto the 12-bit range
    return ((int) (((value / max) * 4095.F)) & 0x0FFF);
  }

}
