package com.tridium.nrio;

import com.tridium.nrio.points.BNrioIOPoints;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioInputOutputModule is an input/output module (digital inputs and relay outputs) whose
 * points are BNrioIOPoints.
 */
@NiagaraType
public class BNrioInputOutputModule
  extends BNrioDevice
{
  public static final Property points = newProperty(0, new BNrioIOPoints(), null);

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioInputOutputModule.class);
}
