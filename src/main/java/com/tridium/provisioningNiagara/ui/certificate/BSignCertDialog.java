/*
 * Builds a modal dialog that gathers the inputs for a certificate-signing job step: a server
 * certificate alias, a CA certificate with its password, and a validity window. The constructor
 * lays out the header, form and buttons, and the form needs the Workbench shell's active component
 * to sit on a Fox session. OK either asks for a brand-new CA through a self-signed dialog and
 * polls until it is generated, or checks the password and dates given for an existing CA. Only a
 * pass through OK that clears all checks sets the result, which show() returns once the dialog
 * closes.
 */
package com.tridium.provisioningNiagara.ui.certificate;

import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.fox.sys.BFoxSession;
import com.tridium.platcrypto.fox.ChannelCryptoManager;
import com.tridium.platcrypto.ui.BCertificateSelectFE;
import com.tridium.platcrypto.ui.BCertsTable;
import com.tridium.platcrypto.ui.BSelfSignedDialog;
import com.tridium.provisioningNiagara.certificate.BSignCertJobStep;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Optional;
import java.util.logging.Logger;

import javax.baja.gx.BInsets;
import javax.baja.naming.BISession;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraAction;
import javax.baja.nre.annotations.NiagaraActions;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.security.BPassword;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BajaException;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BProgressDialog;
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
import javax.baja.workbench.BWbShell;

/**
 * Dialog for collecting user input to sign new certs with a CA cert.
 *
 */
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
    ),
    @NiagaraAction(
      name = "dropDownModified"
    )
  }
)
public class BSignCertDialog extends BDialog
{

  public BSignCertDialog(BWidget owner)
    throws Exception
  {
    // The third argument makes the dialog modal, which lets show() read the result right after
    // open().
    super(owner, lex.getText("SignCertDialog.title"), true);

    BWidget dialog = buildDialog();
    setContent(dialog);

    // okButton is assigned inside buildDialog(), so this line must come after it or the default
    // button would be null.
    setDefaultButton(okButton);
  }

  // Returns null when Cancel closes the dialog or when OK never gets through its checks.
  public static BSignCertJobStep show(BWidget owner) throws Exception
  {
    BSignCertDialog dialog = new BSignCertDialog(owner);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false);
    dialog.open();

