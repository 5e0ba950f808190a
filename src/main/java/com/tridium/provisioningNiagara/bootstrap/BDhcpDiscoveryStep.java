/*
 * Takes the discovered devices from the DHCP server leases of the local platform daemon and adapts
 * each lease into a DeviceInfo for the base class matching. The step fails without any matching
 * when no local platform session exists or the platform lacks DHCP server support.
 */
package com.tridium.provisioningNiagara.bootstrap;

import com.tridium.nd.BNiagaraNetwork;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.LocalSessionUtil;
import com.tridium.platform.tcpip.dhcpd.DhcpdLeaseSettings;
import com.tridium.platform.tcpip.dhcpd.DhcpdUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BNetworkStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.job.BJobState;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
public class BDhcpDiscoveryStep extends BAbstractDiscoveryStep
{

  @Override
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BDhcpDiscoveryStep.class);

  @Override
  protected void doRun(BBatchJobService svc, BNetworkStepDetails details, BDeviceNetwork nw, BDevice[] devices,
                       DeviceNetworkJobOp op)
    throws Exception
  {
    BNiagaraNetwork network = (BNiagaraNetwork)nw;

    BDaemonSession session = LocalSessionUtil.getLocalSession();

    // These failure paths record the reason and complete the step as failed without throwing, so
    // no station is touched.
    if (session == null)
    {
      logResult(details::vaFailed, logger::severe,
        "DhcpDiscoveryStep.unableToConnectToLocalPlatform");
      details.complete(BJobState.failed);
    }
    else
    {
      try
      {
        if (!DhcpdUtil.supportsDhcpd(session))
        {
          logResult(details::vaFailed, logger::severe,
            "DhcpDiscoveryStep.dhcpdUnsupported");
          details.complete(BJobState.failed);
        }
        else
        {
          List<DhcpdLeaseSettings> leases = DhcpdUtil.getDhcpdLeases(session, true);
          // The constructor reference adapts each lease into one DhcpdLeaseSettingsDeviceInfo.
          // Success or failure of the step is then decided by the base class matching.
          updateConnectionInfo(details, devices, leases, DhcpdLeaseSettingsDeviceInfo::new);
        }
      }
      catch (Exception e)
      {
        // An exception from the lease query or the matching is logged with localized text and
        // rethrown to the caller of doRun. The details are not completed here.
        logger.log(Level.SEVERE, lexValue("unexpectedError"), e);
        throw e;
      }
    }
  }

  private static final Logger logger = Logger.getLogger(BDhcpDiscoveryStep.class.getName());
}
