package com.tridium.provisioningNiagara.ui;

import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.provisioningNiagara.template.BUpgradeApplicationStep;

import javax.baja.batchJob.BBatchJob;
import javax.baja.batchJob.BJobStep;
import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.AgentOn;
import javax.baja.nre.annotations.NiagaraSingleton;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;
import javax.baja.ui.file.ExtFileFilter;

/**
 *  BUpgradeApplicationFactory is responsible for making BUpgradeApplicationSteps.
 *
 */
@NiagaraType
(
  agent = @AgentOn
  (
    types = { "provisioningNiagara:UpgradeApplicationStep" }
  )
)
@NiagaraSingleton
public class BUpgradeApplicationFactory extends BStationStepFactory
{
  public static final BUpgradeApplicationFactory INSTANCE = new BUpgradeApplicationFactory();

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpgradeApplicationFactory.class);
  
  /**
   * Provide a description for this step.
   * @param cx a Context
   * @return String description
   */
  public String getDescription(Context cx) 
  {
    return LEX.getText("UpgradeApplicationFactory.description");
  }

  /**
   * Pre wizard method. This method will handle various initial values that get loaded into the BUpgradeApplicationStep before the wizard-like pages are processed.
   * @param owner - the widget that invoke this method.
   * @param currentBatchJob - the current BBatchJob instance that's running.
   * @param jobTarget - the current station target.
   * @param source the BObject to make a step for.
   * @return BJobStep - configured step.
   * @throws Exception e
   */
  public BJobStep makeStep(BWidget owner, BBatchJob currentBatchJob, BObject jobTarget, BObject source, Context cx) throws Exception
  {
    BIFile appFile = null;
    // A file passed in as the source is used directly, without asking the user to choose one.
    if (source instanceof BIFile)
    { 
      appFile = (BIFile)source;
    }
    else
    {
      IFileFilter appFilter = new ExtFileFilter("Application Template Files", new String[]{"napl"});
      appFile = BFileChooserDialog.chooseFile(owner, BImage.make(LEX.getText("NiagaraNetworkJobBuilder.deployApplicationDialog.icon")),
              LEX.getText("NiagaraNetworkJobBuilder.upgradeApplicationDialog.title"),
              LEX.getText("NiagaraNetworkJobBuilder.upgradeApplicationDialog.message"),
              (BIFile)BOrd.make("file:^").get(jobTarget), appFilter, appFilter, null);
      if (appFile == null)
      {
        // A null result means the user cancelled the chooser, and no step is made.
        return null;
      }
    }

    BUpgradeApplicationStep step = new BUpgradeApplicationStep(appFile);

    // The factory type is recorded on the step so the step can be traced back to the factory that
    // made it.
    step.setFactoryType(getType().getTypeSpec());
    return step;
  }

  /**
   * Get the icon for the step, see BStationStepFactory;
   * @return BIcon
   */
  public BIcon getIcon() { return icon; }

  ////////////////////////////////////////////////////////////////////
  // Attributes
  ////////////////////////////////////////////////////////////////////
  
  private static final BIcon icon = BIcon.std("files/ntpl.png");
}
