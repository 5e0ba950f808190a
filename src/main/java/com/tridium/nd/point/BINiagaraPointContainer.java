package com.tridium.nd.point;

import java.util.List;

import javax.baja.naming.BOrd;
import javax.baja.sys.BInterface;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A component holding station proxy points below it (network, station folder, station, point
 * folder); its forceUpdateNiagaraProxyPoints action re-subscribes them all in a job.
 */
public interface BINiagaraPointContainer
  extends BInterface
{
  /** The station proxy extensions of all points below this component. */
  List<BNiagaraProxyExt> getDescendantNiagaraProxyExts();

  /** Submit a BForceUpdateNiagaraPointsJob on this container; returns the job's ord. */
  BOrd doForceUpdateNiagaraProxyPoints(Context cx);

  Type TYPE = Sys.loadType(BINiagaraPointContainer.class);
}
