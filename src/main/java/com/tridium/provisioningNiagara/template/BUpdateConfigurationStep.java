package com.tridium.provisioningNiagara.template;

import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.template.BTemplateConfig;
import com.tridium.template.UpgradeUtil;
import com.tridium.template.ui.BulkDeployUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.file.BIFile;
import javax.baja.file.FilePath;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.OrdQuery;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(name = "excelFileOrd",
    type = "BOrd",
    defaultValue = "BOrd.DEFAULT"),
  @NiagaraProperty(name = "isPasswordProtected",
    type = "boolean",
    defaultValue = "false"),
  @NiagaraProperty(name = "encodingPassword",
    type = "BPassword",
    defaultValue = "BPassword.DEFAULT")
})
public class BUpdateConfigurationStep
  extends BDeviceJobStep
{
  /*-
  class BUpdateConfigurationStep
  {
    properties
    {
      excelFileOrd:    BOrd    default {[ BOrd.DEFAULT ]}
      isPasswordProtected: boolean
      default { [false] }
      encodingPassword: BPassword
      default { [ BPassword.DEFAULT ] }
    }
  }
   -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.provisioningNiagara.template.BUpdateConfigurationStep(1018047255)1.0$ @*/

  ////////////////////////////////////////////////////////////////
  // Property "excelFileOrd"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code excelFileOrd} property.
   * @see #getExcelFileOrd
   * @see #setExcelFileOrd
   */
  public static final Property excelFileOrd = 
    newProperty(0, BOrd.DEFAULT, null);
  
  /**
   * Get the {@code excelFileOrd} property.
   * @see #excelFileOrd
   */
  public BOrd getExcelFileOrd() { return (BOrd)get(excelFileOrd); }
  
  /**
   * Set the {@code excelFileOrd} property.
   * @see #excelFileOrd
   */
  public void setExcelFileOrd(BOrd v) { set(excelFileOrd, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "isPasswordProtected"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code isPasswordProtected} property.
   * @see #getIsPasswordProtected
   * @see #setIsPasswordProtected
   */
  public static final Property isPasswordProtected = 
    newProperty(0, false, null);
  
  /**
   * Get the {@code isPasswordProtected} property.
   * @see #isPasswordProtected
   */
  public boolean getIsPasswordProtected() { return getBoolean(isPasswordProtected); }
  
  /**
   * Set the {@code isPasswordProtected} property.
   * @see #isPasswordProtected
   */
  public void setIsPasswordProtected(boolean v) { setBoolean(isPasswordProtected, v, null); }

  ////////////////////////////////////////////////////////////////
  // Property "encodingPassword"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code encodingPassword} property.
   * @see #getEncodingPassword
   * @see #setEncodingPassword
   */
  public static final Property encodingPassword = 
    newProperty(0, BPassword.DEFAULT, null);
  
  /**
   * Get the {@code encodingPassword} property.
   * @see #encodingPassword
   */
  public BPassword getEncodingPassword() { return (BPassword)get(encodingPassword); }
  
  /**
   * Set the {@code encodingPassword} property.
   * @see #encodingPassword
   */
  public void setEncodingPassword(BPassword v) { set(encodingPassword, v, null); }

  //endregion Property "encodingPassword"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpdateConfigurationStep.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BUpdateConfigurationStep(){}

  public BUpdateConfigurationStep(BIFile srcFile){
    setExcelFileOrd(srcFile.getOrdInSession());
  }

  /**
   * Apply the configuration in the Excel file to the template instances of a Niagara station
   */
  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    BNiagaraStation station = (BNiagaraStation) device;
    checkCanceled(station);

    BIFile excelFile = (BIFile) getExcelFileOrd().resolve().get();
    // Only files with an xlsx or xls extension, compared without regard to case, are loaded;
    // anything else, or a null resolve, falls through to the excel file error at the end.
    if (excelFile != null && (excelFile.getExtension().equalsIgnoreCase("xlsx") || excelFile.getExtension().equalsIgnoreCase("xls"))) {
      // A file without a file space cannot be read as a workbook, so the step fails before any
      // station connection is opened.
      if (excelFile.getFileSpace() == null) {
        details.failed("provisioningNiagara", "DeployTemplateStep.fileSpaceError",
          new String[]{excelFile.getFileName()});
        details.complete(BJobState.failed);
        return;
      }
      FilePath templatePath = excelFile.getFilePath();
      log.log(LOG_LEVEL, "Excel file path: " + templatePath.toString());
      ProvisioningBulkDeployUtil bulkDeploy = new ProvisioningBulkDeployUtil();
      // Read the worksheets of the Excel file and create workbook list
      List <BulkDeployUtil.DeployedWorksheet> deployedWorksheets = bulkDeploy.loadExcelFileWorksheets(excelFile,
        getSpreadsheetPassword(details), details);
      // A null or empty worksheet list fails the step before the Fox connection is opened.
      if (deployedWorksheets == null || deployedWorksheets.isEmpty()) {
        details.failed("template", "bulkDeploy.excelImport.importFileError",
          new String[] {excelFile.getFileName()});
        details.complete(BJobState.failed);
        return;
      }

      // Establish a Fox connection to the Niagara station
      ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details);

      int configAttempts = 0;
      int configSuccesses = 0;
      try {
        // Loop through all of the deployed roots, deleting inputs and outputs in configured deploy targets
        for (BulkDeployUtil.DeployedWorksheet deployedWorksheet : deployedWorksheets) {
          for (BulkDeployUtil.DeployedRoot deployedRoot : deployedWorksheet.deployedRoots) {
            //Do we want to update this component on this station based on the deviceTarget?
            if (isDeviceTargetValid(deployedRoot, station)) {
              // The first pass deletes links and relations for every matching root before any root
              // is reconfigured, so the second pass rebuilds inputs and outputs against a fully
              // cleared set rather than against links a later root would remove.
              BComponent deployedTemplateComponent = findTemplateInstance(deployedWorksheet, deployedRoot, util);
              if (deployedTemplateComponent != null) {
                // A station root has no template links or relations of its own to delete, so only
                // nested template instances are stripped.
                if (!(deployedTemplateComponent instanceof BStation)) {
                  UpgradeUtil.deleteTemplateInputLinks(deployedTemplateComponent, deployedWorksheet.inputDefs);
                  UpgradeUtil.deleteTemplateOutputLinks(deployedTemplateComponent, deployedWorksheet.outputDefs);
                  UpgradeUtil.deleteTemplateInputRelations(deployedTemplateComponent, deployedWorksheet.relationDefs);
                  UpgradeUtil.deleteTemplateOutputRelations(deployedTemplateComponent, deployedWorksheet.relationDefs);
                }
              }
            }
          }
        }

        // Display names are gathered per parent component and written after both passes, so
        // several roots under one parent produce one merged update instead of one update per root.
        HashMap<BComponent, BNameMap> displayNames = new HashMap<>();
        // Loop through all of the deployed roots, updating the configuration based on deploy targets
        // and rebuilding the inputs and outputs.
        for (BulkDeployUtil.DeployedWorksheet deployedWorksheet : deployedWorksheets) {
          for (BulkDeployUtil.DeployedRoot deployedRoot : deployedWorksheet.deployedRoots) {
            //Do we want to update this component on this station based on the deviceTarget?
            if (!isDeviceTargetValid(deployedRoot, station)) {
              continue;
            }

            // Obtain a handle to the template instance that corresponds to this root
            configAttempts += 1;
            BComponent deployedTemplateComponent = findTemplateInstance(deployedWorksheet, deployedRoot, util);
            if (deployedTemplateComponent == null) {
              //Mark that this particular component was unable to find a matching template config with the
              // matching component name and UID
              details.message("provisioningNiagara", "UpdateConfigurationStep.matchingComponentNotFound",
                new String[] {station.getStationName(), deployedRoot.getParentComponentSlotPath(),
                  deployedRoot.getDeployName()});
              // A missing or mismatched instance is reported as a message, not a failure, and it
              // is left out of the success count.
              continue;
            }
            //Notate that the matching template component was found
            details.message("provisioningNiagara", "UpdateConfigurationStep.configuringTemplateComponentDetails",
              new String[] {station.getStationName(), deployedRoot.getParentComponentSlotPath(),
                deployedRoot.getDeployName()});

            // The resolved instance must be set on the root before updateConfigurations, which
            // writes into that component.
            deployedRoot.setDeployedTemplate(deployedTemplateComponent);

            bulkDeploy.updateConfigurations(deployedWorksheet, deployedRoot);

            if (!(deployedTemplateComponent instanceof BStation)) {
              //Update the position of the component based on the Excel file
              BulkDeployUtil.setComponentPosition(deployedTemplateComponent, deployedRoot.getPosition());
              //Set the display names for the deployedRoot
              HashMap<String, BFormat> componentDisplayNames = new HashMap<>();
              // The parent is resolved a second time over the Fox session because display names
              // are keyed by the parent component, not by the template itself.
              BComponent deployedRootComponent = resolveDeployComponent(deployedWorksheet, deployedRoot, util);
              // Add the DeployedRoot displayName to the hashmap of components display names
              if (deployedRoot.getDisplayName() != null && (!deployedRoot.getDisplayName().isEmpty())) {
                String escapedName = SlotPath.escape(deployedRoot.getDeployName());
                try {
                  // The property name is read back from the parent instead of using the escaped
                  // name directly, so the key matches the slot as it exists on the station; a
                  // missing slot throws and falls into the message below.
                  componentDisplayNames.put(deployedRootComponent.getProperty(escapedName).getName(), BFormat.make(deployedRoot.getDisplayName()));
                } catch (Exception e) {
                  details.message("provisioningNiagara", "UpdateConfigurationStep.displayNameError",
                    new String[]{deployedRoot.getDisplayName(), station.getStationName(), deployedRoot.getParentComponentSlotPath(),
                    deployedRoot.getDeployName()});
                }
              }
              // Check to make sure we obtained a componentDisplayNames with some overrides for the specified deployedRoot
              if (!componentDisplayNames.isEmpty()) {
                // Add the componentDisplayNames to the map
                BNameMap nameMap = BNameMap.make(componentDisplayNames);
                // When two roots share a parent, their display name maps are merged; for example,
                // overrides for "AHU1" and "AHU2" under the same folder become one map with two
                // entries.
                if (displayNames.containsKey(deployedRootComponent)) {
                  BNameMap mergedNameMap = BNameMap.make(displayNames.get(deployedRootComponent), nameMap);
                  displayNames.put(deployedRootComponent, mergedNameMap);
                } else {
                  displayNames.put(deployedRootComponent, nameMap);
                }
              }
            }
            configSuccesses += 1;
          }
        }

        // Update the display names for specific components
        if (!displayNames.isEmpty()) {
          displayNames.forEach((key, value) -> {
            details.message("provisioningNiagara", "UpdateConfigurationStep.updatingDisplayName",
              new String[] {value.encodeToString(), key.toString()});
            bulkDeploy.updateTemplateDisplayNames(key, value);
          });
        }
      } finally {
        // Disengage the session no matter what happens
        util.disengageFoxSession();
      }
      // Use different completion codes depending on the results
      if (configAttempts > 0 && configSuccesses == 0) {
        // If we attempted more than 0 but all of them failed, this job has actually failed
        details.failed(new LocalizableRuntimeException("provisioningNiagara", "UpdateConfigurationStep.allDeploysFailed"));
      } else {
        // In any other case (including 0 roots), we're at least partially successful
        details.success();
      }
      return;
    }
    details.failed("provisioningNiagara", "DeployTemplateStep.excelFileError",
        new String[]{excelFile != null ? excelFile.getFileName() : getExcelFileOrd().encodeToString()});
    details.complete(BJobState.failed);
  }

  @Override
  public BIcon getIcon() { return icon; }

  @Override
  public String toString(Context cx)
  {
    return lex.getText("UpdateConfigurationFactory.display", new Object[] { getExcelFileOrd().encodeToString() });
  }

  // A root applies to this station when it has no device target, or when its target equals either
  // the station name or the host taken from the station address.
  private boolean isDeviceTargetValid(BulkDeployUtil.DeployedRoot deployedRoot, BNiagaraStation station) {
    String stationName = station.getStationName();
    log.log(LOG_LEVEL, "Station name: " + stationName);
    //Do we have a device target associated with this deployedRoot
    if (deployedRoot.getDeviceTarget() == null || deployedRoot.getDeviceTarget().isEmpty()) {
      //If no device target is given, just return true
      return true;
    }
    log.log(LOG_LEVEL, "Unique device: " + deployedRoot.getDeviceTarget());
    //Mark that we resolved the deployedRoot to a station based on the station name first
    if (deployedRoot.getDeviceTarget().contentEquals(stationName)) {
      return true;
    }
    //Get the host associated with the station
    String deployDeviceTarget = "";
    try {
      BOrd addressOrd = station.getAddress();
      OrdQuery[] addressQuery = addressOrd.parse();
      // The host is the body of the first query in the parsed address ord; if parsing fails, the
      // host stays empty and only an empty target could match it, but empty targets were already
      // accepted above.
      deployDeviceTarget = addressQuery[0].getBody();
    } catch (Exception e) {
    }
    log.log(LOG_LEVEL, "Host name: " +deployDeviceTarget);
    return deployedRoot.getDeviceTarget().contentEquals(deployDeviceTarget);
  }

  // Returns the stored password only when protection is on; a SecurityException while reading it
  // is reported as a warning and null is returned, so loading goes ahead without a password.
  protected String getSpreadsheetPassword(BDeviceStepDetails details)
  {
    if (this.getIsPasswordProtected()) {
      try {
        return AccessController.doPrivileged((PrivilegedAction<String>) getEncodingPassword()::getValue);
      } catch (SecurityException e) {
        details.message("template", "bulkDeploy.excelImport.encryptionPassword.warning",
          new String[]{getExcelFileOrd().encodeToString()});
      }
    }
    return null;
  }

  // Returns the template instance for a root only when it is a template whose config UID equals
  // the worksheet UID; a station root is checked the same way. Any other match is logged and null
  // is returned.
  private BComponent findTemplateInstance(BulkDeployUtil.DeployedWorksheet deployedWorksheet,
    BulkDeployUtil.DeployedRoot deployedRoot, ProvisioningConnectionUtil util)
    throws Exception
  {
    BComponent deployedTemplateComponent = null;
    BComponent deployedRootComponent = resolveDeployComponent(deployedWorksheet, deployedRoot, util);

    if (deployedRootComponent instanceof BStation) {
      deployedTemplateComponent = deployedRootComponent;
    }
    else if (deployedRootComponent != null) {
      // Leasing the parent one level deep loads its child slots, so the template can be looked up
      // by its escaped deploy name.
      deployedRootComponent.lease(DEPTH_FROM_TEMPLATE_TO_PARENT);
      String escapedName = SlotPath.escape(deployedRoot.getDeployName());
      try {
        deployedTemplateComponent = deployedRootComponent.get(escapedName).asComponent();
      } catch (Exception e) {
        // No action, as this case should be handled by the NULL check performed below
      }
    }

    if (deployedTemplateComponent == null) {
      log.log(Level.WARNING, lex.getText("bulkDeploy.excelImport.templateNotResolvedError",
        new Object[] { deployedRoot.getDeployName(), deployedWorksheet.title }));
    }
    else {
      // A deeper lease is taken so that getConfigForRoot can reach the template config, which may
      // sit several levels below a station root.
      deployedTemplateComponent.lease(DEPTH_FROM_STATION_TO_APPLICATION_SERVICE_TEMPLATE_CONFIG);
      BTemplateConfig templateConfig = BTemplateConfig.getConfigForRoot(deployedTemplateComponent);
      if (templateConfig == null) {
        // The deployName may match a BComponent name that is NOT a template
        log.log(Level.WARNING, lex.getText("bulkDeploy.excelImport.invalidTemplateError",
          new Object[] { deployedTemplateComponent.getName() }));
        deployedTemplateComponent = null;
      }
      else if (!Objects.equals(templateConfig.getUID(), deployedWorksheet.uid))
      {
        // The deployName may match a template with the same name but DIFFERENT UID
        log.log(Level.WARNING, lex.getText("bulkDeploy.excelImport.invalidTemplateId",
          new Object[] { deployedTemplateComponent.getName() }));
        deployedTemplateComponent = null;
      }

    }

    return deployedTemplateComponent;
  }

  // Application worksheets always target the station root; every other template type, including
  // unknown ones, resolves the parent slot path under the station reached through the engaged Fox
  // session.
  protected BComponent resolveDeployComponent(BulkDeployUtil.DeployedWorksheet deployedWorksheet, BulkDeployUtil.DeployedRoot deployedRoot, ProvisioningConnectionUtil util)
    throws Exception
  {
    BComponent deployedRootComponent = null;
    BStation station = (BStation) BOrd.make(util.getEngagedFoxSession().getAbsoluteOrd(), "station:|slot:/").get();
    switch (deployedWorksheet.templateType) {
      case "Application":
        deployedRootComponent = station;
        break;
      case "Device":
      case "Component":
      default:
        //Look up the deployed root component on the station
        BOrd deployRootOrd = BOrd.make(station.getSlotPathOrd() + deployedRoot.getParentComponentSlotPath());
        log.log(IMPORT_LOG_LEVEL, "deployRootOrd = " + deployRootOrd);
        try {
          deployedRootComponent = deployRootOrd.resolve(station).getComponent();
        }
        catch (UnresolvedException e) {
          // No action, as this case should be handled by the NULL check performed below
        }
    }

    if (deployedRootComponent == null) {
      log.log(Level.WARNING, lex.getText("bulkDeploy.excelImport.rootNotResolvedError",
        new Object[] { deployedRoot.getDeployName(), deployedWorksheet.title }));
    }

    return deployedRootComponent;
  }

  // This level is an instance field, not a constant, so it can be changed per object.
  Level LOG_LEVEL = Level.FINE;
  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
  private static final BIcon icon = BIcon.std("files/ntpl.png");
  private static final Logger log = Logger.getLogger("provisioningNiagara");

  // Lease depths used by findTemplateInstance: one level loads a parent's children, and four
  // levels reach a template config under a station root.
  private static final int DEPTH_FROM_STATION_TO_APPLICATION_SERVICE_TEMPLATE_CONFIG = 4;
  private static final int DEPTH_FROM_TEMPLATE_TO_PARENT = 1;

  private static final Level IMPORT_LOG_LEVEL = Level.FINE;
}
