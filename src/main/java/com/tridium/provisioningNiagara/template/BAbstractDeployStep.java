/*
 * Base job step that deploys templates from a bulk deploy spreadsheet into a station. doRun
 * resolves the spreadsheet, loads its worksheets, and calls the subclass's installTemplate for
 * each row aimed at this station or at no station. All rows share one ProvisioningConnectionUtil
 * and one map of display names. After the loop the collected names are applied and the util's fox
 * session is released. The step fails only when rows were attempted and none succeeded.
 */
package com.tridium.provisioningNiagara.template;

import com.tridium.nd.BNiagaraStation;
import com.tridium.provisioningNiagara.ProvisioningConnectionUtil;
import com.tridium.template.ui.BulkDeployUtil;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.baja.batchJob.BBatchJobService;
import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.batchJob.driver.BDeviceStepDetails;
import javax.baja.batchJob.driver.DeviceNetworkJobOp;
import javax.baja.driver.BDevice;
import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BNameMap;
import javax.baja.util.Lexicon;

/**
 * BAbstractDeployStep is the base of the steps that deploy the templates a
 * bulk deploy spreadsheet names into each station: each worksheet of the
 * spreadsheet names a template, each of its rows where an instance goes. The
 * rows meant for another station are left out.
 */
@NiagaraType
@NiagaraProperty(name = "excelFileOrd", type = "BOrd", defaultValue = "BOrd.DEFAULT")
@NiagaraProperty(name = "isPasswordProtected", type = "boolean", defaultValue = "false")
@NiagaraProperty(name = "encodingPassword", type = "BPassword", defaultValue = "BPassword.DEFAULT")
public abstract class BAbstractDeployStep
  extends BDeviceJobStep
{
  public static final Property excelFileOrd = newProperty(0, BOrd.DEFAULT, null);
  public BOrd getExcelFileOrd() { return (BOrd)get(excelFileOrd); }
  public void setExcelFileOrd(BOrd v) { set(excelFileOrd, v, null); }

  /**
   * When false, the encoding password is not read and the loader receives null.
   */
  public static final Property isPasswordProtected = newProperty(0, false, null);
  public boolean getIsPasswordProtected() { return getBoolean(isPasswordProtected); }
  public void setIsPasswordProtected(boolean v) { setBoolean(isPasswordProtected, v, null); }

  public static final Property encodingPassword = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getEncodingPassword() { return (BPassword)get(encodingPassword); }
  public void setEncodingPassword(BPassword v) { set(encodingPassword, v, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractDeployStep.class);

  /**
   * Deploy one row's instance of the worksheet's template; the display names
   * it sets are collected by the component they go on. False if it failed.
   */
  protected abstract boolean installTemplate(BulkDeployUtil.DeployedWorksheet deployedWorksheet,
                                             BulkDeployUtil.DeployedRoot deployedRoot,
                                             ProvisioningBulkDeployUtil bulkDeploy,
                                             BDeviceStepDetails details,
                                             ProvisioningConnectionUtil util,
                                             DeviceNetworkJobOp opIn,
                                             HashMap<BComponent, BNameMap> displayNames);

  @Override
  protected void doRun(BBatchJobService svc, BDeviceStepDetails details, BDevice device, DeviceNetworkJobOp op)
    throws Exception
  {
    BNiagaraStation station = (BNiagaraStation)device;
    // Checked before the spreadsheet is loaded, and again before each row, so a cancel stops work
    // between rows.
    checkCanceled(station);

    BIFile excelFile = (BIFile)getExcelFileOrd().resolve().get();
    ProvisioningBulkDeployUtil bulkDeploy = new ProvisioningBulkDeployUtil();
    List<BulkDeployUtil.DeployedWorksheet> worksheets = bulkDeploy.loadExcelFileWorksheets(excelFile, getSpreadsheetPassword(), details);
    // Null and empty are both treated as a failed import. The step ends naming the file, before
    // any connection util is created.
    if (worksheets == null || worksheets.isEmpty())
    {
      details.endFailed("template", "bulkDeploy.excelImport.importFileError", excelFile.getFileName());
      return;
    }

    // One util serves every row, so its connection is reused across templates and released once in
    // the finally block.
    ProvisioningConnectionUtil util = new ProvisioningConnectionUtil(device, details);
    int attempts = 0;
    int successes = 0;
    HashMap<BComponent, BNameMap> displayNames = new HashMap<>();
    try
    {
      for (BulkDeployUtil.DeployedWorksheet worksheet : worksheets)
      {
        for (BulkDeployUtil.DeployedRoot root : worksheet.deployedRoots)
        {
          String target = root.getDeviceTarget();
          // A row with a null or empty target applies to any station; a row naming another station
          // is skipped and not counted. For example, on station "A", a row with target "B" is
          // skipped and a row with target "" is deployed.
          if (target != null && !target.isEmpty() && !target.equals(station.getStationName()))
            continue;
          checkCanceled(station);
          attempts++;
          if (installTemplate(worksheet, root, bulkDeploy, details, util, op, displayNames))
            successes++;
        }
      }
      // installTemplate only collects display names; they are applied here once per component
      // after all rows, one updateTemplateDisplayNames call per map entry.
      displayNames.forEach(bulkDeploy::updateTemplateDisplayNames);
    }
    finally
    {
      // Runs even when a row throws or checkCanceled throws, so the fox session is not left
      // engaged.
      util.disengageFoxSession();
    }

    // Partial success passes. For example, 3 attempts with 1 success leaves the step alone and 3
    // with 0 fails it. 0 attempts, meaning no rows for this station, does not fail.
    if (attempts > 0 && successes == 0)
    {
      details.endFailed("provisioningNiagara", "DeployTemplateStep.allDeploysFailed", excelFile.getFileName());
    }
  }

  /**
   * The spreadsheet's password, when it is protected.
   */
  protected String getSpreadsheetPassword()
  {
    if (!getIsPasswordProtected())
      return null;
    // The password value is read inside doPrivileged, so the permissions of this code, rather than
    // of its callers, govern that read.
    return AccessController.doPrivileged((PrivilegedAction<String>)getEncodingPassword()::getValue);
  }

  @Override
  public Set<BDevice> getParallelExecutionConflicts(BBatchJobService svc, BDevice device, Set<BDevice> allDevices,
                                                    DeviceNetworkJobOp op)
  {
    // The conflict set holds only the device itself, and none of the other devices in allDevices.
    return Collections.singleton(device);
  }

  @Override
  public BIcon getIcon() { return icon; }

  @Override
  public String toString(Context cx)
  {
    return lex.getText("DeployTemplateStep.display", new Object[] { getExcelFileOrd().encodeToString() });
  }

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
  private static final BIcon icon = BIcon.std("files/ntpl.png");
}
