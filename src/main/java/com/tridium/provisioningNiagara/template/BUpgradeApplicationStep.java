package com.tridium.provisioningNiagara.template;

import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.template.file.BNtplFile;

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
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BObject;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

@NiagaraType
@NiagaraProperty(name = "applicationFileOrd",
    type = "BOrd",
    defaultValue = "BOrd.DEFAULT")
public class BUpgradeApplicationStep extends BDeviceJobStep
{
  /*-
  class BUpgradeApplicationStep
  {
     properties
     {
       applicationFileOrd:    BOrd    default {[ BOrd.DEFAULT ]}
     }
  }

   -*/
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/
/*@ $com.tridium.provisioningNiagara.template.BUpgradeApplicationStep(127083773)1.0$ @*/

  ////////////////////////////////////////////////////////////////
  // Property "applicationFileOrd"
  ////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code applicationFileOrd} property.
   * @see #getApplicationFileOrd
   * @see #setApplicationFileOrd
   */
  public static final Property applicationFileOrd = 
    newProperty(0, BOrd.DEFAULT, null);
  
  /**
   * Get the {@code applicationFileOrd} property.
   * @see #applicationFileOrd
   */
  public BOrd getApplicationFileOrd() { return (BOrd)get(applicationFileOrd); }
  
  /**
   * Set the {@code applicationFileOrd} property.
   * @see #applicationFileOrd
   */
  public void setApplicationFileOrd(BOrd v) { set(applicationFileOrd, v, null); }

  //endregion Property "applicationFileOrd"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpgradeApplicationStep.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  public BUpgradeApplicationStep(){}

  public BUpgradeApplicationStep(BIFile srcFile){
    setApplicationFileOrd(srcFile.getOrdInSession());
  }

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
      throws Exception
  {
    // Establish a Fox connection to the Niagara station
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details);
    BNiagaraStation station = (BNiagaraStation) device;
    checkCanceled(station);

    // An unset property holds BOrd.DEFAULT; the identity check only matches that exact instance,
    // and other unresolvable ords are caught by the null check after resolve.
    if ( (getApplicationFileOrd() == null) || (getApplicationFileOrd() == BOrd.DEFAULT)) {
      // No template ord was configured
      details.failed("provisioningNiagara", "UpgradeApplicationStep.templateOrdNull");
      details.complete(BJobState.failed);
      return;
    }

    log.log(PROVISION_LOG_LEVEL, "Locate application template file at " + getApplicationFileOrd().encodeToString());
    BObject templateObject = getApplicationFileOrd().resolve().get();
    if (templateObject == null) {
      // Unable to find the templateOrd
      details.failed("provisioningNiagara", "UpgradeApplicationStep.templateOrdError",
          new String[] { getApplicationFileOrd().encodeToString()});
      details.complete(BJobState.failed);
      return;
    }

    // Only .ntpl template files can upgrade an application; any other resolved object fails the
    // step without touching the station.
    if (!(templateObject instanceof BNtplFile)) {
      // The ord does not point to a template file
      details.failed("provisioningNiagara", "UpgradeApplicationStep.templateFileError",
          new String[] { getApplicationFileOrd().encodeToString()});
      details.complete(BJobState.failed);
      return;
    }
    BNtplFile templateFile = (BNtplFile) templateObject;
    log.log(PROVISION_LOG_LEVEL, "Application template file version " + templateFile.getVersion() +
        " and vendor " + templateFile.getVendor());

    // Upgrade the application in the station from the template file
    ProvisioningBulkDeployUtil util2 = new ProvisioningBulkDeployUtil();
    // Any exception thrown by the upgrade goes out through doRun, so the success below is reached
    // only when the upgrade returns normally.
    util2.upgradeApplicationInStation(templateFile, details, util, op);

    //if we make it HERE, it worked
    details.success();
  }
  /**
   * This level is a per-instance field, not a constant, and is used only for the file-location and
   * version trace messages.
   */
  private Level PROVISION_LOG_LEVEL = Level.FINE;
  public static final Logger log = Logger.getLogger("provisioningNiagara");

}
