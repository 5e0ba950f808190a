/*
 * Lets the user choose whether to export a certificate and, depending on the key mode, its private
 * key. The result comes back as a BExportResponse that show returns after open. keyMode decides
 * which widgets are built: NONE builds only the certificate pane, SERVER adds the private-key pane
 * with its own export password, and CA also adds a CA password field and a checkbox to reuse that
 * password. Every checkbox and both export password fields fire setModified. Its handler enables
 * or disables the dependent fields and the OK button, then re-runs password validation. OK packs
 * the widget states into the response according to keyMode, and Cancel leaves the result null.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.NX509Certificate;

import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;

import javax.baja.gx.BBrush;
import javax.baja.gx.BColor;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.Localizable;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.user.BPasswordStrength;

/**
 * Dialog for exporting a certificate and, optionally, its private key.
 *
 */
@NiagaraType
@NiagaraActions(
  {
    @NiagaraAction(
      name = "setModified",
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
public class BCertExportDialog
  extends BCertViewDialog
{
  // Fired by each checkbox and by both export password fields through linkA to linkF, and handled
  // by doSetModified; the CA password field is not linked.
  public static final Action setModified = newAction(0, new BWidgetEvent(), null);

  public void setModified(BWidgetEvent parameter) { invoke(setModified, parameter, null); }

  // Fired by the Cancel button through linkZ and handled by doCancelButtonPressed.
  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);

  public void cancelButtonPressed(BWidgetEvent parameter) { invoke(cancelButtonPressed, parameter, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCertExportDialog.class);

  protected Size getCertViewSize()
  {
    return new Size(450, 170);
  }

/*+ ------------------------------------------------------------
|  BCertExportDialog interface
|------------------------------------------------------------ +*/

  public static BExportResponse show(BWidget owner, NX509Certificate cert, int keyMode)
    throws Exception
  {
    BCertExportDialog dialog = new BCertExportDialog(owner, cert, keyMode);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    // Null after Cancel, and also null if the dialog is closed without pressing OK, because
    // closeResult starts null.
    return dialog.getResult();
  }

  protected BCertExportDialog(BWidget parent, NX509Certificate cert, int keyMode)
    throws Exception
  {
    super(parent, lex.getText("cert.export.dialog.title"));
    this.cert = cert;
    // keyMode has to be stored before buildDialog, which uses it to decide which panes and fields
    // exist.
    this.keyMode = keyMode;
    setContent(buildDialog());
    this.setDefaultButton(okButton);
  }

  protected BWidget buildDialog()
    throws Exception
  {
    BEdgePane dialogPane = new BEdgePane();
    dialogPane.setTop(buildCertPane());
    // In KEY_MODE_NONE the key pane is skipped, so none of the private-key widgets are ever
    // created.
    if (keyMode != KEY_MODE_NONE)
      dialogPane.setCenter(buildKeyPane());
    dialogPane.setBottom(buildButtons());
    return dialogPane;
  }

  protected BWidget buildCertPane()
    throws Exception
  {
    BEdgePane certPane = new BEdgePane();

    /*
    Title and subtitle displayed at the top of the wizard screen.
     */
    certPane.setTop(new BWizardHeader(logo, lex.getText("cert.export.dialog.certificate"),""));

    BGridPane certBody = new BGridPane(1);
    certBody.setHalign(BHalign.fill);

    /*
    Include the Certificate body in the wizard dialog
     */
    certBody.add(null, exportCertCheckBox = new BCheckBox(lex.getText("cert.export.cert.exportcert"), true));
    // Toggling this box re-runs doSetModified, which turns OK off when neither the certificate nor
    // the key is selected.
    linkTo("linkA", exportCertCheckBox, BCheckBox.actionPerformed, setModified);
    certBody.add(null, super.buildBody());

    /*
    Set up the border of the Certificate pane depending on whether a private key pane follows;
    without a key pane the certificate is always exported
     */
    if (keyMode == KEY_MODE_NONE)
    {
      certPane.setCenter(new BBorderPane(certBody, 7, 7, 0, 17));
      exportCertCheckBox.setEnabled(false);
    }
    else
      certPane.setCenter(new BBorderPane(certBody, 7, 7, 14, 17));

    return certPane;
  }

  protected BWidget buildKeyPane()
    throws Exception
  {
    BEdgePane keyPane = new BEdgePane();

    /*
    Title and subtitle displayed at the top of the wizard screen.
     */
    keyPane.setTop(new BWizardHeader(pkLogo, lex.getText("cert.export.dialog.privatekey"), ""));

    /*
    Include the Private Key body in the wizard dialog
     */
    BGridPane keyBody = new BGridPane(1);
    keyBody.setHalign(BHalign.fill);
    // Starts unchecked, so when the dialog opens every key option is inactive and OK is enabled.
    keyBody.add(null, exportPkCheckBox = new BCheckBox(lex.getText("cert.export.cert.exportprivatekey"), false));
    linkTo("linkB", exportPkCheckBox, BCheckBox.actionPerformed, setModified);

    /*
    Set up CA Password field if the signer's private key is exported
     */
    if (keyMode == KEY_MODE_CA)
    {
      BEdgePane caPasswordPane = new BEdgePane();
      caPasswordPane.setLeft(caPasswordLbl =new BLabel(lex.getText("cert.export.password.prompt"), BHalign.left));
      // The CA label and field start disabled; doSetModified enables them only while the
      // private-key box is checked.
      caPasswordLbl.setEnabled(false);
      caPasswordPane.setCenter(new BBorderPane(caPassword = new BPasswordField(), 0, 0, 0, 5));
      caPassword.setEnabled(false);
      keyBody.add(null, caPasswordPane);
    }

    /*
    Set up Export private key's password field
     */
    BEdgePane exportPasswordPane = new BEdgePane();
    // Checked by default but disabled until the key is selected for export, so an exported key is
    // encrypted unless the user clears this box.
    exportPasswordPane.setTop(encryptPrivateKeyCheckBox = new BCheckBox(lex.getText("cert.export.encryptprivatekey"), true));
    encryptPrivateKeyCheckBox.setEnabled(false);
    linkTo("linkC", encryptPrivateKeyCheckBox, BCheckBox.actionPerformed, setModified);
    exportPasswordPane.setLeft(new BLabel("       "));
    BGridPane passwordChoicePane = new BGridPane(1);
    // Created in every key mode because doSetModified and doOkButtonPressed read its state
    // whatever the mode.
    reusePasswordCheckBox = new BCheckBox(lex.getText("cert.export.reuse"), true);

    if(keyMode == KEY_MODE_CA)
    {
      passwordChoicePane.add(null, reusePasswordCheckBox);
      reusePasswordCheckBox.setEnabled(false);
      linkTo("linkD", reusePasswordCheckBox, BCheckBox.actionPerformed, setModified);
    }
    else
    {
      // Outside CA mode the box is hidden and unchecked, so doSetModified always takes the branch
      // that asks for a separate export password.
      reusePasswordCheckBox.setVisible(false);
      reusePasswordCheckBox.setSelected(false);
    }
    BGridPane exportPasswordPrompt = new BGridPane(2);
    exportPasswordPrompt.setRowGap(5);
    exportPasswordPrompt.setColumnGap(5);
    exportPasswordPrompt.setColumnAlign(BHalign.left);
    exportPasswordPrompt.setStretchColumn(1);
    exportPasswordPrompt.add(null, exportedPasswordLbl = new BLabel(lex.get("password.field.password"), BHalign.left));
    exportedPasswordLbl.setEnabled(false);
    exportPasswordPrompt.add(null, exportedPassword = new BPasswordField());
    exportedPassword.setEnabled(false);
    // Each edit in either password field re-runs doSetModified, so the OK state and the error text
    // follow what is typed.
    linkTo("linkE", exportedPassword, BPasswordField.textModified, setModified);
    exportPasswordPrompt.add(null, exportedConfirmPasswordLbl = new BLabel(lex.get("password.field.confirm"), BHalign.left));
    exportedConfirmPasswordLbl.setEnabled(false);
    exportPasswordPrompt.add(null, exportedConfirmPassword = new BPasswordField());
    exportedConfirmPassword.setEnabled(false);
    linkTo("linkF", exportedConfirmPassword, BPasswordField.textModified, setModified);
    passwordChoicePane.add(null, exportPasswordPrompt);
    // Starts empty; processPasswordErrorMessage fills it and shows it only when there is text.
    errorMessageLabel = new BLabel();
    errorMessageLabel.setHalign(BHalign.left);
    // Red foreground for the password error text.
    errorMessageLabel.setForeground(BBrush.makeSolid(BColor.red));
    passwordChoicePane.add(null, errorMessageLabel);
    exportPasswordPane.setCenter(passwordChoicePane);

    keyBody.add(null, new BBorderPane(exportPasswordPane, 4, 0, 0, 0));
    keyPane.setCenter(new BBorderPane(keyBody, 7, 7, 7, 17));
    return keyPane;
  }

  protected BWidget buildButtons()
  {
    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
    // okButtonPressed is inherited from the base dialog; this class handles it in
    // doOkButtonPressed.
    linkTo("linkY", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled(true);
    buttonPane.add(null, cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel")));
    linkTo("linkZ", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    cancelButton.setEnabled(true);
    return new BBorderPane(buttonPane, 7, 7, 10, 7);
  }

  // Manages Password fields as appropriate based on Export Settings
  public void doSetModified(BWidgetEvent event)
  {
    // If Export Private Key is selected, enable CA Password and related fields
    if(exportPkCheckBox.getSelected())
    {
      if(keyMode == KEY_MODE_CA)
      {
        caPasswordLbl.setEnabled(true);
        caPassword.setEnabled(true);
      }
      encryptPrivateKeyCheckBox.setEnabled(true);
      // If the box is checked to encrypt the Private Key, enable password and related fields
      if(encryptPrivateKeyCheckBox.getSelected())
      {
        if(keyMode == KEY_MODE_CA)
        {
          reusePasswordCheckBox.setEnabled(true);
        }
        //If CA Password is to be used
        if (reusePasswordCheckBox.getSelected())
        {
          // Reusing the CA password needs no separate export password, so these fields are
          // disabled and processPasswordErrorMessage skips validating them.
          exportedPassword.setEnabled(false);
          exportedPasswordLbl.setEnabled(false);
          exportedConfirmPassword.setEnabled(false);
          exportedConfirmPasswordLbl.setEnabled(false);
          okButton.setEnabled(true);
        }
        // If CA Password is not to be used
        else
        {
          exportedPassword.setEnabled(true);
          exportedPasswordLbl.setEnabled(true);
          exportedConfirmPassword.setEnabled(true);
          exportedConfirmPasswordLbl.setEnabled(true);
          // Check that both passwords are entered
          if (exportedPassword.getText().length() != 0 && exportedConfirmPassword.getText().length() != 0)
          {
            // Check for matching password
            if (exportedPassword.getText().equals(exportedConfirmPassword.getText()))
            {
              // This state is recomputed by processPasswordErrorMessage below, which also applies
              // the strength rule, so two matching but weak entries can still leave OK disabled.
              okButton.setEnabled(true);
            }
            else
            {
              okButton.setEnabled(false);
            }
          }
          else
          {
            // With only one field filled the texts differ, so processPasswordErrorMessage also
            // reports the password as not confirmed.
            okButton.setEnabled(false);
          }
        }
      }
      // If Private Key is not encrypted, disable password prompts but allow Ok to be pushed
      else
      {
        reusePasswordCheckBox.setEnabled(false);
        exportedPassword.setEnabled(false);
        exportedPasswordLbl.setEnabled(false);
        exportedConfirmPassword.setEnabled(false);
        exportedConfirmPasswordLbl.setEnabled(false);
        okButton.setEnabled(true);
      }
    }
    // If Export Private Key is not selected, disable password prompts but allow Ok to be pushed
    else
    {
      if(keyMode == KEY_MODE_CA)
      {
        caPasswordLbl.setEnabled(false);
        caPassword.setEnabled(false);
      }

      reusePasswordCheckBox.setEnabled(false);
      encryptPrivateKeyCheckBox.setEnabled(false);
      exportedPassword.setEnabled(false);
      exportedPasswordLbl.setEnabled(false);
      exportedConfirmPassword.setEnabled(false);
      exportedConfirmPasswordLbl.setEnabled(false);
      okButton.setEnabled(true);
    }

    //Verify Password Validity
    processPasswordErrorMessage();
    // If neither the certificate nor the private key is to be exported, disable Ok button
      if (!(exportPkCheckBox.getSelected() || exportCertCheckBox.getSelected()))
      {
        // This runs after processPasswordErrorMessage, which sets OK from password validity alone,
        // so clearing both boxes still ends with OK disabled.
        okButton.setEnabled(false);
      }
  }
  @Override
  public void doOkButtonPressed(BWidgetEvent event)
  {
    // The default branch covers KEY_MODE_NONE and any other value: it takes only the certificate
    // flag, passes false for every key option and default passwords for both passwords.
    switch (keyMode)
    {
      default:
        closeResult = BExportResponse.make(
          exportCertCheckBox.getSelected(),
          false,
          BPassword.DEFAULT,
          false,
          false,
          BPassword.DEFAULT);
        break;
      // Server mode has no CA password field, so the default password is passed in its place;
      // reuse is false here because the hidden checkbox was unchecked.
      case KEY_MODE_SERVER:
        closeResult = BExportResponse.make(
          exportCertCheckBox.getSelected(),
          exportPkCheckBox.getSelected(),
          BPassword.DEFAULT,
          encryptPrivateKeyCheckBox.getSelected(),
          reusePasswordCheckBox.getSelected(),
          BPassword.make(exportedPassword.getText()));
        break;
      // Both passwords are read from their fields even when those fields are disabled, so the
      // export password carries whatever text was left in it.
      case KEY_MODE_CA:
        closeResult = BExportResponse.make(
          exportCertCheckBox.getSelected(),
          exportPkCheckBox.getSelected(),
          BPassword.make(caPassword.getText()),
          encryptPrivateKeyCheckBox.getSelected(),
          reusePasswordCheckBox.getSelected(),
          BPassword.make(exportedPassword.getText()));
        break;
    }
    // closeResult is set before close so that show's call to getResult sees this response.
    close();
  }

  // Checks password validity and Confirmation
  private void processPasswordErrorMessage()
  {
    // OK stays enabled unless the export password field is active and its text is unconfirmed or
    // too weak; this outcome overrides what doSetModified set.
    boolean enable = true;
    StringJoiner error = new StringJoiner("\n");
    // If an export password can currently be provided by the user
    if (exportedPassword.getEnabled())
    {
      // Check that the export passphrase matches its confirmation
      boolean passwordsMatch = exportedPassword.getText().equals(exportedConfirmPassword.getText());
      // Check that the export passphrase is valid
      AtomicReference<Localizable> messageReference = new AtomicReference<>();
      // The strength checker reports its failure message through the callback, which stores it in
      // messageReference for the error text below.
      boolean passwordIsValid = BPasswordStrength.DEFAULT.isPasswordValid(exportedPassword.getText().toCharArray(), messageReference::set);
      if (!passwordsMatch || !passwordIsValid)
      {
        enable = false;
        if (!passwordsMatch)
          error.add(lex.getText("cert.export.passwordNotConfirmed"));
        if (!passwordIsValid)
          error.add(messageReference.get().toString(null));
      }
    }
    // Messages are joined with newlines, so a mismatch plus a weak password gives two lines; with
    // neither, the text is empty and the label is hidden.
    errorMessageLabel.setText(error.toString());
    errorMessageLabel.setVisible(!error.toString().isEmpty());
    // Resized because showing or hiding the error label changes the size the content needs.
    setScreenSizeToPreferredSize();
    okButton.setEnabled(enable);
  }



  public void doCancelButtonPressed(BWidgetEvent event)
  {
    // A null result tells the caller of show that the export was cancelled.
    closeResult = null;
    close();
  }

  public BExportResponse getResult()
  {
    return closeResult;
  }

  protected BCheckBox exportCertCheckBox, exportPkCheckBox;
  protected BLabel caPasswordLbl, exportedConfirmPasswordLbl, exportedPasswordLbl;
  protected BPasswordField caPassword, exportedPassword, exportedConfirmPassword;
  protected BCheckBox reusePasswordCheckBox, encryptPrivateKeyCheckBox;
  protected BLabel errorMessageLabel;
  protected BButton cancelButton;
  protected BExportResponse closeResult = null;
  protected int keyMode = KEY_MODE_NONE;
  // Key modes passed to show: NONE exports only the certificate, SERVER adds the private key with
  // its own password, and CA adds the CA password and the option to reuse it.
  public static final int KEY_MODE_NONE = 0;
  public static final int KEY_MODE_SERVER = 1;
  public static final int KEY_MODE_CA = 2;
  // Icon for the private-key header; the lexicon value is used if present, otherwise the given
  // lock icon path.
  protected static BImage pkLogo = BImage.make(lex.get("key.x32.icon", "module://icons/x32/lock.png"));
}
