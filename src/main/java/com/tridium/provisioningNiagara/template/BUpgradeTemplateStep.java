package com.tridium.provisioningNiagara.template;

import com.tridium.install.BVersion;
import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.template.file.BNtplFile;
import com.tridium.template.file.TemplateManager;

import java.util.Collections;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.file.BIFile;
import javax.baja.job.BJobState;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.BVector;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * Class to upgrade a Station Template on a target
 */
@NiagaraType
@NiagaraProperty(
    name = "templateFileOrd",
    type = "BOrd",
    defaultValue = "BOrd.DEFAULT"
)
public class BUpgradeTemplateStep extends BDeviceJobStep {
  // TODO fix up exceptions

  public BUpgradeTemplateStep()
  {
  }

  /**
   * Creates a job step to upgrade the template configuration for the
   * station to the template file given.
   */
  public BUpgradeTemplateStep(BIFile ntplFile) {
    super();
    // The ORD is taken in session form, so the step refers to the file where it was picked rather
    // than holding the file itself.
    setTemplateFileOrd(ntplFile.getOrdInSession());
  }

  /**
   * Get the template file ORD
   */
  public BOrd getTemplateFileOrd() {
    return (BOrd)get(templateFileOrd);
  }

  /**
   * Set the template file ORD
   */
  public void setTemplateFileOrd(BOrd v) {
    set(templateFileOrd, v, null);
  }

  ////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BUpgradeTemplateStep.class);

  /**
   * Get the icon for this step.
   */
  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  @Override
  public String toString(Context cx)
  {
    return(lex.getText("UpgradeTemplateFactory.display",
        new Object[]{getTemplateFileOrd().encodeToString()}));
  }

