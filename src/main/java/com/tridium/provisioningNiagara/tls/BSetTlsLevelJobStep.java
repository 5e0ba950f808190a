/*
 * Sets the minimum TLS protocol level on a Niagara device's station and platform, as a batch job
 * step. doRun fails the step unless the daemon session's host reports Niagara 4. It then applies
 * the stored tlsLevel as the HTTPS and FOXS minimum protocol, over an engaged fox session when a
 * station is running or through a RemoteStation when it is not. Last, it sends the platform's SSL
 * settings to the daemon with the algorithm type set to the same level. Each target is reported as
 * conflicting only with itself.
 */
package com.tridium.provisioningNiagara.tls;

import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.UpdateSSLSettingsMessage;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;

import java.util.Collections;
import java.util.Set;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.platform.RemoteStation;
import javax.baja.security.crypto.BSslTlsEnum;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;

@NiagaraType
/**
 * Batch Job Step that performs three tasks.
 * <ul>
 *   <li>Checks that the host runs Niagara 4.</li>
 *   <li>Updates the minimum TLS protocol in a station.</li>
 *   <li>Updates the platform's TLS protocol settings.</li>
 * </ul>
 *
 */
@NiagaraProperty(
  name = "tlsLevel",
  type = "BSslTlsEnum",
  defaultValue = "BSslTlsEnum.DEFAULT"
)
public class BSetTlsLevelJobStep
  extends BDeviceJobStep
{
  // Properties
  public static final Property tlsLevel = newProperty(0, BSslTlsEnum.DEFAULT, null);

  public BSslTlsEnum getTlsLevel() { return (BSslTlsEnum)get(tlsLevel); }
  public void setTlsLevel(BSslTlsEnum v) { set(tlsLevel, v, null); }
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BSetTlsLevelJobStep.class);
  
  public BSetTlsLevelJobStep() {}
  
  /**
   * Builds the step with a preset level for callers that create jobs in code.
   */
  public BSetTlsLevelJobStep(BSslTlsEnum tlsLevel) {
    setTlsLevel(tlsLevel);
  }
  
  @Override
  protected void doRun(BBatchJobService svc, final BDeviceStepDetails dets, final BDevice device, DeviceNetworkJobOp op) throws Exception {
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, dets);

    BDaemonSession daemonSession = util.getDaemonSession();

    // This check runs before anything is changed, so a host that is not Niagara 4 is left
    // untouched and the step ends as failed.
    if (!daemonSession.getHostProperties().isNiagara4()) {
      dets.failed("provisioningNiagara","SetTlsLevelJobStep.failed.notN4");
      dets.complete(BJobState.failed);
      return;
    }

    boolean stationRunning = util.hasRunningStation();
    
    if (stationRunning)
    {
      // Get the station's foxSession and set the TLS level
      BFoxSession foxSession = util.getEngagedFoxSession();

      // Each service is updated in its own try block, so an error in one becomes a message and the
      // other is still attempted.
      try {
        BWebService webService = (BWebService)BOrd.make("service:web:WebService").get(foxSession);
        webService.lease();
        webService.setHttpsMinProtocol(getTlsLevel());
        dets.message("provisioningNiagara", "SetTlsLevelJobStep.webSet");
      } catch (Exception e) {
        dets.message("provisioningNiagara", "SetTlsLevelJobStep.error.webService");
      }

      try {
        BFoxService foxService = (BFoxService)BOrd.make("service:fox:FoxService").get(foxSession);
        foxService.lease();
        foxService.setFoxsMinProtocol(getTlsLevel());
        dets.message("provisioningNiagara", "SetTlsLevelJobStep.foxSet");
      } catch (Exception e) {
        dets.message("provisioningNiagara", "SetTlsLevelJobStep.error.foxService");
      }
        
      // Released after both attempts, whatever their outcome.
      util.disengageFoxSession();
    }
    else 		// no running station
    {
      // Get the remote station and set the TLS level
      RemoteStation station =
        util.getRemoteStation(((BNiagaraStation)device).getStationName());

      try {
        // A stopped station is given the enum's tag string rather than the enum. One try block
        // covers the call, so a failure produces a single remoteStation error message and neither
        // success message, and the step still continues to the platform.
        station.updateStationTlsVersion(getTlsLevel().getTag());
        dets.message("provisioningNiagara", "SetTlsLevelJobStep.webSet");
        dets.message("provisioningNiagara", "SetTlsLevelJobStep.foxSet");
      } catch (Exception e) {
        dets.message("provisioningNiagara", "SetTlsLevelJobStep.error.remoteStation");
      }
    }

    // Get the remote daemon platform
    BRemoteDaemonPlatform remoteDaemonPlatform = util.getRemoteDaemonPlatform();

    // Create UpdateSSLSettingsMessage
    BPlatformSSLSettings current = remoteDaemonPlatform.getPlatformSSLSettings();
    // The platform receives the same level as the station, set as its SSL algorithm type, while
    // its other fetched settings are sent back unchanged.
    current.setSslAlgType(getTlsLevel());
    
    UpdateSSLSettingsMessage message = new UpdateSSLSettingsMessage(current, true);

    util.sendDaemonMessage(message);

    dets.message("provisioningNiagara", "SetTlsLevelJobStep.platformSet");
    
    dets.success();
  }
  
  /**
   * Only the same device conflicts, so steps on different stations may run side by side.
   */
  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc, BDevice target, Set<BDevice> queued, DeviceNetworkJobOp op)
  {
    return Collections.singleton(target);
  }
}
