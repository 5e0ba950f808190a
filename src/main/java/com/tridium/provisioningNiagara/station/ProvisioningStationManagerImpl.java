/*
 * Controls one Niagara station by delegating each station operation to the BStationProxy mix-in,
 * which is fetched from the station on every call. Most operations come in two forms. One form
 * wraps the caller's IPlatformOperationListener in a PlatformOperationListener and hands it to the
 * proxy. The Async form calls the proxy's overload that takes no listener. Only the platform
 * daemon lookup goes elsewhere: it uses the station's BPlatformConnection mix-in instead of the
 * proxy.
 */
package com.tridium.provisioningNiagara.station;

import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.PlatformOperationListener;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.ProvisioningNiagaraManagerImpl;

import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.platform.PlatformDaemon;
import javax.baja.provisioningNiagara.station.ProvisioningStationManager;
import javax.baja.sys.Context;

/**
 * ProvisioningStationManagerImpl is the implementation of the
 * {@link ProvisioningStationManager} interface: it controls a station through
 * the station's proxy mix-in and its platform connection.
 */
public class ProvisioningStationManagerImpl implements ProvisioningStationManager
{
  public ProvisioningStationManagerImpl(ProvisioningNiagaraManagerImpl parent, BNiagaraStation station)
  {
    this.parent = parent;
    this.station = station;
  }

  /**
   * The mix-in is looked up on each call instead of being cached, so the manager always acts on
   * whatever proxy the station holds at that moment. The cast assumes the mix-in is a
   * BStationProxy.
   */
  private BStationProxy proxy()
  {
    return (BStationProxy)station.getMixIn(BStationProxy.TYPE);
  }

  @Override
  public void poll(ICancelHint hint, Context cx) throws Exception
  {
    proxy().doPoll(cx);
  }

  @Override
  public BStationStatus getStationStatus()
  {
    return proxy().getStationStatus();
  }

  @Override
  public boolean canStart()
  {
    BStationStatus s = getStationStatus();
    // Starting is allowed only from idle, halted or failed. Every other status yields false, so
    // for example halted gives true.
    return s == BStationStatus.idle || s == BStationStatus.halted || s == BStationStatus.failed;
  }

  @Override
  public boolean canRestart()
  {
    return proxy().getIsRestartEnabled();
  }

  @Override
  public boolean canReboot()
  {
    return proxy().getIsRebootEnabled();
  }

  @Override
  public void rebootHost() throws Exception
  {
    proxy().doRebootHost();
  }

  @Override
  public void startStation(IPlatformOperationListener listener) throws Exception
  {
    // One wrapper fills both of the proxy's listener parameters. Save, stop and kill below follow
    // the same pattern.
    PlatformOperationListener l = new PlatformOperationListener(listener);
    proxy().startStation(l, l);
  }

  @Override
  public void startStationAsync() throws Exception
  {
    proxy().startStation();
  }

  @Override
  public void restartStationAsync() throws Exception
  {
    proxy().restartStation();
  }

  @Override
  public void saveStation(IPlatformOperationListener listener) throws Exception
  {
    PlatformOperationListener l = new PlatformOperationListener(listener);
    proxy().saveStation(l, l);
  }

  @Override
  public void saveStationAsync() throws Exception
  {
    proxy().saveStation();
  }

  @Override
  public void stopStation(IPlatformOperationListener listener) throws Exception
  {
    PlatformOperationListener l = new PlatformOperationListener(listener);
    proxy().stopStation(l, l);
  }

  @Override
  public void stopStationAsync() throws Exception
  {
    proxy().stopStation();
  }

  @Override
  public void killStation(IPlatformOperationListener listener) throws Exception
  {
    PlatformOperationListener l = new PlatformOperationListener(listener);
    proxy().killStation(l, l);
  }

  @Override
  public void killStationAsync() throws Exception
  {
    proxy().killStation();
  }

  @Override
  public PlatformDaemon getPlatformDaemon() throws Exception
  {
    // The daemon comes from the platform connection mix-in rather than the station proxy, so this
    // is the one call here that does not go through proxy().
    return ((BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE)).getPlatformDaemon();
  }

  private final ProvisioningNiagaraManagerImpl parent;
  private final BNiagaraStation station;
}
