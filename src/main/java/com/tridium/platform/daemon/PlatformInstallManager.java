/*
 * Checks and installs modules, distributions and runtime profiles on a remote host reached through
 * one daemon session, and lists the host's installed parts. Both checkInstall and install build a
 * remote platform view over the session, convert the requested modules into dependencies, validate
 * runtime profiles against the host's support levels and pass everything to InstallScenario.solve.
 * checkInstall stops there and wraps the scenario in a summary. install goes on to reject unmet or
 * excluded results and stop apps according to the scenario's processing flags. It then commits,
 * and afterwards runs TCP/IP, OS update, reboot, daemon refresh or station module sync steps
 * chosen from the flags read after commit. Cancellation is polled between the long steps through
 * the wrapped listener.
 */
package com.tridium.platform.daemon;

import com.tridium.install.BDaemonPlatform;
import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.DaemonPlatformUtil;
import com.tridium.install.InstallScenario;
import com.tridium.install.UnmeetableDependency;
import com.tridium.install.installable.BDistribution;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BPart;
import com.tridium.nre.security.PBEEncodingInfo;
import com.tridium.nre.security.SecretChars;
import com.tridium.nre.util.SupportLevel;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.CheckAuthenticationReadonlyMessage;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.OSUpdateMessage;
import com.tridium.platform.daemon.message.RefreshDaemonBinariesMessage;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.TcpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.baja.file.BIFile;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.platform.BStationStatus;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.IPlatformOperationListener;
import javax.baja.platform.InstallManager;
import javax.baja.platform.InstallOperation;
import javax.baja.platform.install.InstallationSummary;
import javax.baja.platform.install.PlatformDependency;
import javax.baja.platform.install.PlatformPart;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XParser;

/**
 * InstallManager implementation that checks and installs software on a
 * remote Niagara platform through a daemon session.
 */
public class PlatformInstallManager implements InstallManager
{                                                

  /**
   * Private so that instances are created only through make.
   */
  private PlatformInstallManager(BDaemonSession daemonSession)
  {                 
    // The single session every method talks through; it is not checked here, so a null session
    // fails on first use.
    this.daemonSession = daemonSession;
  }
  
  /**
   * Each call returns a new manager bound to the given session; managers share no state except the
   * process-wide LocalInstallableRegistry.
   */
  public static PlatformInstallManager make(BDaemonSession daemonSession)
  {               
    return new PlatformInstallManager(daemonSession);
  }
  
  /**
   * Retrieves info about the remote platform's parts.
   */
  @Override
  public PlatformPart[] getPlatformParts(IPlatformOperationListener iListener) throws Exception
  {
    // The wrapped listener is what the platform and registry calls accept; several status messages
    // below go straight to iListener instead.
    PlatformOperationListener listener = new PlatformOperationListener(iListener);
    // Result order is architecture, OS, NRE, brand, VM and model parts, then other parts, then one
    // entry per installed module.
    List<PlatformPart> result = new ArrayList<PlatformPart>();
      
    // load up all of the platform installables
    BDaemonPlatform platform = BRemoteDaemonPlatform.make(daemonSession, listener);
    
    // check the session
    platform.checkSession(listener);

    // Each fixed part is optional, and a null part is skipped rather than added.
    if (!platform.getArchPart().isNull())
      result.add(platform.getArchPart().asPlatformPart());

    if (!platform.getOsPart().isNull())
      result.add(platform.getOsPart().asPlatformPart());

    if (!platform.getNrePart().isNull())
      result.add(platform.getNrePart().asPlatformPart());

    if (!platform.getBrandPart().isNull())
      result.add(platform.getBrandPart().asPlatformPart());

    if (!platform.getVmPart().isNull())
      result.add(platform.getVmPart().asPlatformPart());
    
    if (!platform.getModelPart().isNull())
      result.add(platform.getModelPart().asPlatformPart());

    // Every property of the other-parts container is cast to BPart, so a property of another type
    // would throw ClassCastException.
    SlotCursor<Property> partCursor = platform.getOtherParts().getProperties();
    while (partCursor.next())
      result.add(((BPart)partCursor.get()).asPlatformPart());
    
    // The module list is initialised with the listener before its modules are read.
    platform.getModuleList().init(listener);
    SlotCursor<Property> moduleCursor = platform.getModuleList().getModules().getProperties();
    while (moduleCursor.next())
      result.add(((BModuleInstallable)moduleCursor.get()).getModulePart().asPlatformPart());
    
    return result.toArray(new PlatformPart[result.size()]);
  }
  
