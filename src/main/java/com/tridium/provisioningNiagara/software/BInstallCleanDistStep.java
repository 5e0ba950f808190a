/*
 * Installs a distribution through the inherited install step, then adjusts the target device
 * around the reconnect that follows the install. beforeReconnect reads the two credential
 * properties and replaces the platform connection's credentials with the platform pair. It gives
 * the station's fox client connection the station pair when any installable's dist model contains
 * "EDGE", and it deletes certificate exemptions for the station's remote hostname. reconnect then
 * handles bootstrap stations: it opens a daemon session with long timeouts, sends an
 * initialize-session message, and may restart the station. Non-bootstrap stations only get a
 * message.
 */
package com.tridium.provisioningNiagara.software;

import com.tridium.batchJob.driver.BIPrivilegedDeviceJobStep;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ExemptionStoreUtil;
import com.tridium.crypto.core.io.ICoreExemptionStore;
import com.tridium.fox.sys.BFoxClientConnection;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.InitializeSessionMessage;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.file.BIFile;
import javax.baja.job.BJobState;
import javax.baja.naming.BHost;
import javax.baja.naming.BISession;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.platform.ICancelHint;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Installs a distribution, then applies default platform and station credentials and clears
 * certificate exemptions for the remote host.
 */
@NiagaraType
@NiagaraProperties({
  // Both credential properties default to an empty username and password; they are read only in
  // beforeReconnect, so they must be set before the step runs.
  @NiagaraProperty(
    name = "defaultPlatformCredentials",
    type = "baja:UsernameAndPassword",
    defaultValue = "new BUsernameAndPassword()"
  ),
  @NiagaraProperty(
    name = "defaultStationCredentials",
    type = "baja:UsernameAndPassword",
    defaultValue = "new BUsernameAndPassword()"
  )
})
public class BInstallCleanDistStep 
  extends BInstallStep
  implements BIPrivilegedDeviceJobStep
{
  public BInstallCleanDistStep()
  {
  }
  // Passes the file and the clean-up-on-success flag straight to BInstallStep; this class adds no
  // state of its own beyond the two properties.
  public BInstallCleanDistStep(BIFile f, boolean nukeTempsOnSuccess)
  {
    super(f, nukeTempsOnSuccess);
  }

  // Same as the file constructor, but for an installable and an already open session.
  public BInstallCleanDistStep(BInstallable installable, BISession session, boolean shouldCleanUp)
  {
    super(installable, session, shouldCleanUp);
  }
  
  ////////////////////////////////////////////////////////////////
  // baja properties
  ////////////////////////////////////////////////////////////////

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "defaultPlatformCredentials"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defaultPlatformCredentials} property.
   * @see #getDefaultPlatformCredentials
   * @see #setDefaultPlatformCredentials
   */
  public static final Property defaultPlatformCredentials = newProperty(0, new BUsernameAndPassword(), null);

  /**
   * Get the {@code defaultPlatformCredentials} property.
   * @see #defaultPlatformCredentials
   */
  public BUsernameAndPassword getDefaultPlatformCredentials() { return (BUsernameAndPassword)get(defaultPlatformCredentials); }

  /**
   * Set the {@code defaultPlatformCredentials} property.
   * @see #defaultPlatformCredentials
   */
  public void setDefaultPlatformCredentials(BUsernameAndPassword v) { set(defaultPlatformCredentials, v, null); }

