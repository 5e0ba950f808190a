/*
 * Shows a modal dialog that gathers what is needed to change a station user's password and returns
 * it as a BSetStationUserPasswordJobStep. It offers a checkbox to reuse the connection username,
 * an optional username field, and the current, new and confirmed password fields. Edits to the new
 * or confirm fields and clicks on the checkbox go through the setModified action. That action
 * keeps the OK button's enabled state and the username field's editability in step with the input.
 * The OK handler validates the input in order, fills the step and closes. show() returns the step
 * after the modal dialog closes.
 */
package com.tridium.provisioningNiagara.ui.credentials;

import com.tridium.provisioningNiagara.credentials.BSetStationUserPasswordJobStep;
import com.tridium.workbench.shell.BPasswordField;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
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
@NiagaraActions(
  {
    @NiagaraAction(
      name = "okButtonPressed",
      parameterType = "BWidgetEvent",
      defaultValue = "new BWidgetEvent()"
    ),
    @NiagaraAction(
      name = "cancelButtonPressed",
      parameterType = "BWidgetEvent",
      defaultValue = "new BWidgetEvent()"
    ),
    @NiagaraAction(
      name = "setModified",
      parameterType = "BWidgetEvent",
      defaultValue = "new BWidgetEvent()"
    )
  }
)
public class BSetStationUserPasswordStepDialog extends BDialog
{
  // Private so the dialog is only opened through show(). The third super argument makes it modal,
  // so open() in show() does not return until close() runs.
  private BSetStationUserPasswordStepDialog(BWidget owner)
  {
    super(owner, lex.getText("SetStationUserPasswordStepDialog.title"), true);
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

  // Returns the step built by a successful OK. It returns null after Cancel, after a window close,
  // or when OK never passed validation.
  public static BSetStationUserPasswordJobStep show(BWidget owner)
  {
    BSetStationUserPasswordStepDialog dialog = new BSetStationUserPasswordStepDialog(owner);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    return dialog.getResult();
  }

  private BWidget buildDialog()
  {
    BEdgePane pane = new BEdgePane();
    pane.setTop(buildHeader());
    pane.setCenter(buildContent());
    pane.setBottom(buildButtonPane());
    return pane;
  }

  private BWidget buildHeader()
  {
    return new BWizardHeader(null, lex.getText("SetStationUserPasswordStepDialog.title"),
      lex.get("SetStationUserPasswordStepDialog.description"));
  }

  // Creates every input widget here. buildButtonPane() links to these widgets, so it must run
  // after this method, which the order in buildDialog() ensures. The username field starts
  // disabled because the checkbox starts selected.
  private BWidget buildContent()
  {
    useConnectionUsername = new BCheckBox(lex.getText("SetStationUserPasswordStepDialog.useConnectionUsername"), true);
    username = new BTextField();
    username.setEnabled(false);
    currentPassword = new BPasswordField();
    newPassword = new BPasswordField();
    confirmPassword = new BPasswordField();

    // Build editor content
    BGridPane editorPane = new BGridPane(2);
    editorPane.add(null, new BLabel(lex.getText("SetStationUserPasswordStepDialog.username")));
    editorPane.add(null, username);
    editorPane.add(null, new BLabel(lex.getText("SetStationUserPasswordStepDialog.current")));
    editorPane.add(null, currentPassword);
    editorPane.add(null, new BLabel(lex.getText("SetStationUserPasswordStepDialog.new")));
    editorPane.add(null, newPassword);
    editorPane.add(null, new BLabel(lex.getText("SetStationUserPasswordStepDialog.confirm")));
    editorPane.add(null, confirmPassword);

    // Build content
    BGridPane content = new BGridPane(1);
    content.add(null, useConnectionUsername);
    content.add(null, editorPane);

    return new BBorderPane(content, 7, 7, 0, 7);
  }

  private BWidget buildButtonPane()
  {
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    // The password fields' textModified events and the checkbox click all funnel into setModified.
    // Because of that, the OK button and the username field react while the user types, not only
    // when OK is pressed.
    linkTo("linkC", newPassword, BPasswordField.textModified, setModified);
    linkTo("linkD", confirmPassword, BPasswordField.textModified, setModified);
    linkTo("linkE", useConnectionUsername, BCheckBox.actionPerformed, setModified);

    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);

    return new BBorderPane(buttonPane, 7, 7, 7, 7);
  }

