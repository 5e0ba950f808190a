/*
 * Adapts the template bulk-deploy logic to provisioning jobs that reach each station through an
 * engaged Fox session. It reads the Excel workbook, then deploys application templates, plain
 * templates or upgrades into remote stations, reporting every step through the BDeviceStepDetails
 * it receives. Each deploy path first resolves a target component, then looks up the ntpl file
 * through a new ProvisionTemplateManager. installMissingDependencies then installs any missing
 * modules and waits for the remote TemplateService to come back. Only then is the file copied and
 * installed. After a successful module install, the target component is resolved again before it
 * is used.
 */
package com.tridium.provisioningNiagara.template;

import com.tridium.crypto.core.cert.CertificateChainValidator;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.install.BDependency;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.install.BVersion;
import com.tridium.install.InstallScenario;
import com.tridium.install.installable.BInstallable;
import com.tridium.install.installable.BInstallableSpec;
import com.tridium.install.installable.BModuleInstallable;
import com.tridium.install.installable.LocalInstallableRegistry;
import com.tridium.install.part.BModulePart;
import com.tridium.nd.BNiagaraStation;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.provisioningNiagara.BPlatformConnection;
import com.tridium.provisioningNiagara.NiagaraNetworkJobOp;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.provisioningNiagara.software.BAbstractSoftwareStep;
import com.tridium.provisioningNiagara.software.BInstallCombinedBySpecStep;
import com.tridium.provisioningNiagara.software.BSoftwareStationExt;
import com.tridium.template.BTemplateChannel;
import com.tridium.template.BTemplateConfig;
import com.tridium.template.BTemplateService;
import com.tridium.template.application.ApplicationTemplateUtil;
import com.tridium.template.application.BApplicationInstallSpecs;
import com.tridium.template.file.BNtplFile;
import com.tridium.template.file.TemplateManager;
import com.tridium.template.job.BInstallApplicationTemplateJob;
import com.tridium.template.ui.BulkDeployUtil;
import com.tridium.template.ui.BulkDeployWorkbook;
import com.tridium.template.ui.file.BWbDeployableNtplFile;
import com.tridium.util.JobProgressMonitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Level;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.BForEachDeviceStage;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.file.BFileSystem;
import javax.baja.file.BIFile;
import javax.baja.fox.BFoxProxySession;
import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.nre.platform.RuntimeProfile;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.IterableCursor;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Subscriber;
import javax.baja.util.BFormat;
import javax.baja.util.Version;

/**
 * Specialisation of BulkDeployUtil whose deploy methods take a ProvisioningConnectionUtil for the
 * station session and a DeviceNetworkJobOp that must be a NiagaraNetworkJobOp when modules have to
 * be installed.
 */
public class ProvisioningBulkDeployUtil extends BulkDeployUtil
{
    /**
     * Opens the workbook with the given password and returns its worksheets, or null after a
     * warning message when the password and the file's encryption disagree. Private data in an
     * old-format or unencrypted file only adds a warning and the load continues.
     */
    @Override
    protected List<DeployedWorksheet> loadExcelFileWorksheets(BIFile excelFile, String excelPassword,
      BDeviceStepDetails details)
      throws IOException
    {
      // try-with-resources closes the workbook on every return path, including the early null
      // returns.
      try (BulkDeployWorkbook wb = BulkDeployWorkbook.load(
        BFileSystem.INSTANCE.pathToLocalFile(excelFile.getFilePath()),
        excelPassword))
      {
        // Encrypted file plus wrong password: nothing can be read, so the load stops with null.
        if (wb.isEncrypted() && wb.wrongPassword())
        {
          details.message("template", "bulkDeploy.excelImport.invalidPassword.warning", excelFile.getFileName());
          return null;
        }
        else if (!wb.isEncrypted() && excelPassword != null && !excelPassword.isEmpty())
        {
          // A non-empty password was supplied for an unencrypted file; this is treated as a
          // mismatch and also returns null. A null or empty password is accepted here.
          details.message("template", "bulkDeploy.excelImport.expectedEncryption.warning", excelFile.getFileName());
          return null;
        }
        else if (wb.hasPrivateData() && (wb.usesOldExcelFormat() || !wb.isEncrypted()))
        {
          // Warning only; unlike the two branches above, execution falls through to the load
          // below.
          details.message("template", "bulkDeploy.excelImport.insecureFormat.warning", excelFile.getFileName());
        }

        // Reached for both the normal case and the insecure-format warning case.
        return loadDeployedWorksheets(wb);
      }
    }

