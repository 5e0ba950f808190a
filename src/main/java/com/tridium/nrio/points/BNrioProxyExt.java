package com.tridium.nrio.points;

import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BNrioProxyExt is the proxy extension of a channel of an input/output module.
 */
@NiagaraType
public abstract class BNrioProxyExt
  extends BNrio16ProxyExt
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BNrioProxyExt.class);

  @Override
  public Type getDeviceExtType() { return BNrioIOPoints.TYPE; }
}