  // Checks run in this order: the new and confirm passwords must match, then a username is
  // required only when the checkbox is cleared. Each failure shows an error and returns with the
  // dialog still open. For example, new "a1" with confirm "a2" stops at the first check before any
  // step is built.
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    BPassword password = newPassword.getPassword();
    BPassword confirm = confirmPassword.getPassword();
    if (!(password.validate(confirm)))
    {
      BDialog.error(this, lex.getText("SetStationUserPasswordStepDialog.passwordMismatch"));
      return;
    }

    result = new BSetStationUserPasswordJobStep();

    if (!(useConnectionUsername.isSelected()))
    {
      String username = this.username.getText();
      if (username.isEmpty())
      {
        BDialog.error(this, lex.getText("SetStationUserPasswordStepDialog.usernameRequired"));
        // Discard the incomplete step so a later cancel yields no result
        result = null;
        return;
      }
      result.setUsername(username);
    }

    // When the checkbox is selected, no username is set on the step. The current password is
    // copied as entered, without any check here.
    result.setCurrentPassword(currentPassword.getPassword());
    result.setNewPassword(password);
    close();
  }

  public void doCancelButtonPressed(BWidgetEvent event)
  {
    close();
  }

  // OK is enabled only while the new and confirm passwords validate against each other. The
  // username field is editable only while the checkbox is cleared.
  public void doSetModified(BWidgetEvent event)
  {
    okButton.setEnabled(newPassword.getPassword().validate(confirmPassword.getPassword()));
    username.setEnabled(!(useConnectionUsername.getSelected()));
  }

  public BSetStationUserPasswordJobStep getResult()
  {
    return result;
  }

  // Shared lexicon for every dialog string. Keys are prefixed with
  // "SetStationUserPasswordStepDialog.".
  public static final Lexicon lex =
    Lexicon.make("provisioningNiagara");

  private BButton okButton;
  private BButton cancelButton;

  private BCheckBox useConnectionUsername;

  private BTextField username;
  private BPasswordField currentPassword;
  private BPasswordField newPassword;
  private BPasswordField confirmPassword;

  private BSetStationUserPasswordJobStep result;

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Action "okButtonPressed"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code okButtonPressed} action.
   * @see #okButtonPressed(BWidgetEvent parameter)
   */
  public static final Action okButtonPressed = newAction(0,new BWidgetEvent(),null);
  
  /**
   * Invoke the {@code okButtonPressed} action.
   * @see #okButtonPressed
   */
  public void okButtonPressed(BWidgetEvent parameter) {  invoke(okButtonPressed,parameter,null); }
  
////////////////////////////////////////////////////////////////
// Action "cancelButtonPressed"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code cancelButtonPressed} action.
   * @see #cancelButtonPressed(BWidgetEvent parameter)
   */
  public static final Action cancelButtonPressed = newAction(0,new BWidgetEvent(),null);
  
  /**
   * Invoke the {@code cancelButtonPressed} action.
   * @see #cancelButtonPressed
   */
  public void cancelButtonPressed(BWidgetEvent parameter) {  invoke(cancelButtonPressed,parameter,null); }
  
////////////////////////////////////////////////////////////////
// Action "setModified"
////////////////////////////////////////////////////////////////
  
  /**
   * Slot for the {@code setModified} action.
   * @see #setModified(BWidgetEvent parameter)
   */
  public static final Action setModified = newAction(0,new BWidgetEvent(),null);
  
  /**
   * Invoke the {@code setModified} action.
   * @see #setModified
   */
  public void setModified(BWidgetEvent parameter) {  invoke(setModified,parameter,null); }
  
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  /**
   * Get the {@code Type} instance for this class.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetStationUserPasswordStepDialog.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
