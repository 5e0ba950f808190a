package com.tridium.install;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.crypto.core.cert.JarSignatureRegistry;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.InstallableRegistry;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BArchPart;
import com.tridium.install.part.BBrandPart;
import com.tridium.install.part.BGenericPart;
import com.tridium.install.part.BModelPart;
import com.tridium.install.part.BModulePart;
import com.tridium.install.part.BNrePart;
import com.tridium.install.part.BOsPart;
import com.tridium.install.part.BPart;
import com.tridium.install.part.BVmPart;
import com.tridium.nre.security.ISecurityInfoProvider;
import com.tridium.nre.security.ModuleVerificationMode;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platform.SystemFilePaths;
import com.tridium.platform.daemon.BHostProperties;
import com.tridium.platform.daemon.BModuleContent;
import com.tridium.platform.daemon.DaemonFileUtil;
import com.tridium.platform.daemon.file.StoreCache;
import com.tridium.platform.daemon.message.ByteArrayFileTransferElement;
import com.tridium.platform.daemon.message.DeleteFileTransferMessageElement;
import com.tridium.platform.daemon.message.FileTransferMessage;
import com.tridium.platform.daemon.message.FileTransferMessageElement;
import com.tridium.platform.daemon.message.StopDialupMessage;
import com.tridium.platform.daemon.message.UpdateModuleContentMessage;
import com.tridium.platform.daemon.message.UpdateRuntimeProfilesEnabledMessage;
import com.tridium.platform.daemon.message.UpdateTimeMessage;
import com.tridium.platform.daemon.task.DaemonSessionTask;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.tcpip.BTcpIpHostSettings;
import com.tridium.platform.tcpip.TcpUtil;
import com.tridium.platform.timezone.BDstSupportLevel;
import com.tridium.platform.timezone.TimeZoneUtil;
import com.tridium.util.MapUtil;
import com.tridium.util.graph.Digraph;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.platform.ICancelHint;
import javax.baja.platform.install.BVersionRelation;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Clock;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.Property;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;
import javax.baja.util.BTypeSpec;
import javax.baja.util.Lexicon;
import javax.baja.util.Version;

/**
 * An InstallScenario holds the installs and uninstalls planned for a target
 * platform, the resulting host state, and the candidate installables for any
 * dependencies that are still unmet.  The list of unmet dependencies may be empty.
 * 
 * If there are unmet dependencies, it means they could not be resolved to a
 * specific installable, using the registry list and solution parameters. 
 * For each unmet dependency, a list of candidate installables is included. 
 */
public class InstallScenario
{  
  /**
   * Constructor.
   */ 
  public InstallScenario(BDaemonPlatform targetPlatform,
                         DaemonSessionTaskListener listener,                        
                         String[] modulesToUninstall, 
                         BDependency[] dependencies,
                         BInstallable[] toInstall,
                         InstallableRegistry registry,
                         CertificateChainValidator certValidator)
    throws Exception
  {
    this(targetPlatform, modulesToUninstall, dependencies, toInstall, BTimeZone.NULL,
         null, null, null, new SolutionParameters(listener), registry, certValidator);
  }
  
  /**
   * Constructor that takes SolutionParameters instance.
   */ 
  public InstallScenario(BDaemonPlatform targetPlatform,
                         String[] modulesToUninstall, 
                         BDependency[] dependencies,
                         BInstallable[] toInstall, 
                         BTimeZone newOsTimeZone,
                         BTcpIpHostSettings tcpIpChanges,
                         BModuleContent newModuleContent,
                         Set<RuntimeProfile> newEnabledRuntimeProfiles,
                         SolutionParameters solutionParms,
                         InstallableRegistry registry,
                         CertificateChainValidator certValidator)
    throws Exception
  {
    this.registry = registry;
    this.solutionParams = solutionParms;
    
    // Validated after both fields are assigned, so a null SolutionParameters still throws before
    // any platform or registry work starts.
    if(solutionParms == null) throw new IllegalArgumentException("solutionParams may not be null");
    
    // The target platform may be null; every platform-dependent step below checks for that, and
    // canCommit() and commit() refuse a scenario without one.
    this.targetPlatform = targetPlatform; // may be null
    // A null time zone is stored as BTimeZone.NULL, so later code can call isNull() on it without
    // a null check.
    this.newOsTimeZone = newOsTimeZone == null ? BTimeZone.NULL : newOsTimeZone;
    this.tcpIpChanges = tcpIpChanges;
    this.newModuleContent = newModuleContent;
    
    if(targetPlatform == null)
    {
      if(newEnabledRuntimeProfiles == null)
        this.newEnabledRuntimeProfiles = new TreeSet<>(Arrays.asList(RuntimeProfile.values()));
      else
        this.newEnabledRuntimeProfiles = newEnabledRuntimeProfiles;
    }
    else
    {
      // lazy init modules and such
      targetPlatform.checkSession(solutionParms.listener);
      // Must run before the module list is read further down, since the module cursor and
      // getPart("baja") both depend on it.
      targetPlatform.getModuleList().init(solutionParms.listener);

      if(newEnabledRuntimeProfiles == null)
        this.newEnabledRuntimeProfiles = new TreeSet<>(targetPlatform.getEnabledRuntimeProfiles());
      else
        this.newEnabledRuntimeProfiles = newEnabledRuntimeProfiles;
      
      // 0x100000: module content change, 0x400000: runtime profile change
      if(newModuleContent != null && newModuleContent != targetPlatform.getModuleContent())
        processingFlags |= 0x100000L;
      // Flag 0x400000 is only raised when an explicit profile set differs from the host's; when
      // the set was defaulted from the host, no profile change is recorded.
      if(newEnabledRuntimeProfiles != null && !MapUtil.compare(newEnabledRuntimeProfiles, targetPlatform.getEnabledRuntimeProfiles()).matchesExactly())
        processingFlags |= 0x400000L;
    }
    
    // The fixed end state holds parts this install can never change: a non-installable OS, arch,
    // brand, model, and non-installable generic parts. Dependencies met here need no candidate.
    endStateFixed = new HostState();
    if(targetPlatform != null)
    {
      // add the fixed OS part (ie: QNX)
      if(!targetPlatform.getOsPart().isInstallable())
        endStateFixed.add(targetPlatform.getOsPart());
      
      // add the fixed arch part (ie: armv6)
      endStateFixed.add(targetPlatform.getArchPart());
      
      // add the fixed brand part
      endStateFixed.add(targetPlatform.getBrandPart());
      
      // add the fixed model part
      endStateFixed.add(targetPlatform.getModelPart());
      
      // add any other fixed generic parts
      SlotCursor<Property> c = targetPlatform.getOtherParts().getProperties();
      // Cursor filtering by BPart skips properties of other types, so only part slots reach the
      // isInstallable test.
      while(c.next(BPart.class))
      {
        BPart part = (BPart)c.get();
        if(!part.isInstallable())
        {
          if(LOGGER.isLoggable(Level.FINEST))
            LOGGER.finest("Adding uninstallable part " + part + " to fixed end state for scenario");
          endStateFixed.add((BPart)c.get());
        }
      }
    }
    
    // The mutable end state starts as the host's current installable parts and modules. Installs
    // add to it and uninstalls remove from it, so it models the host after commit.
    endStateMutable = new HostState();
    if(targetPlatform != null)
    {
      // add the installable OS part (ie: windows)
      if(targetPlatform.getOsPart().isInstallable())
        endStateMutable.add(targetPlatform.getOsPart());

      // add the NRE
      endStateMutable.add(targetPlatform.getNrePart());
      
      // add the VM
      endStateMutable.add(targetPlatform.getVmPart());

      // add any other installable generic parts
      SlotCursor<Property> c = targetPlatform.getOtherParts().getProperties();
      while(c.next(BPart.class))
      {
        BPart part = (BPart)c.get();
        if(part.isInstallable())
        {
          if(LOGGER.isLoggable(Level.FINEST))
            LOGGER.finest("Adding installable generic part " + part + " to mutable end state for scenario");
          endStateMutable.add((BPart)c.get());
        }
      }
      
      // Every module already on the host goes into the mutable state, so dependencies on installed
      // modules count as met unless an uninstall or content change removes them.
      SlotCursor<Property> moduleCursor = targetPlatform.getModuleList().getModules().getProperties();
      while(moduleCursor.next(BModuleInstallable.class))
        endStateMutable.add((BModuleInstallable)moduleCursor.get());
    }
    
    // When no validator is given, one is built from the platform security provider inside a
    // privileged block. Signature checks below always have a validator.
    if(certValidator == null)
    {
      ISecurityInfoProvider provider = AccessController.doPrivileged((PrivilegedAction<ISecurityInfoProvider>)() -> SecurityInitializer.getInstance().getSecurityInfoProvider());
      CoreCryptoManager cryptoManager = CoreCryptoManager.get(provider);
      certValidator = CertificateChainValidator.make(cryptoManager);
    }
    this.certValidator = certValidator;

    this.modulesToUninstall = new TreeSet<>();
    if (modulesToUninstall != null)
    {
      for (String aModulesToUninstall : modulesToUninstall)
      {
        // Each named uninstall sets flag 2 and drops the module by name. An empty array leaves the
        // flag clear, the same as null.
        processingFlags |= 2L; // uninstall
        endStateMutable.remove(aModulesToUninstall);
        this.modulesToUninstall.add(aModulesToUninstall);
      }
    }
    
    List<BDependency> unresolvedDeps = new ArrayList<>();
    if(dependencies != null)
      Collections.addAll(unresolvedDeps, dependencies);
    
    // get baja module version from either toInstall or the target platform, use for setting code signing level
    BVersion bajaVersion = BVersion.ZERO;
    // A baja module in toInstall decides the verification mode ahead of the installed baja. If
    // several are listed, the last one wins.
    if(toInstall != null)
    {
      for(BInstallable installable : toInstall)
      {
        if(installable instanceof BModuleInstallable && ((BModuleInstallable)installable).getModulePart().getPartName().equals("baja"))
          bajaVersion = installable.getVersion();
      }
    }
    // BVersion.ZERO stands for "no baja found". The platform's installed baja is only consulted
    // when no installable supplied one.
    if(targetPlatform != null && bajaVersion.equivalent(BVersion.ZERO))
    {
      BModulePart bajaPart = (BModulePart)targetPlatform.getModuleList().getPart("baja");
      if(bajaPart != null)
        bajaVersion = bajaPart.getVersion();
    }

    ModuleVerificationMode preferredVerificationMode;
    if(targetPlatform != null)
      preferredVerificationMode = ModuleVerificationMode.valueOf(targetPlatform.getPreferredVerificationMode());
    else
      preferredVerificationMode = ModuleVerificationMode.noPreference;

    // With no baja version known, the mode is the stricter of the host preference and DEFAULT.
    // Otherwise make() derives it from the preference and the baja vendor version.
    if(bajaVersion.equivalent(BVersion.ZERO))
    {
      this.verificationMode = ModuleVerificationMode.max(preferredVerificationMode, ModuleVerificationMode.DEFAULT);
    }
    else
    {
      this.verificationMode = ModuleVerificationMode.make(preferredVerificationMode, new com.tridium.nre.util.Version(bajaVersion.getVendorVersionString()));
    }

    File propertiesFile = BFileSystem.INSTANCE.pathToLocalFile(SystemFilePaths.getSwSignatures());
    this.signatureRegistry = JarSignatureRegistry.getInstance(propertiesFile);

    this.toInstall = new ArrayList<>();
    this.excludedInstallables = new ArrayList<>();
    this.signatureFailures = new HashMap<>();
    this.nStandalone = 0;

    // Each requested installable is excluded, rejected on signature, or accepted. Only accepted
    // ones affect flags, the end state and the dependencies to resolve.
    if(toInstall != null)
    {
      for(BInstallable installable : toInstall)
      {
        // An exclusion check sees only installables accepted earlier in this loop, so the result
        // can depend on array order.
        if(shouldExclude(installable))
        {
          excludedInstallables.add(installable);
        }
        else
        {
          boolean signatureError = false;
          if(installable instanceof BModuleInstallable)
          {
            List<ModuleSignatureStatusEnum> statuses = ((BModuleInstallable)installable).getModulePart().getSignatureStatus(certValidator);
            // The first status that the verification mode does not accept rejects the module. The
            // full status list is kept in signatureFailures for reporting.
            for(ModuleSignatureStatusEnum status : statuses)
            {
              if(!status.isAcceptable(verificationMode))
              {
                signatureError = true;
                this.signatureFailures.put((BModuleInstallable)installable, statuses);
                LOGGER.fine(String.format("Unable to install module %s. Signature status %s is not acceptable for verification mode %s.",
                                          installable.toString(), status.toString(), verificationMode.toString()));
                break;
              }
            }
          }
          if(!signatureError)
          {
            if(installable.getIsStandalone()) nStandalone++;            
            this.toInstall.add(installable);
            // Each accepted installable's processing flags are merged into the scenario. Bits
            // 0x100000, 0x400000, 0x80000 and 0x200000 also pull module content, runtime profiles,
            // TCP/IP settings and the OS time zone from the installable.
            long flags = installable.getProcessingFlags(targetPlatform, solutionParms.listener);
            if((flags & 0x100000L) > 0)
              this.newModuleContent = installable.getNewModuleContent();
            if((flags & 0x400000L) > 0)
              this.newEnabledRuntimeProfiles = Arrays.stream(installable.getEnabledRuntimeProfileNames().split(",")).
                  map(RuntimeProfile::valueOf).collect(Collectors.toSet());
            if((flags & 0x80000L) > 0)
            {
              BTcpIpHostSettings targetHostSettings = new BTcpIpHostSettings();
              // Loads the host's current network settings. TCP/IP changes are taken over only when
              // neither the installable's settings nor the host's are read-only. Needs a non-null
              // target platform.
              TcpUtil.loadFromSession(targetHostSettings, targetPlatform.getDaemonSession());

              if(installable.getTcpIpChanges() != null && !installable.getTcpIpChanges().getIsReadonly() &&
                 !targetHostSettings.getIsReadonly())
                this.tcpIpChanges = installable.getTcpIpChanges();
            }
            if((flags & 0x200000L) > 0)
              this.newOsTimeZone = installable.getNewOsTimeZone();
            // on targets older than baja 3.5, flag 0x4 also requires the uninstall flag
            if((flags & 4L) > 0 &&
                (flags & 2L) == 0 &&
                (processingFlags & 2L) == 0 &&
                targetPlatform != null && !targetPlatform.meets(BAJA_3_5))
              flags |= 2L;

            processingFlags |= flags;
            endStateMutable.add(installable);
            // Registration only happens when the registry is the local singleton; see
            // registerLocalInstallables.
            registerLocalInstallables(installable);

            Collections.addAll(unresolvedDeps, installable.getAllDependencies());
            if(installable instanceof BModuleInstallable)
              // include related part dependencies from m-file for all new modules
              unresolvedDeps.addAll(((BModuleInstallable)installable).getModulePart().dependenciesForRelatedParts(this.newEnabledRuntimeProfiles));
          }
        }
      }
    }
      
    // For example, content ordinal 3 against a module archived at ordinal 2: that module is taken
    // out of the mutable state and an any-version dependency on it is added, so a newer copy must
    // be found.
    if((processingFlags & 0x100000L) > 0)
    {
      // for any modules already installed that are older than specified in new module content version, add
      // a module dependency of any version; that module will be already in our endStateMutable; this dependency
      // will cause it to be replaced
      for(BModulePart module : endStateMutable.getModules())
      {
        // Uses the field, which may have been replaced by an installable's content above. A flag
        // set without any content value would dereference null here.
        if(newModuleContent.getOrdinal() > module.getArchiveContent().getOrdinal())
        {
          unresolvedDeps.add(BDependency.forPart(module));
          endStateMutable.remove(module);
        }
      }
    }
            
    // When profiles change, every module still in the end state contributes its related-part
    // dependencies for the new profile set.
    if((processingFlags & 0x400000L) > 0)
    {
      // add the related part dependencies of all modules for the new runtime profiles
      for(BModulePart module : endStateMutable.getModules())
      {
        unresolvedDeps.addAll(module.dependenciesForRelatedParts(this.newEnabledRuntimeProfiles));
      }
    }

    // Duplicate and overlapping dependencies are merged before any candidate lookup, so each
    // distinct requirement is searched for once.
    BDependency[] toMerge = unresolvedDeps.toArray(new BDependency[unresolvedDeps.size()]);
    unresolvedDeps = new ArrayList<>();
    Collections.addAll(unresolvedDeps, BDependency.merge(toMerge));

    // An OS dependency of minimum 4.4 or newer adds one SignedDistFilter to the solution
    // parameters, at most once per construction. The shared parameters keep the filter afterwards.
    // Skipped for Npsdk targets.
    if(targetPlatform == null || !targetPlatform.getIsNpsdk())
    {
      for(BDependency dep : unresolvedDeps)
      {
        // if the OS dependency is 4.4 or bigger, filter with SignedDistFilter
        if(dep.getPartType().is(BOsPart.TYPE) && dep.getVersion().meetsVersionRequirement(new BVersion("4.4"), BVersionRelation.minimum))
        {
          solutionParms.addFilter(new SignedDistFilter());
          break;
        }
      }
    }

    this.candidates = new InstallableCandidates();
    // Only dependencies met by neither end state get a candidates entry. An empty candidate list
    // still counts as unmet.
    for(BDependency dep : unresolvedDeps)
    {
      if(!endStateFixed.meets(dep) && !endStateMutable.meets(dep))
      {
        if(LOGGER.isLoggable(Level.FINEST))
          LOGGER.finest("No parts in either fixed or mutable end state can meet dependency '" + dep + "', looking for additional candidates");
        addCandidates(dep);
      }
    }
    
    traceState("Initial state");
  }  
  