  /**
   * Returns the summary of the installation bundle.
   *
   * @param pOperation Operation
   * @param iListener Listener
   * @throws Exception in case of security violation or any installation issues.
   * @return Summary of installation bundle.
   */
  @Override
  public InstallationSummary checkInstall(InstallOperation pOperation, 
                                          IPlatformOperationListener iListener)
    throws Exception
  {
    // Any InstallOperation not created as a PlatformInstallOperation fails here with
    // ClassCastException.
    PlatformInstallOperation operation = (PlatformInstallOperation)pOperation;
    PlatformOperationListener listener = new PlatformOperationListener(iListener);
    
    // Checked before any call to the host, so a cancel already requested costs no remote work.
    checkCanceled(listener);
    
    // load up all of the platform installables
    BDaemonPlatform platform = BRemoteDaemonPlatform.make(daemonSession, listener);
    
    // load up verification mode
    platform.loadPreferredVerificationMode();

    // process the module lists
    BDependency[] depends = new BDependency[operation.installModuleVersions.size()];
    // The array is sized to the map, and each key fills exactly one slot in key-set iteration
    // order.
    int ixDepend = 0;
    for (String moduleName : operation.installModuleVersions.keySet())
    {
      Version moduleVersion = operation.installModuleVersions.get(moduleName);
      // Version.NULL means no version was asked for. The name-only dependency is replaced by one
      // on the exact part of a matching locally registered installable, if the registry finds one.
      // Example: "foo" with Version.NULL and a registered foo file becomes a dependency on that
      // file's part. Without a match it stays name-only.
      if (moduleVersion.equals(Version.NULL))
      {
        depends[ixDepend] = BDependency.forModule(moduleName);
        BInstallable moduleInst = LocalInstallableRegistry.getInstance().findInstallable(depends[ixDepend], listener);
        if (moduleInst != null)
          depends[ixDepend] = BDependency.forPart(moduleInst.getPart());
      }
      else
        depends[ixDepend] = new BDependency(moduleName,
                                            new BVersion(moduleVersion.toString()),
                                            BModulePart.TYPE.getTypeSpec());

      ixDepend++;
    }
    
    // process the runtime profiles
    Set<RuntimeProfile> newEnabledRuntimeProfiles;
    // A null profile set skips every profile check and reaches solve as null.
    if (operation.enabledRuntimeProfiles == null)
    {
      newEnabledRuntimeProfiles = null;
    }
    else
    {
      // Only Niagara 4 hosts accept runtime profiles; a non-null set for any other host throws.
      if (!daemonSession.getHostProperties().isNiagara4())
      {
        throw new UnsupportedOperationException("Runtime profiles not supported for Niagara AX Hosts");
      }

      // Copied so that adding required profiles does not change the caller's operation.
      newEnabledRuntimeProfiles = new HashSet<>(operation.enabledRuntimeProfiles);
      
      // Required profiles are added even if the caller left them out, and a requested unsupported
      // profile throws. Example: A required and B unsupported; a request for {} gives {A}, and a
      // request for {B} throws.
      for (RuntimeProfile profile : RuntimeProfile.values())
      {
        SupportLevel level = daemonSession.getHostProperties().getSupportForRuntimeProfile(profile);
        if (level.equals(SupportLevel.required))
        {
          newEnabledRuntimeProfiles.add(profile);
        }
        if (level.equals(SupportLevel.unsupported) &&
            newEnabledRuntimeProfiles.contains(profile))
        {
          throw new IllegalArgumentException(String.format("Runtime profile \"%s\" is unsupported on the remote host", profile));
        }
        
      }
    }

    checkCanceled(listener);

    // The final null argument to solve is passed the same way in install.
    iListener.notifyStatus(Lexicon.make("platform").getText("PlatformInstallManager.checkingDependencies"));

    // create the install scenario
    return new InstallSummaryImpl(InstallScenario.solve(platform, 
                                                        listener,
                                                        operation.uninstallModuleNames.toArray(new String[operation.uninstallModuleNames.size()]),
                                                        depends,
                                                        operation.installDists.toArray(new BInstallable[operation.installDists.size()]),
                                                        newEnabledRuntimeProfiles,
                                                        LocalInstallableRegistry.getInstance(),
                                                        null));
  }

