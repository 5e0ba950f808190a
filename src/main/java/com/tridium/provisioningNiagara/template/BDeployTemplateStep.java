/*
 * Deploy step that installs one worksheet's template root into a station through the bulk deploy
 * helper, then records the display names that install produced. The names go into a map shared
 * across calls, keyed by the installed template's parent component, so several roots under one
 * parent add up to one name map.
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
import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

// Deployment step that installs a template to the station
@NiagaraType
public class BDeployTemplateStep
    extends BAbstractDeployStep
{
  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BDeployTemplateStep.class);

  public BDeployTemplateStep()
  {
  }

  /**
   * Stores the file's session ord as the spreadsheet ord this step reads.
   */
  public BDeployTemplateStep(BIFile srcFile)
  {
    setExcelFileOrd( srcFile.getOrdInSession() );
  }

  @Override
  protected boolean installTemplate(BulkDeployUtil.DeployedWorksheet deployedWorksheet, BulkDeployUtil.DeployedRoot deployedRoot, ProvisioningBulkDeployUtil bulkDeploy,
                                    BDeviceStepDetails details, ProvisioningConnectionUtil util, DeviceNetworkJobOp opIn, HashMap<BComponent, BNameMap> displayNames)
  {
    // Passed to installTemplateToStation, which fills it with display names for the installed
    // components.
    HashMap<String, BFormat> componentDisplayNames = new HashMap<>();
    deployedRoot.setDeployedTemplate(bulkDeploy.installTemplateToStation(deployedWorksheet, deployedRoot, details,
                                                                         util, opIn, componentDisplayNames));
    
    if (deployedRoot.getDeployedTemplate() != null)
    {
      if (!componentDisplayNames.isEmpty())
      {
        // merge the new display names with any already collected for the same parent
        BComponent deployedTemplateParent = deployedRoot.getDeployedTemplate().getParentComponent();
        BNameMap nameMap = BNameMap.make(componentDisplayNames);
        if (displayNames.containsKey(deployedTemplateParent))
        {
          // Combines the names already stored for this parent with the new ones, so earlier roots
          // keep their names.
          BNameMap mergedNameMap = BNameMap.make(displayNames.get(deployedTemplateParent), nameMap);
          displayNames.put(deployedTemplateParent, mergedNameMap);
        }
        else
        {
          displayNames.put(deployedTemplateParent, nameMap);
        }
      }
    }
    // Returns false when the install produced no template, and then leaves displayNames unchanged.
    return deployedRoot.getDeployedTemplate() != null;
  }
}