////////////////////////////////////////////////////////////////
// Property "defaultStationCredentials"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code defaultStationCredentials} property.
   * @see #getDefaultStationCredentials
   * @see #setDefaultStationCredentials
   */
  public static final Property defaultStationCredentials = newProperty(0, new BUsernameAndPassword(), null);

  /**
   * Get the {@code defaultStationCredentials} property.
   * @see #defaultStationCredentials
   */
  public BUsernameAndPassword getDefaultStationCredentials() { return (BUsernameAndPassword)get(defaultStationCredentials); }

  /**
   * Set the {@code defaultStationCredentials} property.
   * @see #defaultStationCredentials
   */
  public void setDefaultStationCredentials(BUsernameAndPassword v) { set(defaultStationCredentials, v, null); }

  //endregion Property "defaultStationCredentials"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  // Registers the type with the Baja type system; getType returns this value for every instance.
  public static final Type TYPE = Sys.loadType(BInstallCleanDistStep.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  @Override
  protected void beforeReconnect(InstallScenario scenario, BNiagaraStation station, BPlatformConnection platformConn,
                                 BDaemonSession platformSession, BDeviceStepDetails details) throws Exception
  {
    // apply the default platform credentials and prepare the station credentials
    BPassword platPassword = BPassword.make(AccessController.doPrivileged((PrivilegedAction<String>)
      getDefaultPlatformCredentials().getPassword()::getValue));
    String platUsername = getDefaultPlatformCredentials().getUsername();
    // The password text was read inside doPrivileged so this code's own permissions apply to the
    // read, then rewrapped with BPassword.make; the result replaces whatever credentials the
    // platform connection held.
    platformConn.setCredentials(new BUsernameAndPassword(platUsername, platPassword));

    // The station password is read the same way, but it is used only if an EDGE installable is
    // found below.
    BPassword foxPassword = BPassword.make(AccessController.doPrivileged((PrivilegedAction<String>)
      getDefaultStationCredentials().getPassword()::getValue));
    String foxUsername = getDefaultStationCredentials().getUsername();

    // EDGE dists get the default station credentials on the fox client connection
    for (BInstallable solutionInstallable : scenario.getToInstall())
    {
      Optional<String> distModel = getModelFromDist(solutionInstallable);
      // A dist with no model yields an empty Optional and is skipped; the match is a
      // case-sensitive substring test, so any model name containing "EDGE" qualifies. With two
      // EDGE installables, the same credentials are set twice.
      if (distModel.isPresent() && distModel.get().contains(EDGE_DEVICES))
      {
        BFoxClientConnection clientConnection = station.getClientConnection();
        clientConnection.setCredentials(new BUsernameAndPassword(foxUsername, foxPassword));
      }

      // The "installed" message is emitted for every installable, whether or not it is an EDGE
      // dist.
      String distName = solutionInstallable.getInstallableName();
      details.message("provisioningNiagara", "InstallCleanDistStep.installed", distName);
    }

    // clearing certificate exemptions for the station host
    BHost host = platformSession.getHost();
    // A null platform-session host skips the deletion, but the provider and store are still looked
    // up and can still fail into the catch.
    try
    {
      ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)
        () -> SecurityInitializer.getInstance().getSecurityInfoProvider());
      ICoreExemptionStore exemptionStore = CoreCryptoManager.get(provider).getExemptionStore();

      if (host != null)
      {
        // The exemptions removed are keyed by the station's remote hostname, not by the
        // platform-session host checked above.
        String hostName = station.getRemoteHost().getHostname();
        ExemptionStoreUtil exemptionStoreUtil = new ExemptionStoreUtil(exemptionStore);
        exemptionStoreUtil.deleteExemptionsForHostname(hostName, false);
        details.message("provisioningNiagara", "InstallCleanDistStep.certExemptions", hostName);
      }
    }
    catch (Exception e)
    {
      // The failure message reads the platform session host, or an empty name when it has none.
      details.endFailed("provisioningNiagara", "InstallCleanDistStep.certExemptionError",
        new String[]{host != null ? host.getHostname() : ""});
      // The failure is recorded on the step details and not rethrown, so beforeReconnect returns
      // normally after it.
      details.complete(BJobState.failed);
    }
  }

  // The platform session, timestamp, cancel hint and scenario parameters are not used here; only
  // station, restart flag, running apps, op, listener and details drive the result.
  @Override
  protected void reconnect(BDaemonSession platformSession, String sessionTimestamp, ICancelHint hint,
                           boolean mustRestartStation, BAppSurrogate[] runningApps, NiagaraNetworkJobOp op,
                           BAbstractSoftwareStep.Listener listener, InstallScenario scenario,
                           BNiagaraStation station, BDeviceStepDetails details) throws Exception
  {

    // Only bootstrap stations get a fresh daemon session; others end successfully after a single
    // message.
    if (station.getBootstrap())
    {
      details.message("provisioningNiagara", "InstallCleanDistStep.initSession");
      // slam to initializeSession
      BPlatformConnection platformConnection = (BPlatformConnection) station.getMixIn(BPlatformConnection.TYPE);
      // Opens a new daemon session through the station's platform connection mix-in, using the
      // override timeouts and false as the third argument, instead of reusing the session passed
      // in.
      BDaemonSession daemonSession = platformConnection.getDaemonSession(CONNECT_TIMEOUT_OVERRIDE,
        SOCKET_TIMEOUT_OVERRIDE, false);
      // Sent on every bootstrap path, before any EDGE check, so non-EDGE dists also get their
      // session initialized.
      daemonSession.sendMessage(new InitializeSessionMessage());

      for (BInstallable solutionInstallable : scenario.getToInstall())
      {
        Optional<String> distModel = getModelFromDist(solutionInstallable);
        if (distModel.isPresent() && distModel.get().contains(EDGE_DEVICES))
        {
          // The station is restarted only when a restart is required and at least one app was
          // running before; restartStation is called at most once, for the first matching EDGE
          // installable.
          if (mustRestartStation && runningApps.length > 0)
          {
            // One "start station" message is written per running app before the single restart
            // call.
            for (BAppSurrogate app : runningApps)
            {
              details.message("provisioningNiagara", "InstallCleanDistStep.startStation", app.getAppName());
            }
            restartStation(daemonSession, details, op, listener);
            // Stops scanning installables, so a later EDGE installable cannot trigger a second
            // restart.
            break;
          }
        }
      }

      // Ends successfully even when no restart happened, for example with mustRestartStation false
      // or no running apps.
      details.endSuccess();
    }
    else
    {
      details.message("provisioningNiagara", "InstallCleanDistStep.noConnection");
      details.endSuccess();
    }
  }

  // Compared as a substring of the dist model, not as the whole model name.
  private static final String EDGE_DEVICES = "EDGE";
  // The same value is used for both the connect and the socket timeout of the bootstrap daemon
  // session.
  private static final int CONNECT_TIMEOUT_OVERRIDE = 360000;
  private static final int SOCKET_TIMEOUT_OVERRIDE = 360000;
  
}
