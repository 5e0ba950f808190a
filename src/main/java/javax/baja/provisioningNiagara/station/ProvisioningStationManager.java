/*
 * Declares the operations that provisioning code can run against one station. These are polling,
 * reading its status, checking whether start, restart or host reboot is allowed, and running
 * start, save, stop or kill. Each of those last four comes either with a listener or as an async
 * call. Restart has only an async form.
 */
package javax.baja.provisioningNiagara.station;

import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.platform.PlatformDaemon;
import javax.baja.sys.Context;

public interface ProvisioningStationManager
{
  public void poll(ICancelHint hint, Context cx)
    throws Exception;

  public BStationStatus getStationStatus();

  public boolean canStart();

  public boolean canRestart();

  public boolean canReboot();

  /**
   * Start, restart and reboot have matching can- checks declared here; save, stop and kill have
   * none.
   */
  public void rebootHost()
    throws Exception;

  public void startStation(IPlatformOperationListener listener)
    throws Exception;

  public void startStationAsync()
    throws Exception;

  public void restartStationAsync()
    throws Exception;

  public void saveStation(IPlatformOperationListener listener)
    throws Exception;

  public void saveStationAsync()
    throws Exception;

  public void stopStation(IPlatformOperationListener listener)
    throws Exception;

  public void stopStationAsync()
    throws Exception;

  public void killStation(IPlatformOperationListener listener)
    throws Exception;

  public void killStationAsync()
    throws Exception;

  public PlatformDaemon getPlatformDaemon()
    throws Exception;
}