  /**
   * Protected constructor called from copy().
   */
  protected InstallScenario(BDaemonPlatform targetPlatform,
                            List<BInstallable> toInstall, 
                            List<BInstallable> excludedInstallables, 
                            Map<BModuleInstallable, List<ModuleSignatureStatusEnum>> signatureFailures,
                            Set<String> modulesToUninstall,
                            HostState endStateFixed,
                            HostState endStateMutable,
                            InstallableCandidates candidates,
                            BModuleContent newModuleContent,
                            Set<RuntimeProfile> newEnabledRuntimeProfiles,
                            BTcpIpHostSettings tcpIpChanges,
                            BTimeZone newOsTimeZone,
                            long processingFlags,
                            SolutionParameters solutionParms,
                            InstallableRegistry registry,
                            JarSignatureRegistry signatureRegistry,
                            CertificateChainValidator certValidator,
                            ModuleVerificationMode verificationMode)
  {
    this.targetPlatform = targetPlatform;
    this.toInstall = toInstall;
    this.excludedInstallables = excludedInstallables;
    this.signatureFailures = signatureFailures;
    this.modulesToUninstall = modulesToUninstall;
    this.endStateFixed = endStateFixed;
    this.endStateMutable = endStateMutable;
    this.candidates = candidates;
    this.registry = registry;
    this.newModuleContent = newModuleContent;
    // The profile set is copied into a TreeSet, so a null set here would throw
    // NullPointerException.
    this.newEnabledRuntimeProfiles = new TreeSet<>(newEnabledRuntimeProfiles);
    this.tcpIpChanges = tcpIpChanges;
    this.solutionParams = solutionParms;
    this.newOsTimeZone = (newOsTimeZone == null) ? BTimeZone.NULL : newOsTimeZone;
    this.processingFlags = processingFlags;
    // The standalone count is recomputed from the list handed in, not copied, so it always matches
    // toInstall.
    this.nStandalone = (int)toInstall.stream().filter(BInstallable::getIsStandalone).count();
    this.signatureRegistry = signatureRegistry;
    this.certValidator = certValidator;
    this.verificationMode = verificationMode;
  }  

  /**
   * Return a new instance with all data copied to new objects
   */
  protected InstallScenario copy()
  {
    // Lists, maps, candidates and the mutable state are copied so that trial installs in solve()
    // cannot change this scenario. The fixed state, platform and parameters are shared.
    InstallableCandidates newCandidates = candidates.newCopy();
    Set<String> newModulesToUninstall = new TreeSet<>();
    newModulesToUninstall.addAll(modulesToUninstall);
    return new InstallScenario(targetPlatform,
                               new ArrayList<>(toInstall),
                               new ArrayList<>(excludedInstallables),
                               new HashMap<>(signatureFailures),
                               newModulesToUninstall,
                               endStateFixed,
                               endStateMutable.copy(),
                               newCandidates,
                               newModuleContent,
                               newEnabledRuntimeProfiles,
                               tcpIpChanges,
                               newOsTimeZone,
                               processingFlags,
                               solutionParams,
                               registry,
                               signatureRegistry,
                               certValidator,
                               verificationMode);
  }

  /**
   * Does this install scenario actually change anything
   * on the target host. This assumes the scenerio is generated
   * against an actual host beyond null.
   */
  public boolean hasChanges()
  {
    // A runtime profile change counts only when the runtime profile flag is set.
    return toInstall.size() > 0 || modulesToUninstall.size() > 0 || 
           newModuleContent != null || (processingFlags & 0x400000L) > 0 ||
           tcpIpChanges != null || (processingFlags & 0x200000L) > 0 ||
           !newOsTimeZone.isNull();
  }
  
////////////////////////////////////////////////////////////////
// Accessors
////////////////////////////////////////////////////////////////
    
