/*
 * Collects a username, a password typed twice and an admin flag in a modal dialog, and turns them
 * into a BAddStationUserStep. The static show method builds the dialog, opens it and returns
 * whatever getResult holds afterwards. The constructor assembles the header, form and buttons, and
 * links the buttons and both password fields to this dialog's actions. Pressing OK runs
 * doOkButtonPressed, which checks the passwords and the username; only when both pass does it
 * store the step in result and close. Cancel closes without storing anything, so the caller then
 * gets null.
 */
package com.tridium.provisioningNiagara.ui.credentials;

import com.tridium.provisioningNiagara.credentials.BAddStationUserStep;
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
  ),
  @NiagaraAction(
    name = "passwordModified",
    parameterType = "BWidgetEvent",
    defaultValue = "new BWidgetEvent()"
  )
})
/**
 * Dialog to add a station user.
 *
 */
public class BAddStationUserStepDialog
  extends BDialog
{
  // Action slot for the OK button; invoking it dispatches to doOkButtonPressed, and
  // buildButtonPane links the button's actionPerformed topic to it.
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

  public void okButtonPressed(BWidgetEvent parameter) {
    invoke(okButtonPressed, parameter, null);
  }

  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  public void cancelButtonPressed(BWidgetEvent parameter) {
    invoke(cancelButtonPressed, parameter, null);
  }

  // Fired by textModified on either password field through the links made in buildButtonPane, and
  // handled by doPasswordModified.
  public static final Action passwordModified = newAction(0, new BWidgetEvent(), null);

  public void passwordModified(BWidgetEvent parameter) {
    invoke(passwordModified, parameter, null);
  }

  @Override
  public Type getType() {
    return TYPE;
  }

  public static final Type TYPE = Sys.loadType(BAddStationUserStepDialog.class);

  /*- (End generated code) -*/

  /**
   * Constructs a new BAddStationUserStepDialog.
   *
   * @param owner the parent widget
   */
  public BAddStationUserStepDialog(BWidget owner)
    throws Exception
  {
    // The empty title is replaced on the next line by lexicon text, and the true flag builds the
    // dialog as modal, which show depends on.
    super(owner, "", true);
    setTitle(lexValue("title"));
    // Field initializers have already run by this point, so every widget that buildDialog places
    // and links already exists.
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

  /**
   * Convenience method to show this dialog and return the result.
   */
  public static BAddStationUserStep show(BWidget owner)
    throws Exception
  {
    BAddStationUserStepDialog dialog = new BAddStationUserStepDialog(owner);

    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    // Because the dialog is modal, open returns only after it closes; result is then either the
    // step stored by the OK handler or still null.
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
    throws Exception
  {
    return new BWizardHeader(null, lexValue("title"), lexValue("description"));
  }

  /**
   * Returns the main content of the dialog.
   *
   * @return the dialog widget
   */
  private BWidget buildContent()
    throws Exception
  {
    BGridPane content = new BGridPane(1);

    // username and password fields
    BGridPane contentGrid = new BGridPane(2);
    contentGrid.add(null, new BLabel(lexValue("username")));
    contentGrid.add(null, username);
    contentGrid.add(null, new BLabel(lexValue("password")));
    contentGrid.add(null, password);
    contentGrid.add(null, new BLabel(lexValue("confirmedPassword")));
    contentGrid.add(null, confirmedPassword);

    content.add(null, contentGrid);

    // isAdmin checkbox
    isAdmin.setText(lexValue("admin"));
    isAdmin.setSelected(false);
    isAdmin.setEnabled(true);
    content.add(null, isAdmin);

    return new BBorderPane(content, 7, 7, 0, 7);
  }

  /**
   * Create the dialog buttons.
   *
   * @return the dialog button widget.
   */
  private BWidget buildButtonPane()
    throws Exception
  {
    okButton.setText(UiLexicon.bajaui().getText("dialog.ok"));
    cancelButton.setText(UiLexicon.bajaui().getText("dialog.cancel"));

    // Each link ties a widget topic to one of this dialog's actions, so a click or text change
    // ends up in the matching do method. Both password fields feed the same action, so editing
    // either one re-checks the pair.
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    linkTo("linkC", password, BPasswordField.textModified, passwordModified);
    linkTo("linkD", confirmedPassword, BPasswordField.textModified, passwordModified);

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
    // The password pair is checked before the username, so when both are wrong only the mismatch
    // error shows; each error leaves the dialog open and result unchanged.
    BPassword passwordValue = password.getPassword();
    BPassword confirmedValue = confirmedPassword.getPassword();

    if (!passwordValue.validate(confirmedValue))
    {
      BDialog.error(this, lexValue("passwordMismatch"));
      return;
    }

    if (username.getText().isEmpty())
    {
      BDialog.error(this, lexValue("usernameRequired"));
      return;
    }

    // Reached only after both checks pass, so a stored step always has a non-empty username and a
    // password that passed validate against its confirmation.
    result = new BAddStationUserStep(username.getText(), password.getPassword(), isAdmin.getSelected());
    close();
  }

  public void doCancelButtonPressed(BWidgetEvent event)
    throws Exception
  {
    close();
  }

  public void doPasswordModified(BWidgetEvent event)
  {
    // Disables OK while the two fields fail validate against each other. Before any edit the
    // button keeps its initial enabled state, and doOkButtonPressed repeats the check itself.
    okButton.setEnabled(password.getPassword().validate(confirmedPassword.getPassword()));
  }

  //////////////////////////////////////////////////////////////////////////
  // Utils
  //////////////////////////////////////////////////////////////////////////

  protected String lexValue(String key, Object... parameters)
  {
    // Prefixes the key with this type's name, so "title" is looked up as "<type name>.title" in
    // the lexicon from getLexicon; any parameters are passed on.
    return getLexicon().getText(getType().getTypeName() + "." + key, parameters);
  }

  /**
   * Return the dialog result
   */
  public BAddStationUserStep getResult()
  {
    // Null until OK passes validation; it stays null when the dialog is cancelled.
    return result;
  }

  //////////////////////////////////////////////////////////////////////////
  // Private Fields
  //////////////////////////////////////////////////////////////////////////

  private BAddStationUserStep result;
  // These final widgets are created with the instance, before the constructor builds the layout,
  // and the callbacks later read the same objects.
  private final BButton okButton = new BButton();
  private final BButton cancelButton = new BButton();
  private final BTextField username = new BTextField();
  private final BPasswordField password = new BPasswordField();
  private final BPasswordField confirmedPassword = new BPasswordField();
  private final BCheckBox isAdmin = new BCheckBox();
}
