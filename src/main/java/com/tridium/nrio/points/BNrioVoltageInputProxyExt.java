/*
 * Reads a 0-10 Vdc universal input. It defaults uiType to ai_0to10_vdc, publishes volt-unit
 * integer facets, accepts only numeric point parents and is always read-only. It converts the
 * module's raw analog count into volts whenever the base class read path calls ioValueChanged.
 */
package com.tridium.nrio.points;

import com.tridium.nrio.BNrio16Module;
import com.tridium.nrio.components.BINrioIoStatus;
import com.tridium.nrio.enums.BUniversalInputTypeEnum;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.point.BReadWriteMode;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * BNrioVoltageInputProxyExt creates a read-only proxyExt for a 0-10 Vdc universal input.
 *
 */
public class BNrioVoltageInputProxyExt extends BUiProxyExt
{
  public static final Property uiType = newProperty(1, BUniversalInputTypeEnum.ai_0to10_vdc, null);
  public static final Property deviceFacets = newProperty(1, BFacets.makeInt(UnitDatabase.getUnit("volt")));

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioVoltageInputProxyExt.class);

  public boolean isParentLegal(BComponent parent) {
    if (super.isParentLegal(parent) && parent instanceof BNumericPoint) {
      return true;
    } else {
      return false;
    }
  }

  public BReadWriteMode getMode() { return BReadWriteMode.readonly; }

/*--------------------------------------------------------------------------------*
 IO Events
 *--------------------------------------------------------------------------------*/
  public void ioValueChanged() {
    BINrioIoStatus devIoStatus = (BINrioIoStatus)((BNrio16Module)getDevice()).getIoStatus();
    int maxUiInstance = devIoStatus.getMaxUiInstance();
    // The read is rejected unless the ui type ordinal is 5 and the instance lies between 1 and the
    // module's maximum ui instance; on rejection no analog value is fetched.
    if (!(getUiType().getOrdinal() == 5 && getInstance() >= 1 && getInstance() <= maxUiInstance)) {
      readFail("readFail.invalidInstanceOrData");
      return;
    }
    try {
      float value = devIoStatus.getAi(getInstance());
      // Raw counts span 0..4095 for 0..10 V, e.g. 2048 gives 20480/4095 ≈ 5.001 V; negatives are
      // floored to 0, but counts above 4095 are not capped.
      value = (value * 10.F) / 4095.F;
      if (value < 0.f) value = 0.f;
      BStatusNumeric svalue = new BStatusNumeric(value);
      readOk(svalue);

    } catch (Exception e) {
      // Any exception from getAi or the conversion becomes a read failure carrying its message.
      readFail(e.getMessage());
    }
  }
}