  /** The installs to be performed */
  public BInstallable[] getToInstall()
  {
    return toInstall.toArray(new BInstallable[toInstall.size()]);
  }

  /** The module uninstalls to be performed */
  public String[] getModulesToUninstall()
  {
    String[] result = new String[modulesToUninstall.size()];
    modulesToUninstall.toArray(result);
    return result;
  }
  
////////////////////////////////////////////////////////////////
// Endstate Search
////////////////////////////////////////////////////////////////

  /** A list of candidate module installables for each unmet dependency */
  public InstallableCandidates getInstallableCandidates() { return candidates; }
  
  /** A list of the remaining unmet dependencies. */
  public BDependency[] getUnmetDependencies() { return candidates.getDependencies(); }
  
  /** A list of the unmeetable dependencies. */
  public UnmeetableDependency[] getUnmeetableDependencies() { return candidates.getUnmeetableDependencies(this); }

  /** If a dependency is not solvable because an exclusion failed, this method returns the failed exclusion */
  public BDependency getFailedExclusion(BDependency unmeetableDep)
  {
    return candidates.getFailedExclusion(unmeetableDep, this);
  }  

  /** If a dependency is not solvable because it failed to meet a filter, this method returns the failed filter */
  public InstallableFilter getFailedFilter(BDependency unmeetableDep)
  {
    return candidates.getFailedFilter(unmeetableDep, this);
  }  

  /** If a dependency is not solvable because no installable was found, this method returns true */
  public boolean installableNotFound(BDependency unmeetableDep)
  {
    return candidates.installableNotFound(unmeetableDep, this);
  }  

  /** If a dependency is not solvable because the installable is unsolvable, this method returns true */
  public boolean isDependencyUnsolvable(BDependency unmeetableDep)
  {
    return candidates.isDependencyUnsolvable(unmeetableDep, this);
  }  

  /** The installables that were in the initial installables passed to the constructor, but excluded by the scenario */
  public BInstallable[] getExcludedInstallables()
  {
    return excludedInstallables.toArray(new BInstallable[excludedInstallables.size()]);
  }
  
  public Map<BModuleInstallable, List<ModuleSignatureStatusEnum>> getSignatureFailures()
  {
    return signatureFailures;
  }

  /** All parts in the fixed and mutable end states */
  public BPart[] getParts()
  {
    List<BPart> result = new ArrayList<>();
    Collections.addAll(result, endStateFixed.getParts());
    Collections.addAll(result, endStateMutable.getParts());
    return result.toArray(new BPart[result.size()]);
  }

  /** The new enterprise state model attributes */
  public BModuleContent getNewModuleContent() { return newModuleContent; }
  public Set<RuntimeProfile> getNewEnabledRuntimeProfiles() { return newEnabledRuntimeProfiles; }
  public BTcpIpHostSettings getTcpIpChanges() { return tcpIpChanges; }
  public BTimeZone getNewOsTimeZone() { return newOsTimeZone; }
  public long getProcessingFlags() { return processingFlags; }

  /** 
   * The target platform passed to the constructor. This particular
   * instance may be changed after commit() is invoked.
   * @return BDaemonPlatform object (may be null if not specified)
   */
  public BDaemonPlatform getTargetPlatform() { return targetPlatform; }
  
  /** 
   * Get the current install status for a part in the scenario.
   * 
   * An exception is thrown if the scenario actions are incomplete and/or 
   * would install unmatched dependencies.
   */
  public BPartInstallStatus getPartStatus(BPart part)
  {
    return getPartStatus(part.getPartName(), part.getType().getTypeSpec());
  }  
  
  /** 
   * Get the current install status for a part in the scenario.
   * 
   * An exception is thrown if the scenario actions are incomplete and/or 
   * would install unmatched dependencies.
   */
  public synchronized BPartInstallStatus getPartStatus(String partName, BTypeSpec partType)
  {
    // Status is only defined for a fully solved, unexcluded scenario. Asking earlier throws
    // instead of giving a partial answer.
    if(candidates.size() > 0)
      throw new IllegalStateException("Attempt to get part status from scenario with unmet dependencies");
    if(excludedInstallables.size() > 0)
      throw new IllegalStateException("Attempt to get part status from scenario with excluded installables");
    
    PartSpec spec = new PartSpec(partName, partType);
    // The status map is built once and cached, so later changes to the scenario are not reflected.
    // The method is synchronized to guard this lazy fill.
    if(statusByPartSpec == null) 
    {
      // create HashMap of matching part changes
      statusByPartSpec = new HashMap<>();

      // for each uninstalling module
      for (String uninstallPartName : modulesToUninstall)
        statusByPartSpec.put(PartSpec.forModule(uninstallPartName), BPartInstallStatus.uninstall);
      
      // for each installing part
      for(BInstallable inst : toInstall)
      {
        BPart installPart = inst.getPart();
        if(installPart == null)
          continue;
        
        // look up version current installed
        BPart currentPart = targetPlatform.getPart(installPart);
        if(currentPart == null)
        {
          statusByPartSpec.put(installPart.getPartSpec(), BPartInstallStatus.install);
          continue;
        }

        // compare version requirements
        BVersion currentVersion = currentPart.getVersion();
        BVersion installVersion = installPart.getVersion();
        // The cases are result codes from checkVersionRequirement: 2 is an equal version, 4 an
        // upgrade, 8 or 16 a reinstall, and any other code a downgrade.
        switch(currentVersion.checkVersionRequirement(installVersion))
        {
          case 2:
            // For equal module versions, build times decide: a newer build is an upgrade, an older
            // one a downgrade, the same one a reinstall. If either build time is missing, it falls
            // through to reinstall.
            if(currentPart instanceof BModulePart)
            {
              // use build dates to see if more recent reinstall
              BModulePart currentModule = (BModulePart) currentPart;
              BModulePart installModule = (BModulePart) installPart;
              if(currentModule.getBuildAbsTime() != null && installModule.getBuildAbsTime() != null)
              {
                int dateComp = installModule.getBuildAbsTime().compareTo(currentModule.getBuildAbsTime());
                if(dateComp > 0)
                  statusByPartSpec.put(installPart.getPartSpec(), BPartInstallStatus.upgrade);
                else if(dateComp < 0)
                  statusByPartSpec.put(installPart.getPartSpec(), BPartInstallStatus.downgrade);
                else
                  statusByPartSpec.put(installPart.getPartSpec(), BPartInstallStatus.reinstall);
                continue;
              }
            }
            statusByPartSpec.put(installPart.getPartSpec(), BPartInstallStatus.reinstall);
            continue;
          case 4:
            statusByPartSpec.put(installPart.getPartSpec(), BPartInstallStatus.upgrade);
            continue;
          case 8:
          case 16:
            statusByPartSpec.put(installPart.getPartSpec(), BPartInstallStatus.reinstall);
            continue;
          default:
            statusByPartSpec.put(installPart.getPartSpec(), BPartInstallStatus.downgrade);
            continue;
        }
      }
    }

    BPartInstallStatus result = statusByPartSpec.get(spec);
    // Parts with no planned change are looked up on the host once and cached as notFound or
    // noChange.
    if(result == null) 
    {
      BPart currentPart = targetPlatform.getPart(partName, partType);
      if(currentPart == null)
        result = BPartInstallStatus.notFound;
      else
        result = BPartInstallStatus.noChange;
      statusByPartSpec.put(spec, result);
    }

    return result;
  }

  private Map<PartSpec, BPartInstallStatus> statusByPartSpec = null;

////////////////////////////////////////////////////////////////
// Solve Scenario
////////////////////////////////////////////////////////////////

  /** 
   * Solve an install scenario. 
   */
  public static InstallScenario solve(BDaemonPlatform targetPlatform,
                                      DaemonSessionTaskListener listener,                   
                                      String[] modulesToUninstall, 
                                      BDependency[] dependencies,
                                      BInstallable[] toInstall,
                                      Set<RuntimeProfile> newEnabledProfiles,
                                      InstallableRegistry registry,
                                      CertificateChainValidator certValidator)
     throws Exception
  { 
    return solve(targetPlatform, modulesToUninstall, dependencies, toInstall, new SolutionParameters(listener), newEnabledProfiles, registry, certValidator);
  }

  /**
   * Solve an install scenario with the specified solution parameters.
   * 
   * Pass the RuntimeProfiles to use for this targetPlatform, or null to use
   * the profiles currently enabled on the target platform.
   */
  public static InstallScenario solve(BDaemonPlatform targetPlatform,
                                      String[] modulesToUninstall, 
                                      BDependency[] dependencies,
                                      BInstallable[] toInstall,
                                      SolutionParameters solutionParms,
                                      Set<RuntimeProfile> newEnabledRuntimeProfiles,
                                      InstallableRegistry registry,
                                      CertificateChainValidator certValidator)
     throws Exception
  {    
    return new InstallScenario(targetPlatform, 
                               modulesToUninstall,
                               dependencies, 
                               toInstall,
                               BTimeZone.NULL,
                               null,
                               null,
                               newEnabledRuntimeProfiles,
                               solutionParms,
                               registry,
                               certValidator).solve();
  }    

