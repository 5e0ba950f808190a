/*
 * Sends a numeric writable's value to one analog output of an nrio 16 module. It reuses the relay
 * output extension but takes a numeric parent, volt facets and read-write mode.
 */
package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;

import javax.baja.control.BNumericWritable;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * BNrioVoltageOutputProxyExt writes an analog output of 0..10 volts (a 12 bit raw value).
 */
@NiagaraType
public class BNrioVoltageOutputProxyExt extends BNrioRelayOutputProxyExt
{
  public static final Property deviceFacets = newProperty(1, BFacets.makeInt(UnitDatabase.getUnit("volt")), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioVoltageOutputProxyExt.class);

  /** An analog output goes on a numeric writable, not on the relay's boolean writable. */
  @Override
  public boolean isParentLegal(BComponent parent) { return parent instanceof BNumericWritable; }

  @Override
  public BReadWriteMode getMode() { return BReadWriteMode.readWrite; }

  @Override
  public void writeData(BStatusValue out)
  {
    // On any other device nothing is written, and neither writeOk nor writeFail is reported.
    if (!(device() instanceof BNrio16Module)) return;
    // The module returns 0 on success; any other status becomes part of the failure text, e.g.
    // writeError: 3.
    int wrStatus = device().setAoValue(getVoltageValue((BStatusNumeric)out), getInstance());
    if (wrStatus == 0) writeOk(out);
    else writeFail("writeError: " + wrStatus);
  }
}
