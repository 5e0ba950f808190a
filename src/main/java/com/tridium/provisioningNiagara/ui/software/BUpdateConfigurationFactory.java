/*
 * Builds a job step that applies an update configuration spreadsheet to a station. makeStep takes
 * the file straight from the source object when it is a BIFile, and otherwise asks the user to
 * pick an xlsx or xls file from the job target's file space. It then shows a dialog with a
 * checkbox and a password field. The inner toggle command reads the two shared fields to enable
 * the password field only while the box is checked. On confirmation, the chosen file and password
 * settings go into a new BUpdateConfigurationStep.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.provisioningNiagara.template.BUpdateConfigurationStep;
import com.tridium.workbench.shell.BPasswordField;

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
import javax.baja.security.BPassword;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.BWizardHeader;

/**
 * Factory for selecting an update configuration file and creating an
 * {@link BUpdateConfigurationStep}.
 *
 */
@NiagaraType(agent=@AgentOn(types={"provisioningNiagara:UpdateConfigurationStep"}))
@NiagaraSingleton
public class BUpdateConfigurationFactory extends BStationStepFactory
{

  
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  public static final BUpdateConfigurationFactory INSTANCE = new BUpdateConfigurationFactory();

  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BUpdateConfigurationFactory.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  
///////////////////////////////////////////////////////////////////////////
// Fields
///////////////////////////////////////////////////////////////////////////

  protected BPasswordField passwordField;
  // Both widgets are replaced on every makeStep call, and SetSpreadsheetPasswordCommand reads them
  // through the enclosing instance, so the command only works after makeStep has assigned them.
  protected BCheckBox isPasswordProtectedBox;

///////////////////////////////////////////////////////////////////////////
// Public API
///////////////////////////////////////////////////////////////////////////

  /**
   * Create a new update configuration job step.
   */
  public BJobStep makeStep(BWidget      owner,
                           BBatchJob    currentBatchJob,
                           BObject      jobTarget,
                           BObject      source,
                           Context      cx)
    throws Exception
  {
    BIFile file;
    // A file passed as the source skips the chooser entirely.
    if (source instanceof BIFile)
    {
      file = (BIFile)source;
    }
    else
    {
      IFileFilter excelFilter = new ExtFileFilter("Excel Files", new String[]{"xlsx", "xls"});
      // The chooser opens at the root of the file space resolved against jobTarget, with the Excel
      // filter limiting what can be picked.
      file = 
          BFileChooserDialog.chooseFile(
              owner, 
              BImage.make(LEX.getText("NiagaraNetworkJobBuilder.updateConfigurationDialog.icon")),
              LEX.getText("NiagaraNetworkJobBuilder.updateConfigurationDialog.title"),
              LEX.getText("NiagaraNetworkJobBuilder.updateConfigurationDialog.message"),
              (BIFile)BOrd.make("file:^").get(jobTarget),
              excelFilter,
              excelFilter,
              null);
    }
    
    // A null file means the chooser was dismissed, so no step is built and the caller gets null.
    if (file == null) { return null; }

    boolean isPasswordProtected = false;
    // These defaults are kept when the box stays unchecked.
    BPassword encryptionPassword = BPassword.DEFAULT;

    passwordField = new BPasswordField("", 40);
    // The field starts disabled to match the initially unchecked box.
    passwordField.setEnabled(false);
    isPasswordProtectedBox = new BCheckBox(LEX.getText("UpdateConfigurationFactory.passwordProtected"), false);
    // Attaching the toggle command is what keeps the field's enabled state in step with the
    // checkbox.
    isPasswordProtectedBox.setCommand(new SetSpreadsheetPasswordCommand(isPasswordProtectedBox), false, false);
    
    BEdgePane pane = new BEdgePane();
    pane.setTop(new BWizardHeader(null, LEX.getText("UpdateConfigurationFactory.dialogTitle"), LEX.getText("UpdateConfigurationFactory.dialogMessage")));
    BGridPane contentPane = new BGridPane(1);
    contentPane.add("isPasswordProtected", isPasswordProtectedBox);
    contentPane.add("passwordField", passwordField);
    pane.setCenter(contentPane);
    int result = BDialog.open(owner, LEX.getText("UpdateConfigurationFactory.dialogTitle"), pane, 1);
    // Any dialog result other than 1 abandons the whole step, even though a file was already
    // chosen.
    if (result != 1)
    {
      return null;
    }
    // The checkbox state is read only after the dialog closes, so the final state is what counts.
    isPasswordProtected = isPasswordProtectedBox.getSelected();
    if (isPasswordProtected)
    {
      encryptionPassword = passwordField.getPassword();
    }

    BUpdateConfigurationStep step = new BUpdateConfigurationStep(file);
    // The step records this factory's type spec.
    step.setFactoryType(getType().getTypeSpec());
    step.setIsPasswordProtected(isPasswordProtected);
    // The encoding password is set only for protected spreadsheets, so an unprotected step keeps
    // its own default.
    if (isPasswordProtected)
      step.setEncodingPassword(encryptionPassword);
    return step;
  }
  
///////////////////////////////////////////////////////////////////////////
// SetSpreadsheetPasswordCommand
///////////////////////////////////////////////////////////////////////////

  /**
   * Enables the password field while the password protected box is checked.
   */
  class SetSpreadsheetPasswordCommand extends ToggleCommand
  {

    /**
     * The owner passed in is the checkbox itself.
     */
    public SetSpreadsheetPasswordCommand(BWidget owner)
    {
      super(owner, LEX.getText("UpdateConfigurationFactory.passwordProtected"));

    }

    public CommandArtifact doInvoke()
    {
      // The field's enabled flag follows the checkbox state at the moment of the toggle.
      passwordField.setEnabled(isPasswordProtectedBox.isSelected());
      return null;
    }
  }
  
  @Override
  public BIcon getIcon() { return icon; }
  // The icon is shared by all uses of this singleton factory.
  private static final BIcon icon = BIcon.std("files/ntpl.png");
}
