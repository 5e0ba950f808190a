package com.tridium.nrio.components;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.units.UnitDatabase;

/**
 * BOutputFailsafeConfig holds the network's output failsafe times, in seconds: how long after
 * power up and after a loss of communication a module waits before it sets its outputs to their
 * default values.
 */
@NiagaraType
@NiagaraProperty(name = "startupTimeout", type = "int", defaultValue = "10")
@NiagaraProperty(name = "commLossTimeout", type = "int", defaultValue = "30")
public class BOutputFailsafeConfig
  extends BStruct
{
  public static final Property startupTimeout = newProperty(0, 10, BFacets.makeInt(UnitDatabase.getUnit("second"), 0, 3600));
  public int getStartupTimeout() { return getInt(startupTimeout); }
  public void setStartupTimeout(int v) { setInt(startupTimeout, v, null); }

  public static final Property commLossTimeout = newProperty(0, 30, BFacets.makeInt(UnitDatabase.getUnit("second"), 0, 3600));
  public int getCommLossTimeout() { return getInt(commLossTimeout); }
  public void setCommLossTimeout(int v) { setInt(commLossTimeout, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutputFailsafeConfig.class);
}