    return dialog.getResult();
  }

  private BWidget buildDialog()
    throws Exception
  {
    BEdgePane pane = new BEdgePane();
    pane.setTop(buildHeader());
    pane.setCenter(buildBody());
    pane.setBottom(buildButtonPane());
    return pane;
  }

  private BWidget buildHeader()
  {
    return new BWizardHeader(null, lex.getText("SignCertDialog.title"), lex.get("SignCertDialog.description"));
  }

  private BWidget buildBody()
    throws Exception
  {
    BGridPane contentPane = new BGridPane(1);
    contentPane.setHalign(BHalign.center);
    contentPane.setColumnAlign(BHalign.center);

    serverCertAlias = new BTextField("");

    // The shell's active ord supplies the component whose session and keystore the form works
    // against; a widget not mounted in a BWbShell cannot be built.
    BWbShell shell = BWbShell.getWbShell(BSignCertDialog.this);
    if(shell == null)
    {
      throw new BajaException("Widget is not mounted in a shell or the shell isn't an instanceof BWbShell");
    }

    BOrd ord = shell.getActiveOrd();
    BComponent component = (BComponent)ord.get();

    BISession session = component.getSession();
    if(session == null)
    {
      throw new BajaException("Unable to retrieve session");
    }

    if(session instanceof BFoxSession)
    {
      coreCryptoManager = new ChannelCryptoManager(component);

      // Lists CA certificates from the user keystore, with GENERATE_NEW passed as the entry shown
      // at first.
      certificateSelectFE = new BCertificateSelectFE(coreCryptoManager, BCertificateSelectFE.KeyStoreType.USER_KEYSTORE, KeyPurpose.CA_CERT, BString.make(GENERATE_NEW));
      certificateSelectFE.doLoadValue(null, null);
      // Each change of the selection fires dropDownModified, which turns the password and date
      // editors on or off.
      linkTo("lk0", certificateSelectFE, BCertificateSelectFE.setModified, dropDownModified);
      caPasswordEditor = new BPasswordFE();
      // These editors start disabled to match the initial generate-new choice; the date editors
      // are seeded from the field defaults.
      caPasswordEditor.setEnabled(false);
      notBeforeFE = new BAbsTimeFE(notBefore);
      notBeforeFE.setEnabled(false);
      notAfterFE = new BAbsTimeFE(notAfter);
      notAfterFE.setEnabled(false);

      BGridPane contentGrid = new BGridPane(2);
      contentGrid.setRowGap(5);
      contentGrid.setColumnGap(5);
      contentGrid.setColumnAlign(BHalign.left);
      // Column 1 holds the editors, so they take any extra width while the labels keep their size.
      contentGrid.setStretchColumn(1);


      contentGrid.add(null, new BLabel(lex.getText("SignCertDialog.serverAlias")));
      contentGrid.add(null, serverCertAlias);
      contentGrid.add(null, new BLabel(lex.getText("SignCertDialog.caAlias")));
      contentGrid.add(null, certificateSelectFE);
      contentGrid.add(null, new BLabel(lex.getText("SignCertDialog.caPasswordEditor")));
      contentGrid.add(null, caPasswordEditor);
      contentGrid.add(null, new BLabel(lex.getText("SignCertDialog.notBefore")));
      contentGrid.add(null, notBeforeFE);
      contentGrid.add(null, new BLabel(lex.getText("SignCertDialog.notAfter")));
      contentGrid.add(null, notAfterFE);
      contentPane.add(null, contentGrid);
    }
    else
    {
      throw new BajaException("Fox session not available");
    }

    return new BBorderPane(contentPane, 7, 7, 7, 7);
  }

  private BWidget buildButtonPane()
  {
    okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok"));
    BButton cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel"));

    okButton.setEnabled(true);

    // The buttons trigger the dialog's own actions through links, so the handlers run as the do*
    // methods below.
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);

    BGridPane buttonPane = new BGridPane(2);
    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);

    buttonPane.add(null, okButton);
    buttonPane.add(null, cancelButton);

    return new BBorderPane(buttonPane, INSETS);
  }

  public static final Action okButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void okButtonPressed(BWidgetEvent event) { invoke(okButtonPressed, event, null); }
  public void doOkButtonPressed(BWidgetEvent event)
    throws Exception
  {
    // Only an empty alias is rejected; a string of spaces passes.
    if(serverCertAlias.getText().isEmpty())
    {
      BDialog.error(BSignCertDialog.this, lex.getText("SignCertDialog.missingValues"));
      return;
    }

    String alias;
    BPassword caPassword;
    // The choice is made by comparing the selector's display text with the localized generate-new
    // label.
    if(certificateSelectFE.getText().equals(GENERATE_NEW))
    {
      BSelfSignedDialog dialog = new BSelfSignedDialog(BSignCertDialog.this, coreCryptoManager.getKeyStore());
      dialog.configureForCAOnly();
      dialog.setBoundsCenteredOnOwner();
      dialog.setResizable(false);
      dialog.setTitle(lex.getText("SignCertDialog.caTitle"));
      dialog.open();

      // Alias and password are read before the request is checked; if the request is null, the
      // method returns with no message and the dialog stays open.
      alias = dialog.getAlias();
      caPassword = dialog.getPassword();

      BCertsTable.CertGenRequest caCertRequest = dialog.getResult(coreCryptoManager);
      if(caCertRequest == null)
      {
        return;
      }

      // A failed or timed-out generation shows an error and leaves this dialog open without a
      // result.
      if(!checkCertGenerationProgress(caCertRequest))
      {
        return;
      }
    }
    else
    {
      alias = certificateSelectFE.getText();
      caPassword = (BPassword)caPasswordEditor.saveValue();
      // The password value is read inside doPrivileged; a missing password or one made only of
      // whitespace is refused.
      if(caPassword == null || AccessController.doPrivileged((PrivilegedAction<String>)caPassword::getValue).trim().isEmpty())
      {
        BDialog.error(BSignCertDialog.this, lex.getText("SignCertDialog.noPassword"));
        return;
      }

      // The edited dates overwrite the fields, so a later OK in generate-new mode reuses them
      // rather than the construction-time defaults.
      notBefore = (BAbsTime)notBeforeFE.saveValue();
      notAfter = (BAbsTime)notAfterFE.saveValue();

      // Equal instants are accepted; only an end before the start is an error.
      if(notAfter.getMillis() < notBefore.getMillis())
      {
        BDialog.error(BSignCertDialog.this, lex.getText("SignCertDialog.dateError"));
        return;
      }
    }

    // In generate-new mode the dates are still the field values, e.g. a dialog built at time T
    // yields notBefore T and notAfter T plus 365 days.
    result = new BSignCertJobStep(serverCertAlias.getText(), alias, caPassword, notBefore, notAfter);

    close();
  }

  // Polls the CA generation request every 250 ms under an indeterminate progress dialog until it
  // reports success (2) or failure (-1). Returns whether the CA was generated.
  private boolean checkCertGenerationProgress(BCertsTable.CertGenRequest caCertRequest)
  {
    if(caCertRequest == null)
    {
      BDialog.error(BSignCertDialog.this, lex.getText("SignCertDialog.caGenerationError.title"),
        lex.getText("GenerateCertJobStep.failed"));
      return false;
    }

    Optional<Boolean> success = BProgressDialog.openIndeterminate(this, "Generating CA Cert", dlg -> {
      int status = 0;
      try
      {
        status = coreCryptoManager.getCertGenerationStatus(caCertRequest.getRequestId());
      }
      catch(Exception e)
      {
        // A failure on the first status query shows this message and returns false, and the caller
        // below then shows its generic error as well.
        BDialog.error(BSignCertDialog.this, lex.getText("SignCertDialog.caGenerationError.title"),
          lex.getText("SignCertDialog.caGenerationError.message"));
        return false;
      }

      // Any status other than 2 or -1, including the initial 0, keeps the loop polling.
      while(status != RESULT_STATUS_SUCCESS && status != RESULT_STATUS_FAILURE)
      {
        try
        {
          // An interrupted sleep is ignored and polling goes on.
          Thread.sleep(250);
        }
        catch(Exception e)
        {
        }

        try
        {
          status = coreCryptoManager.getCertGenerationStatus(caCertRequest.getRequestId());
        }
        catch(Exception e)
        {
          LOG.warning("Unable to get certificate generation status - " + e.getMessage());
          // Breaking out leaves the last status, which is neither success nor failure, so the
          // lambda reports false.
          break;
        }
      }

      return status == RESULT_STATUS_SUCCESS;
    });
    // An empty Optional is treated the same as a failed generation.
    boolean caGenerated = success.isPresent() && success.get();
    if(!caGenerated)
    {
      BDialog.error(BSignCertDialog.this, lex.getText("CertWizard.status.ca.generationError.title"),
        lex.getText("CertWizard.status.ca.generationError.message"));
    }
    return caGenerated;
  }

  public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  public void cancelButtonPressed(BWidgetEvent event) { invoke(cancelButtonPressed, event, null); }
  public void doCancelButtonPressed(BWidgetEvent event)
    throws Exception
  {
    // Closing here leaves result unset, so show() returns null.
    close();
  }

  public static final Action dropDownModified = newAction(0, null);
  public void dropDownModified() { invoke(dropDownModified, null, null); }

  public void doDropDownModified()
  {
    // This label is the same lexicon text as GENERATE_NEW.
    boolean generate = certificateSelectFE.getText().equals(lex.getText("SignCertDialog.generateNew"));
    caPasswordEditor.setEnabled(!generate);
    notBeforeFE.setEnabled(!generate);
    notAfterFE.setEnabled(!generate);
  }

  private BSignCertJobStep getResult()
  {
    return result;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  private static final Lexicon lex = Lexicon.make("provisioningNiagara");
  private static final Logger LOG = Logger.getLogger("provisioningNiagara");
  // Status codes returned by getCertGenerationStatus: 2 ends polling with success, -1 ends it with
  // failure.
  private static final int RESULT_STATUS_SUCCESS = 2;
  private static final int RESULT_STATUS_FAILURE = -1;

  private ICoreCryptoManager coreCryptoManager;
  private BTextField serverCertAlias;
  private BCertificateSelectFE certificateSelectFE;
  private BPasswordFE caPasswordEditor;
  private BAbsTimeFE notBeforeFE;
  private BAbsTimeFE notAfterFE;
  // Default validity runs from dialog creation to 365 days later; used as the initial editor
  // values and as the dates for a newly generated CA.
  private BAbsTime notBefore = BAbsTime.now();
  private BAbsTime notAfter = BAbsTime.now().add(BRelTime.makeDays(365));

  private BButton okButton;

  // Set only by a successful doOkButtonPressed; it remains null otherwise.
  private BSignCertJobStep result;

  // Declared after lex, so static initialization runs in textual order and lex already exists when
  // this label is looked up.
  private static final String GENERATE_NEW = lex.getText("SignCertDialog.generateNew");
  private static final BInsets INSETS = BInsets.make(7);

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  // Registers the class with the type system; getType() returns this value.
  public static final Type TYPE = Sys.loadType(BSignCertDialog.class);
}
