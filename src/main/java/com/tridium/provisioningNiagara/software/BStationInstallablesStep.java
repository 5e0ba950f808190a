/*
 * A privileged software job step that appends a station's installables, supplied by the network
 * job op, to the install list of an install scenario. When the step completes, it notifies the op
 * that the station install is done.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BStationInstallablesStep
  extends BAbstractSoftwareStep
  implements BIPrivilegedDeviceJobStep
{
  @Override
  public InstallScenario updateInstallScenario(BDeviceStepDetails details, DaemonSessionTaskListener trustListener, 
                                               InstallScenario scenario, NiagaraNetworkJobOp op)
    throws Exception
  {
    // Installables are looked up per station, which assumes the step's device is a
    // BNiagaraStation.
    BInstallable[] installables = op.getStationInstallables((BNiagaraStation)details.getDevice());
    if (installables.length == 0)
    {
      // With nothing to add, the same scenario instance is returned unchanged.
      return scenario;
    }
    
    // The list is copied into an ArrayList because Arrays.asList returns a fixed-size list that
    // cannot grow.
    List<BInstallable> toInstall = new ArrayList<BInstallable>(Arrays.asList(scenario.getToInstall()));
    // The station's installables go after the existing entries and duplicates are not removed, so
    // 2 existing plus 3 station items gives 5.
    Collections.addAll(toInstall, installables);
    
    // Every other part of the old scenario is carried over, except that the trust listener comes
    // from the argument and the registry is the local singleton.
    return new InstallScenario(scenario.getTargetPlatform(), trustListener, scenario.getModulesToUninstall(), 
                               scenario.getUnmetDependencies(), toInstall.toArray(new BInstallable[toInstall.size()]), 
                               LocalInstallableRegistry.getInstance(), scenario.getCertValidator());
  }
  
  @Override
  public void deviceJobStepComplete(BDeviceStepDetails details, DeviceNetworkJobOp op)
  {
    // The superclass handling runs first. The cast assumes the op is a NiagaraNetworkJobOp and
    // throws ClassCastException otherwise.
    super.deviceJobStepComplete(details, op);
    ((NiagaraNetworkJobOp)op).stationInstallComplete(details);
  }

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BStationInstallablesStep.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

}
