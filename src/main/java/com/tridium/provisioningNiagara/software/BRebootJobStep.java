package com.tridium.provisioningNiagara.software;

import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.station.BStationProxy;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.job.BJobState;
import javax.baja.naming.BHost;
import javax.baja.platform.ICancelHint;
import javax.baja.status.BStatus;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

/**
 * RebootJobStep is used on niagaraNetwork devices to reboot the
 * niagara platform.
 *
 */
public class BRebootJobStep
  extends BDeviceJobStep
  implements ICancelHint
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  // region Type

  @Override public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BRebootJobStep.class);

  /*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/


///////////////////////////////////////////////////////////
// DeviceJobStep
///////////////////////////////////////////////////////////

  /**
   * A reboot job checks that the platform connection is operational,
   * sends a reboot request over the daemon session, and then waits for
   * the host to come back online.
   */
  public void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    // This step assumes the device is a Niagara station that carries a platform connection mixin.
    BNiagaraStation station = (BNiagaraStation) device;
    BPlatformConnection platformConn = (BPlatformConnection) station.getMixIn(BPlatformConnection.TYPE);
    if (platformConn.isUnoperational())
    {
      details.failed("provisioningNiagara",
        "AbstractSoftwareStep.platformConnUnoperational",
        new String[] { station.getDisplayName(null), BFormat.getEncodedPattern(platformConn.getStatus()) });
      details.complete(BJobState.failed);
      return;
    }

    BDaemonSession platformSession = platformConn.getDaemonSession();
    BHost host = platformSession.getHost();
    // The session timestamp is captured before the reboot so that reconnect can tell when a new
    // session has started.
    String sessionTimestamp = platformSession.getHostProperties().getSessionTimestamp();

    // Disable the PlatformConnection so it won't receive status updates which might conflict with this job.
    platformConn.setStatus(BStatus.makeDisabled(platformConn.getStatus(), true));

    // Turn off daemonSession logging so we can do our own reporting.
    Logger daemonSessionLog = Logger.getLogger("platform.daemonSession");
    Level previousLevel = daemonSessionLog.getLevel();
    try
    {
      // Issue the reboot request
      details.start("provisioningNiagara", "AbstractSoftwareStep.rebooting", host.toString(op));
      // No state changes before a failed request except the disable, and the finally block always
      // restores that.
      if (!platformSession.sendRebootRequest())
      {
        details.endFailed("provisioningNiagara", "RebootJobStep.requestFailed",
          new String[] { station.getDisplayName(null) });
        details.complete(BJobState.failed);
        return;
      }
      // Logging is quieted only after the request succeeds, because connection errors are expected
      // while the host is down.
      daemonSessionLog.setLevel(Level.SEVERE);
      details.endSuccess();

      details.start("provisioningNiagara", "AbstractSoftwareStep.reconnect", host.toString(op));
      // The hint ends the wait with a timeout message that names the station.
      ICancelHint hint = BStationProxy.rebootCancelHint(details,
        new LocalizableRuntimeException(
          "provisioningNiagara",
          "ProvisioningJob.stationRebootTimeout",
          new Object[]{station.getDisplayName(null)}));

      // A failed reconnect is reported as a cancellation. The finally block still restores the
      // logging level and re-enables the connection.
      if (!platformSession.reconnect(sessionTimestamp, hint))
      {
        throw new ICancelHint.CanceledException();
      }
      details.endSuccess();
    }
    finally
    {
      // Restore the daemonSession log level.
      try { daemonSessionLog.setLevel(previousLevel); } catch (Exception err) {}

      // Re-enable the platform connection.
      platformConn.setStatus(BStatus.makeDisabled(platformConn.getStatus(), false));
    }
  }

///////////////////////////////////////////////////////////
// Basic Ord
///////////////////////////////////////////////////////////

  @Override
  public BIcon getIcon() { return icon; }

  @Override
  public String toString(Context cx)
  {
    return getLexicon().getText("RebootJobStep.displayName");
  }

///////////////////////////////////////////////////////////
// Attributes
///////////////////////////////////////////////////////////

  /**
   * Icon.
   */
  private static final BIcon icon = BIcon.make("module://provisioningNiagara/icons/software.png");
}