   /**
    * <p>
    * Differences from super class:
    * Calls our ProvisionTemplateManager to get ntpl  files
    * </p>
    */
  protected BStation installApplicationToStation(DeployedWorksheet deployedWorksheet, DeployedRoot deployedRoot,
      BDeviceStepDetails details, ProvisioningConnectionUtil util, DeviceNetworkJobOp opIn)
  {
    // Stays null until the station root is resolved, so the catch block reports an empty station
    // name for failures before that point.
    BStation station = null;

    // Its unsubscribeAll runs in the finally block whichever way the method leaves.
    Subscriber subscriber = Subscriber.make(e -> { });
    try
    {
      BFoxSession session = util.getEngagedFoxSession();
      // The ord always points at the station root ("station:|slot:/"); the parent slot path only
      // serves as the name shown in failure messages.
      BComponent stationRoot = resolveRemoteDeployComponent(
        deployedRoot.getParentComponentSlotPath(),
        BOrd.make(session.getAbsoluteOrd(), "station:|slot:/"), details);
      // The resolved root is assumed to be the BStation itself; a null result makes the
      // getStationDisplayName call below throw, which lands in the catch block.
      station = (BStation) stationRoot;
      String stationName = station.getStationDisplayName(null);
      String fileName = deployedWorksheet.templateFile;

      details.message("template", "installApplication.copyingFile", fileName, stationName);

      // Both lookups search by the worksheet's uid and vendor; the first yields the file to copy,
      // the second the template info used for dependency checks. Each reports its own failure
      // before null is returned.
      BWbDeployableNtplFile sourceTemplateFile = resolveDeployableNtplFile(deployedWorksheet, details);
      if (sourceTemplateFile == null) return null;
      TemplateManager.TemplateInfo templateInfo = getTemplateFile(deployedWorksheet, details);
      if (templateInfo == null) return null;

      // MISSING_DEPENDENCIES_NONE matches neither case, so the existing station reference is kept.
      int dependencyResult = installMissingDependencies(sourceTemplateFile, templateInfo, stationRoot, details, util, opIn);
      switch (dependencyResult)
      {
        case MISSING_DEPENDENCIES_SUCCESS:
          // After modules were installed the station is resolved again so later calls work on a
          // fresh component rather than the one obtained before the install.
          stationRoot = resolveRemoteDeployComponent(
             deployedRoot.getParentComponentSlotPath(),
             BOrd.make(session.getAbsoluteOrd(), "station:|slot:/"), details);
          if (stationRoot == null) return null;
          station = (BStation) stationRoot;
          break;
        case MISSING_DEPENDENCIES_FAILURE:
          return null;
      }

      // The copied file is what the remote TemplateService installs; the source file stays local.
      BIFile applicationTemplateFile = ApplicationTemplateUtil.copyApplicationTemplateToStation(sourceTemplateFile, station);

      details.message("template", "installApplication.finishedCopyingFile", applicationTemplateFile.getFileName());
      details.message("template", "installApplication.startingApplicationTemplateInstallationJob");

      // Resolved again through the current engaged session, after any dependency install and
      // restart wait.
      BTemplateService templateService = resolveTemplateService(util.getEngagedFoxSession());

      // query the remote template module version
      Version remoteVersion = (Version) templateService.fw(404, "template", null, null, null);
      // Stations at version 4.9 or later take install specs carrying optional selections; for
      // example a remote version of 4.8 falls back to checkAndInstallApplicationTemplate.
      boolean stationSupportsOptionals = remoteVersion.compareTo(new Version("4.9")) >= 0;

      BOrd installApplicationTemplateJobOrd = null;

      BOrd applicationTemplateFileOrd = applicationTemplateFile.getOrdInSession();
      if (stationSupportsOptionals)
      {
        // The optional components chosen in the workbook for this worksheet and root are passed
        // along with the copied file's ord.
        final BApplicationInstallSpecs installSpecs = BApplicationInstallSpecs.make(
          false,
          true,
          applicationTemplateFileOrd,
          getSelectedOptionalsFromWorkbook(sourceTemplateFile, deployedWorksheet, deployedRoot));
        installApplicationTemplateJobOrd = templateService.installApplication(installSpecs);
      }
      else
      {
        // Older stations get only the file ord, so workbook optionals are not applied.
        installApplicationTemplateJobOrd = templateService.checkAndInstallApplicationTemplate(applicationTemplateFileOrd);
      }

      // Job log lines are routed through this wrapper so their percent signs are escaped before
      // reaching details.
      DetailsMessage detailsMessage = new DetailsMessage(details);

      // The monitor follows the remote job ord on this station and forwards each job log item to
      // the step details.
      JobProgressMonitor jobMonitor = new JobProgressMonitor(
        installApplicationTemplateJobOrd, station, JobProgressMonitor.makeJobLogItemMessageConsumer(detailsMessage::message, session.getSessionContext()));
      // Blocks until the remote job ends; its final state decides success or failure below.
      BInstallApplicationTemplateJob job = (BInstallApplicationTemplateJob)jobMonitor.waitAndReadLog();
      if (BJobState.success.equals(job.getJobState()))
      {
        details.message("template", "installApplication.applicationTemplateInstalled");
      }
      else
      {
        // The step is failed and completed, but the method still returns the station.
        details.failed("template", "installApplication.applicationTemplateFailedToInstall");
        details.complete(BJobState.failed);
      }
    }
    catch (Exception e)
    {
      // Any exception, including a failed cast or an unresolved ord, fails the whole step with the
      // template file name and whatever station name is known.
      String failedStationName = station != null ? station.getStationName() : "";
      details.failed("template", "bulkDeploy.excelImport.bulkDeployError",
        new String[]{deployedWorksheet.templateFile, failedStationName}, e);
      details.complete(BJobState.failed);
    }
    finally
    {
      subscriber.unsubscribeAll();
    }

    // The station is returned after a job failure or a caught exception as well, once it was
    // resolved; callers must consult details for the outcome.
    return station;
  }

