/*
 * Gives provisioning code access to the Niagara network, found by resolving a service ord against
 * the base object, and to its backup and station managers. The network and a single backup manager
 * are fixed at construction and reused on every call, while station managers are built fresh on
 * each request.
 */
package com.tridium.provisioningNiagara;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.backup.ProvisioningBackupManagerImpl;
import com.tridium.provisioningNiagara.station.ProvisioningStationManagerImpl;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.naming.BOrd;
import javax.baja.provisioningNiagara.ProvisioningNiagaraManager;
import javax.baja.provisioningNiagara.backup.ProvisioningBackupManager;
import javax.baja.provisioningNiagara.station.ProvisioningStationManager;
import javax.baja.sys.BObject;

public class ProvisioningNiagaraManagerImpl extends ProvisioningNiagaraManager
{
  public ProvisioningNiagaraManagerImpl(BObject base) throws Exception
  {
    // The cast throws if the resolved object is not a BNiagaraNetwork, so construction fails
    // rather than leaving the network unset.
    this.nw = (BNiagaraNetwork)BOrd.make("service:niagaraDriver:NiagaraNetwork").get(base);
    // Runs after nw is assigned, so the backup manager receives this manager with its network
    // already set.
    this.backupManager = new ProvisioningBackupManagerImpl(this);
  }

  @Override
  public BDeviceNetwork getDeviceNetwork() throws Exception
  {
    return getNiagaraNetwork();
  }

  public BNiagaraNetwork getNiagaraNetwork() throws Exception
  {
    return nw;
  }

  @Override
  public BDevice getStationDevice(String stationName) throws Exception
  {
    return (BDevice)getNiagaraNetwork().getStation(stationName);
  }

  @Override
  public ProvisioningBackupManager getBackupManager() throws Exception
  {
    return backupManager;
  }

  @Override
  public ProvisioningStationManager getStationManager(BDevice station) throws Exception
  {
    // The cast throws ClassCastException for any device that is not a BNiagaraStation, and each
    // call returns a new, unshared manager.
    return new ProvisioningStationManagerImpl(this, (BNiagaraStation)station);
  }

  private BNiagaraNetwork nw;

  private ProvisioningBackupManagerImpl backupManager;
}