  /**
   * Non-distribution installables are ignored, so an operation with no encoded distribution
   * returns false without asking the host.
   */
  @Override
  public boolean checkDistPasswordRequired(InstallOperation operation) throws IOException
  {
    PlatformInstallOperation platOperations = (PlatformInstallOperation) operation;

    // Copied to an array before iterating; the first encoded distribution found decides the
    // answer.
    BInstallable[] dists = platOperations.installDists.toArray(new BInstallable[platOperations.installDists.size()]);
    for (BInstallable installable : dists)
    {
      if (installable instanceof BDistribution)
      {
        BDistribution distFile = (BDistribution) installable;
        // Only the first encoded distribution in the list is checked; the answer is true only if
        // the host rejects its passphrase.
        if (distFile.getManifest().getPBEEncodingInfo() != null)
          return !daemonSession.validateSystemPassPhrase(distFile.getManifest().getPBEEncodingInfo());
      }
    }
    return false;
  }

  /**
   * Builds the function that prepares each file-transfer message with the one encoding info and
   * optional password. Both may be absent and become empty Optionals. Example: dists [plain,
   * encodedA] use A's info, while [encodedA, encodedB] throw before any message is built.
   */
  private Consumer<FileTransferMessage> makeMessageInitializer(BInstallable[] installables, SecretChars password) throws Exception
  {
    PBEEncodingInfo info = null;
    for (BInstallable installable : installables)
    {
      if (installable instanceof BDistribution)
      {
        BDistribution distribution = (BDistribution) installable;
        PBEEncodingInfo tempInfo = distribution.getManifest().getPBEEncodingInfo();
        if (tempInfo != null)
        {
          if (info != null)
          {
            throw new Exception("Multiple Encoded Dists");
          }

          info = tempInfo;
        }
      }
    }

    return DaemonClientEncodingInfo.makeMessageInitializer(daemonSession,
                                                           Optional.ofNullable(info),
                                                           Optional.ofNullable(password));
  }

  /**
   * Register an installable file in the local installable registry.
   *
   * @param file File object.
   * @param iListener Listener
   */
  @Override
  public void registerInstallableFile(BIFile file, IPlatformOperationListener iListener) throws Exception
  {
    // make returns null for a file it does not recognise as installable, and that case throws a
    // localised error naming the file's path body.
    BInstallable inst = BInstallable.make(file);
    if (inst == null)
      throw new LocalizableRuntimeException("platform", "PlatformInstallManager.fileNotInstallable", 
         new Object[] { file.getFilePath().getBody() });  
    
    // Registration goes into the process-wide registry, so later name-only module requests in
    // checkInstall or install can resolve to this file.
    LocalInstallableRegistry.getInstance().register(inst, new PlatformOperationListener(iListener));
  }
  
  /**
   * @return A set of RuntimeProfiles which are enabled on the remote host.
   *
   */
  @Override
  public Set<RuntimeProfile> getEnabledRuntimeProfiles()
  {
    // Non-Niagara 4 hosts have no runtime profiles, so this throws rather than returning an empty
    // set.
    if (!daemonSession.getHostProperties().isNiagara4())
    {
      throw new UnsupportedOperationException("updateEnabledRuntimeProfiles is not supported for Niagara AX Hosts");
    }

    // Returned as an unmodifiable view, so callers cannot change the host properties' set through
    // it.
    return Collections.unmodifiableSet(daemonSession.getHostProperties().getEnabledRuntimeProfiles());
  }

