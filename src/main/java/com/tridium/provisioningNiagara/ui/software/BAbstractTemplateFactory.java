/*
 * Builds the job step that deploys a spreadsheet as either an application or a template, shared by
 * two concrete factories. makeJobStep runs in a fixed order: it takes the source file or asks for
 * an Excel file, shows a dialog offering password protection, asks application deployments to
 * confirm a warning, and finally builds the matching step. The step carries the file, the concrete
 * factory's type and the password choice. The fields lexTemplateType, passwordField and
 * isPasswordProtectedBox are filled by makeJobStep and read by the inner
 * SetSpreadsheetPasswordCommand, so they must be created before that command can fire.
 */
package com.tridium.provisioningNiagara.ui.software;

import com.tridium.platform.ui.util.BFileChooserDialog;
import com.tridium.provisioningNiagara.template.BAbstractDeployStep;
import com.tridium.provisioningNiagara.template.BDeployApplicationStep;
import com.tridium.provisioningNiagara.template.BDeployTemplateStep;
import com.tridium.workbench.shell.BPasswordField;

import javax.baja.batchJob.BJobStep;
import javax.baja.file.BIFile;
import javax.baja.file.IFileFilter;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.provisioningNiagara.ui.BStationStepFactory;
import javax.baja.security.BPassword;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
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
 * BAbstractTemplateFactory.
 */
@NiagaraType
public abstract class BAbstractTemplateFactory
        extends BStationStepFactory {

// Type factory
  public static final Type TYPE = Sys.loadType(BAbstractTemplateFactory.class);
  @Override
  public Type getType()
  {
    return TYPE;
  }

  /**
   * Returns null when no file is obtained or the application warning returns 2. Otherwise it
   * returns a BDeployApplicationStep or BDeployTemplateStep. currentBatchJob is never needed here,
   * so callers pass only the owner, the target and the source.
   */
  protected BJobStep makeJobStep(BWidget owner,
                                BObject jobTarget,
                                BObject source,
                                boolean isApplicationStep)
  {
    // choose string keys based on whether this is application or template
    lexTemplateType = isApplicationStep? "deployApplicationDialog" : "deployTemplateDialog";

    boolean isPasswordProtected = false;
    BPassword encryptionPassword = BPassword.DEFAULT;

    BIFile file;
    if (source instanceof BIFile)
    {
      file = (BIFile) source;
    }
    else
    {
      // If source is not a BIFile, allow the user to pick one
      IFileFilter excelFilter = new ExtFileFilter("Excel Files", new String[]{"xlsx", "xls"});
      // The chooser starts at the file:^ ord resolved against jobTarget and offers only the
      // xlsx/xls filter; with deployTemplateDialog the title key becomes
      // NiagaraNetworkJobBuilder.deployTemplateDialog.title.
      file = BFileChooserDialog.chooseFile(
        owner,
        BImage.make(LEX.getText(String.format("NiagaraNetworkJobBuilder.%s.icon", lexTemplateType))),
        LEX.getText(String.format("NiagaraNetworkJobBuilder.%s.title", lexTemplateType)),
        LEX.getText(String.format("NiagaraNetworkJobBuilder.%s.message", lexTemplateType)),
        (BIFile) BOrd.make("file:^").get(jobTarget),
        excelFilter,
        excelFilter,
        null
      );
    }

    // A null file ends the method before any password dialog is shown.
    if (file == null)
    {
      return null;
    }

    // Check if user wants to password protect the spreadsheet
    // Lexicon keys are reused from deployApplicationDialog
    passwordField = new BPasswordField("", 40);
    // The field starts disabled, and in this code only SetSpreadsheetPasswordCommand enables it,
    // when the box is ticked.
    passwordField.setEnabled(false);
    isPasswordProtectedBox = new BCheckBox(
      LEX.getText("DeployApplicationFactory.dialogTitle"),
      false
    );
    // The toggle command keeps the password field's enabled state in step with the checkbox.
    isPasswordProtectedBox.setCommand(
      new SetSpreadsheetPasswordCommand(isPasswordProtectedBox),
      false,
      false
    );

    BEdgePane pane = new BEdgePane();
    pane.setTop(new BWizardHeader(
      null,
      LEX.getText("DeployApplicationFactory.dialogTitle"),
      LEX.getText("DeployApplicationFactory.dialogMessage")
    ));

    BGridPane contentPane = new BGridPane(1);
    contentPane.add("isPasswordProtected", isPasswordProtectedBox);
    contentPane.add("passwordField", passwordField);
    pane.setCenter(contentPane);

    // This dialog offers only OK, so its return value is not used and the checkbox state is read
    // afterwards in every case.
    BDialog.open(owner, LEX.getText("DeployApplicationFactory.dialogTitle"), pane, BDialog.OK);

    isPasswordProtected = isPasswordProtectedBox.getSelected();
    // The password is read only when the box is ticked; otherwise encryptionPassword stays
    // BPassword.DEFAULT and is never put on the step.
    if (isPasswordProtected) encryptionPassword = passwordField.getPassword();

    BAbstractDeployStep step;
    // Check if it's the application step
    if (isApplicationStep)
    {
      // Only application deployment asks for confirmation, after the password dialog has already
      // run; a return value of 2 abandons the step.
      if (2 == BDialog.open(
        owner,
        LEX.getText("DeployApplicationFactory.warningTitle"),
        LEX.getText("DeployApplicationFactory.deployWarning") + "\n\n" +
          LEX.getText("DeployApplicationFactory.backupWarning"),
        BDialog.OK | BDialog.CANCEL,
        BDialog.WARNING_ICON,
        (String) null
      ))
      {
        return null;
      }

      step = new BDeployApplicationStep(file);
      // The factory type is the concrete subclass type rather than this abstract type, so the step
      // refers back to BDeployApplicationFactory or BDeployTemplateFactory.
      step.setFactoryType(BDeployApplicationFactory.TYPE.getTypeSpec());
    }
    else
    {
      step = new BDeployTemplateStep(file);
      step.setFactoryType(BDeployTemplateFactory.TYPE.getTypeSpec());
    }

    // The flag is always set, but the password only when protection was chosen, so unprotected
    // steps keep the step class's own default password.
    step.setIsPasswordProtected(isPasswordProtected);
    if (isPasswordProtected)
    {
      step.setEncodingPassword(encryptionPassword);
    }

    return step;
  }

  /**
   * Non-static inner class so it can reach the enclosing factory's passwordField and
   * isPasswordProtectedBox.
   */
  class SetSpreadsheetPasswordCommand
    extends ToggleCommand
  {
    public SetSpreadsheetPasswordCommand(BWidget owner)
    {
      super(owner, LEX.getText("UpdateLicensesStepFactory.changeBrand"));
    }

    public CommandArtifact doInvoke()
    {
      // Mirrors the checkbox into the field: ticking enables password entry, unticking disables it
      // without clearing what was typed.
      passwordField.setEnabled(isPasswordProtectedBox.isSelected());

      return null;
    }
  }

  public BIcon getIcon()
  {
    return icon;
  }

  /**
   * Lexicon key prefix for the file chooser, set again on every makeJobStep call.
   */
  protected String lexTemplateType;
  /**
   * Recreated on every makeJobStep call, together with isPasswordProtectedBox, and read by
   * SetSpreadsheetPasswordCommand.
   */
  protected BPasswordField passwordField;
  protected BCheckBox isPasswordProtectedBox;
  protected static final BIcon icon = BIcon.std("files/ntpl.png");
}
