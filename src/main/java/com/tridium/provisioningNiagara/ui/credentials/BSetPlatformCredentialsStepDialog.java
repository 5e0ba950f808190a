/*
 * Gathers a new platform username, a password entered twice and a FIPS flag in a modal dialog, and
 * turns them into a BSetPlatformCredentialsJobStep. show builds and opens the dialog and returns
 * getResult afterwards. The button pane is what creates okButton, so setDefaultButton has to come
 * after setContent(buildDialog()). Every text comes from the static provisioningNiagara lexicon
 * under explicit keys. OK runs doOkButtonPressed, which checks the username, then that both
 * passwords are non-blank and equal, before storing the step and closing. Cancel closes with
 * result left null.
 */
package com.tridium.provisioningNiagara.ui.credentials;

import com.tridium.platDaemon.ui.FipsOptionsHelper;
import com.tridium.platDaemon.ui.acctmgt.QnxUserNameController;
import com.tridium.provisioningNiagara.credentials.BSetPlatformCredentialsJobStep;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraActions({
  @NiagaraAction(
    name = "okButtonPressed",
    parameterType = "BWidgetEvent",
    defaultValue = "new BWidgetEvent()"
  ),
  @NiagaraAction(
    name = "cancelButtonPressed",
    parameterType = "BWidgetEvent",
    defaultValue = "new BWidgetEvent()"
  )
})
/**
 * Dialog to set the platform credentials.
 *
 */
