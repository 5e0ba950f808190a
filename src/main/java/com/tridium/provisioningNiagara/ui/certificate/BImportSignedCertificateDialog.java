/*
 * Collects a file-naming format, a certificate alias and, optionally, a password for an encrypted
 * private key, and turns them into a BImportSignedCertificateJobStep. The static show method
 * builds the dialog, opens it and returns whatever the OK handler stored, or null after a cancel.
 * A check box toggles whether the password editor is editable. The OK handler validates the alias
 * and, only when the box is checked, the password, then builds the step and closes. Both buttons
 * and the box reach their handlers through links to the declared actions.
 */
package com.tridium.provisioningNiagara.ui.certificate;

import com.tridium.provisioningNiagara.certificate.BImportSignedCertificateJobStep;
import com.tridium.workbench.fieldeditors.BFrozenEnumFE;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.baja.gx.BInsets;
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
import javax.baja.ui.BNullWidget;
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

/**
 * Presents the 'Import Signed Certificate' dialog for the Import Signed Certificate job
 * step.
 *
 */


@NiagaraType
@NiagaraActions
(
        {
                // The two button actions take a BWidgetEvent. checkBoxClicked takes no argument,
                // so its handler reads the box's state directly.
                @NiagaraAction
                        (
                                name = "okButtonPressed",  // method name without do
                                parameterType = "BWidgetEvent",
                                defaultValue = "new BWidgetEvent()"
                        ),
                @NiagaraAction
                        (
                                name = "cancelButtonPressed",  // method name without do
                                parameterType = "BWidgetEvent",
                                defaultValue = "new BWidgetEvent()"
                        ),
                @NiagaraAction
                        (
                                name = "checkBoxClicked"  // method name without do
                        )
        }
)
public class BImportSignedCertificateDialog extends BDialog
{

/*+ ------------------------------------------------------------ BEGIN BAJA AUTO GENERATED CODE ------------------------------------------------------------ +*/

////////////////////////////////////////////////////////////////
// Action "okButtonPressed"
////////////////////////////////////////////////////////////////
/*
 Action that is invoked when okButton is pressed.
 @see com.tridium.provisioningNiagara.ui.certificate.BImportSignedCertificateDialog#okButtonPressed
 */
public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);

/*
 Invoke the okButtonPressed action.
 @see com.tridium.provisioningNiagara.ui.certificate.BImportSignedCertificateDialog#okButtonPressed
 */
public void okButtonPressed(BWidgetEvent parameter) { invoke(okButtonPressed, parameter, null); }

////////////////////////////////////////////////////////////////
// Action "cancelButtonPressed"
////////////////////////////////////////////////////////////////
/*
 Action that is invoked when cancelButton is pressed.
 @see com.tridium.provisioningNiagara.ui.certificate.BImportSignedCertificateDialog#cancelButtonPressed
 */
public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

/*
 Invoke the cancelButtonPressed action.
 @see com.tridium.provisioningNiagara.ui.certificate.BImportSignedCertificateDialog#cancelButtonPressed
 */
public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }

////////////////////////////////////////////////////////////////
// Action "checkBoxClicked"
////////////////////////////////////////////////////////////////
/*
 Action that is invoked when the private key check box is clicked.
 @see com.tridium.provisioningNiagara.ui.certificate.BImportSignedCertificateDialog#checkBoxClicked
 */
public static final Action checkBoxClicked = newAction(0, null);

/*
 Invoke the checkBoxClicked action.
 @see com.tridium.provisioningNiagara.ui.certificate.BImportSignedCertificateDialog#checkBoxClicked
 */