  /**
   * <p>
   * Differences from super class:
   * Calls our ProvisionTemplateManager to get ntpl  files
   * </p>
   */
  void upgradeApplicationInStation(BNtplFile sourceTemplateFile, BDeviceStepDetails details, ProvisioningConnectionUtil util, DeviceNetworkJobOp opIn)
  {
    // Used only to name the station in the failure message.
    BStation station = null;

    Subscriber subscriber = Subscriber.make(e -> { });
    try
    {
      BFoxSession session = util.getEngagedFoxSession();
      // As in installApplicationToStation, the ord targets the station root and "station" is only
      // the name used in messages.
      BComponent stationRoot = resolveRemoteDeployComponent("station",
        BOrd.make(session.getAbsoluteOrd(), "station:|slot:/"), details);
      station = (BStation) stationRoot;
      // Lease depth 2 loads the root and two levels of children over the session before they are
      // read.
      station.lease(2);
      String stationName = station.getStationDisplayName(null);

      // A null result has already failed the step; match then stays false and the no-match message
      // is added as well.
      TemplateManager.TemplateInfo templateInfo = getTemplateInfo(sourceTemplateFile, details);

      boolean match = false;
      // The upgrade only proceeds when the station's application template config has the same UID
      // as the template file.
      BTemplateConfig targetConfig = BTemplateConfig.getConfigForApplication(station);
      if (targetConfig != null && templateInfo != null)
      {
        targetConfig.lease();
        match = Objects.equals(targetConfig.getUID(), templateInfo.getUid());
      }
      // A mismatch is reported as a plain message and the step is not marked failed.
      if (!match)
      {
        details.message("template", "upgradeApplication.noMatch");
        return;
      }
      details.message("template", "installApplication.copyingFile", sourceTemplateFile.getFileName(), stationName);

      // Same three-way outcome handling as in installApplicationToStation.
      int dependencyResult = installMissingDependencies(sourceTemplateFile, templateInfo, stationRoot, details, util, opIn);
      switch (dependencyResult)
      {
        case MISSING_DEPENDENCIES_SUCCESS:
          stationRoot = resolveRemoteDeployComponent(
             "station",
             BOrd.make(session.getAbsoluteOrd(), "station:|slot:/"), details);
          if (stationRoot == null) return;
          station = (BStation) stationRoot;
          break;
        case MISSING_DEPENDENCIES_FAILURE:
          return;
      }

      BIFile applicationTemplateFile = ApplicationTemplateUtil.copyApplicationTemplateToStation(sourceTemplateFile, station);
      details.message("template", "installApplication.finishedCopyingFile", applicationTemplateFile.getFileName());

      details.message("template", "installApplication.startingApplicationTemplateInstallationJob");
      BTemplateService templateService = resolveTemplateService(util.getEngagedFoxSession());
      // Upgrade specs use the opposite pair of flags to the install path and an empty ord list, so
      // no optional selections are sent.
      final BApplicationInstallSpecs installSpecs = BApplicationInstallSpecs.make(
        true,
        false,
        applicationTemplateFile.getOrdInSession(),
        BOrdList.DEFAULT);
      BOrd upgradeApplicationTemplateJobOrd = templateService.installApplication(installSpecs);

      DetailsMessage detailsMessage = new DetailsMessage(details);
      JobProgressMonitor jobMonitor = new JobProgressMonitor(
        upgradeApplicationTemplateJobOrd, station, JobProgressMonitor.makeJobLogItemMessageConsumer(detailsMessage::message, session.getSessionContext()));
      // Waits for the remote upgrade job and reads its log, as in the install path.
      BInstallApplicationTemplateJob job = (BInstallApplicationTemplateJob)jobMonitor.waitAndReadLog();
      if (BJobState.success.equals(job.getJobState()))
      {
        details.message("template", "upgradeApplication.applicationTemplateUpgraded");
      }
      else
      {
        details.failed("template", "upgradeApplication.applicationTemplateFailedToUpgrade");
        details.complete(BJobState.failed);
      }
    }
    catch (Exception e)
    {
      // sourceTemplateFile is a parameter, so its name is always available for the message.
      String failedStationName = station != null ? station.getStationName() : "";
      details.failed("template", "bulkDeploy.upgradeApplication.bulkDeployError",
        new String[]{sourceTemplateFile.getFileName(), failedStationName}, e);
      details.complete(BJobState.failed);
    }
    finally
    {
      subscriber.unsubscribeAll();
    }
  }

  /**
   * Resolves the TemplateService by service ord through the given session. Resolution failures and
   * a non-BTemplateService target propagate as exceptions to the caller.
   */
  private BTemplateService resolveTemplateService(BFoxSession session)
  {
    BOrd templateServiceOrd = BOrd.make(session.getAbsoluteOrd(), "service:template:TemplateService");
    OrdTarget templateTarget = templateServiceOrd.resolve();
    return (BTemplateService) templateTarget.get();
  }

