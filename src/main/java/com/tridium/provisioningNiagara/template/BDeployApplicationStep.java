/*
 * Deploy step for application templates. It keeps the base class's spreadsheet loop and installs
 * each matching row's application through ProvisioningBulkDeployUtil.installApplicationToStation.
 */
package com.tridium.provisioningNiagara.template;

import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.template.ui.BulkDeployUtil;

import java.util.HashMap;

import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.file.BIFile;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameMap;

/**
 * BDeployApplicationStep deploys the application template a bulk deploy
 * spreadsheet names into each station.
 */
@NiagaraType
public class BDeployApplicationStep
  extends BAbstractDeployStep
{
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDeployApplicationStep.class);

  public BDeployApplicationStep()
  {
  }

  /**
   * Stores the file's in-session ord as the spreadsheet to read. The password settings keep their
   * defaults, so the file is loaded as unprotected unless they are set later.
   */
  public BDeployApplicationStep(BIFile srcFile)
  {
    setExcelFileOrd(srcFile.getOrdInSession());
  }

  @Override
  protected boolean installTemplate(BulkDeployUtil.DeployedWorksheet deployedWorksheet, BulkDeployUtil.DeployedRoot deployedRoot,
                                    ProvisioningBulkDeployUtil bulkDeploy, BDeviceStepDetails details,
                                    ProvisioningConnectionUtil util, DeviceNetworkJobOp opIn,
                                    HashMap<BComponent, BNameMap> displayNames)
  {
    // A non-null result counts as success. The display-names map is left untouched here, so the
    // base step has no renames to apply for these rows.
    return bulkDeploy.installApplicationToStation(deployedWorksheet, deployedRoot, details, util, opIn) != null;
  }
}