public void checkBoxClicked() { invoke(checkBoxClicked, null, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

@Override
public Type getType() { return TYPE; }

public static final Type TYPE = Sys.loadType(BImportSignedCertificateDialog.class);

/*+ ------------------------------------------------------------ END BAJA AUTO GENERATED CODE -------------------------------------------------------------- +*/


/**
 * Constructor
 */
public BImportSignedCertificateDialog(BWidget owner)
{
  super(owner, lex.getText("ImportSignedCertificateFactory.displayName"), true);
  setContent(buildDialog());
  // okButton exists only after buildDialog has run buildButtonPane, so this call has to come after
  // setContent.
  setDefaultButton(okButton);
}


public static BImportSignedCertificateJobStep show(BWidget owner)
{
  BImportSignedCertificateDialog dialog = new BImportSignedCertificateDialog(owner);
  dialog.setBoundsCenteredOnOwner();
  dialog.setResizable(false);
  dialog.open();
  // This is null unless a validated OK press stored a step.
  return dialog.getResult();
}


/*
 * Build dialog box.
 */

private BWidget buildDialog()
{
  BEdgePane pane = new BEdgePane();
  pane.setTop(buildHeader());
  pane.setCenter(buildBody());
  pane.setBottom(buildButtonPane());
  return pane;
}

/*
 * Build header with big title
 */

private BWidget buildHeader()
{
  return new BWizardHeader(null,
                           lex.getText("ImportSignedCertificateFactory.displayName"),
                           lex.get("ImportSignedCertificateFactory.description"));
}



/*
 * Build body of dialog box.
 */

private BWidget buildBody()
{
  BGridPane contentPane = new BGridPane(1);
  contentPane.setHalign(BHalign.center);
  contentPane.setColumnAlign(BHalign.center);

  fileNaming = new BFrozenEnumFE();
  // The editor starts on the hostname format, and the OK handler casts saveValue back to
  // BFileNameFormat.
  fileNaming.loadValue(BFileNameFormat.DEFAULT);
  certAlias = new BTextField("", 40, true);

  importPrivateKey = new BCheckBox(lex.get("ImportSignedCertificate.privateKeyEncrypted"));
  // The box starts unchecked to match the read-only password editor created below. The two must
  // start in agreement because doCheckBoxClicked only recomputes the state on clicks.
  importPrivateKey.setSelected(false);
  // Every click of the box invokes checkBoxClicked, which sets the password editor's read-only
  // state from the box.
  linkTo("linkC", importPrivateKey, BCheckBox.actionPerformed, checkBoxClicked);

  password = new BPasswordFE();
  password.setReadonly(true);  // editable only while the check box is selected

  BGridPane contentGrid = new BGridPane(2);
  contentGrid.setRowGap(5);
  contentGrid.setColumnGap(5);
  contentGrid.setColumnAlign(BHalign.left);
  contentGrid.setStretchColumn(1);

  contentGrid.add(null, new BLabel(lex.getText("ImportSignedCertificateDialog.fileNaming")));
  contentGrid.add(null, fileNaming);
  contentGrid.add(null, new BLabel(lex.getText("Provisioning.certificateAlias")));
  contentGrid.add(null, certAlias);
  // The grid has two columns and fills row by row, so the placeholder after the check box keeps
  // the password label in column 0. The rows are format label and editor, alias label and field,
  // box and placeholder, then password label and editor. Without the placeholder the password
  // label would fall into column 1 and its editor would start a new row.
  contentGrid.add(null, importPrivateKey);
  contentGrid.add(null, new BNullWidget());
  contentGrid.add(null, new BLabel(lex.get("SetupReciprocalConnectionStepDialog.password")));
  contentGrid.add(null, password);
  contentPane.add(null, contentGrid);
  return new BBorderPane(contentPane, insets);
}

/*
 * Build button pane.
 */

private BWidget buildButtonPane()
{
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
  return new BBorderPane(buttonPane, insets);
}


/*
 * Functions that are invoked if the respective action is performed
 */

public void doOkButtonPressed(BWidgetEvent event)
                       throws Exception
{
  // Only a zero-length alias is rejected. The error appears and the dialog stays open with result
  // unset.
  if (certAlias.getText().length() == 0)
  {
    error(this, lex.getText("Provisioning.missingAlias"));
    return;
  }
  // The password is read whether or not the box is checked, but it is only validated and used when
  // the box is selected.
  BPassword passwordValue = (BPassword)password.saveValue();
  // When the box is checked, a null password or one that trims to nothing, such as three spaces,
  // is refused. The null test comes first, so getValue is never called on null. The plaintext is
  // read inside doPrivileged so the read runs with this code's own permissions.
  if (importPrivateKey.getSelected() && (passwordValue == null || AccessController.doPrivileged((PrivilegedAction<String>) passwordValue::getValue).trim().length() == 0))
  {
    error(this, lex.getText("SignCertDialog.noPassword"));
    return;
  }
  // A password typed earlier and left in place after the box is unchecked is dropped, because the
  // step gets null whenever the box is clear.
  result = new BImportSignedCertificateJobStep((BFileNameFormat)fileNaming.saveValue(),
                                               certAlias.getText(),
                                               importPrivateKey.getSelected() ?
                                                passwordValue : null);
  // Closing only after the step is stored lets show return it once open returns.
  close();
}


public void doCancelButtonPressed(BWidgetEvent event)
                       throws Exception
{
  // This leaves result null, so show returns null.
  close();
}

public void doCheckBoxClicked()
{
  // Checking the box makes the password editable and unchecking it makes it read-only again. This
  // does not clear the typed text.
  password.setReadonly(!importPrivateKey.getSelected());
}


/*
  Access methods
*/

private BImportSignedCertificateJobStep getResult()
{
  return result;
}

/* The Lexicon */
private static final Lexicon lex = Lexicon.make("provisioningNiagara");

/* Insets used in this dialog */
private BInsets insets = BInsets.make(7);

private BFrozenEnumFE fileNaming;
private BTextField certAlias;
private BCheckBox importPrivateKey;
// The editor is read-only unless the box is checked, and its value is only validated and passed on
// when the box is selected.
private BPasswordFE password;
private BButton okButton;
private BButton cancelButton;

// Stays null unless the OK handler passes both checks.
private BImportSignedCertificateJobStep result;

}