  /**
   * <p>
   * Differences from super class:
   * Calls our ProvisionTemplateManager to get ntpl  files
   * </p>
   */
  public BComponent installTemplateToStation(DeployedWorksheet deployedWorksheet, DeployedRoot deployedRoot,
                                             BDeviceStepDetails details, ProvisioningConnectionUtil util, DeviceNetworkJobOp opIn,
                                             Map<String, BFormat> componentDisplayNames)
  {
    // A failure to get the session is already reported by getEngagedSession, so this only has to
    // stop.
    BFoxSession session = getEngagedSession(util, details, deployedWorksheet.templateFile);
    if (session == null) return null;

     // component that we deploy into, copy the ntpl  to station and then deploy template
    BComponent rootComponent = resolveRemoteDeployComponent(deployedRoot, session, details);
    if (rootComponent == null) return null;
    // Leasing to depth 2 makes the children visible so the existing-child check below can see
    // them.
    rootComponent.lease(2);
    // An existing child with the deploy name means the template was already deployed here; it is
    // skipped with a message and null, without failing the step.
    BINavNode templateObject = rootComponent.getNavChild(deployedRoot.getDeployName());
    if (templateObject != null)
    {
      details.message("provisioningNiagara", "DeployTemplateStep.skipTemplateComponentDetails", deployedRoot.getParentComponentSlotPath(),
                       deployedRoot.getDeployName(), deployedWorksheet.title);
      return null;
    }
    // Logged at PROVISION_LOG_LEVEL, which is FINE unless reassigned.
    log.log(PROVISION_LOG_LEVEL, "Root component ord: " + rootComponent.getAbsoluteOrd());

    // find the ntpl  file
    TemplateManager.TemplateInfo templateInfo = getTemplateFile(deployedWorksheet, details);
    if (templateInfo == null) return null;
    BNtplFile ntplFile = templateInfo.getNtplFile();
    if (ntplFile == null)
    {
      details.failed("template", "bulkDeploy.excelImport.templateFileCopyError", deployedWorksheet.title);
      details.complete(BJobState.failed);
      return null;
    }
    // The cast assumes the template manager returns a deployable ntpl file here.
    BWbDeployableNtplFile deployableNtplFile = (BWbDeployableNtplFile) ntplFile;

    // install any missing dependencies, use function result to determine if station root component needs to be re-resolved
    int dependencyResult = installMissingDependencies(deployableNtplFile, templateInfo, rootComponent, details, util, opIn);
    switch (dependencyResult)
    {
      case MISSING_DEPENDENCIES_SUCCESS:
        // Re-resolved and leased again because modules were installed; a resolution failure has
        // already been reported.
        rootComponent = resolveRemoteDeployComponent(deployedRoot, session, details);
        if (rootComponent == null) return null;
        rootComponent.lease(2);
        break;
      case MISSING_DEPENDENCIES_FAILURE:
        return null;
    }

    // Copies the ntpl file into the station through updateNtplFile; false means the copy did not
    // take place.
    boolean templateCopied = copyTemplateToNetworkStation(templateInfo, rootComponent, details);
    if (!templateCopied)
    {
      details.failed("provisioningNiagara", "DeployTemplateStep.copyTemplateFileError", templateInfo.getNtplFile().getFileName());
      // This path cancels the step instead of completing it as failed.
      details.cancel();
      return null;
    }
    details.message("provisioningNiagara", "DeployTemplateStep.installTemplateComponentDetails", deployedWorksheet.title);

    // Delegates to the five-argument overload that performs the deploy under rootComponent using
    // the workbook's display names.
    BComponent deployedTemplateComponent = installTemplateToStation(deployedWorksheet, deployedRoot, rootComponent, ntplFile, componentDisplayNames);
    if (deployedTemplateComponent == null)
    {
      details.failed("template", "bulkDeploy.excelImport.templateNotResolvedError",
        deployedRoot.getParentComponentSlotPath(), deployedWorksheet.title);
      details.complete(BJobState.failed);
      return null;
    }

    //if there was a displayname on deployed root set it on the deployed slot
    if(deployedRoot.getDisplayName()!=null && !deployedRoot.getDisplayName().isEmpty()) {
      // The display name is set on the slot named by the deploy name in the parent component, not
      // on the deployed component itself.
      rootComponent.setDisplayName(
          rootComponent.getProperty(deployedRoot.getDeployName()),
          BFormat.make(deployedRoot.getDisplayName()),
          Context.NULL);
    }

    // Applies the position recorded for this root in the workbook.
    setComponentPosition(deployedTemplateComponent, deployedRoot.getPosition());

    return deployedTemplateComponent;
  }

  /**
   * Converts any exception from getting the engaged session into a failed step message and null.
   * The step is not completed here; callers just return.
   */
  private BFoxSession getEngagedSession(ProvisioningConnectionUtil util, BDeviceStepDetails details, String templateFileName)
  {
    try
    {
      return util.getEngagedFoxSession();
    }
    catch (Exception e)
    {
      details.failed("provisioningNiagara", "DeployTemplateStep.sessionFailed", new String[] {templateFileName}, e);
      return null;
    }
  }


  /**
   * Outcomes of installMissingDependencies: NONE keeps the current component, SUCCESS means it
   * must be re-resolved, FAILURE means the step has already been failed or cancelled.
   */
  private static final int MISSING_DEPENDENCIES_NONE = 0;
  private static final int MISSING_DEPENDENCIES_SUCCESS = 1;
  private static final int MISSING_DEPENDENCIES_FAILURE = 2;

