/*
 * Shows a modal dialog that collects a station username and password and turns them into a
 * BSetStationConnectionCredentialsStep for a provisioning job. show() builds the dialog and blocks
 * in open(), then reads the result afterwards. The OK and Cancel buttons are linked to the
 * dialog's two actions. The OK handler stores the step and closes, so the step is set only when
 * the user presses OK with a non-empty username. Every visible string comes from the lexicon under
 * keys prefixed with this type's name.
 */
package com.tridium.provisioningNiagara.ui.credentials;

import com.tridium.provisioningNiagara.credentials.BSetStationConnectionCredentialsStep;
import com.tridium.workbench.shell.BPasswordField;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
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
    )
  }
)
public class BSetStationConnectionCredentialsStepDialog extends BDialog
{
  // The dialog is modal because of the third super argument. The empty title passed up is replaced
  // at once from the lexicon. Field initializers have already run after super() returns, so
  // buildDialog() can place the fields and buttons.
  public BSetStationConnectionCredentialsStepDialog(BWidget owner) throws Exception
  {
    super(owner, "", true);
    setTitle(lexValue("title"));

    setContent(buildDialog());
    setDefaultButton(okButton);
  }

  // Entry point used by the step factory. open() returns once the modal dialog is closed, and
  // getResult() then yields the step built by OK. It yields null if the user cancelled or closed
  // the dialog without a valid OK, so callers must handle null.
  public static BSetStationConnectionCredentialsStep show(BWidget owner) throws Exception
  {
    BSetStationConnectionCredentialsStepDialog dialog = new BSetStationConnectionCredentialsStepDialog(owner);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    return dialog.getResult();
  }

  private BWidget buildDialog() throws Exception
  {
    BEdgePane pane = new BEdgePane();
    pane.setTop(buildHeader());
    pane.setCenter(buildContent());
    pane.setBottom(buildButtonPane());
    return pane;
  }

  private BWidget buildHeader() throws Exception
  {
    return new BWizardHeader(null, lexValue("title"), lexValue("description"));
  }

  // The two-column grid lays out label and field pairs in row order: username label, username
  // field, password label, password field. The grid is wrapped in a one-column grid and a border
  // pane for padding.
  private BWidget buildContent() throws Exception
  {
    BGridPane content = new BGridPane(1);

    // Edit area
    BGridPane contentGrid = new BGridPane(2);
    contentGrid.add(null, new BLabel(lexValue("username")));
    contentGrid.add(null, username);
    contentGrid.add(null, new BLabel(lexValue("password")));
    contentGrid.add(null, password);

    content.add(null, contentGrid);

    return new BBorderPane(content, 7, 7, 0, 7);
  }

  private BWidget buildButtonPane() throws Exception
  {
    okButton.setText(UiLexicon.bajaui().getText("dialog.ok"));
    cancelButton.setText(UiLexicon.bajaui().getText("dialog.cancel"));

    // Each button's actionPerformed event is linked to a dialog action, so a click invokes
    // okButtonPressed or cancelButtonPressed. Those in turn run doOkButtonPressed or
    // doCancelButtonPressed. The names "linkA" and "linkB" only need to be distinct slots on this
    // dialog.
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);

    return new BBorderPane(buttonPane, 7, 7, 7, 7);
  }

  // Only the username is validated, and an empty password is accepted. With an empty username, an
  // error is shown and the method returns without closing, so the user can correct the input and
  // press OK again.
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    if (username.getText().isEmpty())
    {
      BDialog.error(this, lexValue("usernameRequired"));
      return;
    }

    // Build parameters
    result = new BSetStationConnectionCredentialsStep(username.getText(), password.getPassword());
    close();
  }

  public void doCancelButtonPressed(BWidgetEvent event) throws Exception
  {
    close();
  }

  // Builds the lexicon key by joining this type's name, a dot and the given key, then formats it
  // with any parameters. For example, "title" and "usernameRequired" resolve under this dialog's
  // own key prefix.
  protected String lexValue(String key, Object... parameters)
  {
    return getLexicon().getText(getType().getTypeName() + "." + key, parameters);
  }

  public BSetStationConnectionCredentialsStep getResult()
  {
    return result;
  }

  private final BButton okButton = new BButton();
  private final BButton cancelButton = new BButton();

  private final BTextField username = new BTextField();
  private final BPasswordField password = new BPasswordField();

  // Stays null until a successful OK, and that null is what a cancelled show() returns.
  private BSetStationConnectionCredentialsStep result;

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
  
//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////
  
  /**
   * Get the {@code Type} instance for this class.
   */
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetStationConnectionCredentialsStepDialog.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
}
