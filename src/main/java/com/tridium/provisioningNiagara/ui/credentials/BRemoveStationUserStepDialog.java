/*
 * Asks for a username in a modal dialog and turns it into a BRemoveStationUserStep. show builds
 * the dialog, opens it and returns getResult once it closes. The OK and Cancel buttons are linked
 * to this dialog's actions. OK's handler stores the step and closes, while Cancel's handler only
 * closes. A cancelled dialog leaves result null, which is what the caller receives.
 */
package com.tridium.provisioningNiagara.ui.credentials;

import com.tridium.provisioningNiagara.credentials.BRemoveStationUserStep;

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
 * Dialog to remove a station user.
 *
 */
public class BRemoveStationUserStepDialog
  extends BDialog
{
  // Action slot invoked through the OK button's link; invoking it dispatches to doOkButtonPressed.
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

  public static final Type TYPE = Sys.loadType(BRemoveStationUserStepDialog.class);

  /*- (End generated code) -*/

  /**
   * Constructs a new BRemoveStationUserStepDialog.
   *
   * @param owner the parent widget
   */
  public BRemoveStationUserStepDialog(BWidget owner)
    throws Exception
  {
    // The true flag makes the dialog modal, which show depends on; the empty title is replaced on
    // the next line by lexicon text.
    super(owner, "", true);
    setTitle(lexValue("title"));
    // Fields are initialised before this body runs, so buildDialog can place and link okButton and
    // username.
    setContent(buildDialog());
    setDefaultButton(okButton);
  }

  /**
   * Convenience method to show this dialog and return the result.
   */
  public static BRemoveStationUserStep show(BWidget owner)
    throws Exception
  {
    BRemoveStationUserStepDialog dialog = new BRemoveStationUserStepDialog(owner);

    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    // open returns only once the modal dialog is closed, so the value read here is either the step
    // stored by OK or null.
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

    BGridPane contentGrid = new BGridPane(2);
    contentGrid.add(null, new BLabel(lexValue("username")));
    contentGrid.add(null, username);

    content.add(null, contentGrid);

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

    // Links each button's actionPerformed topic to an action on this dialog, so a click ends in
    // doOkButtonPressed or doCancelButtonPressed.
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
    // An empty field keeps the dialog open with an error and leaves result unchanged. The text is
    // not trimmed, so a name made only of spaces passes this check.
    if (username.getText().isEmpty())
    {
      BDialog.error(this, lexValue("usernameRequired"));
      return;
    }

    // Reached only with a non-empty username; the step is stored before close so that show can
    // read it.
    result = new BRemoveStationUserStep(username.getText());
    close();
  }

  public void doCancelButtonPressed(BWidgetEvent event)
    throws Exception
  {
    // Closes without touching result, so show returns null.
    close();
  }

  //////////////////////////////////////////////////////////////////////////
  // Utils
  //////////////////////////////////////////////////////////////////////////

  protected String lexValue(String key, Object... parameters)
  {
    // Looks up "<type name>.key" in the lexicon from getLexicon; for example, "usernameRequired"
    // becomes "<type name>.usernameRequired".
    return getLexicon().getText(getType().getTypeName() + "." + key, parameters);
  }

  /**
   * Return the dialog result
   */
  public BRemoveStationUserStep getResult()
  {
    return result;
  }

  //////////////////////////////////////////////////////////////////////////
  // Private Fields
  //////////////////////////////////////////////////////////////////////////

  private BRemoveStationUserStep result;
  // These final widgets are created with the instance, so the ones laid out and linked in the
  // constructor are the same ones the callbacks read.
  private final BButton okButton = new BButton();
  private final BButton cancelButton = new BButton();
  private final BTextField username = new BTextField();
}