  /**
   * Install any dependencies required by template before copying ntpl
   *
   * @param templateFile ntpl  file to check for missing module dependencies
   * @param templateInfo Template info
   * @param rootComponent station to install modules into
   * @param details the step details
   * @param util connection util
   * @param opIn the module op
   * @return MISSING_DEPENDENCIES_NONE if nothing was missing, MISSING_DEPENDENCIES_SUCCESS if modules were
   *         installed, MISSING_DEPENDENCIES_FAILURE otherwise
   */
  private int installMissingDependencies(BNtplFile templateFile, TemplateManager.TemplateInfo templateInfo, BComponent rootComponent,
                                         BDeviceStepDetails details, ProvisioningConnectionUtil util, DeviceNetworkJobOp opIn)
  {
    // check missing dependencies, return MISSING_DEPENDENCIES_NONE if no missing dependencies
    List<Map<String, BVersion>> missingDependencies = templateFile.checkRemoteModuleDependencies(rootComponent);
    // Only the first map of the dependency check is used; a null or empty map means nothing is
    // missing.
    Map<String, BVersion> missingElements = missingDependencies.get(0);
    if (missingElements == null || missingElements.keySet().size() == 0) return MISSING_DEPENDENCIES_NONE;

    // load the missing modules
    StringBuilder modules = new StringBuilder();
    // Builds a colon-separated module list for messages, e.g. keys "a" and "b" give "a:b".
    boolean isFirst = true;
    for (String key : missingElements.keySet())
    {
        if (!isFirst)
        {
          modules.append(':');
        }
        modules.append(key);
        isFirst = false;
    }
    // Local registry that both locates module files and enumerates their installables.
    LocalInstallableRegistry sw = LocalInstallableRegistry.getInstance();
    BInstallCombinedBySpecStep missingModulesStep = null;
    try
    {
      // These casts require the job op to be a NiagaraNetworkJobOp and the device to be a
      // BNiagaraStation with a platform connection; a ClassCastException is reported as
      // dependencyInstallError.
      NiagaraNetworkJobOp op = (NiagaraNetworkJobOp) opIn;
      BNiagaraStation station = (BNiagaraStation) details.getDevice();
      BPlatformConnection platformConn = (BPlatformConnection) station.getMixIn(BPlatformConnection.TYPE);
      BDaemonSession daemonSession = platformConn.getDaemonSession();

      BAbstractSoftwareStep.Listener listener = new BAbstractSoftwareStep.Listener(details);
      BSoftwareStationExt softwareExt = (BSoftwareStationExt)station.getMixIn(BSoftwareStationExt.TYPE);
      // Remote platform built on the station's daemon session; the listener forwards install
      // progress to the step details.
      BRemoteDaemonPlatform platform = BRemoteDaemonPlatform.make(daemonSession, listener, false);

      // Installables are collected for every missing module before anything is installed, so one
      // unresolvable module fails the step with nothing installed.
      List<BInstallableSpec> specs = new ArrayList<>();
      List<BModuleInstallable> moduleInstallables = new ArrayList<>();
      for (String moduleName : missingElements.keySet())
      {
        BDependency moduleDependency = new BDependency(moduleName, missingElements.get(moduleName), BModulePart.TYPE.getTypeSpec());
        log.log(Level.FINE, " Missing dependency: " + moduleDependency.toString(null));

        // No local installable file for a module fails immediately, naming all missing modules,
        // not just this one.
        BIFile installableFile = sw.findInstallableFile(moduleDependency, listener);
        if (installableFile == null)
        {
          details.failed("provisioningNiagara", "DeployTemplateStep.dependencyMissingError", modules.toString(), templateInfo.getName());
          details.complete(BJobState.failed);
          return MISSING_DEPENDENCIES_FAILURE;
        }
        // Every installable found for that file name becomes a spec, so one module can contribute
        // several specs.
        IterableCursor installables = sw.getInstallables(true, null, installableFile.getFileName());
        while (installables.next())
        {
          BModuleInstallable moduleCandidate = (BModuleInstallable) installables.get();
          specs.add(BInstallableSpec.make(moduleCandidate));
          moduleInstallables.add(moduleCandidate);
        }
      }

      // Honours a cancel request before the install step is added to the job.
      details.getJob().checkCanceled();
      // The combined step is added to the current stage, with its ExcludeFromProgress property set
      // to true, before the install runs. Failures below remove it again through
      // missingDepenenciesFailure.
      missingModulesStep = new BInstallCombinedBySpecStep(specs);
      missingModulesStep.add("ExcludeFromProgress", BBoolean.TRUE);
      BForEachDeviceStage stage = (BForEachDeviceStage) details.getJob().getStage(details.getStageName());
      stage.addStep(missingModulesStep);
      // Called before the scenario is created so the certificate validator works with the
      // platform's preferred verification mode.
      platform.loadPreferredVerificationMode();
      // Starts from an empty scenario; updateInstallScenario then fills it from the step's specs.
      InstallScenario scenario = new InstallScenario(platform, listener, new String[0], new BDependency[0], new BInstallable[0],
                                                     sw, CertificateChainValidator.make(BPlatCryptoManager.make(platform)));

      // commit the modules
      scenario = missingModulesStep.updateInstallScenario(details, listener, scenario, op);
      // If the modules would need a runtime profile the platform does not have enabled, the
      // install is refused before committing.
      Set<RuntimeProfile> profiles = platform.getEnabledRuntimeProfiles();
      if (!profiles.containsAll(scenario.getNewEnabledRuntimeProfiles()))
      {
        return missingDepenenciesFailure(details, "unsupportedProfile", new String[]{templateInfo.getName(), platform.getEnabledRuntimeProfileNames()}, missingModulesStep,
                          stage, null, false);
      }
      // Commits the scenario, which installs the modules on the remote platform.
      missingModulesStep.commitScenario(details, scenario, platform, util.getPlatformConnection(), softwareExt, op);
      // Reloads the platform's module list after the commit.
      platform.getModuleList().init(listener);
    }
    catch (JobCancelException jce)
    {
      // A cancellation cancels the step instead of marking it failed, and removes the added
      // install step.
      return missingDepenenciesFailure(details, "jobCanceled", new String[]{modules.toString(), templateInfo.getName()}, missingModulesStep,
                        (BForEachDeviceStage) details.getJob().getStage(details.getStageName()), jce, true);
    }
    catch (Exception e)
    {
      // Any other error fails the step and removes the added install step.
      return missingDepenenciesFailure(details, "dependencyInstallError", new String[]{modules.toString(), templateInfo.getName()}, missingModulesStep,
                        (BForEachDeviceStage) details.getJob().getStage(details.getStageName()), e, false);
    }

    // From here on modules were installed and the station is expected to restart its services, so
    // the template service is polled.
    details.message("provisioningNiagara", "DeployTemplateStep.templateServiceCheck");
    try
    {
      BFoxSession session = util.getEngagedFoxSession();

      // wait for  TemplateService to finish initializing
      boolean isServiceRunning = false;
      // Up to TEMPLATE_SERVICE_START_RETRY_COUNT attempts, each followed by a
      // TEMPLATE_SERVICE_START_RETRY_WAIT_MS pause when not yet operational: 10 × 1000 ms, about
      // 10 seconds plus resolution time.
      for (int i = 0; i < TEMPLATE_SERVICE_START_RETRY_COUNT; i++)
      {
        try
        {
          BTemplateService templateService = resolveTemplateService(session);
          // Lease so isOperational reads current state from the station.
          templateService.lease();
          if (templateService.isOperational())
          {
            isServiceRunning = true;
            break;
          }
          Thread.sleep(TEMPLATE_SERVICE_START_RETRY_WAIT_MS);
        }
        catch (Exception e)
        {
          // A resolution failure counts as "not ready yet" and the loop waits and retries.
          Thread.sleep(TEMPLATE_SERVICE_START_RETRY_WAIT_MS);
        }
      }
      // All attempts used up without an operational service.
      if (!isServiceRunning)
      {
        return missingDepenenciesFailure(details, "templateServiceFailed", new String[]{templateInfo.getName()}, null, null, null, false);
      }

      // Callers re-resolve their component on this result.
      return MISSING_DEPENDENCIES_SUCCESS;
    }
    catch (ServiceNotFoundException e)
    {
      // These two handlers report the failure through missingDepenenciesFailure.
      return missingDepenenciesFailure(details, "templateServiceFailed", new String[]{templateInfo.getName()}, null, null, e, false);
    }
    catch (Exception e)
    {
      // Errors raised outside the retry loop, such as getting the session, end up here.
      return missingDepenenciesFailure(details, "sessionFailed", new String[]{templateInfo.getName()}, null, null, e, false);
    }
  }