  @Override
  public Set<RuntimeProfile> getUnsupportedRuntimeProfiles()
  {
    if (!daemonSession.getHostProperties().isNiagara4())
    {
      throw new UnsupportedOperationException("Runtime profiles not supported for Niagara AX Hosts");
    }

    // A fresh mutable set, which is empty when the host supports every profile.
    Set<RuntimeProfile> result = new HashSet<>();
    for (RuntimeProfile profile : RuntimeProfile.values())
    {
      if (daemonSession.getHostProperties().getSupportForRuntimeProfile(profile).equals(SupportLevel.unsupported))
      {
        result.add(profile);
      }
    }

    return result;
  }

  /**
   * Commit the installation of an install operation
   * @param pOperation Operation
   * @param iListener Listener
   * @throws Exception in case of security violation or any installation issues.
   */
  @Override
  public void install(InstallOperation pOperation, 
                      IPlatformOperationListener iListener)
    throws Exception
  {
    // A null password means makeMessageInitializer receives an empty password Optional.
    install(pOperation, iListener, null);
  }

  @Override
  public void install(InstallOperation pOperation, IPlatformOperationListener iListener, char[] password) throws Exception
  {
    // Same cast rule as checkInstall: any other operation type throws ClassCastException.
    PlatformInstallOperation operation = (PlatformInstallOperation) pOperation;
    PlatformOperationListener listener = new PlatformOperationListener(iListener);

    checkCanceled(listener);

    // load up all of the platform installables
    BDaemonPlatform platform = BRemoteDaemonPlatform.make(daemonSession, listener);

    // load up verification mode
    platform.loadPreferredVerificationMode();

    // A read-only host rejects only requests that touch software. An operation that changes
    // runtime profiles alone, or nothing, still proceeds.
    if (platform.getIsSoftwareReadonly()
    &&  ((operation.installModuleVersions.size() != 0) || (operation.uninstallModuleNames.size() != 0) || (operation.installDists.size() != 0)))
    {
      throw new UnsupportedOperationException("Software modification not supported for readonly host");
    }

    // process the module lists
    BDependency[] depends = new BDependency[operation.installModuleVersions.size()];
    int ixDepend = 0;
    // Built the same way as in checkInstall, so the scenario committed here matches what a prior
    // check reported for the same operation and registry contents.
    for (String moduleName : operation.installModuleVersions.keySet())
    {
      Version moduleVersion = operation.installModuleVersions.get(moduleName);
      if (moduleVersion.equals(Version.NULL))
      {
        depends[ixDepend] = BDependency.forModule(moduleName);
        BInstallable moduleInst = LocalInstallableRegistry.getInstance().findInstallable(depends[ixDepend], listener);
        if (moduleInst != null)
        {
          depends[ixDepend] = BDependency.forPart(moduleInst.getPart());
        }
      }
      else
      {
        depends[ixDepend] = new BDependency(moduleName,
                                            new BVersion(moduleVersion.toString()),
                                            BModulePart.TYPE.getTypeSpec());
      }

      ixDepend++;
    }

    // process the runtime profiles
    Set<RuntimeProfile> newEnabledRuntimeProfiles;
    // Same profile rules as in checkInstall: null passes through, non-Niagara 4 hosts throw,
    // required profiles are added and requested unsupported ones throw.
    if (operation.enabledRuntimeProfiles == null)
    {
      newEnabledRuntimeProfiles = null;
    }
    else
    {
      if (!daemonSession.getHostProperties().isNiagara4())
      {
        throw new UnsupportedOperationException("Runtime profiles not supported for Niagara AX Hosts");
      }

      newEnabledRuntimeProfiles = new HashSet<>(operation.enabledRuntimeProfiles);

      for (RuntimeProfile profile : RuntimeProfile.values())
      {
        SupportLevel level = daemonSession.getHostProperties().getSupportForRuntimeProfile(profile);
        if (level.equals(SupportLevel.required))
        {
          newEnabledRuntimeProfiles.add(profile);
        }
        if (level.equals(SupportLevel.unsupported))
        {
          if (newEnabledRuntimeProfiles.contains(profile))
          {
            throw new IllegalArgumentException(String.format("Runtime profile \"%s\" is unsupported on the remote host", profile));
          }
        }
      }
    }

    // The last cancel point before solving; later checks follow the unmet and excluded tests and
    // the app shutdown.
    checkCanceled(listener);

    iListener.notifyStatus(Lexicon.make("platform").getText("PlatformInstallManager.checkingDependencies"));

    // create the install scenario
    InstallScenario solution =
      InstallScenario.solve(platform,
                            listener,
                            operation.uninstallModuleNames.toArray(new String[operation.uninstallModuleNames.size()]),
                            depends,
                            operation.installDists.toArray(new BInstallable[operation.installDists.size()]),
                            newEnabledRuntimeProfiles,
                            LocalInstallableRegistry.getInstance(),
                            null);

    // fail on unmet and excluded
    UnmeetableDependency[] unmet = solution.getUnmeetableDependencies();
    // Only the first unmet dependency is reported. No app has been stopped and nothing committed
    // yet.
    if (unmet.length > 0)
      throw new LocalizableRuntimeException("platform", "PlatformInstallManager.unmetDependencies",
                                            new Object[] { unmet[0] });

    // Likewise only the first excluded installable's file name is reported.
    BInstallable[] excludedInstallables = solution.getExcludedInstallables();
    if (excludedInstallables.length > 0)
      throw new LocalizableRuntimeException("platform", "PlatformInstallManager.excludedInstallables",
                                            new Object[] { excludedInstallables[0].getInstallableFileName() });

    checkCanceled(listener);

    // determine if we can mutate TCP/IP (flag 0x80000 marks TCP/IP changes)
    long flags = solution.getProcessingFlags();
    // The operation's ignore flag overrides the scenario's request to change TCP/IP.
    boolean updateTcpIp = !operation.ignoreTcpIpChanges && ((flags & 0x80000L) > 0L);
    if (updateTcpIp)
    {
      // When either the host's current settings or the scenario's proposed changes are read-only,
      // TCP/IP updating is switched off silently instead of failing.
      BTcpIpHostSettings currentHostSettings = new BTcpIpHostSettings();
      TcpUtil.loadFromSession(currentHostSettings, daemonSession);
      if (currentHostSettings.getIsReadonly()
      || (solution.getTcpIpChanges() != null && solution.getTcpIpChanges().getIsReadonly()))
        updateTcpIp = false;
    }

    // determine if we have full access (needed for TCP/IP, OS update and reboot)
    if (!daemonSession.getHostProperties().hasFullAccess() && (updateTcpIp || ((flags & 0x30000L) > 0L)))
      throw new LocalizableRuntimeException("platform", "PlatformInstallManager.insufficientAccess");

    // determine which apps must be stopped; flag 1 covers all apps, flag 2 all stations
    List<BAppSurrogate> runningApps = new ArrayList<>();
    // Flag 4 on its own becomes a station stop (flag 2) when any station is starting or stopping,
    // and the first such station ends the search. Example: flags 4 with one station stopping
    // become 6, so stations are stopped below.
    if ((flags & 4L) > 0L)
      if (((flags & 1L) == 0L) && ((flags & 2L) == 0L))
      {
        for (BAppSurrogate app : BAppSurrogate.makeAll(null, daemonSession))
        {
          BStationStatus status = app.getAppStatus();
          if ((app instanceof BStationSurrogate) && ((status == BStationStatus.starting) || (status == BStationStatus.stopping)))
          {
            flags |= 2L;
            break;
          }
        }
      }

    // Collects apps that are starting, running or stopping: all of them when flag 1 is set,
    // otherwise stations only. With flag 4 alone, this list drives the post-commit module sync.
    if (((flags & 1L) > 0L) ||
        ((flags & 2L) > 0L) ||
        ((flags & 4L) > 0L))
    {
      for (BAppSurrogate app : BAppSurrogate.makeAll(null, daemonSession))
      {
        BStationStatus status = app.getAppStatus();
        if ((status == BStationStatus.starting) ||
            (status == BStationStatus.running) ||
            (status == BStationStatus.stopping))
          if (((flags & 1L) > 0L) || (app instanceof BStationSurrogate))
            runningApps.add(app);
      }
    }

    // With flag 1 every app type is stopped (null type filter), otherwise only stations. The
    // returned array then replaces the list collected above.
    if (((flags & 1L) > 0L) || ((flags & 2L) > 0L))
    {
      BAppSurrogate[] runningAppsArray =
        BAppSurrogate.stopAllApps(daemonSession,
                                  ((flags & 1L) > 0L ? null : BStationSurrogate.TYPE),
                                  listener,
                                  listener);

      // Only the first station still not idle after stopping is examined. If the scenario installs
      // an NRE part, the extra shutdown tasks run once.
      for (BStationSurrogate station : BStationSurrogate.makeAll(daemonSession))
      {
        if (station.getStationStatus() != BStationStatus.idle)
        {
          for (BInstallable solutionInstallable : solution.getToInstall())
          {
            BPart part = solutionInstallable.getPart();
            if ((part != null) && (part instanceof BNrePart))
            {
              DaemonPlatformUtil.doExtraStationShutdownTasks(solution.getTargetPlatform(), listener, listener);
              break;
            }
          }
          // just try this once
          break;
        }
      }

      // Each stopped app is reported through the wrapped listener.
      if (runningAppsArray.length > 0)
        for (BAppSurrogate runningApp : runningAppsArray)
          listener.notifyStatus(Lexicon.make("platform").getText("PlatformInstallManager.stoppedApp", new Object[] { runningApp.getAppName() }));

      runningApps = Arrays.asList(runningAppsArray);
    }

    checkCanceled(listener);

    iListener.notifyStatus(Lexicon.make("platform").getText("PlatformInstallManager.committing"));

    // commit scenario
    BInstallable[] installables = operation.installDists.toArray(new BInstallable[operation.installDists.size()]);

    // The dhcpd and link configuration transfers are skipped when the host lacks the servlet, and
    // always when TCP/IP will not be updated.
    boolean ignoreDhcpd = !daemonSession.getHostProperties().supportsServlet("dhcpd");
    boolean ignoreLink = !daemonSession.getHostProperties().supportsServlet("linkcfg");

    if (!updateTcpIp)
    {
      ignoreDhcpd = true;
      ignoreLink = true;
    }

    solution.setIgnoreLinkTransfer(ignoreLink);
    solution.setIgnoreDhcpdTransfer(ignoreDhcpd);

    // The read-only authentication query is best effort. Any failure, including a parse error or a
    // missing auth element, leaves authReadonly false.
    boolean authReadonly = false;
    try 
    {
      XElem authInfo = XParser.make(daemonSession.getInputStream(new CheckAuthenticationReadonlyMessage(), "text/xml")).parse();
      XElem authElem = authInfo.elem("auth");
      if (authElem != null)
      {
        authReadonly = authElem.getb("readonly", false);
      }        
    }
    catch (Exception e){}
    
    // Auth changes are skipped when the operation asks for it or the host reports read-only auth.
    // The message initializer is built before commit runs, so two encoded distributions throw at
    // this point.
    solution.commit(listener,
      new StoreCache(),
      listener,
      operation.ignoreAuthChanges || authReadonly,
      Optional.ofNullable(makeMessageInitializer(installables, password == null ? null : new SecretChars(password, false))));

    // Flags are read again after commit because committing can change them; the post-commit
    // actions below use these values, keeping the station stop escalation decided before commit.
    long committedFlags = solution.getProcessingFlags() | (flags & 2L);

    // commit tcpip and reboot
    if (updateTcpIp)
    {
      // TCP/IP settings are saved only after the commit, using the scenario's proposed changes.
      listener.notifyStatus(Lexicon.make("platform").getText("PlatformInstallManager.tcpInstall"));
      TcpUtil.saveToSession(solution.getTcpIpChanges(), daemonSession, false);
    }

    // The OS update message is sent with a 60000 timeout argument before any reboot request.
    if ((committedFlags & 0x20000L) > 0L)
    {
      listener.notifyStatus(Lexicon.make("platform").getText("PlatformInstallManager.osInstall"));
      daemonSession.sendMessage(OSUpdateMessage.getInstance(), 60000);
    }

    // Reboot, daemon refresh and module sync are exclusive and tried in that order. Example:
    // committed flags with both 0x10000 and 0x40000 reboot only.
    if ((committedFlags & 0x10000L) > 0L)
    {
      listener.notifyStatus(Lexicon.make("platform").getText("PlatformInstallManager.reboot"));
      daemonSession.sendRebootRequest();
    }
    else if ((committedFlags & 0x40000L) > 0L)
    {
      listener.notifyStatus(Lexicon.make("platform").getText("PlatformInstallManager.updateDaemon"));
      daemonSession.sendMessage(RefreshDaemonBinariesMessage.getInstance());
    }
    else if (((committedFlags & 4L) > 0L) && ((committedFlags & 2L) == 0L) && ((committedFlags & 1L) == 0L))
      for (BAppSurrogate runningApp : runningApps)
        if (runningApp instanceof BStationSurrogate)
          ((BStationSurrogate) runningApp).syncStationModulesAsync();

    // Sent only when every earlier step returned without throwing.
    iListener.notifyStatus(Lexicon.make("platform").getText("PlatformInstallManager.success"));
  }