  /**
   * Only the device itself counts as a conflict, so steps against the same station never run in
   * parallel, while different stations can.
   */
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc,
                                                    BDevice device,
                                                    Set<BDevice> allDevices,
                                                    DeviceNetworkJobOp op)
  {
    return Collections.singleton(device);
  }

  /////////////////////////////////////////////////////////////////
  // Execute the upgrade template step
  /////////////////////////////////////////////////////////////////

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp opIn) throws Exception
  {
    BNiagaraStation station = (BNiagaraStation)device;
    checkCanceled(station);
    ProvisionTemplateManager tmInstance = new ProvisionTemplateManager();

    // get the cached template file as selected on the UpgradeTemplate action
    // dialog
    if (getTemplateFileOrd() == null || (getTemplateFileOrd() == BOrd.DEFAULT)) {
      details.failed("provisioningNiagara", "UpgradeTemplateStep.templateOrdNull");
      details.complete(BJobState.failed);
      return;
    } else {
      // per the TemplateManager API, locate the file as reference below
      log.log(PROVISION_LOG_LEVEL,"Locate template file at " + getTemplateFileOrd().encodeToString());
      // Resolving can throw if the ORD no longer points anywhere; that exception leaves doRun and
      // is not reported through details.
      BObject templateObject = getTemplateFileOrd().resolve().get();

      if (templateObject == null) {
        details.failed("provisioningNiagara", "UpgradeTemplateStep.templateOrdError",
            new String[]{getTemplateFileOrd().encodeToString()});
        details.complete(BJobState.failed);
        return;
      } else {
        // Any resolved object that is not a .ntpl file fails the step here, before the cast below.
        if (!(templateObject instanceof BNtplFile)) {
          details.failed("provisioningNiagara", "UpgradeTemplateStep.templateFileError",
              new String[]{getTemplateFileOrd().encodeToString()});
          details.complete(BJobState.failed);
          return;
        }
      }
      // commit to using the file as selected; note we are still using the
      // BNtplFile version and not the BNtpFile version since we're needing that
      // entity to compare vs. what we see on the station
      BNtplFile templateFile = (BNtplFile) templateObject;

      // get the last uploaded cached version information
      // TODO - there could be a case where the cached version is an older
      // version and that won't be accounted for here
      TemplateManager.TemplateInfo cachedTemplateInfo = tmInstance.getTemplate(templateFile.getTitle(), templateFile.getVendor());
      log.log(PROVISION_LOG_LEVEL, "Template file version " + templateFile.getVersion() + " and vendor " + templateFile.getVendor());
      // textize some info for cases where we need it below
      if (cachedTemplateInfo == null) {
        details.failed("provisioningNiagara", "UpgradeTemplateStep.templateInfoError", new String[]{templateFile.getTitle()});
        details.complete(BJobState.failed);
        return;
      }
      final String cachedTemplateName = cachedTemplateInfo.getName();
      final String cachedTemplateVersion = cachedTemplateInfo.getVersion();
      final String cachedTemplateUid = cachedTemplateInfo.getUid();
      // details, then, for how this cached version is comparing vs. station
      BOrd cachedTemplateOrd = cachedTemplateInfo.getNtpFileOrd();
      // Assumes the station carries a BTemplateStationExt mix-in; if getMixIn returns null, the
      // compare call throws.
      BTemplateStationExt templateExt =
          (BTemplateStationExt)station.getMixIn(BTemplateStationExt.TYPE);

      // Each property of the result is named by an escaped slot path on the station, and its value
      // describes that difference.
      BVector compareResult = templateExt.compare(cachedTemplateOrd);

          // TODO - benchmark the template comparison calls, if we go with that
          if ((compareResult != null) && (compareResult.getPropertiesArray().length > 0)) {
            Property[] propertiesArray =  compareResult.getPropertiesArray();
            // ok, we get some differences, but it may be in tact fine once we
            // compare vs. the uploaded version (compareResult) of the available
            // template where versions are upgraded. For example, the cached/uploaded
            // version may be 1.0.1 and the station might be running 1.0.0; in that
            // case, we want to give it the template that has the upgrade element
            // for the system to use relative to the upgrades called out in its
            // version
            ProvisioningBulkDeployUtil bulkDeployUtil = new ProvisioningBulkDeployUtil();
            // make a connection util
            ProvisioningConnectionUtil  util = new ProvisioningConnectionUtil( device, details);
            // The finally block makes sure the fox session is released even when an upgrade throws
            // part way through the loop.
            try {
              for (int i=0; i<propertiesArray.length; i++) {
                Property property = propertiesArray[i];
                // the cache of already uploaded templates is used here rather
                // than looking up the template ORD by title, vendor and version
                String slotPath = property.getName();
                BValue bValue = compareResult.get(property);
                // Only differences whose value is a BVersion lead to an upgrade; every other kind
                // of difference is skipped silently.
                if (bValue instanceof BVersion) {
                  details.message("provisioningNiagara", "UpgradeTemplateStep.upgradeInitiateDetails", new String[]{templateFile.getTitle(), SlotPath.unescape(slotPath)});
                  // Slot names are escaped, so they are unescaped before being used as a station
                  // path; each differing instance is upgraded in turn.
                  bulkDeployUtil.upgradeTemplateInstance(cachedTemplateInfo, SlotPath.unescape(slotPath), util, opIn, details);
                }
              }
            } finally {
              // disengage station connection
              util.disengageFoxSession();
            }
          } else {
            // not much to do here; report failure for whoever called us
            details.failed("provisioningNiagara", "UpgradeTemplateStep.templateVersionError", new String[]{templateFile.getTitle(), cachedTemplateVersion});
            details.complete(BJobState.failed);
            return;
          }
        } // else
    // Reached only after the upgrade loop; individual upgrade outcomes are reported by
    // upgradeTemplateInstance through details, not here.
    details.success();
  }

  ///////////////
  // Attributes
  ///////////////
  Level PROVISION_LOG_LEVEL = Level.FINE;
  public final static Lexicon lex = Lexicon.make("provisioningNiagara");
  private final static BIcon icon       = BIcon.std("files/ntpl.png");
  public final static Logger log = Logger.getLogger("provisioningNiagara");
  ////////////////////////////////////////////////////////////////
  // Properties
  ////////////////////////////////////////////////////////////////
  public static final Property templateFileOrd = newProperty(0, BOrd.DEFAULT, null);
}