  /**
   * Common failure path: reports "DeployTemplateStep." plus the key segment under
   * provisioningNiagara, with the exception attached when one is given. It removes the install
   * step from the stage when both are known, then cancels or fails the step. It always returns
   * MISSING_DEPENDENCIES_FAILURE so callers can return its value directly.
   */
  private int missingDepenenciesFailure(BDeviceStepDetails details, String lexiconKeySegment, String[] lexiconArgs, BInstallCombinedBySpecStep missingModulesStep,
                                        BForEachDeviceStage stage, Throwable exception, boolean isCanceled)
  {
    if (exception == null)
    {
      details.failed("provisioningNiagara", "DeployTemplateStep." + lexiconKeySegment, lexiconArgs);
    }
    else
    {
      details.failed("provisioningNiagara", "DeployTemplateStep." + lexiconKeySegment, lexiconArgs, exception);
    }
    // Removing the step keeps a failed module install out of the stage's step list.
    if (missingModulesStep != null && stage != null)
    {
      stage.getSteps().remove(missingModulesStep);
    }
    // Cancellation and failure are kept apart so a user cancel is not reported as a failed job.
    if (isCanceled)
    {
      details.cancel();
    }
    else
    {
      details.complete(BJobState.failed);
    }
    return MISSING_DEPENDENCIES_FAILURE;
  }

