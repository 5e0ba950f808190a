/*
 * An abstract entry point for provisioning lookups: make wraps a BObject in
 * ProvisioningNiagaraManagerImpl, and callers then reach the device network, a backup manager,
 * per-device station managers and stations by name. Every accessor may throw.
 */
package javax.baja.provisioningNiagara;

import com.tridium.provisioningNiagara.ProvisioningNiagaraManagerImpl;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.provisioningNiagara.backup.ProvisioningBackupManager;
import javax.baja.provisioningNiagara.station.ProvisioningStationManager;
import javax.baja.sys.BObject;

public abstract class ProvisioningNiagaraManager
{
  public static ProvisioningNiagaraManager make(BObject obj)
    throws Exception
  {
    return new ProvisioningNiagaraManagerImpl(obj);
  }

  public abstract BDeviceNetwork getDeviceNetwork()
    throws Exception;

  public abstract ProvisioningBackupManager getBackupManager()
    throws Exception;

  public abstract ProvisioningStationManager getStationManager(BDevice device)
    throws Exception;

  public abstract BDevice getStationDevice(String name)
    throws Exception;


}
