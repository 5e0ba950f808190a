/*
 * Builds the job step that applies a station template upgrade within a batch job. makeStep takes
 * the template file directly from the source object when it is already a file, or else asks the
 * user to pick one in a file chooser limited to .ntpl files. The file it gets is handed to a new
 * upgrade template step, which is tagged with this factory's type spec. The description comes from
 * the lexicon and the icon is the standard template file icon.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.provisioningNiagara.template.BUpgradeTemplateStep;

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
 * BUpgradeTemplateFactory is a factory for generating upgrade template step.
 *
 */
@NiagaraType(agent = @AgentOn(types = "provisioningNiagara:UpgradeTemplateStep"))
@NiagaraSingleton
public class BUpgradeTemplateFactory extends BStationStepFactory
{
  /**
   * Singleton instance of this factory
   */
  public static final BUpgradeTemplateFactory INSTANCE = new BUpgradeTemplateFactory();

  @Override
  public Type getType()
  {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BUpgradeTemplateFactory.class);


  public String getDescription(Context cx)
  {
    return LEX.getText("UpgradeTemplateFactory.description");
  }

  /**
   * Prompts the user for a .ntpl template file, then returns a 
   * UpgradeTemplateStep step.
   */
  @Override
  public BJobStep makeStep(BWidget   owner,
                           BBatchJob currentBatchJob,
                           BObject   jobTarget,
                           final BObject source,
                           Context   cx)
           throws Exception
  {
    BIFile file;
	  
    // A source that is already a file skips the dialog, so the .ntpl filter is not applied to it.
    if (source instanceof BIFile)
    {
      file = (BIFile)source;
    }
    else
    {
      // Used for both filter arguments of the chooser below, so only files with the ntpl extension
      // are offered.
      IFileFilter templateFilter = new ExtFileFilter("Template Files", new String[] { "ntpl" });

      // The ord file:^ is resolved against the job target and cast to BIFile to give the chooser
      // its starting location; title, message and image all come from the lexicon.
      file =
              BFileChooserDialog.chooseFile(owner,
                                            BImage.make(LEX.getText("NiagaraNetworkJobBuilder.deployTemplateDialog.icon")),
                                            LEX.getText("NiagaraNetworkJobBuilder.upgradeTemplateDialog.title"),
                                            LEX.getText("NiagaraNetworkJobBuilder.upgradeTemplateDialog.message"),
                                            (BIFile)BOrd.make("file:^").get(jobTarget),
                                            templateFilter,
                                            templateFilter,
                                            null);
    }

    // When no file is obtained the method returns null instead of a step, so callers must handle a
    // null result.
    if (file == null)
    {
      return null;
    }
    
    BUpgradeTemplateStep step = new BUpgradeTemplateStep(file);
    
    // Records this factory's type spec on the step, as the other step factories do.
    step.setFactoryType(getType().getTypeSpec());
    
    return step;
  }

  @Override
  public BIcon getIcon()
  {
    return icon;
  }

  private static final BIcon icon = BIcon.std("files/ntpl.png");

}
