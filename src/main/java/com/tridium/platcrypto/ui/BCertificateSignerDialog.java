/*
 * Builds a modal dialog that loads a PKCS#10 signing request, shows its properties and extensions,
 * and signs it with a CA key entry from the platform key store. The constructor fetches the crypto
 * manager and key store before building the layout, because the CA drop-down is filled from that
 * store. A request arrives either from a PEM file through OpenCsrCommand or from
 * initializeForCertificateWizard, and both fill the same shared labels and panes. The OK handler
 * unlocks the CA key, signs with the chosen validity and checked extensions, and builds a chain
 * with the new certificate first. In wizard mode the dialog then just closes for the caller to
 * read getCertChain; otherwise it asks where to save the chain as PEM.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NSigningParameters;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.cert.NX509CertificateEntry;
import com.tridium.crypto.core.cert.NX509Extension;
import com.tridium.crypto.core.util.FriendlyPemReader;
import com.tridium.platform.ui.util.CommandUtil;
import com.tridium.ui.theme.custom.nss.StyleUtils;
import com.tridium.workbench.fieldeditors.BAbsTimeFE;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.baja.file.BAbstractFile;
import javax.baja.file.BajaFileUtil;
import javax.baja.gx.BImage;
import javax.baja.naming.BOrd;
import javax.baja.security.crypto.CertManagerFactory;
import javax.baja.security.crypto.ICryptoManager;
import javax.baja.security.crypto.IKeyStore;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BIcon;
import javax.baja.sys.BValue;
import javax.baja.sys.Clock;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.Command;
import javax.baja.ui.CommandArtifact;
import javax.baja.ui.enums.BButtonStyle;
import javax.baja.ui.enums.BHalign;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.event.BWindowEvent;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BScrollPane;
import javax.baja.ui.util.UiLexicon;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.util.Lexicon;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Signs a Certificate Signing Request (CSR) with a CA certificate from the key store.
 *
 */