  /** Solve for result found. */
  public InstallScenario solve()
    throws Exception
  {
    // Solving is memoized per instance; a solved scenario returns itself unchanged.
    if(isSolved)
    {
      traceState("Already solved");
      return this;
    }

    // process runtime profile changes
    if(getTargetPlatform() != null && !MapUtil.compare(newEnabledRuntimeProfiles, getTargetPlatform().getEnabledRuntimeProfiles()).matchesExactly())
    {
      Set<BModulePart> removeFromESM = new HashSet<>();
      List<BDependency> newDeps = new ArrayList<>();
      for(BModulePart module : endStateMutable.getModules())
      {
        if(module.getRuntimeProfile() == null)
        {
          LOGGER.warning(String.format("Unexpected runtime profile '%s' in module '%s'", module.getRuntimeProfileString(), module.getPartName()));
        }
        else if(!newEnabledRuntimeProfiles.contains(module.getRuntimeProfile()))
        {
          boolean removed = false;
          for(BInstallable inst : toInstall)
          {
            if(inst instanceof BModuleInstallable && inst.getPart().getName().equals(module.getPartName()))
            {
              toInstall.remove(inst);
              removed = true;
              break;
            }
          }
          if(!removed)
            modulesToUninstall.add(module.getPartName());
          removeFromESM.add(module);
        }
        else
        {
          // we may have new dependencies to consider based on the already installed modules in the platform
          SlotCursor<Property> c = module.getRelatedModulePartNames().getProperties();
          while(c.next())
          {
            // The related-module property names are parsed as profile names, so a name that is not
            // a RuntimeProfile throws here.
            if(newEnabledRuntimeProfiles.contains(RuntimeProfile.valueOf(c.property().getName())))
            {
              BDependency modulePartDep = BDependency.forModule(c.get().toString());
              if(!endStateMutable.meets(modulePartDep))
                newDeps.add(modulePartDep);
            }
          }
        }
      }
      // remove modules to uninstall only after iterating in order to avoid ConcurrentModificationException
      removeFromESM.forEach(endStateMutable::remove);
      mergeDeps(newDeps);
    }

    // With nothing left to resolve, the scenario is either complete or only needs its uninstalls
    // checked.
    if(candidates.size() == 0)
    {
      if(modulesToUninstall.size() == 0)
      {
        // no changes; we're done
        isSolved = true;
        traceState("Complete solution");
        
        // if nre 3.7 or later is being installed and module platDialup is present but doesn't
        // meet 3.7, try to add platDialup 3.7 as well
        if(getTargetPlatform() != null && !getTargetPlatform().meets(NRE_3_7) && endStateMutable.meets(NRE_3_7) && !endStateMutable.meets(PLATDIALUP_3_7))
        {
          BPart platDialup = getTargetPlatform().getModuleList().getPart("platDialup");
          if(platDialup != null)
          {
            InstallScenario result = solve(solutionParams.listener, null, new BDependency[] {PLATDIALUP_3_7}, null, registry);
            if(result.canCommit())
              return result;
          }
        }
        
        return this;
      }
      
      // see if uninstalls are breaking modules
      BModulePart[] modules = endStateMutable.getModules();
      // Each remaining module's registry entry is checked: the exact version first, then any
      // version. If it depends on a module being uninstalled, that dependency becomes unmet again.
      for(BModulePart module : modules)
      {
        BInstallable inst = registry.findInstallable(BDependency.forPart(module, BVersionRelation.exact), null);
        if(inst == null)
          inst = registry.findInstallable(BDependency.forModule(module.getPartName()), solutionParams.listener);
        
        if(inst != null)
        {
          for(BDependency instDep : inst.getAllDependencies())
          {
            if(instDep.getPartTypeSpec().equals(BModulePart.TYPE.getTypeSpec()) && modulesToUninstall.contains(instDep.getPartName()))
            {
              addCandidates(instDep);
              break;
            }
          }
        }         
      }
      
      if(candidates.size() > 0)
        traceState("Uninstalls break dependencies");
      else
      {
        // Uninstall flag 2 is only set once no surviving module depends on a removed one.
        processingFlags |= 2L; // add the uninstall flag
        traceState("Complete solution");
      }
      
      this.isSolved = true;
      return this;
    }
    else
    {
      // pop dependency from unmet list
      Object candidateKey = candidates.getFirstKey();
      BInstallable[] installables = candidates.getCandidates(candidateKey);
      // A key with no candidates stops the search here and returns this as an incomplete solution.
      if(installables.length == 0)
      {  
        // no candidates means incomplete solution
        this.isSolved = true;
        traceState("Incomplete solution");
        return this;
      }
      if(LOGGER.isLoggable(Level.FINE))
        LOGGER.fine("At least 1 candidate for " + candidateKey);
      
      // try each candidate
      InstallScenario bestResult = null;
      for(int ixCand = 0; ixCand < installables.length; ++ixCand)
      {
        BInstallable cand = installables[ixCand];

        InstallScenario result = copy();
        result.install(cand, candidateKey);
        result = result.solve();
        // The first candidate whose branch leaves no unmet dependencies is returned at once; later
        // candidates are never tried.
        if(result.candidates.size() == 0)
          return result;

        // see if we have a new best result
        if(bestResult != null && result.candidates.size() >= bestResult.candidates.size())
        {
          if(LOGGER.isLoggable(Level.FINE))
            LOGGER.fine(candidateKey + " candidate " + ixCand + ": " + cand.getInstallableFileName() + " isn't as good as best result, discarding");
        }
        else
        {
          if(bestResult == null)
          {
            if(LOGGER.isLoggable(Level.FINE))
              LOGGER.fine(candidateKey + " candidate " + ixCand + ": " + cand.getInstallableFileName() + " is first result considered");
          }
          else if(LOGGER.isLoggable(Level.FINE))
            LOGGER.fine(candidateKey + " candidate " + ixCand + ": " + cand.getInstallableFileName() + " beats best result");
          bestResult = result;
        }
      }
      
      this.isSolved = true;
      return bestResult;
    }
  }  
  
  public boolean isSolved() { return isSolved; }

  /**
   * Get the InstallableRegistry associated with this scenario.
   */
  @SuppressWarnings("unused")
  public InstallableRegistry getInstallableRegistry()
  {
    return registry;
  }

  /**
   * Get the CertificateChainValidator associated with this scenario.
   */
  @SuppressWarnings("unused")
  public CertificateChainValidator getCertValidator()
  {
    return certValidator;
  }

  /**
   * Get the ModuleVerificationMode associated with this scenario.
   */
  public ModuleVerificationMode getVerificationMode()
  {
    return verificationMode;
  }

////////////////////////////////////////////////////////////////
// Commit Scenario
////////////////////////////////////////////////////////////////

  /**
   * Construct a new InstallScenario based on the total of this scenario's settings plus any additional
   * modules, etc. described by the arguments, and solve it.
   * 
   * This is useful for adding additional installables to an existing install task that has already
   * been solved.
   * 
   * The scenario's targetPlatform and tcpIpChanges are retained.
   */
  public InstallScenario solve(DaemonSessionTaskListener listener, 
                               String[] moreModulesToUninstall, 
                               BDependency[] moreDependencies,
                               BInstallable[] moreToInstall,
                               InstallableRegistry registry)
    throws Exception
  {
    // Excluded installables would be passed in again and excluded again, so this is refused up
    // front.
    if(excludedInstallables.size() > 0)
      throw new IllegalStateException("Some installables are excluded");
    
    List<String> modulesToUninstall = new ArrayList<>();
    Collections.addAll(modulesToUninstall, getModulesToUninstall());
    if(moreModulesToUninstall != null)
      Collections.addAll(modulesToUninstall, moreModulesToUninstall);
    
    List<BDependency> dependencies = new ArrayList<>();
    // Current unmet dependencies are passed back as explicit dependencies, so the rebuilt scenario
    // searches for them again.
    Collections.addAll(dependencies, getUnmetDependencies());
    if(moreDependencies != null)
      Collections.addAll(dependencies, moreDependencies);

    List<BInstallable> toInstall = new ArrayList<>();
    Collections.addAll(toInstall, getToInstall());
    if(moreToInstall != null)
      Collections.addAll(toInstall, moreToInstall);

    return new InstallScenario(getTargetPlatform(),
                               modulesToUninstall.toArray(new String[modulesToUninstall.size()]),
                               dependencies.toArray(new BDependency[dependencies.size()]),
                               toInstall.toArray(new BInstallable[toInstall.size()]),
                               getNewOsTimeZone(),
                               getTcpIpChanges(),
                               getNewModuleContent(),
                               getNewEnabledRuntimeProfiles(),
                               solutionParams,
                               registry,
                               getCertValidator()).solve();
  }

  /**
   * If true, the InstallScenario can be committed. The following must be true:
   * <ul>
   *   <li>There must be no unmatch dependencies. That is, no candidates.</li>
   *   <li>There must be no excluded installables.</li>
   *   <li>There must be a target platform.</li>
   *   <li>There must be 0 standalones, or a single standalone alone.</li>
   * </ul>   
   */
  public boolean canCommit()
  {
    // Mirrors the checks in commit(). A standalone installable can only be committed when it is
    // the sole install.
    return candidates.size() == 0 && 
    excludedInstallables.size() == 0 && 
    targetPlatform != null && 
    (nStandalone == 0 || (nStandalone == 1 && toInstall.size() == 1));
  }
  
  /** 
   * One step install: construct file transfer message and send it to the 
   * targetPlatform's daemon file space.
   */
  public void commit(DaemonSessionTaskListener taskListener, ICancelHint cancelHint,
    boolean stripAuthChanges)
    throws Exception
  {
    commit(taskListener, new StoreCache(), cancelHint, stripAuthChanges, Optional.empty());
  }

  /** 
   * One step install: construct file transfer message and send it to the 
   * targetPlatform's daemon file space.
   */
  public void commit(DaemonSessionTaskListener taskListener, ICancelHint cancelHint)
    throws Exception
  {
    commit(taskListener, new StoreCache(), cancelHint, false, Optional.empty());
  }

  /** 
   * One step install: construct file transfer message and send it to the 
   * targetPlatform's daemon file space.
   */
  public void commit(DaemonSessionTaskListener taskListener, StoreCache cache, 
    ICancelHint cancelHint)
    throws Exception
  {
    commit(taskListener, cache, cancelHint, false, Optional.empty());
  }

  /**
   * Commit a scenario (that is, perform installation), assuming that InstallScenario was created
   * with a valid targetPlatform and is free of unmet and excluded dependencies.
   * The commit will be done within a single file transfer message.
   */
  @SuppressWarnings("SameParameterValue")
  public void commit(DaemonSessionTaskListener taskListener, StoreCache cache, 
    ICancelHint cancelHint, boolean stripAuthChanges)
    throws Exception
  {
    // we don't pass any additional initializers in for the message
    commit(taskListener, cache, cancelHint, stripAuthChanges, Optional.empty());
  }
  
