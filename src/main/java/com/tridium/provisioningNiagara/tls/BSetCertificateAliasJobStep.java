/*
 * Points a Niagara device's TLS server certificate at a single key alias, run as a batch job step
 * for each device. doRun first lowercases the alias. It then checks, through the daemon session's
 * crypto key store, that the alias names a valid server certificate, and fails the step if it does
 * not. Next it sets the alias on the web and fox services of a running station over an engaged fox
 * session, or on a stopped station through a RemoteStation. Finally it sends the platform's
 * current SSL settings back to the daemon with the new key alias.
 */
package com.tridium.provisioningNiagara.tls;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.fox.sys.BFoxService;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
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
import javax.baja.data.BIDataValue;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.platform.RemoteStation;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BFacets;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.web.BWebService;

@NiagaraType
/**
 * Batch Job Step that performs three tasks.
 * <ul>
 *   <li>Checks that the alias names a valid server certificate.</li>
 *   <li>Updates certificate settings in a station.</li>
 *   <li>Updates the platform's key alias.</li>
 * </ul>
 *
 */
@NiagaraProperty(
  name = "alias",
  type = "String",
  defaultValue = "BString.DEFAULT"
)
public class BSetCertificateAliasJobStep
  extends BDeviceJobStep
{
  public String getAlias() { return getString(alias); }
  public void setAlias(String v) { setString(alias, v, null); }
  
  public Type getType() { return TYPE; }
  
  public static final Type TYPE = Sys.loadType(BSetCertificateAliasJobStep.class);
  
  public BSetCertificateAliasJobStep() {}
  
  /**
   * Builds the step with a preset alias for callers that create the job in code rather than
   * through the property sheet.
   */
  public BSetCertificateAliasJobStep(String alias) {
    setAlias(alias);
  }
  
  @Override
  protected void doRun(BBatchJobService svc, final BDeviceStepDetails dets, final BDevice device, DeviceNetworkJobOp op) throws Exception {
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, dets);
    // Every later use receives this lowercased copy, so the existence check, the station services
    // and the platform settings all see the same string; for example, "MyCert" is checked and set
    // as "mycert".
    String alias = getAlias().toLowerCase();
    if (!serverCertificateExists(util.getDaemonSession(), alias)) {
      // A missing or invalid certificate reports the alias through the lexicon key and ends the
      // step as failed before any station or platform setting is touched.
      dets.vaFailed("SetCertificateAliasJobStep.failed.missingAlias", new String[] { alias });
      dets.complete(BJobState.failed);
      return;
    }
    
    boolean stationRunning = util.hasRunningStation();

    if (stationRunning)
    {
      // Get the station's foxSession and set cert
      BFoxSession foxSession = util.getEngagedFoxSession();

      // The web and fox updates sit in separate try blocks, so a failure in one is only logged as
      // a message; the other still runs, and the step still goes on to the platform update.
      try {
        BWebService webService = (BWebService)BOrd.make("service:web:WebService").get(foxSession);
        webService.lease();
        webService.setHttpsCert(alias);
        dets.message("provisioningNiagara", "SetCertificateAliasJobStep.webSet");
      } catch (Exception e) {
        dets.message("provisioningNiagara", "SetCertificateAliasJobStep.error.webService");
      }

      try {
        BFoxService foxService = (BFoxService)BOrd.make("service:fox:FoxService").get(foxSession);
        foxService.lease();
        foxService.setFoxsCert(alias);
        dets.message("provisioningNiagara", "SetCertificateAliasJobStep.foxSet");
      } catch (Exception e) {
        dets.message("provisioningNiagara", "SetCertificateAliasJobStep.error.foxService");
      }
        
      // Reached whether or not either update succeeded, because both catch blocks absorb their
      // exceptions.
      util.disengageFoxSession();
    }
    else 		// no running station
    {
      // Get the remote station and set cert
      RemoteStation station =
        util.getRemoteStation(((BNiagaraStation)device).getStationName());

      // The device must be a BNiagaraStation for this cast, which supplies the stopped station's
      // name; both success messages are reported after this single call.
      station.updateStationCertAlias(alias);

      dets.message("provisioningNiagara", "SetCertificateAliasJobStep.webSet");
      dets.message("provisioningNiagara", "SetCertificateAliasJobStep.foxSet");
    }

    // Get the remote daemon platform
    BRemoteDaemonPlatform remoteDaemonPlatform = util.getRemoteDaemonPlatform();

    // Create UpdateSSLSettingsMessage
    BPlatformSSLSettings current = remoteDaemonPlatform.getPlatformSSLSettings();
    // Only the key alias is changed on the fetched settings, and the rest is sent back as it was
    // read.
    current.setKeyAlias(alias);
    
    UpdateSSLSettingsMessage message = new UpdateSSLSettingsMessage(current, false);

    util.sendDaemonMessage(message);

    dets.message("provisioningNiagara", "SetCertificateAliasJobStep.platformSet");
    
    dets.success();
  }
  
  /**
   * Key store access errors are thrown out of doRun instead of being reported as a missing alias.
   */
  private static boolean serverCertificateExists(BDaemonSession daemonSession, String keyAlias)
    throws Exception
  {
    BPlatCryptoManager manager = new BPlatCryptoManager(daemonSession);

    return CertUtils.isValidServerCert(keyAlias, manager.getKeyStore());
  }
  
  private static final BFacets TIMESTAMP_FORMAT = BFacets.make(new String[] { "timeFormat", "showDate", "showTime", "showSeconds", "showMilliseconds" },
    new BIDataValue[] { BString.make("YYYYMMDD_HHmmss"), BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE, BBoolean.TRUE });
  
  /**
   * Returns only the target itself, so this step conflicts with work on the same device and with
   * no other queued device.
   */
  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc, BDevice target, Set<BDevice> queued, DeviceNetworkJobOp op)
  {
    return Collections.singleton(target);
  }
  
  // Properties
  public static final Property alias = newProperty(0, BString.DEFAULT, null);
}