public class BSetPlatformCredentialsStepDialog
  extends BDialog
{
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

  public void okButtonPressed(BWidgetEvent parameter) {
    invoke(okButtonPressed, parameter, null);
  }

  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  public void cancelButtonPressed(BWidgetEvent parameter) {
    invoke(cancelButtonPressed, parameter, null);
  }

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BSetPlatformCredentialsStepDialog.class);

  /*- (End generated code) -*/

  /**
   * Construct a new dialog.
   *
   * @param owner the parent widget
   */
  public BSetPlatformCredentialsStepDialog(BWidget owner)
    throws Exception
  {
    // The title comes from the static lexicon, which is already initialised before any instance is
    // built; the true flag makes the dialog modal.
    super(owner, lex.getText("SetPlatformCredentialsStepDialog.title"), true);
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

  /**
   * Convenience method to show this dialog and return the result.
   */
  public static BSetPlatformCredentialsJobStep show(BWidget owner)
    throws Exception
  {
    BSetPlatformCredentialsStepDialog dialog = new BSetPlatformCredentialsStepDialog(owner);

    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    // Modal open returns after close, so getResult gives either the step stored by OK or null.
    dialog.open();
    return dialog.getResult();
  }

  /**
   * Returns the main dialog layout.
   *
   * @return the dialog widget
   */
  private BWidget buildDialog()
    throws Exception
  {
    BEdgePane pane = new BEdgePane();
    pane.setTop(buildHeader());
    pane.setCenter(buildContent());
    pane.setBottom(buildButtonPane());
    return pane;
  }

  /**
   * Build the header using a standard wizard header widget.
   *
   * @return the widget.
   */
  private BWidget buildHeader()
  {
    try
    {
      return new BWizardHeader(null,
          lex.getText("SetPlatformCredentialsStepDialog.title"),
          lex.get("SetPlatformCredentialsStepDialog.description"));
    }
    catch (Exception ex)
    {
      // Logs a fixed lexicon message and then rethrows the same exception, so building the dialog
      // fails.
      log.warning(lex.getText("SetPlatformCredentialsStepDialog.headerError"));
      throw ex;
    }
  }

  /**
   * Returns the main content of the dialog.
   *
   * @return the dialog widget
   */
  private BWidget buildContent()
    throws Exception
  {
    BGridPane contentGrid = new BGridPane(2);
    BBorderPane contentBorderPane;

    contentGrid.add(null, new BLabel(lex.getText("SetPlatformCredentialsStepDialog.newUsername")));

    contentGrid.add(null, newUser);

    contentGrid.add(null, new BLabel(lex.getText("SetPlatformCredentialsStepDialog.newPassword")));


    contentGrid.add(null, newPassword);

    contentGrid.add(null, new BLabel(lex.getText("SetPlatformCredentialsStepDialog.newConfirm")));

    contentGrid.add(null, newConfirm);

    // Fips checkbox
    isFipsCheckBox = new BCheckBox(lex.getText("SetSystemPassphraseStepDialog.label.fipsMode"));
    // The box starts checked or unchecked according to what FipsOptionsHelper's checkFipsOption
    // returns for a null argument, and the user can change it afterwards.
    isFipsCheckBox.setSelected(FipsOptionsHelper.getInstance().checkFipsOption(null));
    isFipsCheckBox.setEnabled(true);
    contentGrid.add(null, isFipsCheckBox);

    newUser.setController(new QnxUserNameController());
    contentBorderPane = new BBorderPane(contentGrid);

    // the top text is placed above the bordered form
    return new BEdgePane(null, contentBorderPane, null, null,
      new BLabel(lex.getText("SetPlatformCredentialsStepDialog.topText")));
  }

  /**
   * Create the dialog buttons.
   *
   * @return the dialog button widget.
   */
  private BWidget buildButtonPane()
    throws Exception
  {
    // The buttons are created here rather than at their declarations, so they stay null until
    // buildDialog reaches the button pane.
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

    okButton.setEnabled(true);

    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);
    return new BBorderPane(buttonPane, 7, 7, 7, 7);
  }

  //////////////////////////////////////////////////////////////////////////
  // Callbacks
  //////////////////////////////////////////////////////////////////////////

  public void doOkButtonPressed(BWidgetEvent event)
    throws Exception
  {
    // Checked first and not trimmed, so a username made only of spaces passes.
    if (newUser.getText().length() == 0)
    {
      BDialog.error(this, lex.getText("SetPlatformCredentialsStepDialog.noUserName"));
      return;
    }
    // Each field editor's current value is cast to BPassword; a null value is caught by the next
    // check.
    BPassword firstPassword = (BPassword) (newPassword.saveValue());
    BPassword confirmPassword = (BPassword) (newConfirm.saveValue());

    // A null or blank-after-trim value in either field gives the same noPassword error. For
    // example, a password of three spaces is rejected here even when it matches its confirmation.
    if ((firstPassword == null)
      || (AccessController.doPrivileged((PrivilegedAction<String>) firstPassword::getValue).trim().length() == 0)
        || (confirmPassword == null)
        || (AccessController.doPrivileged((PrivilegedAction<String>) confirmPassword::getValue).trim().length() == 0))
    {
      BDialog.error(this, lex.getText("SetPlatformCredentialsStepDialog.noPassword"));
      return;
    }
    // Compares the untrimmed texts, so "abc" and "abc " count as a mismatch.
    if (!SecurityUtil.equals(AccessController.doPrivileged((PrivilegedAction<String>) firstPassword::getValue),
            AccessController.doPrivileged((PrivilegedAction<String>) confirmPassword::getValue)))
    {
      BDialog.error(this, lex.getText("SetPlatformCredentialsStepDialog.passwordMismatch"));
      return;
    }
    // The password is read from the editor again for the step, and the FIPS flag is false if the
    // checkbox was never built.
    result = new BSetPlatformCredentialsJobStep(newUser.getText(),
      (BPassword) newPassword.saveValue(), isFipsCheckBox != null && isFipsCheckBox.isSelected());
    close();
  }

  public void doCancelButtonPressed(BWidgetEvent event)
    throws Exception
  {
    // Closes without setting result, so show returns null.
    close();
  }

  //////////////////////////////////////////////////////////////////////////
  // Utils
  //////////////////////////////////////////////////////////////////////////

  /**
   * Return the dialog result
   */
  public BSetPlatformCredentialsJobStep getResult()
  {
    // Null until OK passes every check.
    return result;
  }
  //////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////
  public static Logger log = Logger.getLogger("provisioning.setplatformcredentials");
  // Shared by all instances and used for every title, label and error text, with keys written out
  // in full, such as "SetPlatformCredentialsStepDialog.title".
  public static final Lexicon lex = Lexicon.make("provisioningNiagara");
  private BSetPlatformCredentialsJobStep result;
  // Assigned in buildButtonPane, so it is null before buildDialog runs.
  private BButton okButton;

  private BButton cancelButton;
  private BTextField newUser = new BTextField();
  private BPasswordFE newPassword = new BPasswordFE();

  private BPasswordFE newConfirm = new BPasswordFE();
  // Created in buildContent, so it stays null until the layout is built; doOkButtonPressed guards
  // against that null.
  private BCheckBox isFipsCheckBox = null;
}
