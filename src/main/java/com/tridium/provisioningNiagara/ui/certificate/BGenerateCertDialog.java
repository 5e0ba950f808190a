/*
 * Collects certificate details through the inherited self-signed dialog and turns them into a
 * BGenerateCertJobStep. The constructor pre-fills the common name from the lexicon and links that
 * field's focus event to the focusEvent action, whose handler warns once per dialog. On OK the
 * inherited handler runs first. After that, the inherited field values are copied into the job
 * step that show returns after open.
 */
package com.tridium.provisioningNiagara.ui.certificate;

import com.tridium.platcrypto.ui.BSelfSignedDialog;
import com.tridium.provisioningNiagara.certificate.BGenerateCertJobStep;

import java.util.logging.Logger;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

/**
 * Dialog box for gathering information to generate a certificate.
 *
 */
@NiagaraType
@NiagaraAction
  (
           name = "focusEvent",  // method name without do
           parameterType = "BWidgetEvent",
           defaultValue = "new BWidgetEvent()"
  )
public class BGenerateCertDialog
    extends BSelfSignedDialog
{

/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

/*
 Action that is invoked when focus is entered in an edit field.
 @see com.tridium.provisioningNiagara.ui.certificate.BGenerateCertDialog#focusEvent
 */
public static final Action focusEvent = newAction(0, new BWidgetEvent(), null);

/*
 Invoke the focusEvent action.
 @see com.tridium.provisioningNiagara.ui.certificate.BGenerateCertDialog#focusEvent
 */
public void focusEvent(BWidgetEvent parameter) { invoke(focusEvent, parameter, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }

public static final Type TYPE = Sys.loadType(BGenerateCertDialog.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE -------------------------------------------------------------- +*/

/**
 * Constructor
 */
public BGenerateCertDialog(BWidget owner)
{
  super(owner, null);
  // The field starts with lexicon text, and focusing it later triggers the one-time warning
  // through the link below.
  commonName.setText(provisioningLex.getText("GenerateCertDialog.hostname"));

  linkTo(null, commonName, BTextField.focusEvent,
         focusEvent);
}


public static BGenerateCertJobStep show(BWidget owner)
{
  BGenerateCertDialog dialog = new BGenerateCertDialog(owner);
  dialog.setBoundsCenteredOnOwner();
  dialog.setResizable(false);
  dialog.open();
  // This is null unless doOkButtonPressed ran, for example after a cancel.
  return dialog.getResult();
}

// Supplies the header from the provisioning lexicon: this module's title and description.
protected BWidget buildHeader()
{
  return new BWizardHeader(null,
                           provisioningLex.getText("GenerateCertDialog.title"),
                           provisioningLex.get("GenerateCertDialog.description"));
}

/*
 * Functions that are invoked by the framework if the respective action is performed.
 */

public void doOkButtonPressed(BWidgetEvent event) throws Exception
{
  // The inherited handler runs before the step is built. keySize, keyPurpose and pkPassword come
  // from the base dialog's state, and the argument order must match the BGenerateCertJobStep
  // constructor.
  super.doOkButtonPressed(event);
  result = new BGenerateCertJobStep(alias.getText(),
                                    commonName.getText(),
                                    organizationalUnit.getText(),
                                    organization.getText(),
                                    locality.getText(),
                                    stateProvince.getText(),
                                    countryCode.getText(),
                                    (BAbsTime)notBefore.saveValue(),
                                    (BAbsTime)notAfter.saveValue(),
                                    keySize,
                                    keyPurpose.getValue(),
                                    alternativeServerName.getText(),
                                    emailAddress.getText(),
                                    pkPassword);
}

public void doFocusEvent(BWidgetEvent event)
{
  // The flag belongs to the dialog instance, so each new dialog made by show warns again on first
  // focus.
  if (!youHaveBeenWarned)
  {
    // warn once that the hostname entered may not match the station's host
    youHaveBeenWarned = true;
    // The flag is already set when this opens, so focus events that arrive while or after the
    // warning is shown do not raise a second one.
    BDialog.open(this, provisioningLex.getText("GenerateCertDialog.warning.noMatch"),
                 provisioningLex.getText("GenerateCertDialog.warning.noMatch.description"),
                 1, BDialog.WARNING_ICON, (String) null);
  }
}

/*
 * Access methods
 */

public BGenerateCertJobStep getResult()
{
  return result;
}

public static Logger log = Logger.getLogger("provisioning.GenerateCertDialog");
public static final Lexicon provisioningLex = Lexicon.make("provisioningNiagara");

// Assigned in doOkButtonPressed and read by show after open returns.
private BGenerateCertJobStep result;

private boolean youHaveBeenWarned = false;

}