  /**
   * Commit a scenario (that is, perform installation), assuming that InstallScenario was created
   * with a valid targetPlatform and is free of unmet and excluded dependencies.
   * The commit will be done within a single file transfer message, which the optional
   * fileTransferInitializer may prepare before the installables' elements are added.
   */
  public void commit(DaemonSessionTaskListener taskListener, StoreCache cache, 
    ICancelHint cancelHint, boolean stripAuthChanges, 
    Optional<Consumer<FileTransferMessage>> fileTransferInitializer)
    throws Exception
  {
    if(candidates.size() > 0)
      throw new IllegalStateException("Cannot commit a scenario having unmet dependencies");
    if(excludedInstallables.size() > 0)
      throw new IllegalStateException("Cannot commit a scenario having excluded installables");
    if(targetPlatform == null)
      throw new IllegalStateException("Cannot commit a scenario having no target platform");
    // More than one standalone, or one standalone plus anything else, cannot share one transfer.
    if(nStandalone > 1 || nStandalone == 1 && toInstall.size() > 1)
      throw new IllegalStateException("Cannot commit a scenario having a standalone installable with any other installables");
    if(taskListener == null)
      taskListener = DaemonSessionTaskListener.NULL_TASK_LISTENER;
    
    // set the OS time zone through the daemon session, made compatible with the host's DST support

    if((processingFlags & 0x200000L) > 0)
    {
      DaemonSessionTask task = new DaemonSessionTask(Lexicon.make("platform"), 
          "InstallManifest.newOsTimeZone.title", "InstallManifest.newOsTimeZone.message", 
          new Object[] {getNewOsTimeZone()});
      taskListener.taskStarted(task);
      try
      {
        BHostProperties hostProperties = targetPlatform.getDaemonSession().getHostProperties();
        boolean isNiagara4 = hostProperties.isNiagara4();
        BDstSupportLevel tzSupport = hostProperties.getTimezoneDayModeSupport();
        
        BTimeZone compatibleZone = TimeZoneUtil.makeCompatible(getNewOsTimeZone(), tzSupport);
        
        targetPlatform.getDaemonSession().sendMessage(new UpdateTimeMessage(null,
          null, compatibleZone, !isNiagara4));
      }
      finally
      {
        taskListener.taskFinished(task);
      }
    }
      
    // A dialup servlet on a host moving from below NRE 3.7 to 3.7 or later is stopped before files
    // are sent.
    if(!targetPlatform.meets(NRE_3_7) && endStateMutable.meets(NRE_3_7) && targetPlatform.getDaemonSession().getHostProperties().supportsServlet("dialup"))
      targetPlatform.getDaemonSession().sendMessage(new StopDialupMessage());
    
    if(cache == null) cache = new StoreCache();
    FileTransferMessage msg = new FileTransferMessage(false, cache,
      targetPlatform.getDaemonSession().getFileSpace());
    
    // The initializer runs before any element is added, so anything it places in the message goes
    // ahead of the installables' files.
    if(fileTransferInitializer.isPresent())
    {
      fileTransferInitializer.get().accept(msg);
    }

    if((processingFlags & 0x100000L) > 0)
    {
      // module content is only updated on hosts that are not Niagara 4
      if(!targetPlatform.getIsNiagara4() && getNewModuleContent() != null)
      {  
        DaemonSessionTask task = new DaemonSessionTask(Lexicon.make("platform"), 
          "InstallManifest.newModuleContent.title", "InstallManifest.newModuleContent.message", 
          new Object[] {getNewModuleContent()});
        taskListener.taskStarted(task);
  
        try
        {
          targetPlatform.getDaemonSession().sendMessage(new UpdateModuleContentMessage(getNewModuleContent()));
          // The local platform model is updated only after the send returns, so a failed send
          // leaves it at the old content.
          targetPlatform.setModuleContent(getNewModuleContent());
        }
        finally
        {
          taskListener.taskFinished(task);
        }
      }
    }

    if((processingFlags & 0x400000L) > 0)
    {
      // runtime profiles are only updated on Niagara 4 hosts
      if(targetPlatform.getIsNiagara4() && getNewEnabledRuntimeProfiles() != null)
      {  
        // Example: profiles {rt, ux} become "rt,ux", which is sent to the host and stored in both
        // local models.
        String commaDelimited = String.join(",", getNewEnabledRuntimeProfiles().stream().map(Enum::name).
            collect(Collectors.toList()));
        DaemonSessionTask task = new DaemonSessionTask(Lexicon.make("platform"), 
          "InstallManifest.newRuntimeProfiles.title", "InstallManifest.newRuntimeProfiles.message", 
          new Object[] {commaDelimited});
        taskListener.taskStarted(task);
  
        try
        {
          targetPlatform.getDaemonSession().sendMessage(new UpdateRuntimeProfilesEnabledMessage(commaDelimited));
          targetPlatform.getDaemonSession().getHostProperties().setEnabledRuntimeProfileNames(commaDelimited);
          targetPlatform.setEnabledRuntimeProfileNames(commaDelimited);
        }
        finally
        {
          taskListener.taskFinished(task);
        }
      }
    }

    // NOTE: tcpip changes are not applied by this commit flow

    for(BInstallable installable : toInstall)
    {
      if(LOGGER.isLoggable(Level.FINE))
        LOGGER.fine("Getting transfer elements for " + installable.getInstallableName());
      
      FileTransferMessageElement[] elements = installable.getTransferElements(
          targetPlatform, cache, cancelHint, taskListener);
      
      if(LOGGER.isLoggable(Level.FINE))
        LOGGER.fine("Adding transfer elements for " + installable.getInstallableName());
      
      // if we are to strip auth changes then revert any auth changes for the host. 
      // This can only possibly be changes to the ~daemon/daemon.properties or 
      // /niagara/daemon/daemon.properties elements.
      for (FileTransferMessageElement element : elements)
      {
        // With stripAuthChanges, POSTs of either daemon.properties path are rewritten so the host
        // keeps its own authentication properties. DELETEs and other paths pass through.
        if(stripAuthChanges && element.getRequestMethod().equals("POST") && 
			  (element.getFilePath().getBody().equals("~daemon/daemon.properties") ||
				element.getFilePath().getBody().equals("/niagara/daemon/daemon.properties")))
        {
          if(LOGGER.isLoggable(Level.FINE))
            LOGGER.fine("Striping relevant authentication changes from file transfer element '" + element + "'");
          
          msg.addElement(revertAuthProperties(element, targetPlatform));
        }
		else if(ignoreDhcpdTransfer && (element.getFilePath().getBody().equals("/niagara/platform/dhcpd/dhcpd.conf") || 
		  element.getFilePath().getBody().equals("/niagara/platform/dhcpd/dhcpd_adapters_list")))
		{
          if(LOGGER.isLoggable(Level.FINE))
            LOGGER.fine("Explicitly ignoring dhcpd file transfer element '" + element + "'");
		}
		else if(ignoreLinkTransfer && element.getFilePath().getBody().equals("/niagara/platform/net/link.cfg"))
		{
          if(LOGGER.isLoggable(Level.FINE))
            LOGGER.fine("Explicitly ignoring link file transfer element '" + element + "'");
		}
        else
          msg.addElement(element);
      }
    }

    // make delete messages from uninstalls; for an uninstalling module, we must get the destPath
    // of the installed module
    for(String moduleToUninstall : modulesToUninstall)
    {
      // look up what is actually installed on the target platform
      BModulePart part = (BModulePart)targetPlatform.getPart(moduleToUninstall, BModulePart.TYPE.getTypeSpec(), taskListener);
      if(part != null)
        msg.addElement(new DeleteFileTransferMessageElement(part.getDestinationPath(), targetPlatform.getDaemonSession().getFileSpace()));
    }

    LOGGER.fine("Starting file transfer");

    boolean transferComplete;
    try
    {
      transferComplete = DaemonFileUtil.transfer(targetPlatform.getDaemonSession(),
        msg, cancelHint, taskListener);
    }
    finally
    {
      // Installables are closed whether or not the transfer finished, including when the
      // transfer itself throws.
      for(BInstallable inst : toInstall)
        inst.close();
    }

    if(!transferComplete)
      throw new BajaRuntimeException("transfer failed");
    // invalidate the modules so they reload
    targetPlatform.getModuleList().reset();
  }


////////////////////////////////////////////////////////////////
// Utils
////////////////////////////////////////////////////////////////

  /**
   * For the modules installed on the host, in dependency order, look for upgrades in the
   * registry and add each one whose resulting scenario can still be committed.
   */
  public static InstallScenario upgradeOutOfDate(InstallScenario scenario,
                                                 InstallableRegistry registry)
    throws Exception
  {
    // A standalone scenario is returned untouched, since adding upgrades would make it
    // uncommittable.
    if(scenario.nStandalone > 0)
      return scenario; // don't upgrade a standalone installable
    if(scenario.candidates.size() > 0)
      throw new IllegalArgumentException("Scenario has unmet dependencies");
    if(scenario.excludedInstallables.size() > 0)
      throw new IllegalArgumentException("Scenario has excluded installables");
    
    InstallScenario result = scenario;
    BDaemonPlatform platform = result.getTargetPlatform();
    platform.checkSession(scenario.getSolutionParameters().listener);
        
    // Modules already being installed or uninstalled are seeded so they are never upgraded again.
    // A null value marks an uninstall, so upgrades depending on that module are rejected.
    Map<String, BModulePart> checkedModules = new HashMap<>();
    for(String moduleToUninstall : result.getModulesToUninstall())
      checkedModules.put(moduleToUninstall, null);
    for(BInstallable inst : result.getToInstall())
    {
      BPart part = inst.getPart();
      if(part != null && part instanceof BModulePart)
        checkedModules.put(part.getPartName(), (BModulePart)part);
    }
    
    
    result = result.solve();

    // lazy init modules map
    platform.getModuleList().init(scenario.getSolutionParameters().listener);
    
    // order the modules to check by dependency
    Digraph<String> moduleGraph = new Digraph<>();
    SlotCursor<Property> c = platform.getModuleList().getModules().getProperties();
    while(c.next(BModuleInstallable.class))
    {
      BModuleInstallable moduleInstallable = (BModuleInstallable)c.get();
      String partName = moduleInstallable.getModulePart().getPartName();
      if(!moduleGraph.hasVertex(partName))
        moduleGraph.addVertex(partName);
      for(BDependency dep : moduleInstallable.getAllDependencies())
      {
        if(dep.getPartType().equals(BModulePart.TYPE))
        {
          String depPartName = dep.getPartName();
          if(!moduleGraph.hasVertex(depPartName))
            moduleGraph.addVertex(depPartName);
          // Edges run from dependency to dependent, so the topological order visits a module's
          // dependencies before the module itself.
          moduleGraph.addEdge(depPartName, partName);
        }
      }
    }

    // go through modules in dependency order
    for(Object moduleName : moduleGraph.topologicalSortList())
    {
      BModuleInstallable moduleInstallable = platform.getModuleList().getModuleInstallable(moduleName.toString());
      // Each upgrade check starts from the previous result, so upgrades accumulate in dependency
      // order.
      if(moduleInstallable != null)
        result = checkModuleForUpgrades(result, moduleInstallable.getModulePart(), checkedModules, registry);
    }
    return result;
  }

