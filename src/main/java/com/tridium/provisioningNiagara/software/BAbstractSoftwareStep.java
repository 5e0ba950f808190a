package com.tridium.provisioningNiagara.software;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BPartInstallStatus;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModelPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BPart;
import com.tridium.nd.BNiagaraStation;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.platform.daemon.BAppSurrogate;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BAbstractSoftwareStep is the base of the steps that change the software of a
 * station's host: each step adds what it installs or removes to an install
 * scenario for the host's platform, and the scenario is committed through the
 * station's platform connection. Stations that must not run during the install
 * are stopped first and started again afterwards; a host that reboots is
 * reconnected to.
 */
@NiagaraType
public abstract class BAbstractSoftwareStep
  extends BDeviceJobStep
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractSoftwareStep.class);

  /**
   * Add what the step installs or uninstalls to the scenario and return the
   * new scenario; a step that fails ends the details itself.
   */
  public abstract InstallScenario updateInstallScenario(BDeviceStepDetails details,
                                                        DaemonSessionTaskListener listener,
                                                        InstallScenario scenario,
                                                        NiagaraNetworkJobOp op)
    throws Exception;

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp opIn)
    throws Exception
  {
    NiagaraNetworkJobOp op = (NiagaraNetworkJobOp)opIn;
    BNiagaraStation station = (BNiagaraStation)device;
    BPlatformConnection platformConn = (BPlatformConnection)station.getMixIn(BPlatformConnection.TYPE);
    BDaemonSession session = platformConn.getDaemonSession();
    if (session == null)
    {
      details.endFailed("provisioningNiagara", "AbstractSoftwareStep.platformUnoperational",
                        new String[] { station.getDisplayName(null), platformConn.getFaultCause() });
      return;
    }

    Listener listener = new Listener(details);
    BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(session, listener, true);
    platform.loadPreferredVerificationMode();
    InstallScenario scenario = new InstallScenario(platform, listener, new String[0], new BDependency[0],
                                                   new BInstallable[0], LocalInstallableRegistry.getInstance(), null);
    scenario = updateInstallScenario(details, listener, scenario, op);
    if (details.getState().isComplete())
      return;

    checkCanceled(station);
    commitScenario(details, scenario, platform, platformConn,
                   (BSoftwareStationExt)station.getMixIn(BSoftwareStationExt.TYPE), op);
  }

  /**
   * Solve the scenario and commit it to the station's host: stop the stations
   * that must not run, send the files, then reconnect and start the stations
   * again.
   */
  public void commitScenario(BDeviceStepDetails details, InstallScenario scenario, BDaemonPlatform platform,
                             BPlatformConnection platformConn, BSoftwareStationExt softwareExt,
                             NiagaraNetworkJobOp op)
    throws Exception
  {
    BNiagaraStation station = (BNiagaraStation)details.getDevice();
    Listener listener = new Listener(details);
    if (!scenario.isSolved())
      scenario = scenario.solve();
    if (!scenario.canCommit())
    {
      StringBuilder unmet = new StringBuilder();
      for (BDependency dep : scenario.getUnmetDependencies())
        unmet.append(unmet.length() > 0 ? ", " : "").append(dep.toString(null));
      details.endFailed("provisioningNiagara", "AbstractSoftwareStep.cannotCommit", unmet.toString());
      return;
    }

    BDaemonSession session = platform.getDaemonSession();
    EncodingTestInfo encoding = resolveEncodingInfo(details, scenario, session);
    if (!encoding.isEncodingCheckOK)
      return;

    long flags = scenario.getProcessingFlags();
    boolean reboot = (flags & BInstallable.FLAG_REBOOT) != 0;
    boolean mustStopStations = reboot ||
      (flags & (BInstallable.FLAG_NO_RUNNING_APP | BInstallable.FLAG_NO_RUNNING_STATION)) != 0;

    List<BAppSurrogate> runningApps = new ArrayList<>();
    if (mustStopStations)
    {
      for (BStationSurrogate s : BStationSurrogate.makeAll(session))
      {
        if (s.getStationStatus() != BStationStatus.running) continue;
        details.message("provisioningNiagara", "AbstractSoftwareStep.stoppingStation", s.getStationName());
        s.stopStation(hint, listener);
        runningApps.add(s);
      }
    }

    checkCanceled(station);
    String sessionTimestamp = session.getHostProperties().getSessionTimestamp();
    scenario.commit(listener, new StoreCache(), hint, false, updateMessageInitializer(encoding.encodingInfo, session));
    for (BInstallable installed : scenario.getToInstall())
      details.message("provisioningNiagara", "AbstractSoftwareStep.installed", installed.toString(null));
    for (String module : scenario.getModulesToUninstall())
      details.message("provisioningNiagara", "AbstractSoftwareStep.uninstalled", module);

    if (reboot)
    {
      details.message("provisioningNiagara", "AbstractSoftwareStep.rebooting", station.getDisplayName(null));
      session.sendRebootRequest();
    }

    beforeReconnect(scenario, station, platformConn, session, details);
    if (details.getState().isComplete())
      return;
    reconnect(session, reboot ? sessionTimestamp : null, hint, mustStopStations,
              runningApps.toArray(new BAppSurrogate[0]), op, listener, scenario, station, details);
  }

  /**
   * Called once the scenario is committed, before the host is reconnected to.
   */
  protected void beforeReconnect(InstallScenario scenario, BNiagaraStation station, BPlatformConnection platformConn,
                                 BDaemonSession platformSession, BDeviceStepDetails details)
    throws Exception
  {
  }

  /**
   * Reconnect to a host that rebooted, then start the stations that were
   * stopped for the install again.
   */
  protected void reconnect(BDaemonSession platformSession, String sessionTimestamp, ICancelHint hint,
                           boolean mustRestartStation, BAppSurrogate[] runningApps, NiagaraNetworkJobOp op,
                           Listener listener, InstallScenario scenario, BNiagaraStation station,
                           BDeviceStepDetails details)
    throws Exception
  {
    if (sessionTimestamp != null && !platformSession.reconnect(sessionTimestamp, null))
    {
      details.endFailed("provisioningNiagara", "AbstractSoftwareStep.reconnectFailed", station.getDisplayName(null));
      return;
    }
    if (!mustRestartStation)
      return;
    for (BAppSurrogate app : runningApps)
    {
      details.message("provisioningNiagara", "AbstractSoftwareStep.startingStation", app.getAppName());
      BStationSurrogate.make(platformSession, app.getAppName()).startStation(hint, listener);
    }
  }

  /**
   * Start the step's station on the host again.
   */
  protected void restartStation(BDaemonSession daemonSession, BDeviceStepDetails details, NiagaraNetworkJobOp op,
                                Listener listener)
    throws Exception
  {
    BNiagaraStation station = (BNiagaraStation)details.getDevice();
    BStationSurrogate.make(daemonSession, station.getStationName()).startStation(hint, listener);
  }

  /**
   * Check the passphrases of the encoded distributions of the scenario; the
   * plain step has none to check.
   */
  protected EncodingTestInfo resolveEncodingInfo(BDeviceStepDetails details, InstallScenario scenario,
                                                 BDaemonSession session)
    throws Exception
  {
    EncodingTestInfo info = new EncodingTestInfo();
    info.isEncodingCheckOK = true;
    return info;
  }

  /**
   * The initializer of the file transfer message for the encoding; none by
   * default.
   */
  protected Optional<Consumer<FileTransferMessage>> updateMessageInitializer(PBEEncodingInfo encodingInfo,
                                                                               BDaemonSession session)
    throws Exception
  {
    return Optional.empty();
  }

  /**
   * Whether installing the module part would change the platform.
   */
  protected BPartInstallStatus checkPartStatus(BModulePart part, BDaemonPlatform platform)
  {
    BPart current = platform.getPart(part);
    if (current == null)
      return BPartInstallStatus.install;
    int cmp = part.getVersion().compareTo(current.getVersion());
    if (cmp > 0)
      return BPartInstallStatus.upgrade;
    if (cmp < 0)
      return BPartInstallStatus.downgrade;
    BModulePart currentModule = (BModulePart)current;
    if (part.getBuildAbsTime() != null && currentModule.getBuildAbsTime() != null &&
        !part.getBuildAbsTime().equals(currentModule.getBuildAbsTime()))
      return BPartInstallStatus.reinstall;
    return BPartInstallStatus.noChange;
  }

  /**
   * The model a distribution is made for, if it depends on one.
   */
  protected Optional<String> getModelFromDist(BInstallable installable)
  {
    if (!(installable instanceof BDistribution))
      return Optional.empty();
    for (BDependency dep : ((BDistribution)installable).getManifest().getDependencies())
    {
      if (dep.getPartType().is(BModelPart.TYPE))
        return Optional.of(dep.getPartName());
    }
    return Optional.empty();
  }

  /**
   * The result of the passphrase check of the encoded distributions.
   */
  protected static class EncodingTestInfo
  {
    public boolean isEncodingCheckOK;
    public PBEEncodingInfo encodingInfo;
  }

  /**
   * Writes the daemon tasks of an install to the step's details.
   */
  public static class Listener
    implements DaemonSessionTaskListener
  {
    public Listener(BDeviceStepDetails details)
    {
      this.details = details;
    }

    @Override
    public void taskStarted(DaemonSessionTask task)
    {
      if (task.getMessage() != null)
        details.message(task.getMessage());
    }

    @Override
    public void taskUpdated(DaemonSessionTask task)
    {
    }

    @Override
    public void taskFinished(DaemonSessionTask task)
    {
    }

    private final BDeviceStepDetails details;
  }

  /**
   * The cancel hint of the install: the step's job was asked to cancel.
   */
  private final ICancelHint hint = () -> {
    try
    {
      checkCanceled();
      return false;
    }
    catch (RuntimeException e)
    {
      return true;
    }
  };
}
