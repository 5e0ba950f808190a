/*
 * Shows a dialog that gathers the settings for a job step configuring a Niagara identity provider
 * and SAML scheme, and can also collect the inherited self-signed certificate fields. show builds
 * the dialog, prefills two fields, opens it and reads getResult once open returns. The result
 * field stays null unless doOkButtonPressed runs and copies every field into a new
 * BConfigureNiagaraIdPAndSAMLSchemeJobStep. Each text edit is linked to setModified, which enables
 * OK only while both aliases are non-empty and copies the signing alias into the inherited alias
 * field. The checkbox is linked to generateCertButtonPressed, which shows or hides the certificate
 * pane.
 */
package com.tridium.provisioningNiagara.ui.saml;

import com.tridium.platcrypto.ui.BSelfSignedDialog;
import com.tridium.provisioningNiagara.saml.BConfigureNiagaraIdPAndSAMLSchemeJobStep;

import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.enums.BValign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.BFormat;
import javax.baja.util.Lexicon;

@NiagaraType
@NiagaraActions({
  @NiagaraAction(
    name = "okButtonPressed",
    parameterType = "BWidgetEvent",
    defaultValue = "new BWidgetEvent()",
    override = true
  ),
  @NiagaraAction(
    name = "setModified",
    parameterType = "BWidgetEvent",
    defaultValue = "new BWidgetEvent()",
    override = true
  ),
  @NiagaraAction(
    name = "generateCertButtonPressed",
    parameterType = "BWidgetEvent",
    defaultValue = "new BWidgetEvent()"
  )
})
public class BConfigureNiagaraIdPAndSAMLSchemeStepDialog
  extends BSelfSignedDialog
{
  // okButtonPressed and setModified carry override = true, so they replace same-named actions from
  // the superclass; widget events reach the do-methods below through linkTo.
  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  public static final Action setModified = newAction(0, new BWidgetEvent(), null);
  public static final Action generateCertButtonPressed = newAction(0, new BWidgetEvent(), null);

  // Invoking the action dispatches to doGenerateCertButtonPressed.
  public void generateCertButtonPressed(BWidgetEvent parameter)
  {
    invoke(generateCertButtonPressed, parameter, null);
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BConfigureNiagaraIdPAndSAMLSchemeStepDialog.class);

  // Private, so instances come only from show.
  private BConfigureNiagaraIdPAndSAMLSchemeStepDialog(BWidget owner)
  {
    super(owner, null);
    setTitle(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.title"));
    configureForServerOnly();
  }

  /**
   * Show the dialog.
   */
  public static BConfigureNiagaraIdPAndSAMLSchemeJobStep show(BWidget owner)
  {
    final BConfigureNiagaraIdPAndSAMLSchemeStepDialog dialog =
      new BConfigureNiagaraIdPAndSAMLSchemeStepDialog(owner);
    // Both the common name and the signing-cert alias start from the same lexicon entry.
    dialog.commonName.setText(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.defaultCN"));
    dialog.samlSigningCertAlias.setText(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.defaultCN"));
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();
    // Null if the dialog closed without OK.
    return dialog.getResult();
  }

  // Each opening starts with generation unchecked and its fields hidden, matching the rule in
  // doGenerateCertButtonPressed.
  @Override
  public void windowOpened(BWindowEvent event)
  {
    super.windowOpened(event);
    generateSAMLSigningCert.setSelected(false);
    certificateConfigPane.setVisible(false);
  }

  ////////////////////////////////////////////////////////////////
// Create GUI
////////////////////////////////////////////////////////////////

  protected BWidget buildHeader()
  {
    return new BWizardHeader(
      null,
      lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.title"),
      lex.get("ConfigureNiagaraIdPAndSAMLSchemeDialog.description")
    );
  }

  /**
   * Build the main displayable content for this dialog.
   */
  protected BWidget buildContent()
  {
    loginButtonTextFormat = new BTextField(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.loginButtonText.default"), 35);
    samlSigningCertAlias = new BTextField("", 35);
    idpCertificateAlias = new BTextField("", 35);

    // Each text edit re-runs doSetModified, so the OK state tracks the current alias text.
    linkTo(null, loginButtonTextFormat, BTextField.textModified, setModified);
    linkTo(null, samlSigningCertAlias, BTextField.textModified, setModified);
    linkTo(null, idpCertificateAlias, BTextField.textModified, setModified);

    // Three columns give each row a label, a field and a required marker, so each row must add
    // exactly three widgets or later rows shift.
    final BGridPane editorPane = new BGridPane(3);
    editorPane.setRowGap(5);
    editorPane.setColumnGap(5);

    editorPane.add(null, new BLabel(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.loginButtonText")));
    editorPane.add(null, loginButtonTextFormat);
    editorPane.add(null, new BLabel(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.required")));


    editorPane.add(null, new BLabel(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.idpCertAlias")));
    editorPane.add(null, idpCertificateAlias);
    editorPane.add(null, new BLabel(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.required")));

    editorPane.add(null, new BLabel(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.samlSigningCertAlias")));
    editorPane.add(null, samlSigningCertAlias);
    editorPane.add(null, new BLabel(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.required")));

    // One column stacks the editor rows, the certificate section and the buttons from top to
    // bottom.
    final BGridPane content = new BGridPane(1);
    content.add(null, editorPane);
    content.add(null, buildServerCertificatePane());
    content.add(null, buildButtonPane());
    content.setValign(BValign.top);
    content.setHalign(BHalign.left);

    return new BBorderPane(content, 7, 7, 0, 7);
  }

  /**
   * Creates a GUI pane that will act as an offset for the fields used in creating a
   * new server certificate.
   */
  private BWidget buildServerCertificatePane()
  {
    final BGridPane certificatePane = new BGridPane(1);

    generateSAMLSigningCert = new BCheckBox(lex.getText("ConfigureNiagaraIdPAndSAMLSchemeDialog.generateNewCert"));
    // Add hooks to allow the panel to hide/show the certificate information fields
    linkTo(null, generateSAMLSigningCert, BCheckBox.actionPerformed, generateCertButtonPressed);
    // The checkbox feeds two actions: one toggles pane visibility, the other re-checks the OK
    // state.
    linkTo(null, generateSAMLSigningCert, BCheckBox.actionPerformed, setModified);

    // Create the certificate body
    certificateConfigPane = buildBody();

    // pre-disable the alias, since we need to default to the value of signature alias
    alias.setEnabled(false);

    // Add the new certificate option above the certificate information fields
    certificatePane.add(null, generateSAMLSigningCert);
    // Placed under the checkbox; windowOpened hides it until the box is checked.
    certificatePane.add(null, certificateConfigPane);
    return certificatePane;
  }

  /**
   * Constructs the OK and Cancel buttons.
   */
  private BWidget buildButtonPane()
  {
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

    // Add the hooks to have the buttons trigger "save changes" and "cancel" operations.
    linkTo(null, okButton, BButton.actionPerformed, okButtonPressed);
    // cancelButtonPressed is inherited; only OK is handled in this class.
    linkTo(null, cancelButton, BButton.actionPerformed, cancelButtonPressed);

    BGridPane buttonPane = new BGridPane(2);
    // Fill alignment with uniform widths makes OK and Cancel the same width.
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);
    return new BBorderPane(buttonPane, 7, 7, 7, 7);
  }

  /**
   * This method is triggered when the OK button is clicked.
   */
  @Override
  public void doOkButtonPressed(BWidgetEvent event) throws Exception
  {
    // With the box unchecked the inherited OK handling is skipped, yet the certificate fields
    // below are still copied into the result.
    if (generateSAMLSigningCert.isSelected())
    {
      // Save the server certificate information
      super.doOkButtonPressed(event);
    }

    // Retrieve the text from the input fields composing the labels
    result = new BConfigureNiagaraIdPAndSAMLSchemeJobStep();
    // The login text is stored as a BFormat built from the raw field text.
    result.setLoginButtonTextFormat(BFormat.make(loginButtonTextFormat.getText()));
    result.setIdpCertificateAlias(idpCertificateAlias.getText());
    result.setSamlSigningCertAlias(samlSigningCertAlias.getText());
    result.setGenerateSAMLSigningCertificate(generateSAMLSigningCert.isSelected());

    // These certificate fields belong to the superclass body and are copied whether or not
    // generation was chosen.
    result.setCommonName(commonName.getText());
    result.setOrganizationalUnit(organizationalUnit.getText());
    result.setOrganization(organization.getText());
    result.setLocality(locality.getText());
    result.setStateProvince(stateProvince.getText());
    result.setCountryCode(countryCode.getText());
    result.setNotBefore((BAbsTime)notBefore.saveValue());
    result.setNotAfter((BAbsTime)notAfter.saveValue());
    // keySize is the inherited field, not a widget read.
    result.setKeySize(keySize);
    result.setAlternateServerName(alternativeServerName.getText());
    result.setEmailAddress(emailAddress.getText());

    // Closing only after result is set lets show return the filled step.
    close();
  }

  /**
   * This method is triggered when an input field or the checkbox is modified.
   */
  public void doSetModified(BWidgetEvent event)
  {
    // If either certificate alias is missing then disable the OK button.
    okButton.setEnabled(!samlSigningCertAlias.getText().isEmpty() && !idpCertificateAlias.getText().isEmpty());
    // Only edits to the signing alias are mirrored, keeping the disabled inherited alias field
    // equal to it; with aliases "a" and "" OK stays disabled.
    if (event.getWidget() == samlSigningCertAlias)
      alias.setText(samlSigningCertAlias.getText());
  }

  /**
   * This method is triggered when the "Do you want to generate a new server certificate"
   * checkbox is switched.
   */
  public void doGenerateCertButtonPressed(BWidgetEvent event)
  {
    // Show the certificate information fields only if certificate generation is
    // enabled.
    certificateConfigPane.setVisible(generateSAMLSigningCert.isSelected());
  }

  public BConfigureNiagaraIdPAndSAMLSchemeJobStep getResult()
  {
    // Null until OK has been pressed.
    return result;
  }

  /////////////////////////////////////////////////////////////////
  // Fields
  /////////////////////////////////////////////////////////////////

  public static final Lexicon lex = Lexicon.make("provisioningNiagara");

  private BConfigureNiagaraIdPAndSAMLSchemeJobStep result;
  private BButton okButton;
  private BButton cancelButton;
  private BTextField loginButtonTextFormat;
  private BTextField idpCertificateAlias;
  private BTextField samlSigningCertAlias;
  private BCheckBox generateSAMLSigningCert;
  // Built by the inherited buildBody and toggled by the checkbox.
  private BWidget certificateConfigPane;
}
