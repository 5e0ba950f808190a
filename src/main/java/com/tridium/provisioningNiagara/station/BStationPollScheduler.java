package com.tridium.provisioningNiagara.station;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BStationPollScheduler polls the station proxies that are subscribed: each
 * poll asks the station's platform for the station's state.
 */
@NiagaraType
public class BStationPollScheduler
  extends BPollScheduler
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationPollScheduler.class);

  @Override
  public void doPoll(BIPollable pollable)
    throws Exception
  {
    if (pollable instanceof BStationProxy)
      ((BStationProxy)pollable).doPoll(null);
  }
}