  /**
   * Throws the unchecked cancel exception, so any caller unwinds without cleanup of apps already
   * stopped.
   */
  private void checkCanceled(PlatformOperationListener listener)
  {
    if (listener.isCanceled())
      throw new ICancelHint.CanceledException();
  }
  
  /**
   * Read-only view over one solved scenario; each getter reads the scenario on each call and
   * nothing is cached.
   */
  private static class InstallSummaryImpl implements InstallationSummary
  {
    public InstallSummaryImpl(InstallScenario scenario)
    {
      this.scenario = scenario;
    }
    
    @Override
    public BIFile[] getFilesToInstall()
    {
      // Each installable's file ord is resolved and cast to BIFile, and the order follows
      // getToInstall.
      List<BIFile> result = new ArrayList<>();
      for (int i = 0; i < scenario.getToInstall().length; i++)
        result.add((BIFile)scenario.getToInstall()[i].getInstallableFileOrd().get());
      
      return result.toArray(new BIFile[result.size()]);
    }

    @Override
    public String[] getModulesToUninstall()
    {
      return scenario.getModulesToUninstall();
    }

    @Override
    public PlatformDependency[] getUnmetDependencies()
    {
      // Converts each unmeetable dependency to its platform form, keeping the order.
      UnmeetableDependency[] ud = scenario.getUnmeetableDependencies();
      PlatformDependency[] result = new PlatformDependency[ud.length];
      for (int i = 0; i < ud.length; i++)
        result[i] = ud[i].dependency.asPlatformDependency();
      
      return result;
    }

    @Override
    public BIFile[] getExcludedFiles()
    {
      BInstallable[] excl = scenario.getExcludedInstallables();
      BIFile[] result = new BIFile[excl.length];
      // Each excluded installable's file ord is resolved and cast the same way as in
      // getFilesToInstall.
      for (int i = 0; i < excl.length; i++)
        result[i] = (BIFile)excl[i].getInstallableFileOrd().get();
      return result;
    }

    @Override
    public boolean canInstall()
    {
      // Reports the scenario's own commit check; install separately throws on unmet or excluded
      // results.
      return scenario.canCommit();
    }

    @Override
    public Set<RuntimeProfile> getUpdatedEnabledRuntimeProfiles()
    {
      return scenario.getNewEnabledRuntimeProfiles();
    }
  
    /**
     * Set once in the constructor.
     */
    private InstallScenario scenario;
  }
  
  /**
   * Assigned only in the constructor and used by every method and by the message initializer.
   */
  private BDaemonSession daemonSession;
}