  /**
   * Upgrades an already deployed template instance at the given slot path. It resolves that
   * component, installs missing modules, copies the ntpl file into the station, then asks the
   * template channel to run the upgrade.
   */
  protected void upgradeTemplateInstance(TemplateManager.TemplateInfo templateInfo, String deployedSlotPath, ProvisioningConnectionUtil util, DeviceNetworkJobOp opIn,
                                         BDeviceStepDetails details)
  {
    BFoxSession session = getEngagedSession(util, details, templateInfo.getName());
    if (session == null) return;

    BOrd sessionOrd = session.getAbsoluteOrd();
    // deployedSlotPath is appended directly after "station:|", so it must already carry its own
    // scheme prefix, e.g. "slot:/Drivers/Net".
    BOrd deployedRootOrd = BOrd.make(sessionOrd, "station:|" + deployedSlotPath);
    // The slot path doubles as the name in failure messages.
    BComponent deployedRootComponent = resolveRemoteDeployComponent(deployedSlotPath, deployedRootOrd, details);
    if (deployedRootComponent == null) return;
    // Lease depth 2, as in the other deploy paths.
    deployedRootComponent.lease(2);

    // TemplateInfo can lack an ntpl file; that fails the step before any module install.
    BNtplFile ntplFile = templateInfo.getNtplFile();
    if (ntplFile == null)
    {
      details.failed("template", "bulkDeploy.excelImport.templateFileCopyError", templateInfo.getName());
      details.complete(BJobState.failed);
      return;
    }
    BWbDeployableNtplFile deployableNtplFile = (BWbDeployableNtplFile) ntplFile;

    // install any missing dependencies, use function result to determine if station root component needs to be re-resolved
    int dependencyResult = installMissingDependencies(deployableNtplFile, templateInfo, deployedRootComponent, details, util, opIn);
    // Same outcome handling as the other deploy paths; NONE keeps the component as is.
    switch (dependencyResult)
    {
      case MISSING_DEPENDENCIES_SUCCESS:
        // Reuses the same ord, since modules were installed.
        deployedRootComponent = resolveRemoteDeployComponent(deployedSlotPath, deployedRootOrd, details);
        if (deployedRootComponent == null) return;
        deployedRootComponent.lease(2);
        break;
      case MISSING_DEPENDENCIES_FAILURE:
        return;
    }

    // The boolean result is checked here, so the upgrade stops if the ntpl could not be
    // copied to the station.
    if (!copyTemplateToNetworkStation(templateInfo, deployedRootComponent, details))
    {
      // Unlike installTemplateToStation, this copy failure completes the step as failed instead of
      // cancelling it.
      details.failed("provisioningNiagara", "DeployTemplateStep.copyTemplateFileError", ntplFile.getFileName());
      details.complete(BJobState.failed);
      return;
    }

    // The upgrade runs through the session's template channel rather than a job ord, and returns
    // its progress lines at once.
    BTemplateChannel templateChannel = (BTemplateChannel) session.getConnection().getChannels().get("template", BTemplateChannel.TYPE);

    try
    {
      // Each returned line is copied into the step details in order.
      String[] jobProgress = templateChannel.upgradeTemplate(deployedSlotPath);

      // The step is marked successful only when a progress line contains "Job complete"; if none
      // does, the step is left in its current state. An exception here is logged and fails the
      // step.
      for (String message : jobProgress)
      {
        details.message(message);
        // mark the step successful once the job reports completion
        if (message.contains("Job complete"))
          details.success();
      }
    }
    catch (Exception e)
    {
      // Logged at WARNING with the stack trace, while the step gets no failure message.
      log.log(Level.WARNING, "Provisioning template upgrade exception", e);
      details.complete(BJobState.failed);
    }
  }

  /**
   * Resolves the parent component of a deployed root, e.g. a parent path "Drivers/Net" gives
   * "station:|slot:/Drivers/Net". If that ord cannot be resolved, each path element is walked from
   * the station root so the failure reports the path. The result goes through the String/BOrd
   * overload for its null and mount checks.
   */
  protected BComponent resolveRemoteDeployComponent(BulkDeployUtil.DeployedRoot deployedRoot, BFoxProxySession session,
                                                    BDeviceStepDetails details)
  {
    BOrd sessionOrd = session.getAbsoluteOrd();

    // try to resolve the deploy root directly
    BOrd deployRootOrd = BOrd.make(sessionOrd, "station:|slot:/" + deployedRoot.getParentComponentSlotPath());
    // Logged at IMPORT_LOG_LEVEL.
    log.log(IMPORT_LOG_LEVEL, "deployRootOrd = " + deployRootOrd);
    try
    {
      // A probe only; the value is discarded and the real resolution happens in the overload
      // below.
      deployRootOrd.get();
    }
    catch (UnresolvedException e)
    {
      // fall back to check individual elements of the slot path for component nulls
      BComponent stationRoot = BOrd.make(sessionOrd, "station:|slot:/").get().asComponent();
      // The parent path is split into its names so each level can be checked in turn.
      SlotPath deployRootSlotPath = new SlotPath("slot", deployedRoot.getParentComponentSlotPath());
      String[] slotPathElements = deployRootSlotPath.getNames();

      // walk element by element checking for nulls
      BComponent nextComponent = stationRoot;
      for (String element : slotPathElements)
      {
        // getNextChild returns null at the first missing element, which fails the step.
        nextComponent = getNextChild(nextComponent, element);
        if (nextComponent == null)
        {
          details.failed("template", "bulkDeploy.excelImport.rootTargetError", deployedRoot.getParentComponentSlotPath());
          details.complete(BJobState.failed);
          return null;
        }
      }
    }

    // Reached when the probe succeeded, or when the walk found every element.
    return resolveRemoteDeployComponent(deployedRoot.getParentComponentSlotPath(), deployRootOrd, details);
  }

  /**
   * Resolves the ord to a component and checks it is non-null and mounted before deploying into
   * it. componentName only labels messages. Each failure fails and completes the step and returns
   * null.
   */
  protected BComponent resolveRemoteDeployComponent(String componentName, BOrd componentOrd,
                                                    BDeviceStepDetails details)
  {
    // An ord that cannot be resolved throws from get() and propagates to the caller.
    BComponent deployRootComponent = componentOrd.get().asComponent();

    // A target that is not a component comes back null here and is reported as a root target
    // error.
    if (deployRootComponent == null)
    {
      details.failed("template", "bulkDeploy.excelImport.rootTargetError", componentName);
      details.complete(BJobState.failed);
      return null;
    }

    log.log(IMPORT_LOG_LEVEL, "deployRootComponent = " + deployRootComponent.getAbsoluteOrd());

    details.message("provisioningNiagara", "DeployTemplateStep.resolveRemoteComponentDetails", deployRootComponent.getAbsoluteOrd().toString());

    // make sure the component is mounted before we deploy components to it
    if (!deployRootComponent.isMounted())
    {
      // Components are deployed into the target next, and that needs it mounted.
      details.failed("template", "bulkDeploy.excelImport.notMountedError", componentName);
      details.complete(BJobState.failed);
      return null;
    }

    return deployRootComponent;
  }

