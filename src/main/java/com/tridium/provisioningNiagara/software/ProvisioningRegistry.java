package com.tridium.provisioningNiagara.software;

import com.tridium.install.BDependency;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.BNiagaraProvisioningChannel;

import javax.baja.sys.IterableCursor;

/**
 * ProvisioningRegistry is the registry of the installables that the
 * supervisor station keeps for provisioning, reached over the station's
 * provisioning fox channel.
 */
public class ProvisioningRegistry
  implements InstallableRegistry
{
  public ProvisioningRegistry(BNiagaraProvisioningChannel channel)
  {
    this.channel = channel;
  }

  @Override
  public BInstallable findInstallable(BDependency dep, DaemonSessionTaskListener listener)
    throws Exception
  {
    return channel.findInstallable(dep, listener);
  }

  @Override
  public IterableCursor<BInstallable> getInstallables(BDependency dep, DaemonSessionTaskListener listener)
    throws Exception
  {
    return channel.getInstallables(dep, listener);
  }

  @Override
  public IterableCursor<BInstallable> getInstallables(boolean rebuild, DaemonSessionTaskListener listener)
    throws Exception
  {
    return channel.getInstallables(false, false, listener, null, null);
  }

  /**
   * Register an installable whose file the supervisor station can reach in
   * its own file space.
   */
  public void registerLocal(BInstallable inst, DaemonSessionTaskListener listener)
    throws Exception
  {
    channel.registerStationInstallable(inst, listener);
  }

  /**
   * Register an installable whose file is sent to the supervisor station.
   */
  public void register(BInstallable inst, DaemonSessionTaskListener listener)
    throws Exception
  {
    channel.registerInstallable(inst, listener);
  }

  private final BNiagaraProvisioningChannel channel;
}
