/*
 * Converts the raw reading of a resistive universal input into ohms and reports it on a read-only
 * numeric point each time the module's io status changes.
 */
package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.enums.BUniversalInputTypeEnum;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * BNrioResistiveInputProxyExt reads a universal input wired to a resistor (in series with the
 * module's 10k ohm reference): 0..100k ohm, an open input reads 100k.
 */
@NiagaraType
public class BNrioResistiveInputProxyExt extends BUiProxyExt
{
  public static final Property uiType = newProperty(1, BUniversalInputTypeEnum.ai_Resistive, null);
  public static final Property deviceFacets = newProperty(1, BFacets.makeInt(UnitDatabase.getUnit("ohm")), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioResistiveInputProxyExt.class);

  public boolean isParentLegal(BComponent parent)
  {
    return super.isParentLegal(parent) && parent instanceof BNumericPoint;
  }

  public BReadWriteMode getMode() { return BReadWriteMode.readonly; }

  public void ioValueChanged()
  {
    BINrioIoStatus devIoStatus = (BINrioIoStatus)((BNrio16Module)getDevice()).getIoStatus();
    // Fails unless the input is configured as resistive and the instance lies from 1 up to the
    // module's highest universal input.
    if (!(getUiType().getOrdinal() == BUniversalInputTypeEnum.AI_RESISTIVE && getInstance() >= 1 && getInstance() <= devIoStatus.getMaxUiInstance()))
    {
      readFail("readFail.invalidInstanceOrData");
      return;
    }
    float raw = devIoStatus.getAi(getInstance());
    // Divider formula on a 4095 full scale: raw 2048 gives 10000*2048/2047, about 10005 ohms. A
    // raw of 4095 or more means an open input and reads 100000, which also avoids dividing by
    // zero.
    float ohms = raw < 4095.f ? (10000.f * raw) / (4095.f - raw) : 100000.f;
    // The result is clamped to 0..100000: raw 3800 computes about 128814 and reads 100000, and a
    // negative raw gives a negative value that reads 0.
    if (ohms < 0.f) ohms = 0.f;
    if (ohms > 100000.f) ohms = 100000.f;
    readOk(new BStatusNumeric(ohms));
  }
}