public class BCertificateSignerDialog
  extends BCryptoDialog
{

////////////////////////////////////////////////////////////////
// Action
////////////////////////////////////////////////////////////////

public static final Action cancelButtonPressed = newAction(0, new BWidgetEvent(), null);
  /**
   * <p>Invoke the cancelButtonPressed action.</p>
   *
   * @param e a {@link javax.baja.ui.event.BWidgetEvent} object
   */
  public void cancelButtonPressed(BWidgetEvent e) { this.invoke(cancelButtonPressed, e, null); }

//////////////////////////////////////////////////////////////////
// Type
//////////////////////////////////////////////////////////////////

  /** {@inheritDoc} */
  public Type getType() { return TYPE; }

  public static final Type TYPE = Sys.loadType(BCertificateSignerDialog.class);

  /**
   * Show the Dialog.
   *
   * @param owner a {@link javax.baja.ui.BWidget} object
   * @throws java.lang.Exception if any.
   */
  public static void show(BWidget owner)
    throws Exception
  {
    // Centers on the owner before opening so the dialog appears over the widget that launched it.
    BCertificateSignerDialog dialog = new BCertificateSignerDialog(owner);
    dialog.setBoundsCenteredOnOwner();
    dialog.setResizable(false); // no maximize button
    dialog.open();
  }

/**
 * Constructor
 */
public BCertificateSignerDialog()
  throws UnsupportedOperationException
{
  // An owner is required, so the no-argument constructor always fails; use one of the constructors
  // taking an owner.
  throw new UnsupportedOperationException();
}

/**
 * Constructor
 */
public BCertificateSignerDialog(BWidget owner)
  throws Exception
{
  this(owner, lex.getText("cert.signer.dialog.title"));
}

/**
 * Constructor
 */
public BCertificateSignerDialog(BWidget owner, String title)
  throws Exception
{
  super(owner, title);

  // The manager and key store must be set before the content is built, since buildBody calls
  // getCaAliases, which reads store.
  mgr = CertManagerFactory.getInstance();
  store = mgr.getKeyStore();
  setContent(buildDialog());
  // okButton is only assigned in buildButtons, so this has to come after the content is built.
  this.setDefaultButton(this.okButton);
}

////////////////////////////////////////////////////////////////
// Layout
////////////////////////////////////////////////////////////////

  protected BWidget buildHeader()
  {
    return new BWizardHeader(
      logo,
      lex.getText("cert.signer.dialog.title"),
      lex.getText("cert.signer.dialog.info"));
  }

  /** {@inheritDoc} */
  protected BWidget buildBody()
  {
    // A single column stacks three sections top to bottom: the CSR selector, the CSR details
    // (hidden at first) and the validity and CA settings.
    BGridPane body = new BGridPane(1);

    body.setStretchColumn(0);
    body.setColumnAlign(BHalign.fill);

    // Top: CSR Select - Text plus open button
    //      ADDING AN EDGE PANE TO SET THE HALIGN

    BEdgePane csrSelectPane = new BEdgePane();

    csrSelectPane.setTop(new BLabel(lex.getText("cert.signer.dialog.selectcsr") +
                                 ":", BHalign.left));

    BGridPane csrSelect = new BGridPane(2);
    csrSelect.add(null, csrFileText = new BTextField("", 60, false));
    openBtn = new BButton(new OpenCsrCommand());
    openBtn.setButtonStyle(BButtonStyle.toolBar);
    csrSelect.add(null, openBtn);
    csrSelectPane.setCenter(csrSelect);
    body.add(null, csrSelectPane);

    // CSR Info

    csrPane = new BGridPane(1);
    // Kept hidden until a request has been loaded, either by OpenCsrCommand or by
    // initializeForCertificateWizard.
    csrPane.setVisible(false);
    csrPane.setStretchColumn(0);
    csrPane.setColumnAlign(BHalign.fill);
    csrPane.setRowGap(7);

    //  Properties

    csrPropPane = new BEdgePane();

    BEdgePane csrLabel = new BEdgePane();

    csrLabel.setLeft(new BLabel(lex.getText("cert.dialog.properties") + ":"));
    csrPropPane.setTop(csrLabel);

    BGridPane csrGrid = new BGridPane(2);

    csrGrid.setStretchColumn(1);
    csrGrid.setColorRows(true);
    StyleUtils.addStyleClass(csrGrid, "scrolled");
    csrGrid.setColumnAlign(BHalign.left);

    // The value labels are fields created empty; their texts are filled in whenever a request is
    // loaded.
    addPaddedLabelRow(csrGrid, "cert.field.subject", subject);
    addPaddedLabelRow(csrGrid, "cert.field.subjectDn", subjectDN);
    addPaddedLabelRow(csrGrid, "cert.field.keyAlgorithm", keyAlg);
    addPaddedLabelRow(csrGrid, "cert.field.keySize", keySize);
    addPaddedLabelRow(csrGrid, "cert.field.signatureAlgorithm", sigAlg);
    addPaddedLabelRow(csrGrid, "cert.field.signatureSize", sigSize);
    addPaddedLabelRow(csrGrid, "cert.field.verify", verified);
    
    BScrollPane scroll = new BScrollPane(csrGrid);
    // Wrapping the grid in a scroll pane constrained to 500 by 150 keeps long subject names from
    // growing the dialog.
    BConstrainedPane csrPanel = new BConstrainedPane(scroll, 500, 150);

    csrPropPane.setCenter(csrPanel);
    csrPane.add(null, csrPropPane);

    // Extensions

    extensionsPane = new BEdgePane();
    // Hidden independently of csrPane and shown only when the loaded request carries at least one
    // extension.
    extensionsPane.setVisible(false);

    BEdgePane extensionsLabel = new BEdgePane();

    extensionsLabel.setLeft(new BLabel(lex.getText("cert.dialog.extensions") + ":"));
    extensionsPane.setTop(extensionsLabel);

    scroll = new BScrollPane(extensionPane = new BX509ExtensionPane());
    BConstrainedPane extensionsPanel = new BConstrainedPane(scroll, 500, 150);

    extensionsPane.setCenter(extensionsPanel);
    csrPane.add(null, extensionsPane);
    body.add(null, csrPane);

    // Settings Tuple

    BEdgePane rowPane = new BEdgePane();
    BGridPane tuple = new BGridPane(2);

    tuple.setRowGap(7);
    // The editors start from the notBefore and notAfter fields, so the default validity runs from
    // dialog construction time to 730 days later.
    addLabelRow(tuple, "cert.field.notBefore", notBeforeFE = new BAbsTimeFE(notBefore));
    addLabelRow(tuple, "cert.field.notAfter", notAfterFE = new BAbsTimeFE(notAfter));
    // The alias list is read once, while the dialog is built; keys added to the store afterwards
    // do not appear until a new dialog is opened.
    addLabelRow(tuple, "cert.signer.dialog.caalias",
                ca = new BTextDropDown(getCaAliases(), 30, false));
    
    addLabelRow(tuple, "cert.signer.dialog.capassword",
                caPassword = new BPasswordField("", 20));

    rowPane.setLeft(tuple);
    body.add(null, rowPane);

    body.setRowGap(7);

    return body;
  }
  
  /**
   * Pairs a lexicon-keyed caption with an editor widget. Each row adds exactly two children so
   * that they line up in a two-column grid.
   */
  private static void addLabelRow(BGridPane pane, String lexKey, BValue value)
  {
    addRow(pane, new BLabel(lex.getText(lexKey) + ":"), value);
  }
  
  /**
   * Like addLabelRow, but pads both the caption and the value label, for the striped CSR property
   * grid.
   */
  private static void addPaddedLabelRow(BGridPane pane, String lexKey, BLabel label)
  {
    addRow(pane, createPaddedLabel(lex.getText(lexKey)), createPaddedLabel(label));
  }
  
  private static void addRow(BGridPane pane, BWidget label, BValue value)
  {
    pane.add(null, label);
    pane.add(null, value);
  }

  /** {@inheritDoc} */
  protected BWidget buildButtons()
  {
    BGridPane buttonPane = new BGridPane(2);

    buttonPane.setColumnAlign(BHalign.fill);
    buttonPane.setUniformColumnWidth(true);
    // Linking routes the button's actionPerformed event into the dialog's action, which ends in
    // doOkButtonPressed; the cancel link below works the same way.
    buttonPane.add(null, okButton = new BButton(UiLexicon.bajaui().getText("dialog.ok")));
    linkTo("linkA", okButton, BButton.actionPerformed, okButtonPressed);
    okButton.setEnabled(true);
    buttonPane.add(null, cancelButton = new BButton(UiLexicon.bajaui().getText("dialog.cancel")));
    linkTo("linkB", cancelButton, BButton.actionPerformed, cancelButtonPressed);
    cancelButton.setEnabled(true);

    // The top inset of 7 separates the buttons from the body, matching the row gaps used there.
    return new BBorderPane(buttonPane, 7, 0, 0, 0);
  }

  /**
   * Collects only aliases that hold a private key and whose certificate is a CA certificate, since
   * both are needed to sign. If the store has none, the list is empty. An exception is printed and
   * ends the scan, and the aliases found so far are still returned.
   */
  private List<String> getCaAliases()
  {
    ArrayList<String> caList = new ArrayList<String>();

    try
    {
      for (Enumeration<String> e = store.aliases(); e.hasMoreElements();)
      {
        String alias = e.nextElement();

        if (store.isKeyEntry(alias))
        {
          X509Certificate cert = store.getCertificate(alias);

          if (CertUtils.isCACertificate(cert))
          {
            caList.add(alias);
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return caList;
  }
  
  /**
   * Fills the dialog from a request already in memory and locks the CSR source, CA alias and
   * password so that they cannot be changed. It sets wizardMode so that OK closes without a save
   * prompt. serverCertAlias is shown in the file field and serves as the base save name. It must
   * run after construction, since it uses widgets created by buildBody.
   */
  public void initializeForCertificateWizard(NPKCS10CertificationRequest csr, String caCertAlias, String password, String serverCertAlias)
    throws Exception
  {
    wizardMode = true;
    this.csr = csr;
    openBtn.setEnabled(false);
    ca.setEnabled(false);
    ca.setText(caCertAlias);
    caPassword.setEnabled(false);
    caPassword.setText(password);
    csrFileText.setText(serverCertAlias);
    baseFileName = BajaFileUtil.getBase(serverCertAlias);
    subject.setText(csr.getSubject());
    subjectDN.setText(csr.getSubjectDN().toString());
    keyAlg.setText(csr.getKeyAlgorithm());
    keySize.setText(csr.getKeySize() + "");
    sigAlg.setText(csr.getSignatureAlgorithm());
    sigSize.setText(csr.getSignatureSize() + "");
    verified.setText(csr.verify() + "");

    csrPane.setVisible(true);

    extensionPane.setExtensions(csr.getExtensions(), true);

    if (extensionPane.getExtensionCount() > 0)
      extensionsPane.setVisible(true);
    else
      extensionsPane.setVisible(false);

    // Showing the detail panes changes the preferred size, so the dialog is re-centered.
    setBoundsCenteredOnOwner();
  }

  /**
   * Stays null until OK has signed successfully; after that, index 0 holds the new certificate and
   * the CA chain follows it.
   */
  public NX509Certificate[] getCertChain()
  {
    return certChain;
  }

  protected class OpenCsrCommand
    extends Command
  {
    public OpenCsrCommand()
    {
      // The command carries only the open icon, with no label text, which suits the toolbar-style
      // button.
      super(BCertificateSignerDialog.this,
            null,
            open,
            null,
            null);
    }

    /**
     * Lets the user pick a .csr file from the certificates directory. A cancelled chooser does
     * nothing, a non-CSR PEM object brings up a warning, and any other failure is reported through
     * CommandUtil.error rather than thrown.
     */
    public CommandArtifact doInvoke()
    {
      try
      {
        BFileChooser chooser = BFileChooser.makeOpen(getOwner());

        chooser.addFilter(new ExtFileFilter(lex.getText("csr.extension.info"), "csr"));
        chooser.setTitle(lex.getText("cert.signer.csr.select"));
        chooser.setCurrentDirectory(BOrd.make("file:/" + BCertsTable.getCertsDirectoryPath()));

        BOrd ord = chooser.show();

        if (ord == null)
          return null;

        BAbstractFile csrFile = (BAbstractFile)ord.get();

        if (csrFile != null)
        {
          InputStreamReader isr = new InputStreamReader(csrFile.getInputStream());
          FriendlyPemReader fpr = new FriendlyPemReader(isr);
          PEMParser pr = new PEMParser(fpr);

          try
          {
            // Only the first PEM object in the file is read. An empty file yields null, and
            // nothing changes.
            Object obj = pr.readObject();

            if (obj != null)
            {
              if (obj instanceof PKCS10CertificationRequest)
              {
                PKCS10CertificationRequest tcsr = (PKCS10CertificationRequest)obj;
                // Re-parses the encoded request as a JCA request before wrapping it in the crypto
                // library's own type.
                JcaPKCS10CertificationRequest jcaCsr = new JcaPKCS10CertificationRequest(tcsr.getEncoded());
               
                csr = NPKCS10CertificationRequest.make(jcaCsr);
                csrFileText.setText(csrFile.toPathString());
                // The base name becomes the default save name later, as baseFileName plus ".pem".
                baseFileName = BajaFileUtil.getBase(csrFile.getFileName());
                subject.setText(csr.getSubject());
                subjectDN.setText(csr.getSubjectDN().toString());
                keyAlg.setText(csr.getKeyAlgorithm());
                keySize.setText(csr.getKeySize() + "");
                sigAlg.setText(csr.getSignatureAlgorithm());
                sigSize.setText(csr.getSignatureSize() + "");
                verified.setText(csr.verify() + "");

                csrPane.setVisible(true);

                extensionPane.setExtensions(csr.getExtensions(), true);

                if (extensionPane.getExtensionCount() > 0)
                  extensionsPane.setVisible(true);
                else
                  extensionsPane.setVisible(false);

                setBoundsCenteredOnOwner();
              }
              else
              {
                BDialog.warning(getOwner(), lex.getText("csr.selection.error.title"),
                                lex.getText("csr.selection.error.msg",
                                            new Object[] { csrFile.getFileName() }));
              }
            }
          }
          finally
          {
            try
            {
              // The parser is closed even when parsing fails, and an error during close is ignored
              // so that it cannot hide the original exception.
              pr.close();
            }
            catch (Exception e)
            {
              // NOP
            }
          }
        }
      }
      catch (Exception e)
      {
        CommandUtil.error(this, e);
      }

      return null;
    }
  };

  /** {@inheritDoc} */
  public void doOkButtonPressed(BWidgetEvent event)
  {
    // Signs in this order: unlock the CA key, read the validity editors, copy the checked
    // extensions, sign, then assemble the chain. A wrong password leaves the dialog open for
    // another try; any other error closes it.
    try
    {
      String caAlias = ca.getText();
      String password = caPassword.getText();
      X509Certificate caCert = store.getCertificate(caAlias);
      // A wrong password raises UnrecoverableKeyException, which is caught below and routed to
      // badPassword.
      PrivateKey privateKey = (PrivateKey)store.getKey(caAlias, password.toCharArray());
      NX509CertificateEntry ca = NX509CertificateEntry.make(null,
                                                            new X509Certificate[] { caCert },
                                                            privateKey);
      // saveValue reads the current editor contents; the BAbsTime milliseconds are turned into
      // Dates for the signing parameters.
      Date notBefore = new Date(((BAbsTime)notBeforeFE.saveValue()).getMillis());
      Date notAfter = new Date(((BAbsTime)notAfterFE.saveValue()).getMillis());
      NSigningParameters params = NSigningParameters.make(notBefore, notAfter);

      // Only extensions checked in the extension pane are carried into the signed certificate;
      // unchecked ones are left out.
      for (int i = 0; i < extensionPane.getExtensionCount(); ++i)
      {
        if (extensionPane.isSelected(i))
        {
          NX509Extension ext = extensionPane.getExtension(i);

          params.addExtension(ext);
        }
      }

      NX509Certificate cert = CertUtils.signCertificate(csr, ca, params);
      X509Certificate[] caChain = store.getCertificateChain(caAlias);

      // One slot more than the CA chain: for example, a CA chain of intermediate and root gives
      // three entries, with the new certificate in slot 0.
      certChain = new NX509Certificate[caChain.length + 1];
      certChain[0] = cert;

      for (int i = 0; i < caChain.length; ++i)
      {
        certChain[i + 1] = NX509Certificate.make(caChain[i]);
      }

      // only prompt for save when called directly
      if (wizardMode)
      {
        // In wizard mode the chain stays in certChain for the caller to collect through
        // getCertChain.
        close();
        return;
      }

      BFileChooser chooser = BFileChooser.makeSave(getOwner());

      chooser.addFilter(new ExtFileFilter(lex.getText("cert.extension.info"), "pem,p12,crt,cer,cert"));
      chooser.setTitle(lex.getText("cert.signer.save.title"));
      chooser.setDefaultFileName(baseFileName + ".pem");
      chooser.setCurrentDirectory(BOrd.make("file:/" + BCertsTable.getCertsDirectoryPath()));

      BOrd ord = chooser.show();

      // Cancelling the save chooser returns without closing, so the user can press OK again, which
      // signs a fresh certificate.
      if (ord == null)
        return;

      BAbstractFile pemFile = (BAbstractFile)ord.get();

      if (pemFile != null)
      {
        // The whole chain is written into a single PEM file, leaf first, followed by each CA
        // certificate in store order.
        JcaPEMWriter pem = new JcaPEMWriter(new OutputStreamWriter(pemFile.getOutputStream()));

        for (NX509Certificate certEntry: certChain)
        {
          pem.writeObject(certEntry.getCertificate());
        }

        pem.close();
      }

      close();
    }
    catch (UnrecoverableKeyException e)
    {
      badPassword();
    }
    catch (Exception e)
    {
      // Any error other than a wrong password is printed and shown to the user, then the dialog
      // closes.
      e.printStackTrace();
      BDialog.error(this, lex.getText("cert.signer.dialog.title"), String.valueOf(e));
      close();
    }
  }

  private void badPassword()
  {
    // Only the password is cleared; the chosen alias, dates and extensions are kept for the retry.
    caPassword.getModel().setText("");
    BDialog.error(this, lex.getText("cert.signer.dialog.password.error.title"),
                  lex.getText("cert.signer.dialog.password.error.message"));
  }

  /** {@inheritDoc} */
  public void doCancelButtonPressed(BWidgetEvent event)
  {
    close();
  }

  public void windowClosing(BWindowEvent e)
  {
    // Closing the window acts like Cancel and leaves certChain as it was.
    close();
  }

  ////////////////////////////////////////////////////////////////
  // Attribute
  ////////////////////////////////////////////////////////////////

  static Lexicon lex = Lexicon.make("platCrypto");

  /**
   * The logo path is looked up in the lexicon, with the lock icon as fallback.
   */
  static final BImage logo = BImage.make(lex.get("cert.green.x32.icon", "module://icons/x32/lock.png"));
  private static final BImage open = BImage.make(BIcon.std("open.png"));

  /**
   * Set once in the constructor and used both for the CA alias list and for signing.
   */
  ICryptoManager mgr;
  IKeyStore store;

  private BTextField csrFileText;
  BButton openBtn;
  private BLabel subject = new BLabel("");
  private BLabel subjectDN = new BLabel("");
  private BLabel keyAlg = new BLabel("");
  private BLabel keySize = new BLabel("");
  private BLabel sigAlg = new BLabel("");
  private BLabel sigSize = new BLabel("");
  private BLabel verified = new BLabel("");
  BGridPane csrPane;
  BEdgePane csrPropPane;
  BEdgePane extensionsPane;

  private BAbsTimeFE notBeforeFE;
  private BAbsTimeFE notAfterFE;

  private BX509ExtensionPane extensionPane;
  private BTextDropDown ca;
  private BPasswordField caPassword;
  /**
   * The request to be signed; it stays null until a file has been loaded or the wizard has
   * supplied one.
   */
  NPKCS10CertificationRequest csr;
  /**
   * Name without extension used to suggest the PEM file name when saving.
   */
  String baseFileName = null;
  private BAbsTime notBefore = BAbsTime.now();
  /**
   * 63072000000 ms is 730 days (730 × 86,400,000), about two years from when the dialog is
   * constructed.
   */
  private BAbsTime notAfter = BAbsTime.make(Clock.millis() + 63072000000L);
  private BButton okButton;
  protected BButton cancelButton;

  /**
   * Set only by initializeForCertificateWizard; it makes OK close without asking where to save.
   */
  private boolean wizardMode = false;
  private NX509Certificate[] certChain = null;
}
