/*
 * Modal dialog that collects a username, a password and an optional address and turns them into a
 * BSetupReciprocalConnectionStep. show builds the dialog, centres it on the owner, opens it and
 * returns getResult. That result stays null unless OK passes validation, so Cancel gives null.
 * Link objects tie the OK and Cancel buttons to the two declared actions, whose do-methods check
 * the fields or close. The content is a wizard header, a three-column field grid and a row of
 * buttons, with lexicon keys prefixed by this type's name.
 */
package com.tridium.provisioningNiagara.ui.bootstrap;

import com.tridium.nre.util.IPAddressUtil;
import com.tridium.provisioningNiagara.bootstrap.BSetupReciprocalConnectionStep;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.util.logging.Logger;

import javax.baja.batchJob.BJobStep;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BValue;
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

/**
 * BSetupReciprocalConnectionStepDialog.
 */
@NiagaraType
@NiagaraActions(
  {
    // Declares the two actions that the buttons are linked to; each takes the button's widget
    // event.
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
public class BSetupReciprocalConnectionStepDialog extends BDialog
{

  // Invoking through the action framework ends up in doOkButtonPressed.
  public void okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    // Checks run in this order: username, then password, then address. The first one that fails
    // shows an error and returns, leaving the dialog open and result unset.
    if(username.getText().isEmpty())
    {
      BDialog.error(this, lexValue("noUsername"));
      return;
    }

    BPassword p1 = (BPassword) password.saveValue();
    // A password that is empty or only whitespace after trim counts as missing.
    if(p1 == null  || p1.getValue().trim().isEmpty())
    {
      BDialog.error(this, lexValue("noPassword"));
      return;
    }

    // An empty or blank address stays BOrd.NULL, so the step is made without an address.
    BOrd addressOrd = BOrd.NULL;
    String addressStr = address.getText().trim();
    if(!addressStr.isEmpty())
    {
      // Text that is neither a numeric address nor a host name is rejected; a valid entry X
      // becomes the ord ip:X.
      if (!IPAddressUtil.isNumericAddr(addressStr) && !IPAddressUtil.isHostname(addressStr))
      {
        BDialog.error(this, lexValue("invalidAddress"));
        return;
      }
      addressOrd = BOrd.make("ip:" + addressStr);
    }

    // The username is passed as typed, while the address uses its trimmed form.
    result = new BSetupReciprocalConnectionStep(username.getText(), (BPassword) password.saveValue(),
          addressOrd);
    // Closing only after result is set lets show return the new step.
    close();
  }

  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

  public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }
  public void doCancelButtonPressed(BWidgetEvent event) throws Exception
  {
    // result is left null, so show returns null to the factory.
    close();
  }
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////


  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSetupReciprocalConnectionStepDialog.class);

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  public BSetupReciprocalConnectionStepDialog(BWidget owner)
    throws Exception
  {
    // The title starts empty and is filled from the lexicon once the dialog exists.
    super(owner, "", true);
    setTitle(lexValue("title"));
    setContent(buildDialog());
    // Must follow setContent, because buildButtonPane is what creates okButton.
    setDefaultButton(okButton);
  }

////////////////////////////////////////////////////////////////
// API
////////////////////////////////////////////////////////////////

  /**
   * @param owner the owner of the dialog
   * @return Returns either a step that can be run or null to abort (Cancel button was pressed)
   */
  public static BJobStep show(BWidget owner)
    throws Exception
  {
    BSetupReciprocalConnectionStepDialog dialog = new BSetupReciprocalConnectionStepDialog(owner);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    // Null when the dialog closed without a valid OK.
    return dialog.getResult();
  }

////////////////////////////////////////////////////////////////
// Internals
////////////////////////////////////////////////////////////////

  private BWidget buildDialog()
    throws Exception
  {
    BEdgePane pane = new BEdgePane();
    pane.setTop(buildHeader());
    pane.setCenter(buildContent());
    pane.setBottom(buildButtonPane());
    return pane;
  }

  private BWidget buildHeader()
  {
    return new BWizardHeader(null, lexValue("title"), lexValue("description"));
  }

  private BWidget buildContent()
    throws Exception
  {
    // Three columns per row: label, field, and a required marker or blank label.
    BGridPane contentGrid = new BGridPane(3);
    addField(contentGrid, "username", username, true);
    addField(contentGrid, "password", password, true);
    addField(contentGrid, "address", address, false);
    BBorderPane contentBorderPane = new BBorderPane(contentGrid);
    return new BEdgePane(null, contentBorderPane, null, null, new BLabel(lexValue("topText")));
  }

  private void addField(BGridPane grid, String labelLexKey, BValue field, boolean required)
  {
    grid.add(null, new BLabel(lexValue(labelLexKey)));
    grid.add(null, field);
    if (required)
    {
      // Required fields show the lexicon's required text in parentheses.
      grid.add(null, new BLabel("(" + lexValue("required") + ")"));
    }
    else
    {
      // A blank label fills the third cell, so the next field starts on a new row.
      grid.add(null, new BLabel(""));
    }
  }

  private BWidget buildButtonPane()
    throws Exception
  {
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    okButton.setEnabled(true);
    // Each link connects a button's actionPerformed to a dialog action, so a press runs
    // doOkButtonPressed or doCancelButtonPressed.
    linkTo("linkA", okButton, BButton.actionPerformed, BSetupReciprocalConnectionStepDialog.okButtonPressed);
    linkTo("linkB", cancelButton, BButton.actionPerformed, BSetupReciprocalConnectionStepDialog.cancelButtonPressed);
    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    // Equal column widths make the OK and Cancel buttons the same size.
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);
    return new BBorderPane(buttonPane, 7, 7, 7, 7);
  }

  protected String lexKey(String keySuffix)
  {
    return getType().getTypeName() + "." + keySuffix;
  }

  protected String lexValue(String keySuffix, Object... parameters)
  {
    return getLexicon().getText(lexKey(keySuffix), parameters);
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  public BJobStep getResult() { return result; }

  public static Logger log = Logger.getLogger("provisioning");

  // Set only by an OK press whose fields pass every check.
  private BJobStep result;

  private BButton okButton;
  private BButton cancelButton;

  // The three editors are created with the dialog and read when OK is pressed.
  private BTextField username = new BTextField();
  private BPasswordFE password = new BPasswordFE();
  private BTextField address = new BTextField();
}