  /**
   * Returns true if the module should be listed as out-of-date. Versions that are not
   * listed are recorded in the rejected map and skipped on later calls.
   */
  public static boolean listModule(InstallScenario scenario, BModuleInstallable moduleInst, Map<String, Set<Version>> rejected)
  {
    // if we have rejected this module previously, skip it
    if (rejected.containsKey(moduleInst.getPart().getPartName()) && rejected.get(moduleInst.getPart().getPartName()).contains(moduleInst.getVersion().getVendorVersion()))
    {
      return false;
    }

    // On Niagara 4, only modules of an enabled profile needing baja 4.0 or later are listed.
    // Otherwise only modules below baja 4.0, or with no baja dependency, are listed.
    if (scenario.getTargetPlatform().getIsNiagara4())
    {
      // modules without a runtime profile are never listed
      if(moduleInst.getModulePart().getRuntimeProfile() == null)
        return false;
      
      // only modules of an enabled runtime profile are considered
      if(scenario.getNewEnabledRuntimeProfiles().contains(moduleInst.getModulePart().getRuntimeProfile()) &&
         scenario.getNewEnabledRuntimeProfiles().contains(moduleInst.getModulePart().getRuntimeProfile()))
      {
        if(!moduleInst.getModulePart().getPartName().equals("baja"))
        {
          for(BDependency dependency : moduleInst.getAllDependencies())
          {
            if(dependency.getPartName().equals("baja"))
            {
              // listed if the baja dependency requires at least version 4
              if(dependency.getVersion() != null && dependency.getVersion().getVendorVersion() != null &&
                 dependency.getVersion().getVendorVersion().compareTo(VERSION_4) >= 0)
                return true;
              break;
            }
          }
        }
        else if (moduleInst.getVersion().getVendorVersion().compareTo(VERSION_4) >= 0) return true;
      }
    }
    else
    {
      // non-baja modules with no dependency on baja or modules with dependency meeting
      // a version < 4 are listed
      if(!moduleInst.getModulePart().getPartName().equals("baja"))
      {
        boolean bajaFound = false;
        for(BDependency dependency : moduleInst.getAllDependencies())
        {
          if(dependency.getPartName().equals("baja"))
          {
            bajaFound = true;
            if(dependency.getVersion() == null || dependency.getVersion().getVendorVersion() == null ||
               dependency.getVersion().getVendorVersion().compareTo(VERSION_4) < 0)
              return true;
            break;
          }
        }
        if(!bajaFound) return true;
      }
      else if (moduleInst.getVersion().getVendorVersion().compareTo(VERSION_4) < 0) return true;
    }
    // add to rejected for which match was attempted
    Set<Version> rejectedVersions = rejected.get(moduleInst.getPart().getPartName());
    if (rejectedVersions == null)
    {
      rejected.put(moduleInst.getPart().getPartName(), (rejectedVersions = new HashSet<>()));
    }
    rejectedVersions.add(moduleInst.getVersion().getVendorVersion());
    return false;
  }
  
  
////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////  

  /**
   * populate list of candidates and check for exclusions
   * and signature verification
   */
  protected void addCandidates(BDependency dep)
    throws Exception
  {
    addCandidates(dep, candidates);
  }

  /**
   * populate list of candidates and check for exclusions
   * and signature verification
   */
  protected boolean addCandidates(BDependency dep, InstallableCandidates depCandidates)
    throws Exception
  {
    // A dependency already looked up is not searched again. The return value reports whether it
    // has any candidates.
    if(depCandidates.containsKey(dep))
      return depCandidates.getCandidates(dep).length > 0;

    depCandidates.addAll(solutionParams.getAdditionalCandidates(this, dep));

    List<BInstallable> newCandidates = new ArrayList<>();
    if(LOGGER.isLoggable(Level.FINEST))
      LOGGER.finest("Install scenario looking for candidates to match dependency '" + dep + "'...");
    // On a read-only host, the dependency gets an empty candidate list and so stays unmeetable.
    if(targetPlatform != null && targetPlatform.getIsSoftwareReadonly())
    {
      if(LOGGER.isLoggable(Level.FINEST))
        LOGGER.finest("Install scenario can not meet dependency '" + dep + "', target host software is readonly");
      depCandidates.set(dep, new BInstallable[0]);
      return false;
    }
    
    // No registry search happens if the solvers cannot handle the dependency, there is no
    // registry, or a standalone is planned. The dependency then keeps an empty list.
    if(dep.canSolveWith(solutionParams.solvers) && registry != null && nStandalone == 0)
    {
      IterableCursor installables = registry.getInstallables(dep, solutionParams.listener);
      try
      {
      while(installables.next())
      {
        BInstallable candidate = (BInstallable)installables.get();
        if(LOGGER.isLoggable(Level.FINEST))
          LOGGER.finest("Install scenario considering candidate installable '" + candidate + "' as a match for dependency '" + dep + "'...");
        // discard modules whose runtime profile is not enabled
        if(dep.getPartTypeSpec().getTypeName().equals("ModulePart"))
        {
          // The cast assumes every installable found for a ModulePart dependency is a
          // BModuleInstallable. Profile filtering only applies to manifest schema 4 and later.
          BModulePart modulePart = ((BModuleInstallable)candidate).getModulePart();
          if(modulePart.getManifestSchemaVersion() >= 4 && !getNewEnabledRuntimeProfiles().contains(modulePart.getRuntimeProfile()))
          {
            if(LOGGER.isLoggable(Level.FINEST))
              LOGGER.finest("Install scenario discarding candidate installable '" + candidate + "' for dependency '" + dep + "', runtime profile not supported");
            continue;
          }
        }
        if(candidate.getPart() == null)
        {
          if(LOGGER.isLoggable(Level.FINEST))
            LOGGER.finest("Install scenario discarding candidate installable '" + candidate + "' for dependency '" + dep + "', candidate contains no parts");
          continue;
        }
        boolean partMismatch = false;
        if(!candidate.getPart().getType().is(dep.getPartType()))
        {
          // the maintenance generic part is never accepted for the matching OS dependency
          if(candidate.getPart().getType().is(BGenericPart.TYPE) && "tridium-qnx7-n4-titan-am335x-hs-maint".equals(candidate.getInstallableName()) && 
             dep.getPartType().is(BOsPart.TYPE) && "tridium-qnx7-n4-titan-am335x*".equals(dep.getPartName()))
          {
            if(LOGGER.isLoggable(Level.FINEST))
              LOGGER.finest("Install scenario discarding candidate installable '" + candidate + "' for dependency '" + dep + "', part types do not match");
            continue;
          }
          else
            // this candidate may be accepted, with a warning below
            partMismatch = true;
        }
        if(shouldExclude(candidate))
        {
          if(LOGGER.isLoggable(Level.FINEST))
            LOGGER.finest("Install scenario discarding candidate installable '" + candidate + "' for dependency '" + dep + "', candidate is excluded from scenario");
          continue;
        }
        boolean wrongPlatform = false;
        for(BDependency candDep : candidate.getAllDependencies())
        {
          Type candDepType = candDep.getPartType();
          // only check dependencies on parts that this install can't change
          if(targetPlatform != null && (candDepType == BArchPart.TYPE || candDepType == BGenericPart.TYPE || candDepType == BModelPart.TYPE || 
              (candDepType == BOsPart.TYPE && !targetPlatform.getOsPart().isInstallable())))
          {
            if(!targetPlatform.meets(candDep))
            {
              // if both target platform and candidate installable have dependencies on
              // the same part type, but they don't match, we can eliminate this candidate
              wrongPlatform = true;
              LOGGER.fine(String.format("Install scenario unable to install candidate %s. Target platform %s does not meet " +
                                                      "requirements of candidate dependency %s",
                                        candidate.toString(), targetPlatform.toString(), candDep.toString()));
              break;
            }
          }
        }
        if(wrongPlatform)
        {
          if(LOGGER.isLoggable(Level.FINEST))
            LOGGER.finest("Install scenario discarding candidate installable '" + candidate + "' for dependency '" + dep + "', candidate dependency requires different platform");
          continue;
        }
        if(!solutionParams.acceptInstallable(candidate))
        {
          if(LOGGER.isLoggable(Level.FINEST))
            LOGGER.finest("Install scenario discarding candidate installable '" + candidate + "' for dependency '" + dep + "', solution parameters reject candidate");
          continue;
        }

        if(candidate instanceof BModuleInstallable)
        {
          List<ModuleSignatureStatusEnum> statuses = ((BModuleInstallable)candidate).getModulePart().getSignatureStatus(certValidator);
          boolean failed = false;
          for(ModuleSignatureStatusEnum status : statuses)
          {
            if(!status.isAcceptable(verificationMode))
            {
              failed = true;
              this.signatureFailures.put((BModuleInstallable)candidate, statuses);
              LOGGER.fine(String.format("Install scenario unable to install module %s. Signature status %s is not acceptable for verification mode %s",
                                        candidate.toString(), status.toString(), verificationMode.toString()));
              break;
            }
          }
          if(failed)
          {
            if(LOGGER.isLoggable(Level.FINEST))
              LOGGER.finest("Install scenario discarding candidate installable '" + candidate + "' for dependency '" + dep + "', signature verification failed");
            continue;
          }
        }
          
        if(LOGGER.isLoggable(Level.FINEST))
          LOGGER.finest("Install scenario adding candidate installable '" + candidate + "' as a match to resolve dependency '" + dep + "', all tests pass");
        
        if(partMismatch)
          LOGGER.warning("Install scenario accepted candidate installable '" + candidate + 
              "' for dependency '" + dep + "' with mismatched part types (" + candidate.getPart().getType() + " != " + dep.getPartType() + ")");
        
        newCandidates.add(candidate);
        
        // With latestOnly, only the first accepted candidate is kept. This relies on the registry
        // listing the preferred one first.
        if(solutionParams.latestOnly)
        {
          if(LOGGER.isLoggable(Level.FINEST))
            LOGGER.finest("Install scenario solution parameters configured for latestOnly, skipping additional candidates for dependency '" + dep + "'");
          break;
        }
      }
      }
      finally
      {
        installables.close();
      }
    }
    
    // An entry is stored even when empty, so a dependency with no candidates stays unmet and the
    // lookup is not repeated.
    depCandidates.set(dep, newCandidates.toArray(new BInstallable[newCandidates.size()]));
    return newCandidates.size() > 0;
  }  

