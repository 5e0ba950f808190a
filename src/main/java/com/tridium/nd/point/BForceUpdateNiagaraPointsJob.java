package com.tridium.nd.point;

import java.util.List;

import javax.baja.job.BSimpleJob;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Forces an update of every station proxy point below a container (network, station folder,
 * station or point folder): each proxy extension's forceUpdate is invoked, which re-subscribes it
 * and fetches its value again.
 */
public class BForceUpdateNiagaraPointsJob
  extends BSimpleJob
{
  public BForceUpdateNiagaraPointsJob() {}

  public BForceUpdateNiagaraPointsJob(BINiagaraPointContainer container) { this.container = container; }

  @Override
  public void run(Context cx) throws Exception
  {
    if (container == null)
      throw new IllegalStateException("Must submit through forceUpdateNiagaraProxyPoints");

    List<BNiagaraProxyExt> exts = container.getDescendantNiagaraProxyExts();
    log().start("Force update of " + exts.size() + " proxy points");
    int failed = 0;
    for (int i = 0; i < exts.size() && isAlive(); ++i)
    {
      BNiagaraProxyExt ext = exts.get(i);
      try
      {
        ext.forceUpdate();
      }
      catch (Exception e)
      {
        failed++;
        log().message("Cannot force update " + ext.getSlotPath() + ": " + e);
      }
      progress((i + 1) * 100 / exts.size());
    }
    log().success("Forced update of " + (exts.size() - failed) + " proxy points");
  }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BForceUpdateNiagaraPointsJob.class);

  private BINiagaraPointContainer container;
}
