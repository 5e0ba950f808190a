/*
 * Before the per-station steps are combined, this stage checks the selected stations, and if at
 * least one has station installables it adds a BStationInstallablesStep right after the first
 * BAbstractSoftwareStep. canPassDefaultCheck decides for each device and step whether the step may
 * run. Privileged steps pass, and so do daemons older than 4.4 or whose version cannot be read.
 * Otherwise the platform credentials, the system passphrase and the station password reset flag
 * are queried over a single connection.
 */
package javax.baja.provisioningNiagara;

import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platform.daemon.message.AuthenticationInfoMessage;
import com.tridium.platform.daemon.message.SystemPasswordMessage;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.provisioningNiagara.software.BAbstractSoftwareStep;
import com.tridium.provisioningNiagara.software.BStationInstallablesStep;

import java.util.ArrayList;
import java.util.List;

import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BForEachDeviceStage;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Version;
import javax.baja.xml.XElem;

/**
 * BForEachStationStage is a BForEachDeviceStage which adds a station
 * installables step when any of its stations has installables, and
 * refuses stations that still use default credentials.
 *
 **/
public class BForEachStationStage
  extends BForEachDeviceStage
{
  @Override
  public Type getType() { return TYPE; }
  /** The @com.tridium/javax.baja.provisioningNiagara.BForEachStationStage@ {@link Type}. */
  public static final Type TYPE = Sys.loadType(BForEachStationStage.class);

  /**
   * Default constructor
   */
  public BForEachStationStage()
  {
    // BNiagaraNetworkJob looks this stage up by this name, so the two strings must stay the same.
    super("forEachStation");
  }

  @Override
  protected BDeviceJobStep[] getCombinedSteps(DeviceNetworkJobOp in)
  {
    // The casts rely on the op being a NiagaraNetworkJobOp, which BNiagaraNetworkJob.makeOp
    // builds, and on every device being a BNiagaraStation.
    NiagaraNetworkJobOp op = (NiagaraNetworkJobOp)in;

    boolean anyStationInstallables = false;

    BDevice[] devices = getDevices();
    for(BDevice device : devices)
    {
      if(op.hasStationInstallables((BNiagaraStation)device))
      {
        anyStationInstallables = true;
        // One station with installables is enough, so the scan stops at the first hit.
        break;
      }
    }

    if(anyStationInstallables)
    {
      BStationInstallablesStep step = new BStationInstallablesStep();

      List<Property> stepProps = new ArrayList<>();
      // This stays -1 when no software step exists, and then the new step stays where add put it,
      // with no reorder.
      int insertAt = -1;

      // place the new step right after the first software step, if there is one
      SlotCursor<Property> c = getSteps().getProperties();
      while(c.next(BDeviceJobStep.class))
      {
        stepProps.add(c.property());

        // insertAt is the list size just after the software step is appended, which is the index
        // right after it. For example, steps A, Soft, B give [A, Soft] at that moment, so insertAt
        // is 2 and the new step lands between Soft and B.
        if((insertAt < 0) && (c.get() instanceof BAbstractSoftwareStep))
          insertAt = stepProps.size();
      }

      Property stepProp = getSteps().add("step?", step);
      if(insertAt >= 0)
      {
        stepProps.add(insertAt, stepProp);
        // reorder gets every step property, including the new one, in the wanted order.
        getSteps().reorder(stepProps.toArray(new Property[stepProps.size()]));
      }
    }

    // The new step is already in the steps container when the superclass combines them, so it is
    // included.
    return super.getCombinedSteps(op);
  }

  public boolean canPassDefaultCheck(BDevice device, BDeviceJobStep step)
  {
    if(step instanceof BIPrivilegedDeviceJobStep)
      return true;

    // try-with-resources closes the connection on every return path, including the early ones
    // below.
    try(ProvisioningConnectionUtil connectionUtil = new ProvisioningConnectionUtil(device, null))
    {
      // The default password check is only employed on daemons of version 4.4 or greater.
      try
      {
        Version daemonVersion = new Version(connectionUtil.getDaemonSession().getHostProperties().getDaemonVersion());
        if(daemonVersion.compareTo(new Version("4.4")) < 0)
        {
          return true;
        }
      }
      catch(IllegalArgumentException iae)
      {
        // the daemon version could not be read, so the check is skipped
        return true;
      }

      XElem authInfo = connectionUtil.getDaemonResponse(new AuthenticationInfoMessage());
      // A missing "default" attribute reads as false, so only a user explicitly flagged as default
      // fails the device.
      if(authInfo.elem("auth").elem("user").getb("default", false))
      {
        getJob().log().failed("provisioningNiagara", "Provisioning.error.defaultPlatformCredentials");
        return false;
      }

      if(connectionUtil.getDaemonResponse(new SystemPasswordMessage()).getb("default", false))
      {
        getJob().log().failed("provisioningNiagara", "Provisioning.error.defaultSystemPassphrase");
        return false;
      }

      // The password reset check needs a Fox session, so it only happens when a station is
      // running.
      if((connectionUtil.hasRunningStation() &&
        connectionUtil.getEngagedFoxSession().getConnection().isPasswordResetRequired()))
      {
        getJob().log().failed("provisioningNiagara", "Provisioning.error.stationPasswordResetRequired");
        return false;
      }

      return true;
    }
    catch(Exception e)
    {
      // Any exception while connecting or querying logs securityCheckFailed and falls through to
      // return false, so the device is refused.
      getJob().log().failed("provisioningNiagara", "Provisioning.error.securityCheckFailed", e);
    }

    return false;
  }
}
