/*
 * Root spy directory for the Niagara network, registering pages for workbench connections,
 * stations and the cyclic thread pool worker under fixed names.
 */
package com.tridium.nd.spy;

import com.tridium.nd.BNiagaraNetwork;

import javax.baja.spy.SpyDir;

public class SpyIndex
  extends SpyDir
{

  /**
   * Constructor.
   */
  public SpyIndex(BNiagaraNetwork network)
  {
    this.network = network;
    add("workbenchConnections", new SpyWorkbenchs(network));
    add("stations", new SpyStations(network));
    add(SpyCyclicThreadPoolWorker.spyName, new SpyCyclicThreadPoolWorker(network));
  }

  public final BNiagaraNetwork network;
}
