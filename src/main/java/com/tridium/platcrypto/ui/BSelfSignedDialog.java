/*
 * Collects the details for a self-signed certificate in a modal dialog and turns them into a
 * generation request for a crypto manager. The static show method builds the dialog, opens it and
 * then calls getResult, which reads the widgets only if the OK path cleared the canceled flag.
 * Edits to the linked fields fire the setModified action; its handler re-checks the required
 * fields and the validity window and enables OK only when all pass. Pressing OK validates again,
 * resolves the key size and purpose, may ask for a private key password and may delete an existing
 * entry with the same alias before closing. getCertificateParams depends on keySize, keyPurpose
 * and pkPassword, which only that OK handler sets, so it must run after the dialog closes.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;

import java.security.AccessController;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.gx.BImage;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BAbstractButton;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.text.BTextEditor;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;
import javax.baja.workbench.BWbPlugin;

/**
 * Dialog to obtain certificate information from a user so a self signed certificate can be generated and installed
 *
 */
public class BSelfSignedDialog
  extends BDialog
{
// Public Methods /////////////////////////////////////////////////////////////

  /**
   * Prompt the user for certificate information required to generate the certificate.  The lifecycle
   * of this method includes alias validation, key deletion (workflow) and submitting the
   * certificate generation request.
   *
   * @param owner the parent widget.
   * @param mgr the crypto manager used to generate the certificate.
   * @param store the keystore where the key and certificate will be installed.
   * @return the certificate generation request, or null if the certificate does not need to be generated
   *         (user cancel, invalid alias, etc.).
   */
  public static BCertsTable.CertGenRequest show(BWidget owner, ICoreCryptoManager mgr, ICoreKeyStore store)
  {
    // The constructor builds every widget, so the configure and setKeyPurpose methods can only be
    // called on a dialog created directly, not through show.
    BSelfSignedDialog dialog = new BSelfSignedDialog(owner, store);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    // The dialog is created with the modal flag set, so open returns once the dialog closes and
    // getResult then sees the final value of canceled.
    dialog.open();
    return dialog.getResult(mgr);
  }

  /**
   * Create the dialog.
   *
   * @param parent the parent widget.
   * @param store the keystore where the key and certificate will be installed.
   */
  public BSelfSignedDialog(BWidget parent, ICoreKeyStore store)
  {
    // The store is kept only for the alias collision check in doOkButtonPressed; a null store
    // skips that check.
    super(parent, lex.getText("cert.generate.dialog.title"), true);
    this.store = store;

    // buildDialog creates okButton through buildContent and buildButtons, so setDefaultButton must
    // come after it or it would receive null.
    BWidget dialog = buildDialog();
    setContent(dialog);
    setDefaultButton(okButton);
  }

  /**
   * Create the certificate generation dialog widget.
   */
  protected BWidget buildDialog()
  {
    BEdgePane dialogPane = new BEdgePane();
    dialogPane.setTop(buildHeader());
    dialogPane.setCenter(buildContent());
    return dialogPane;
  }

  /**
   * Create the dialog header info.
   */
  protected BWidget buildHeader()
  {
    return new BWizardHeader(logo, getTitle(), lex.getText("cert.generate.dialog.info"));
  }

  /**
   * Create the dialog content with the body and the buttons.
   */
  protected BWidget buildContent()
  {
    // A single-column grid stacks the field body above the OK and Cancel row.
    BGridPane contentPane = new BGridPane(1);
    contentPane.setHalign(BHalign.center);
    contentPane.setColumnAlign(BHalign.center);
    contentPane.add(null, buildBody());
    contentPane.add(null, buildButtons());

    return new BBorderPane(contentPane, 7, 7, 7, 7);
  }

  /**
   * Wrap a Distinguished Name text field together with its required marker.
   */
  protected BWidget buildDnTextField(BTextField field, boolean required)
  {
    // Column 0 stretches to hold the field and column 1 holds the required marker, so every
    // wrapped field has the same layout.
    BGridPane dngrid = new BGridPane(2);
    dngrid.setStretchColumn(0);
    dngrid.setColumnAlign(BHalign.fill);
    dngrid.add(null, field);
    if (required)
    {
      dngrid.add(null, new BLabel(lex.getText("cert.field.required")));
    }
    else
    {
      // An empty label fills the marker cell so optional fields keep two cells and line up with
      // the required ones.
      dngrid.add(null, new BLabel());
    }
    return dngrid;
  }

  /**
   * Create the body widget.
   */
  protected BWidget buildBody()
  {
    // Cells fill row by row across the two columns, so each label must be followed by exactly one
    // editor to keep pairs aligned.
    BGridPane grid = new BGridPane(2);
    grid.setRowGap(5);
    grid.setColumnGap(5);
    grid.setColumnAlign(BHalign.left);
    grid.setStretchColumn(1);

    grid.add(null, new BLabel(lex.getText("cert.field.alias")));
    // The 40 sets the visible width of the field in columns, not a limit on its length.
    alias = new BTextField("", 40);
    grid.add(null, buildDnTextField(alias, true));

    grid.add(null, new BLabel(lex.getText("cert.field.commonName")));
    commonName = new BTextField("", 40);
    grid.add(null, buildDnTextField(commonName, true));
    // The blank label fills the label column so the common name description sits under its field.
    grid.add(null, new BLabel(""));
    grid.add(null, new BLabel(lex.getText("cert.field.commonName.desc")));

    grid.add(null, new BLabel(lex.getText("cert.field.organizationalUnit")));
    organizationalUnit = new BTextField("", 40);
    grid.add(null, buildDnTextField(organizationalUnit, false));

    grid.add(null, new BLabel(lex.getText("cert.field.organization")));
    organization = new BTextField("", 40);
    grid.add(null, buildDnTextField(organization, true));

    grid.add(null, new BLabel(lex.getText("cert.field.locality")));
    locality = new BTextField("", 40);
    grid.add(null, buildDnTextField(locality, false));

    grid.add(null, new BLabel(lex.getText("cert.field.stateProvince")));
    stateProvince = new BTextField("", 40);
    grid.add(null, buildDnTextField(stateProvince, false));

    grid.add(null, new BLabel(lex.getText("cert.field.countryCode")));
    // Width 3 only sizes the field; isValidCountryCode requires exactly two letters.
    countryCode = new BTextField("", 3);
    grid.add(null, buildDnTextField(countryCode, true));

    grid.add(null, new BLabel(lex.getText("cert.field.notBefore")));
    notBefore = new BAbsTimeFE();
    grid.add(null, notBefore);
    notBefore.loadValue(BAbsTime.now());

    grid.add(null, new BLabel(lex.getText("cert.field.notAfter")));
    notAfter = new BAbsTimeFE();
    grid.add(null, notAfter);
    // The default end is now plus 8760 hours, which is 365 days; for example a start at noon on
    // one day gives an end at noon 365 days later, give or take the few milliseconds between the
    // two clock reads.
    notAfter.loadValue(BAbsTime.make(Clock.millis() + BRelTime.makeHours(8760).getMillis()));

    BGridPane keyGrid = new BGridPane(4);
    keyGrid.setColumnGap(7);
    // Radio buttons sharing a group are mutually exclusive, so only one key size can be selected.
    ToggleCommandGroup<? extends ToggleCommand> group = new ToggleCommandGroup();
    // In FIPS mode only 2048 and 3072 are offered and keySize1024 and keySize4096 stay null, which
    // is why updateKeySize null-checks each button.
    if (SecurityInitializer.getInstance().isFips())
    {
      keySize2048 = new BRadioButton(group, lex.getText("cert.field.2048bits"), true);
      keyGrid.add(null, keySize2048);
      keySize3072 = new BRadioButton(group, lex.getText("cert.field.3072bits"), false);
      keyGrid.add(null, keySize3072);
    }
    else
    {
      keySize1024 = new BRadioButton(group, lex.getText("cert.field.1024bits"), false);
      keyGrid.add(null, keySize1024);
      keySize2048 = new BRadioButton(group, lex.getText("cert.field.2048bits"), true);
      keyGrid.add(null, keySize2048);
      keySize3072 = new BRadioButton(group, lex.getText("cert.field.3072bits"), false);
      keyGrid.add(null, keySize3072);
      keySize4096 = new BRadioButton(group, lex.getText("cert.field.4096bits"), false);
      keyGrid.add(null, keySize4096);
    }

    grid.add(null, new BLabel(lex.getText("cert.field.keySize")));
    grid.add(null, keyGrid);
    // 2048 exists in both branches, so it is the default selection whatever the mode.
    keySize2048.setSelected(true);

    BGridPane usageGrid = new BGridPane(4);
    // A fresh group makes the usage choice independent of the key size choice.
    group = new ToggleCommandGroup();
    serverCert = new BRadioButton(group, lex.getText("cert.field.serverCert"), true);
    usageGrid.add(null, serverCert);
    clientCert = new BRadioButton(group, lex.getText("cert.field.clientCert"), false);
    usageGrid.add(null, clientCert);
    caCert = new BRadioButton(group, lex.getText("cert.field.caCert"), false);
    usageGrid.add(null, caCert);
    codeSigningCert = new BRadioButton(group, lex.getText("cert.field.codeSigningCert"), false);
    usageGrid.add(null, codeSigningCert);

    grid.add(null, new BLabel(lex.getText("cert.field.certUsage")));
    grid.add(null, usageGrid);

    // The label is kept in a field so doSetModified can enable it together with the alternative
    // server name.
    serverLabel = new BLabel(lex.getText("cert.field.serverAltName"));
    grid.add(null, serverLabel);
    alternativeServerName = new BTextField("", 40);
    grid.add(null, alternativeServerName);

    grid.add(null, new BLabel(lex.getText("cert.field.emailAddress")));
    emailAddress = new BTextField("", 40);
    grid.add(null, emailAddress);

    BGridPane x = new BGridPane(1);
    x.add(null, grid);

    // Only the required text fields, the two dates and the usage buttons are linked, so editing an
    // optional field or changing key size does not re-run doSetModified.
    linkTo(null, alias, BTextEditor.textModified, setModified);
    linkTo(null, commonName, BTextEditor.textModified, setModified);
    linkTo(null, organization, BTextEditor.textModified, setModified);
    linkTo(null, countryCode, BTextEditor.textModified, setModified);
    // The date editors report changes through pluginModified rather than textModified.
    linkTo(null, notBefore, BWbPlugin.pluginModified, setModified);
    linkTo(null, notAfter, BWbPlugin.pluginModified, setModified);
    linkTo(null, serverCert, BAbstractButton.actionPerformed, setModified);
    linkTo(null, clientCert, BAbstractButton.actionPerformed, setModified);
    linkTo(null, caCert, BAbstractButton.actionPerformed, setModified);
    linkTo(null, codeSigningCert, BAbstractButton.actionPerformed, setModified);

    return x;
  }

  /**
   * private method for the bottom buttons ok and cancel
   */
  private BWidget buildButtons()
  {
    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    // OK starts disabled because the required fields start empty; only doSetModified enables it.
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    buttonPane.add(null, okButton);
    linkTo("linkA", okButton, BAbstractButton.actionPerformed, okButtonPressed);
    okButton.setEnabled(false);

    cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));
    buttonPane.add(null, cancelButton);
    linkTo("linkB", cancelButton, BAbstractButton.actionPerformed, cancelButtonPressed);

    // The 7 top inset separates the buttons from the field grid.
    return new BBorderPane(buttonPane, 7, 0, 0, 0);
  }

  /**
   * Dial back a dialog's abilities to edit certain fields: disable alternate server names
   * and all certificate purposes except certificate authority.
   */
  public void configureForCAOnly()
  {
    // Selecting caCert leaves serverCert unselected, so the next doSetModified also keeps the
    // alternative server name disabled.
    alternativeServerName.setEnabled(false);
    serverCert.setEnabled(false);
    clientCert.setEnabled(false);
    caCert.setEnabled(false);
    codeSigningCert.setEnabled(false);
    caCert.setSelected(true);
  }

  /**
   * Dial back a dialog's abilities to edit certain fields: disable all certificate
   * purposes except server.
   */
  public void configureForServerOnly()
  {
    // Unlike configureForCAOnly, this leaves the alternative server name enabled, because server
    // stays selected.
    serverCert.setEnabled(false);
    clientCert.setEnabled(false);
    caCert.setEnabled(false);
    codeSigningCert.setEnabled(false);
    serverCert.setSelected(true);
  }

  /**
   * Select the given certificate purpose and disable changing it.
   *
   * @param purpose the purpose for which the certificate is used.
   */
  public void setKeyPurpose(KeyPurpose purpose)
  {
    // An unmatched or null purpose throws before any button is disabled, leaving the dialog
    // unchanged.
    if (purpose == KeyPurpose.SERVER_CERT)
    {
      serverCert.setSelected(true);
    }
    else if (purpose == KeyPurpose.CLIENT_CERT)
    {
      clientCert.setSelected(true);
    }
    else if (purpose == KeyPurpose.CA_CERT)
    {
      caCert.setSelected(true);
    }
    else if (purpose == KeyPurpose.CODE_SIGNING_CERT)
    {
      codeSigningCert.setSelected(true);
    }
    else
    {
      throw new InvalidParameterException("Invalid key purpose: " + purpose);
    }

    serverCert.setEnabled(false);
    clientCert.setEnabled(false);
    caCert.setEnabled(false);
    codeSigningCert.setEnabled(false);
    // Calling setModified directly refreshes the OK state and the alternative name field; for
    // example CLIENT_CERT disables the server name field right away.
    setModified(null);
  }

  /**
   * Perform validation on alias -
   * 1. Check if it is null or empty
   * 2. if Ok,
   *     Prompt for deleting certificate
   *     Delete - Certificate will be deleted.
   *     Cancel - Reprompt for alias
   */
  public void doOkButtonPressed(BWidgetEvent event)
    throws Exception
  {
    // Perform field validation.
    StringBuilder errorMessage = new StringBuilder();
    // validateFields gathers every failed rule into one message, whereas doSetModified stops at
    // the first failure.
    validateFields(errorMessage);

    if (errorMessage.length() > 0)
    {
      error(this,
            lex.getText("cert.generate.error.failure"),
            lex.getText("cert.generate.error.failure.description"),
            errorMessage.toString());
      return;
    }

    // keySize is reset to 0 so that a cancel in the weak key warning, which leaves it unset, is
    // detectable here and keeps the dialog open.
    keySize = 0;
    updateKeySize();
    if (keySize == 0)
    {
      return;
    }
    // keyPurpose must be resolved before the password check below, which depends on it.
    updateKeyPurpose();

    // If a CA or code signing certificate is being created, then it is necessary to establish a private key password.
    if ((keyPurpose == KeyPurpose.CA_CERT) || (keyPurpose == KeyPurpose.CODE_SIGNING_CERT))
    {
      // If the user cancels the password prompt the dialog closes with canceled still true, so
      // getResult returns null and no entry is deleted.
      pkPassword = BPrivateKeyPasswordDialog.open(this);
      if (pkPassword == null)
      {
        this.close();
        return;
      }
    }

    try
    {
      // A null store skips the collision check entirely.
      if (store != null)
      {
        Certificate match = store.getCertificate(alias.getText());
        if (match != null)
        {
          // CANCEL on the warning returns with the dialog still open so the user can pick another
          // alias; OK deletes the existing entry before any new certificate is requested.
          if (BDialog.open(this,
                           lex.getText("cert.generate.warning.matchingAlias"),
                           lex.getText("cert.generate.warning.matchingAlias.description", new Object[]{alias.getText()}),
                           BDialog.OK | BDialog.CANCEL,
                           BDialog.WARNING_ICON) == BDialog.CANCEL
          )
          {
            // abort
            return;
          }
          else
          {
            // Deletion happens only after any private key password has been obtained.
            store.deleteEntry(alias.getText());
          }
        }
      }
    }
    catch (Exception oe)
    {
      // A failure while looking up or deleting the entry is only logged; the flow still clears
      // canceled and closes, so generation is requested.
      if (LOG.isLoggable(Level.WARNING))
      {
        LOG.warning("Unable to determine if certificate alias already exists");
      }
    }

    // This is the only place canceled becomes false, which is what lets getResult build a request.
    canceled = false;
    this.close();
  }

  private void validateFields(StringBuilder errorMessage)
  {
    // These checks use isEmpty without trim, so a whitespace-only alias passes here, although
    // doSetModified's trimmed check keeps OK disabled for it.
    if (alias.getText().isEmpty())
    {
      // Each failure adds one line of the form "- message" ending in a newline.
      errorMessage.append("- ")
                  .append(lex.getText("cert.generate.error.requiredAlias"))
                  .append('\n');
    }

    if (commonName.getText().isEmpty())
    {
      errorMessage.append("- ")
              .append(lex.getText("cert.generate.error.requiredCommonName"))
              .append('\n');
    }

    if (organization.getText().isEmpty())
    {
      errorMessage.append("- ")
              .append(lex.getText("cert.generate.error.requiredOrganization"))
              .append('\n');
    }

    if (!isValidCountryCode(countryCode.getText()))
    {
      errorMessage.append("- ")
              .append(lex.getText("cert.generate.error.requiredCountryCode"))
              .append('\n');
    }
  }

  private void updateKeySize()
  {
    // The buttons are tested in a fixed order; only one can be selected since they share a group.
    if ((keySize1024 != null) && keySize1024.getSelected())
    {
      if (BDialog.open(this,
                       lex.getText("cert.generate.warning.weakKeySize"),
                       lex.getText("cert.generate.warning.weakKeySize.description"),
                       BDialog.OK | BDialog.CANCEL,
                       BDialog.WARNING_ICON,
                       (String)null) == BDialog.CANCEL
      )
      {
        // On cancel keySize is left unset, so the caller stops and the dialog stays open.
        return;
      }

      keySize = 1024;
    }
    else if ((keySize2048 != null) && keySize2048.getSelected())
    {
      keySize = 2048;
    }
    else if ((keySize3072 != null) && keySize3072.getSelected())
    {
      keySize = 3072;
    }
    else if ((keySize4096 != null) && keySize4096.getSelected())
    {
      keySize = 4096;
    }
  }

  private void updateKeyPurpose()
  {
    // If no usage button is selected keyPurpose keeps its previous value, SERVER_CERT by default.
    if (serverCert.getSelected())
    {
      keyPurpose = KeyPurpose.SERVER_CERT;
    }
    else if (clientCert.getSelected())
    {
      keyPurpose = KeyPurpose.CLIENT_CERT;
    }
    else if (caCert.getSelected())
    {
      keyPurpose = KeyPurpose.CA_CERT;
    }
    else if (codeSigningCert.getSelected())
    {
      keyPurpose = KeyPurpose.CODE_SIGNING_CERT;
    }
  }

  /**
   * Handle the cancel button being pressed.
   */
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    this.close();
  }

  /**
   * Handle changing of dialog state.
   */
  public void doSetModified(BWidgetEvent event)
  {
    // ok starts true and any failed rule clears it; the last line applies it to the OK button.
    boolean ok = true;
    boolean serverSelected = serverCert.getSelected();
    // The alternative server name only applies to server certificates, so its label and field
    // follow the server button on every change.
    serverLabel.setEnabled(serverSelected);
    alternativeServerName.setEnabled(serverSelected);
    alternativeServerName.setEditable(serverSelected);

    try
    {
      // The date comparison is reached only when every text rule has passed.
      if (alias.getText().trim().isEmpty())
      {
        ok = false;
      }
      else if (commonName.getText().trim().isEmpty())
      {
        ok = false;
      }
      else if (organization.getText().trim().isEmpty())
      {
        ok = false;
      }
      else if (!isValidCountryCode(countryCode.getText()))
      {
        ok = false;
      }
      else
      {
        // saveValue can throw for input the editor cannot convert; the catch below turns that into
        // a disabled OK button.
        BAbsTime encodedNotAfter = (BAbsTime)notAfter.saveValue();
        BAbsTime encodedNotBefore = (BAbsTime)notBefore.saveValue();

        // Equal times are rejected: the end must be strictly after the start.
        if (encodedNotAfter.getMillis() <= encodedNotBefore.getMillis())
        {
          ok = false;
        }
      }
    }
    catch (Exception e)
    {
      ok = false;
    }

    okButton.setEnabled(ok);
  }

  /**
   * Return the country code flag.
   * @param countryCode the two letter ISO country code to check.
   * @return true if the code is valid, false if not.
   */
  private static boolean isValidCountryCode(String countryCode)
  {
    boolean ok = true;

    // Length is checked on the trimmed text but the match below uses the untrimmed text, so " us"
    // passes this test but fails the lookup, while "us" matches "US" because case is ignored.
    if (countryCode.isEmpty() || (countryCode.trim().length() != 2))
    {
      ok = false;
    }
    else
    {
      // Locale.getISOCountries returns the two-letter ISO 3166 country codes.
      String[] countries = Locale.getISOCountries();
      int i;
      for (i = 0; i < countries.length; i++)
      {
        if (countryCode.equalsIgnoreCase(countries[i]))
        {
          break;
        }
      }

      // i reaches countries.length only when the loop ran to the end without a match.
      if (i == countries.length)
      {
        ok = false;
      }
    }

    return ok;
  }

  public NCertificateParameters getCertificateParams()
  {
    try
    {
      // Blank fields become null so assembleDN can omit them; the country code is tested without
      // trim, unlike the others.
      String dn = CertUtils.assembleDN(!commonName.getText().trim().isEmpty() ? commonName.getText() : null,
                                       !organizationalUnit.getText().trim().isEmpty() ? organizationalUnit.getText() : null,
                                       !organization.getText().trim().isEmpty() ? organization.getText() : null,
                                       !locality.getText().trim().isEmpty() ? locality.getText() : null,
                                       !stateProvince.getText().trim().isEmpty() ? stateProvince.getText() : null,
                                       !countryCode.getText().isEmpty() ? countryCode.getText() : null);
      // The same DN string fills two parameters, and keySize, keyPurpose and pkPassword are the
      // values doOkButtonPressed stored, so this only makes sense after OK.
      return new NCertificateParameters(alias.getText(),
                                        dn,
                                        dn,
                                        new Date(((BAbsTime)notBefore.saveValue()).getMillis()),
                                        new Date(((BAbsTime)notAfter.saveValue()).getMillis()),
                                        keySize,
                                        keyPurpose,
                                        !alternativeServerName.getText().trim().isEmpty() ? alternativeServerName.getText() : null,
                                        !emailAddress.getText().trim().isEmpty() ? emailAddress.getText() : null,
                                        pkPassword != null ? AccessController.doPrivileged((PrivilegedAction<String>)pkPassword::getValue) : null);
    }
    catch (Exception ex)
    {
      if (LOG.isLoggable(Level.SEVERE))
      {
        LOG.severe("Unable to generate certificate parameters - " + ex.getMessage());
      }

      // On failure null is returned, and getResult passes that null on to generateSelfSignedCert.
      return null;
    }
  }

  /**
   * Get the result - submit the certificate information for generation.
   *
   * @return the pending certificate generation request, or null upon user cancel or failure.
   */
  public BCertsTable.CertGenRequest getResult(ICoreCryptoManager mgr)
  {
    // canceled is still true after Cancel, a closed window or a declined password prompt.
    if (canceled)
    {
      return null;
    }

    NCertificateParameters certParams = getCertificateParams();
    try
    {
      int requestId;
      // requestId is assigned only when mgr is not null; a result of -1 is treated as no request.
      if ((mgr == null) || ((requestId = mgr.generateSelfSignedCert(certParams)) == -1))
      {
        return null;
      }

      return new BCertsTable.CertGenRequest(requestId, alias.getText(), false);
    }
    catch (Exception e)
    {
      if (LOG.isLoggable(Level.SEVERE))
      {
        LOG.severe("Unable to generate certificate - " + e.getMessage());
      }
      return null;
    }
  }

  public Type getType()
  {
    return TYPE;
  }

  /**
   * Get the alias text.
   */
  public String getAlias()
  {
    return alias.getText();
  }

  /**
   * Get the private key password that the user assigned to protect the certificate in the keystore.
   */
  public BPassword getPassword()
  {
    return pkPassword;
  }