  /**
   * Attempt to resolve ntpl  file for worksheet uid and vendor name
   *
   * @param worksheet  provisioning worksheet
   * @param details  step details
   * @return the deployable ntpl file or null
   */
  private BWbDeployableNtplFile resolveDeployableNtplFile(DeployedWorksheet worksheet, BDeviceStepDetails details)
  {
    //locate the template file for this uid
    ProvisionTemplateManager tmInstance = new ProvisionTemplateManager();

    // Logs the uid and vendor used for the lookup; each call builds a new
    // ProvisionTemplateManager.
    log.log(IMPORT_LOG_LEVEL, "Locate template file for UID" + worksheet.uid + " and vendor " +  worksheet.vendor);
    // The lookup is by worksheet uid and vendor, the same as getTemplateFile; a miss fails the
    // step.
    TemplateManager.TemplateInfo deployTemplateInfo = tmInstance.getTemplate(worksheet.uid, worksheet.vendor);

    if (deployTemplateInfo == null)
    {
      details.failed("template", "bulkDeploy.excelImport.templateFileNotFound", worksheet.title);
      details.complete(BJobState.failed);
      return null;
    }

    // locate the actual .ntpl file
    BNtplFile ntplFile = deployTemplateInfo.getNtplFile();
    BWbDeployableNtplFile deployableNtplFile;
    // A file that is not already deployable is wrapped by BWbDeployableNtplFile.make so callers
    // always get the deployable type.
    if (ntplFile instanceof BWbDeployableNtplFile)
    {
      deployableNtplFile = (BWbDeployableNtplFile) ntplFile;
    }
    else
    {
      deployableNtplFile = BWbDeployableNtplFile.make(ntplFile);
    }
    return deployableNtplFile;
  }

  /**
   * resolve ntpl  file for worksheet info.
   * @param worksheet The deployed worksheet
   * @param details  step details
   * @return the template info or null
   */
  @Override
  protected TemplateManager.TemplateInfo getTemplateFile(DeployedWorksheet worksheet, BDeviceStepDetails details)
  {
    //locate the template file for this uid
    ProvisionTemplateManager tmInstance = new ProvisionTemplateManager();

    log.log(IMPORT_LOG_LEVEL, "Locate template file for UID" + worksheet.uid + " and vendor " +  worksheet.vendor);
    // Same uid/vendor lookup as resolveDeployableNtplFile, but it returns the template info
    // without touching the file.
    TemplateManager.TemplateInfo deployTemplateInfo = tmInstance.getTemplate(worksheet.uid, worksheet.vendor);

    if (deployTemplateInfo == null)
    {
      details.failed("template", "bulkDeploy.excelImport.templateFileNotFound", worksheet.title);
      details.complete(BJobState.failed);
      return null;
    }

    return deployTemplateInfo;
  }

  /**
   * get the template info for the ntpl  file.
   * @param templateFile The ntpl  file
   * @param details  step details
   * @return the template info or null
   */
  private TemplateManager.TemplateInfo getTemplateInfo(BNtplFile templateFile, BDeviceStepDetails details)
  {
    //locate the template info for this file
    ProvisionTemplateManager tmInstance = new ProvisionTemplateManager();
    // Lookup by the file itself, used by the upgrade path where no worksheet exists.
    TemplateManager.TemplateInfo deployTemplateInfo = tmInstance.getTemplate(templateFile);

    if (deployTemplateInfo == null)
    {
      details.failed("template", "bulkDeploy.templateLoad.templateFileNotFound", templateFile.getFileName());
      details.complete(BJobState.failed);
      return null;
    }

    return deployTemplateInfo;
  }

  /**
   * Wraps the template's ntpl file as deployable if needed, reports the copy, and returns
   * updateNtplFile's result for the target component.
   */
  private boolean copyTemplateToNetworkStation(TemplateManager.TemplateInfo deployTemplateInfo, BComponent deployRootComponent, BDeviceStepDetails details)
  {
    BNtplFile ntplFile = deployTemplateInfo.getNtplFile();
    BWbDeployableNtplFile deployableNtplFile;
    if (ntplFile instanceof BWbDeployableNtplFile)
    {
      deployableNtplFile = (BWbDeployableNtplFile) ntplFile;
    }
    else
    {
      deployableNtplFile = BWbDeployableNtplFile.make(ntplFile);
    }

    details.message("provisioningNiagara", "DeployTemplateStep.copyTemplateFileDetails", deployableNtplFile.getFileName());
    // The boolean is passed straight back; callers decide how to fail the step.
    return updateNtplFile(deployableNtplFile, deployRootComponent);
  }

  /**
   * Adapter passed as a method reference to the job log consumer, so each log line reaches the
   * step details escaped.
   */
  class DetailsMessage
  {
    BDeviceStepDetails details;

    public DetailsMessage(BDeviceStepDetails details)
    {
       this.details = details;
    }

    void message(String message)
    {
      // Doubles every percent sign, e.g. "50% done" becomes "50%% done", so details.message shows
      // it literally if it treats the text as a format pattern.
      details.message(message.replaceAll("%", "%%"));
    }
  }

  /**
   * Instance field rather than a constant, so the log level of the provisioning log lines can be
   * changed per instance.
   */
  protected Level PROVISION_LOG_LEVEL = Level.FINE;
  /**
   * Together with the one-second wait this bounds the TemplateService polling to about ten
   * seconds.
   */
  private static final int TEMPLATE_SERVICE_START_RETRY_COUNT = 10;
  private static final int TEMPLATE_SERVICE_START_RETRY_WAIT_MS = 1 * 1000;
}