  /**
   * Load existing daemon.properties from the host and compare to the just-loaded/modified
   * file. Authentication-related properties are removed from the new file and the
   * host's original values are restored, so they don't get changed by the transfer.
   * 
   * @param elementIn    the original element.
   * @param platform     the platform on which daemon.properties is located.
   * @return the element with updated properties, or the original element if 
   * nothing concerning has changed.
   */
  private FileTransferMessageElement revertAuthProperties(
    FileTransferMessageElement elementIn, BDaemonPlatform platform)
    throws Exception
  {
    final BIFile existingFile = platform.getDaemonSession().getFileSpace().findFile(elementIn.getFilePath());

    Properties newProps = new Properties();
    try(InputStream inputStream = elementIn.getStream())
    {
      newProps.load(inputStream);
    }
    
    // Each removal is evaluated even after an earlier one succeeded, because the remove call sits
    // on the left of the ||.
    boolean anyChanges = newProps.remove("authtype") != null;
    anyChanges = newProps.remove("user") != null || anyChanges;
    anyChanges = newProps.remove("usergroupid") != null || anyChanges;
    anyChanges = newProps.remove("admingroupid") != null || anyChanges;
    anyChanges = newProps.remove("password") != null || anyChanges;

    // Host values, where present, replace the removed keys. If the host file is missing, the keys
    // are dropped from the new file.
    if (existingFile != null)
    {
      Properties existingProps = new Properties();
      try(InputStream existingStream = existingFile.getInputStream())
      {
        existingProps.load(existingStream);
      }

      // copy the host's original values in
      if (existingProps.getProperty("authtype") != null) { anyChanges = true; newProps.setProperty("authtype", existingProps.getProperty("authtype")); }
      if (existingProps.getProperty("user") != null) { anyChanges = true; newProps.setProperty("user", existingProps.getProperty("user")); }
      if (existingProps.getProperty("usergroupid") != null) { anyChanges = true; newProps.setProperty("usergroupid", existingProps.getProperty("usergroupid")); }
      if (existingProps.getProperty("admingroupid") != null) { anyChanges = true; newProps.setProperty("admingroupid", existingProps.getProperty("admingroupid")); }
      if (existingProps.getProperty("password") != null) { anyChanges = true; newProps.setProperty("password", existingProps.getProperty("password")); }
    }
    // Rewriting with Properties.store drops comments and ordering from the original file. When
    // nothing changed, the original element is returned as is.
    if (anyChanges)
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      newProps.store(out, null);
      out.flush();
      out.close();

      return new ByteArrayFileTransferElement(elementIn.getFilePath(), out.toByteArray(), platform.getDaemonSession().getFileSpace());  
    }
    else
      return elementIn;
  }

  protected void registerLocalInstallables(BInstallable inst)
  {
    // Only the local registry singleton gets resources registered. Failures are printed and
    // ignored, so an install is never blocked by them.
    if(registry == LocalInstallableRegistry.getInstance())
    {
      try
      {
        inst.registerInstallableResources(solutionParams.listener);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /** installs an installable to meet a dependency */
  protected void install(BInstallable installable, Object metCandidateKey)
    throws Exception
  {
    long t0 = Clock.ticks();
    if(LOGGER.isLoggable(Level.FINE))
      LOGGER.fine("installing " + installable.getInstallableFileName() + " to meet " + metCandidateKey);

    // The duplicate check is gated on FINEST but logs at WARNING. The installable is added again
    // either way.
    if(toInstall.contains(installable))
      if(LOGGER.isLoggable(Level.FINEST))
        LOGGER.warning("InstallScenario toInstall already contained installable '" + installable + "', duplicate install detected");

    final List<BDependency> newDeps = new ArrayList<>();

    // The met key is removed before new dependencies are merged, so merging can never see the
    // dependency being resolved.
    candidates.removeKey(metCandidateKey);
    toInstall.add(installable);
    endStateMutable.add(installable);
    registerLocalInstallables(installable);
    long flags = installable.getProcessingFlags(targetPlatform, solutionParams.listener);
    // allow the installable to supersede the networking configuration
    if((flags & 0x80000L) > 0 && installable.getTcpIpChanges() != null && !installable.getTcpIpChanges().getIsReadonly()) tcpIpChanges = installable.getTcpIpChanges();
    
    if((flags & 0x200000L) > 0) newOsTimeZone = installable.getNewOsTimeZone();
    // The installable's profile list replaces the set outright. Modules outside it are dropped
    // from installs or uninstalled, and related-module dependencies of the rest are collected.
    if((flags & 0x400000L) > 0) 
    {
      // any existing module not in the new enabled profile set is removed
      newEnabledRuntimeProfiles = new HashSet<>();
      for(String profileName : installable.getEnabledRuntimeProfileNames().split(","))
        if(!profileName.equals("")) // just in case
          newEnabledRuntimeProfiles.add(RuntimeProfile.valueOf(profileName));
      
      Set<BModulePart> removeFromESM = new HashSet<>();
      for(BModulePart module : endStateMutable.getModules())
      {
        if(!newEnabledRuntimeProfiles.contains(module.getRuntimeProfile()))
        {
          boolean removed = false;
          for(BInstallable inst : toInstall)
          {
            if(inst instanceof BModuleInstallable && inst.getPart().getName().equals(module.getPartName()))
            {
              toInstall.remove(inst);
              removed = true;
              break;
            }
          }
          if(!removed)
            modulesToUninstall.add(module.getPartName());
          removeFromESM.add(module);
        }
        else
        {
          // we may have new dependencies to consider based on the already installed modules in the platform
          SlotCursor<Property> c = module.getRelatedModulePartNames().getProperties();
          while(c.next())
          {
            if(newEnabledRuntimeProfiles.contains(RuntimeProfile.valueOf(c.property().getName())))
            {
              BDependency modulePartDep = BDependency.forModule(c.get().toString());
              if(!endStateMutable.meets(modulePartDep))
                newDeps.add(modulePartDep);
            }
          }
        }
      }
      removeFromESM.forEach(endStateMutable::remove);
    }
    // Same content rule as in the constructor: modules archived below the new content ordinal are
    // removed and must be found again.
    if((flags & 0x100000L) > 0)
    {
      newModuleContent = installable.getNewModuleContent();
      for(BModulePart module : endStateMutable.getModules())
      {
        // add a dependency on any site modules that are older than the newModuleContent version
        // to get them updated
        if(newModuleContent.getOrdinal() > module.getArchiveContent().getOrdinal())
        {
          newDeps.add(BDependency.forPart(module));
          endStateMutable.remove(module);
        }
      }
    }

    // on targets older than baja 3.5, flag 0x4 also requires the uninstall flag
    if((flags & 4L) > 0 &&
        (flags & 2L) == 0 &&
        (processingFlags & 2L) == 0 &&
        targetPlatform != null && !targetPlatform.meets(BAJA_3_5))
      flags |= 2L;

    processingFlags |= flags;
    
    if(installable instanceof BModuleInstallable)
    {
      BModulePart modulePart = ((BModuleInstallable)installable).getModulePart();
      // Installing a module cancels a pending uninstall of the same name.
      modulesToUninstall.remove(modulePart.getPartName());
      
      // always get related module deps since they could change with a new module
      Set<RuntimeProfile> checkProfiles = newEnabledRuntimeProfiles;
      if(checkProfiles == null)
        checkProfiles = getTargetPlatform().getEnabledRuntimeProfiles(); // assume no change 
      newDeps.addAll(modulePart.dependenciesForRelatedParts(checkProfiles).
        stream().filter(relatedDep -> !endStateMutable.meets(relatedDep)).
        collect(Collectors.toList())); // only keep related deps that are new
    }
    
    // always merge deps
    Collections.addAll(newDeps, installable.getAllDependencies());

    // Related-part and declared dependencies are merged together after the state changes, so only
    // dependencies still unmet gain candidates.
    mergeDeps(newDeps);

    if(LOGGER.isLoggable(Level.FINE))
      LOGGER.fine("install exits " + (Clock.ticks()-t0) + "ms");
  }

  /**
   * merge new dependencies against the current unmet dependencies
   */
  private void mergeDeps(List<BDependency> newDeps)
    throws Exception
  {
    Set<BDependency> toRemove = new HashSet<>();
    InstallableCandidates toAdd = new InstallableCandidates();
    for(BDependency newDep : newDeps)
    {
      // Dependencies already met by either end state are dropped before any merge.
      if(endStateFixed.meets(newDep) || endStateMutable.meets(newDep))
        continue;
      boolean add = true;
      for(Object oldKey : candidates.getKeys())
      {
        if(!(oldKey instanceof BDependency))
          continue;

        BDependency oldDep = (BDependency)oldKey;
        // Sync outcomes: KEEP_SECOND replaces the old dependency, KEEP_FIRST drops the new one,
        // NO_CHANGE and CONFLICT move on to the next old key, and any other result is merged into
        // the old one and replaces it.
        BDependency.DependencySync s = BDependency.sync(oldDep, newDep);
        if(s == BDependency.DEP_SYNC_KEEP_SECOND)
        {
          toRemove.add(oldDep);
          break;
        }
        else if(s == BDependency.DEP_SYNC_KEEP_FIRST)
        {
          add = false;
          break;
        }
        else if(s == BDependency.DEP_SYNC_NO_CHANGE || s == BDependency.DEP_SYNC_CONFLICT)
        {
          continue;
        }
        else // replace the old dependency with the merged result
        {
          toRemove.add(oldDep);
          newDep = s.mergedResult;
          break;
        }
      }
      if(add)
      {
        // New candidates go into a separate set and are added after all old keys are removed, so
        // the candidates map is not changed during iteration.
        addCandidates(newDep, toAdd);
      }
    }
    toRemove.forEach(candidates::removeKey);
    candidates.addAll(toAdd);
  }
  
  /** Does this install scenario exclude this installable? */
  public boolean shouldExclude(BInstallable inst) { return getFailedExclusion(inst) != null; }
  
  /** Does this install scenario fail on this installable? Returns the offensive exclusion. */
  @SuppressWarnings("RedundantIfStatement")
  public BDependency getFailedExclusion(BInstallable inst)
  {
    // An installable is excluded if any of its exclusions is met by the end state, or if its part
    // meets an exclusion of something already planned.
    for(BDependency excl : inst.getAllExclusions())
      if(endStateFixed.meets(excl) || endStateMutable.meets(excl))
        return excl;                     
    BPart p = inst.getPart();
    if(p != null)
    {
      for(BInstallable installable : toInstall)
      {
        for(BDependency excl : installable.getAllExclusions())
          if(p.meets(excl))
            return excl;
      }
    }
    return null;
  } 
 
  /** Trace current scenario state */
  protected void traceState(String message)
  {
    LOGGER.fine(message);   
    
    // parts
    BPart[] parts = getParts();
    if(parts.length == 0)
      LOGGER.fine("  no parts");
    else
    {
      if(LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.fine("  parts:");
        for(BPart part : parts)
          LOGGER.fine("    " + part);
      }
    }    
    
    // install actions
    if(toInstall.size() == 0 && modulesToUninstall.size() == 0)
      LOGGER.fine("  no actions");
    else
    {
      if(LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.fine("  actions:");
        for(BInstallable installable : toInstall)
          LOGGER.fine("   install " + installable.getInstallableFileName());
        for(String toUninstall : modulesToUninstall)
          LOGGER.fine("   uninstall module " + toUninstall);
      }
    }
    
    // deps
    if(candidates.size() == 0)
      LOGGER.fine("  no unresolved dependencies");
    else
    {
      if(LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.fine("  unresolved dependencies:");
        for(BDependency dep : candidates.getDependencies())
          LOGGER.fine("    " + dep);
      }
    }    
    
    // exclusions
    if(excludedInstallables.size() == 0)
      LOGGER.fine("  no excluded installables");
    else
    {
      if(LOGGER.isLoggable(Level.FINE))
      {
        LOGGER.fine("  excluded installables:");
        for(BInstallable excluded : excludedInstallables)
          LOGGER.fine("   " + excluded.getInstallableFileName());
      }
    }    
  }
  
  /** Attempt to solution through checking one module for upgrades */
  private static InstallScenario checkModuleForUpgrades(InstallScenario scenario,
                                                        BModulePart part,
                                                        Map<String, BModulePart> checkedModules,
                                                        InstallableRegistry registry)
    throws Exception
  {
    if(checkedModules.containsKey(part.getPartName())) return scenario;
    
    // don't check upgrades for standalone
    if(scenario.nStandalone > 0) 
      return scenario;

    BDependency dep = BDependency.forPart(part, BVersionRelation.minimum);
    IterableCursor<BInstallable> instCursor = registry.getInstallables(dep, scenario.getSolutionParameters().listener);
    try
    {
    while(instCursor.next())
    {
      BModuleInstallable upgrade = (BModuleInstallable)instCursor.get();
      if((scenario.getTargetPlatform().getIsNiagara4() || upgrade.getModulePart().getManifest().isNiagaraAXModule())
          && ((BModulePart)upgrade.getPart()).isUpgradeFor(part))
      {
        boolean addUpgrade = true;
        for(BDependency upgradeDep : upgrade.getAllDependencies())
        {
          if(checkedModules.containsKey(upgradeDep.getPartName()))
          {
            BModulePart checkedPart = checkedModules.get(upgradeDep.getPartName());
            if(checkedPart == null || !checkedPart.meets(upgradeDep))
              addUpgrade = false;
          }
          else if(!upgradeDep.canSolveWith(scenario.getSolutionParameters().solvers) && 
              !scenario.endStateMutable.meets(upgradeDep) && 
              !scenario.endStateFixed.meets(upgradeDep))
            addUpgrade = false;
        }
        if(addUpgrade)
        {
          BInstallable[] oldInstall = scenario.getToInstall();
          BInstallable[] newInstall = new BInstallable[oldInstall.length + 1];
          newInstall[0] = upgrade;
          System.arraycopy(oldInstall, 0, newInstall, 1, oldInstall.length);
          InstallScenario solution = new InstallScenario(scenario.getTargetPlatform(),
                                                         scenario.getModulesToUninstall(),
                                                         scenario.getUnmetDependencies(),
                                                         newInstall,
                                                         scenario.getNewOsTimeZone(),
                                                         scenario.getTcpIpChanges(),
                                                         scenario.getNewModuleContent(),
                                                         scenario.getNewEnabledRuntimeProfiles(),
                                                         scenario.getSolutionParameters(),
                                                         registry,
                                                         scenario.getCertValidator()).solve();
          if(solution.canCommit())
          {
            checkedModules.put(part.getPartName(), upgrade.getModulePart());
            return solution;
          }
        }
        if(scenario.getSolutionParameters().latestOnly)
          break;
      }
    }
    }
    finally
    {
      instCursor.close();
    }
    checkedModules.put(part.getPartName(), part);
    return scenario;
  }
  
  /** Get the solution parameters used to bind and solve the install scenario */
  public SolutionParameters getSolutionParameters() { return solutionParams; }

  /** If true, quietly ignore but do not transfer the dhcpd configurations, when commit is done */
  public boolean getIgnoreDhcpdTransfer() { return ignoreDhcpdTransfer; }

  /** If true, quietly ignore but do not transfer the dhcpd configurations, when commit is done */
  public void setIgnoreDhcpdTransfer(boolean val) { ignoreDhcpdTransfer = val; }
  
  /** If true, quietly ignore but do not transfer the link file, when commit is done */
  public boolean getIgnoreLinkTransfer() { return ignoreLinkTransfer; }
  
  /** If true, quietly ignore but do not transfer the link file, when commit is done */
  public void setIgnoreLinkTransfer(boolean val) { ignoreLinkTransfer = val; }

  private boolean ignoreDhcpdTransfer = false;
  private boolean ignoreLinkTransfer = false;

  ////////////////////////////////////////////////
  // HostState
  ////////////////////////////////////////////////  

  /** 
   * The set of parts present or to be present on the host, kept by part type.
   */
  public static class HostState
  {
    /** Copy this HostState to a new instance */
    public HostState copy()
    {
      HostState result = new HostState();
      // The inner maps are rebuilt by add(), so the copy shares parts but not maps.
      partsByType.values().forEach((Map<String, BPart> map) ->
      {
        map.values().forEach(result::add);
      });
      return result;
    }
    
    /** Add an installable to the HostState */
    public void add(BInstallable inst)
    {
      BPart part = inst.getPart();
      if(part != null)
        add(part);
    }     
    
    /** Add a part to the HostState */
    public void add(BPart part)
    {
      if(part == null) return;

      // Unique types keep one part, keyed by name. Adding a second part of the same type replaces
      // the first.
      if(isUniquePartType(part.getType().getTypeSpec()))
      {        
        Map<String, BPart> value = new HashMap<>();
        value.put(part.getName(), part);
        partsByType.put(part.getType().getTypeSpec(), value);
      }
      else
      {
        Map<String, BPart> parts = partsByType.get(part.getType().getTypeSpec());
        if(parts == null)
          partsByType.put(part.getType().getTypeSpec(), parts = new HashMap<>());
        parts.put(part.getPartName(), part);
      }
    }
    
    /** Remove an installable from the HostState */
    public void remove(BInstallable inst)
    {
      if(inst != null)
        remove(inst.getPart());
    }     
    
    /** Remove a part from the HostState */
    public void remove(BPart part)
    {
      if(part == null) return;

      if(isUniquePartType(part.getType().getTypeSpec()))
      {        
        if(partsByType.containsKey(part.getType().getTypeSpec()))
        {
          BPart existingPart = partsByType.get(part.getType().getTypeSpec()).values().stream().findAny().get();
          // only remove the part if it is equivalent to the present one
          if(existingPart.equivalent(part))
            partsByType.remove(part.getType().getTypeSpec());
        }
      }
      else
      {
        Map<String, BPart> partMap = partsByType.get(part.getType().getTypeSpec());
        if(partMap != null) partMap.remove(part.getPartName());
      }
    }

    /** Remove the first part found with the given name */
    public void remove(String partName)
    {
      // Removal by name stops at the first match, so one call removes at most one part.
      for(BTypeSpec type : partsByType.keySet())
      {
        if(isUniquePartType(type))
        {
          if(partsByType.containsKey(type))
          {
            BPart part = partsByType.get(type).values().stream().findAny().get();
            if(part.getPartName().equals(partName))
            {
              partsByType.remove(type);
              break;
            }
          }
        }
        else
        {
          Map<String, BPart> parts = partsByType.get(type);
          if(parts.remove(partName) != null)
            break;
        }
      }
    }
    
    /** Does the end state meet a dependency? */
    public boolean meets(BDependency dep)
    {
      // For unique types the single stored part decides. For other types, a wildcard name matches
      // any part of the type; otherwise only the part with that exact name is checked.
      if(isUniquePartType(dep.getPartTypeSpec()))
      {
        if(partsByType.containsKey(dep.getPartTypeSpec()))
          return partsByType.get(dep.getPartTypeSpec()).values().stream().
              findAny().get().meets(dep);
        else
          return false;
      }
      else
      {
        Map<String, BPart> parts = partsByType.get(dep.getPartTypeSpec());
        if(parts != null)
        {
          if(BPart.isWildcardName(dep.getPartName()))
          {
            for(BPart part : parts.values())
              if(part.meets(dep))
                return true;
          }
          else
          {
            BPart part = parts.get(dep.getPartName());
            if(part != null && part.meets(dep))
              return true;
          }
        }
        return false;
      }
    }
    
    /** Get modules present or to be present on the host */
    public BModulePart[] getModules()
    {
      Map<String, BPart> partMap = partsByType.get(BModulePart.TYPE.getTypeSpec());
      if(partMap == null)
        return new BModulePart[0];
      
      return partMap.values().stream().map(part -> (BModulePart)part).toArray(BModulePart[]::new);
    }
    
    /** Is this part type a "singleton" and is modeled by only one part of that type (NRE, OS, arch) */
    private boolean isUniquePartType(BTypeSpec type)
    {
      // Modules are never unique. Generic parts are not unique either and are keyed by part name.
      return !type.equals(BModulePart.TYPE.getTypeSpec()) &&
             (type.equals(BArchPart.TYPE.getTypeSpec()) ||
              type.equals(BOsPart.TYPE.getTypeSpec()) || 
              type.equals(BNrePart.TYPE.getTypeSpec()) ||
              type.equals(BBrandPart.TYPE.getTypeSpec()) ||
              type.equals(BVmPart.TYPE.getTypeSpec()) ||
              type.equals(BModelPart.TYPE.getTypeSpec()));
    }
    
    /** Get all parts in the scenario */
    public BPart[] getParts()
    {
      List<BPart> accum = new ArrayList<>();
      partsByType.values().forEach(map -> map.values().forEach(accum::add));
      return accum.toArray(new BPart[accum.size()]);
    }

    /** Map of part type spec to map of parts of that type  */
    private final Map<BTypeSpec, Map<String, BPart>> partsByType = new HashMap<>();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////  

  private final List<BInstallable> toInstall; // list of installables
  private final Set<String> modulesToUninstall;
  private final BDaemonPlatform targetPlatform;
  private final HostState endStateFixed;
  private final HostState endStateMutable;
  private final InstallableCandidates candidates;
  private final SolutionParameters solutionParams;
  private final List<BInstallable> excludedInstallables;
  private final Map<BModuleInstallable, List<ModuleSignatureStatusEnum>> signatureFailures;
  private CertificateChainValidator certValidator;
  private final JarSignatureRegistry signatureRegistry;
  private final ModuleVerificationMode verificationMode;

  // set of changes made to the host after commit completes, if other than null (null implies no changes
  // to existing state)
  private BModuleContent      newModuleContent        = null;       // the attributes
  private Set<RuntimeProfile> newEnabledRuntimeProfiles = null;
  private BTcpIpHostSettings  tcpIpChanges            = null;
  private BTimeZone           newOsTimeZone           = BTimeZone.NULL;

  /**
   * Bit 0x2 marks uninstalls, 0x80000 TCP/IP, 0x100000 module content, 0x200000 time zone and
   * 0x400000 runtime profiles. The 0x4 bit forces 0x2 on hosts below baja 3.5.
   */
  private long processingFlags = 0;                                                        // description of ESM post processing
  private boolean isSolved = false;

  // count of standalone installables in toInstall
  private int nStandalone = 0;
  
  private final InstallableRegistry registry;

  static public BDependency BAJA_3_5 = new BDependency("baja", new BVersion("3.5"), BModulePart.TYPE.getTypeSpec());
  static public BDependency NRE_3_7 = new BDependency("*", new BVersion("3.7"), BNrePart.TYPE.getTypeSpec());
  static public BDependency PLATDIALUP_3_7 = new BDependency("platDialup", new BVersion("3.7"), BModulePart.TYPE.getTypeSpec());

  private static Logger LOGGER = Logger.getLogger("platform.install");
  public static final Version VERSION_4 = new Version("4.0");
}