///////////////////////////////////////////////////////////////////////////
// Action Slots
///////////////////////////////////////////////////////////////////////////

  public static final Action okButtonPressed = newAction(0,new BWidgetEvent(),null);
  /**
   * invoke routes the action to doOkButtonPressed, which is how the link from okButton reaches the
   * handler.
   */
  public void okButtonPressed(BWidgetEvent event) { invoke(okButtonPressed,event,null); }

  public static final Action cancelButtonPressed = newAction(0,new BWidgetEvent(),null);
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed,event,null); }

  public static final Action setModified = newAction(0,new BWidgetEvent(),null);
  /**
   * The same action is the target of every field link and is also invoked directly by
   * setKeyPurpose.
   */
  public void setModified(BWidgetEvent event) { invoke(setModified,event,null); }
  
///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSelfSignedDialog.class);

///////////////////////////////////////////////////////////////////////////
// Data
///////////////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("platCrypto");
  private static final Logger LOG = Logger.getLogger("platCrypto");
  /**
   * The icon path comes from the lexicon, with the built-in lock image as the fallback when the
   * key is absent.
   */
  private static final BImage logo = BImage.make(lex.get("cert.x32.icon", "module://icons/x32/lock.png"));

  protected BTextField alias;
  protected BTextField commonName;
  protected BTextField organizationalUnit;
  protected BTextField organization;
  protected BTextField locality;
  protected BTextField stateProvince;
  protected BTextField countryCode;
  protected BAbsTimeFE notBefore;
  protected BAbsTimeFE notAfter;
  /**
   * keySize1024 and keySize4096 remain null in FIPS mode.
   */
  protected BRadioButton keySize1024;
  protected BRadioButton keySize2048;
  protected BRadioButton keySize3072;
  protected BRadioButton keySize4096;
  protected BRadioButton serverCert;
  protected BRadioButton clientCert;
  protected BRadioButton caCert;
  protected BRadioButton codeSigningCert;
  protected BLabel serverLabel;
  protected BTextField alternativeServerName;
  protected BTextField emailAddress;
  /**
   * Set only for CA and code signing certificates; otherwise null, and getCertificateParams then
   * passes null for the password.
   */
  protected BPassword pkPassword;

  protected BButton okButton;
  protected BButton cancelButton;

  protected ICoreKeyStore store;
  /**
   * The 2048 default is overwritten, because doOkButtonPressed resets keySize before reading the
   * buttons.
   */
  protected int keySize = 2048;
  protected KeyPurpose keyPurpose = KeyPurpose.SERVER_CERT;
  /**
   * Starts true so every exit other than a completed OK yields no request.
   */
  protected boolean canceled = true;
}
