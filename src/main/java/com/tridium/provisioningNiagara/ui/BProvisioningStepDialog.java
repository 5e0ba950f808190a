package com.tridium.provisioningNiagara.ui;

import java.util.logging.Logger;

import javax.baja.batchJob.driver.BDeviceJobStep;
import javax.baja.gx.BInsets;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

/**
 *  BProvisioningStepDialog is the abstract base class for various dialog boxes that are launched
 *  when new ProvisioningNiagara steps are initializing.
 *
 */
@NiagaraType
@NiagaraActions(
{
  @NiagaraAction(name = "okButtonPressed", parameterType="BWidgetEvent", defaultValue="new BWidgetEvent()"),
  @NiagaraAction(name = "cancelButtonPressed", parameterType = "BWidgetEvent", defaultValue = "new BWidgetEvent()"),
})

public abstract class BProvisioningStepDialog extends BDialog
{
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

  public void okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }

  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BProvisioningStepDialog.class);
  
  /**
   * Constructor
   */
  protected BProvisioningStepDialog(BWidget owner)
  {
    // The dialog is modal and has no title at first; the title comes from the lexicon just below.
    super(owner, null, true);

    // build this dialog
    setTitle(lexValue("title"));

    BEdgePane pane = new BEdgePane();
    
    pane.setTop(buildHeader());
    pane.setBottom(buildButtonPane());
    // The body is built last, after okButton exists, so subclasses can call setOkEnabled from
    // within buildBody.
    pane.setCenter(buildBody());

    setContent(pane);
    // okButton must be assigned by buildButtonPane before this call.
    setDefaultButton(okButton);
  }

  /**
   * Builds the wizard header from the "description" lexicon value.
   */
  private BWidget buildHeader()
  {
    return new BWizardHeader(null, lexValue("description"), null);
  }

  /**
   * Builds the body portion of the dialog.
   * @return BWidget - body
   */
  protected abstract BWidget buildBody();

  /**
   * Build the button panel
   * @return BWidget - button panel
   */
  private BWidget buildButtonPane()
  {
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    BButton cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

    okButton.setEnabled(true);
    // The buttons are linked to this dialog's actions, so button presses go through
    // doOkButtonPressed and doCancelButtonPressed, which subclasses override.
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);
    return new BBorderPane(buttonPane, INSETS);
  }
  
  /**
   * Override to manually handle OK button press
   * @param event a BWidgetEvent
   * @throws Exception an Exception
   */
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    close();
  }
  
  /**
   * Enable the OK button
   * @param value boolean
   */
  public void setOkEnabled(boolean value)
  {
    // This throws a NullPointerException if called before buildButtonPane has run.
    okButton.setEnabled(value);
  }
  
  /**
   * Override to manually handle CANCEL button press
   * @param event a BWidgetEvent
   */
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    close();
  }

  /**
   * Constructs a lex key from the type name and the given suffix,
   * separated by a dot.
   * 
   * @return String - module specific key.
   */
  protected String lexKey(String keySuffix) {
    // For example, a type named MyDialog and the suffix "title" give "MyDialog.title".
    return getType().getTypeName() + '.' + keySuffix;
  }

  /**
   * Returns the lex value for keySuffix.
   * 
   * @param keySuffix suffix of the lexicon key.
   * @return lexicon value by the given key suffix.
   */
  protected String lexValue(String keySuffix, Object... parameters)
  {
    return getLexicon().getText(lexKey(keySuffix), parameters);
  }

  protected BDeviceJobStep getResult() { return result; }

  protected static final Lexicon     LEX = Lexicon.make("provisioningNiagara");
  private static final Logger        LOG = Logger.getLogger("provisioningNiagara");
  protected            BDeviceJobStep result;
  private              BButton        okButton;
  protected static final BInsets INSETS = BInsets.make(7);
}
