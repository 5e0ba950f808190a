/*
 * Drives a two-page workbench wizard that creates certificates and deploys them to a remote
 * platform reached through a daemon session. ChecklistStep only gathers the user's choices.
 * StatusStep carries them out when entered, in a fixed order: an optional new CA certificate in
 * the local key store, an optional new server certificate on the remote platform, then finalSteps
 * for CSR creation, signing or CSR export, CA install and export, TLS version and the services
 * certificate. Certificate generation is asynchronous: a CertMonitor thread polls the owning
 * crypto manager and calls certificateGenerationComplete, which either starts the next generation
 * or runs finalSteps. The aliases, CA password, CSR and current ProcessStep live in StatusStep
 * fields shared by all of these stages, while the model itself tracks only the current step and
 * links prior steps as next moves forward.
 */
package com.tridium.platcrypto.ui;

import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NPKCS10CertificationRequest;
import com.tridium.crypto.core.cert.NX509Certificate;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.CryptoSupport;
import com.tridium.crypto.core.io.ICoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.crypto.core.io.ICoreTrustStore;
import com.tridium.install.BRemoteDaemonPlatform;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platform.BPlatformSSLSettings;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.BStationSurrogate;
import com.tridium.platform.daemon.NiagaraPlatformDaemon;
import com.tridium.platform.daemon.message.UpdateSSLSettingsMessage;
import com.tridium.platform.daemon.task.DaemonSessionTaskListener;
import com.tridium.platform.ui.util.BIndentPane;
import com.tridium.ui.BOptionDialog;
import com.tridium.workbench.util.BPasswordPromptDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.AccessController;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.baja.file.BIFile;
import javax.baja.gx.BImage;
import javax.baja.gx.Size;
import javax.baja.naming.BOrd;
import javax.baja.net.NotConnectedException;
import javax.baja.platform.PlatformDaemon;
import javax.baja.platform.RemoteStation;
import javax.baja.security.BPassword;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BString;
import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.BTextDropDown;
import javax.baja.ui.BWidget;
import javax.baja.ui.ToggleCommand;
import javax.baja.ui.ToggleCommandGroup;
import javax.baja.ui.file.BFileChooser;
import javax.baja.ui.file.ExtFileFilter;
import javax.baja.ui.pane.BBorderPane;
import javax.baja.ui.pane.BConstrainedPane;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.pane.BTextEditorPane;
import javax.baja.ui.wizard.BWizardHeader;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;

import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * Wizard model for the Certificates wizard.
 */
public class CertificateWizardModel
  extends WizardModel
{
  /**
   * Builds the two crypto managers every step relies on: the remote one works through the session,
   * and the local one wraps this workbench's own key store. If CoreCryptoManager.get throws, the
   * privileged action returns null, so localCoreCryptoManager is left null and only the outer
   * catch prints.
   */
  public CertificateWizardModel(BDaemonSession session)
    throws Exception
  {
    this.session = session;
    
    this.remoteCoreCryptoManager = new BPlatCryptoManager(this.session);

    try
    {
      // The lookup runs in a privileged block so it is checked against this class's own
      // permissions rather than those of whatever code called the constructor.
      this.localCoreCryptoManager = AccessController.doPrivileged(new PrivilegedAction<CoreCryptoManager>(){
        public CoreCryptoManager run()
        {
          try
          {
            return CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider());
          }
          catch(Exception ex)
          {
            return null;
          }
        }});
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Get the wizard title.
   */
  public String getTitle()
  {
    return lex.getText("CertWizard.title");
  }

  public boolean cancel() {
    // When bit 4 of the current step's mode is set, cancel is refused outright. Otherwise the user
    // must answer yes to the confirmation, and then the step's own cancel decides; any other
    // answer keeps the wizard open.
    if ((getCurrentStep().getMode() & 4) == 0 &&
        BDialog.confirm(getWizard(),
          lex.getText("CertWizard.cancel.title"),
          lex.getText("CertWizard.cancel.message")) == BDialog.yes) return getCurrentStep().cancel();
    return false;
  }

  /**
   * Every call builds a fresh ChecklistStep, which also builds its StatusStep, so no earlier
   * selections carry over. The loop walks nextStep links past skipped steps to find the first page
   * to show.
   */
  public void init()
  {
    // grab the first legitimately available entry
    CertWizardStep step = new ChecklistStep();

    while (step != null) {
      if (step.isSkipped() == false) break;
      step = step.getNextStep();
    }

    update(step);
    assert(step != null);
    step.enter();
  }

  /**
   * Moves back only when a prior step was recorded and the current step's exit agrees. The prior
   * step's enter runs again, so any work it does on entry is repeated.
   */
  public void back()
  {
    CertWizardStep step = getCurrentStep().getPriorStep();
    if (step != null && getCurrentStep().exit())
    {
      update(step);
      step.enter();
    }
  }

  /**
   * The current step must agree to exit before anything changes. Skipped steps are passed over,
   * and the page finally landed on records the current page as its prior, so back returns to the
   * page the user actually saw.
   */
  public void next()
  {
    // grab the next legitimately available entry
    CertWizardStep step = getCurrentStep().getNextStep();

    if (step != null && getCurrentStep().exit())
    {
      while (step != null) {
        if (step.isSkipped() == false) break;
        step = step.getNextStep();
      }

      assert(step != null);
      step.setPriorStep(getCurrentStep());
      update(step);
      step.enter();
    }
  }

  public boolean finish()
  {
    // Finishing succeeds only if the current step's exit returns true.
    return getCurrentStep().exit();
  }

  private CertWizardStep getCurrentStep() { return currentStep; }

  /**
   * Sets currentStep before handing the widget and mode to WizardModel.update, so getCurrentStep
   * already names the shown page.
   */
  public void update(CertWizardStep step)
  {
    currentStep = step;
    update(step.getWidget(), step.getMode());
  }

  public Size getPreferredSizeOfSteps()
  {
    return new Size(650, 300);
  }
  
  /**
   * Gets the daemon session
   */
  public BDaemonSession getDaemonSession()
  {
    return session;
  }

  private BDaemonSession session = null;
  /**
   * Null if CoreCryptoManager.get failed during construction; every local CA operation below
   * dereferences it.
   */
  private ICoreCryptoManager localCoreCryptoManager = null;
  private BPlatCryptoManager remoteCoreCryptoManager = null;  
  private CertWizardStep currentStep = null;

  private static final BImage wizImage = BImage.make("module://icons/x32/user.png");
  private static final Lexicon lex = Lexicon.make("platCrypto");
  
  /**
   * Tells certificateGenerationComplete which generation a monitor result belongs to, so it knows
   * whether to chain to the server certificate or go on to finalSteps.
   */
  private enum ProcessStep {GENERATE_SERVER_CERT, GENERATE_CA_CERT};

  /**
   * Base for wizard pages, linked through priorStep and nextStep. The constructor calls the
   * abstract getStepName to build the header description key, before any subclass field is
   * initialized, so an override must not depend on its own instance fields.
   */
  public abstract class CertWizardStep
  {
    CertWizardStep()
    {
      widget = new BEdgePane(
        new BWizardHeader(wizImage, lex.getText("CertWizard.headerTitle"), lex.getText("CertWizard."+getStepName() + ".desc")),
        null, null, null,
        new BBorderPane(contentPane = new BEdgePane(null, null, null, null, null),
                        5.0, 10.0, 4.0, 10.0));
    }

    public abstract String getStepName();
    public BWidget getWidget() { return widget; }
    protected void setContent(BWidget content) { contentPane.setCenter(content); }

    /**
     * Default mode and hooks: enter does nothing, while exit and cancel allow the move and steps
     * are never skipped unless overridden.
     */
    public int getMode() { return 0; }

    CertWizardStep getPriorStep() { return priorStep; }
    CertWizardStep getNextStep() { return nextStep; }
    void setNextStep(CertWizardStep step) { nextStep = step; }
    public void enter() {}
    public boolean exit() { return true; }
    void setPriorStep(CertWizardStep step) { priorStep = step; }
    public boolean cancel() { return true; }
    public boolean isSkipped() { return false; }

    private BEdgePane contentPane;
    private BEdgePane widget;
    private CertWizardStep priorStep = null;
    private CertWizardStep nextStep = null;
  }

  /**
   * Builds the option tree. Generate, sign, sign with local CA and install CA start selected;
   * export CA, set services certificate and set TLS level start cleared.
   */
  private class ChecklistStep extends CertWizardStep
  {
    ChecklistStep()
    {
      BIndentPane indentPane = new BIndentPane();
      indentPane.add(new BLabel(lex.getText("CertWizard.checklist.directions")));

      // Generate Server Certificate
      generateServerCertCheckBox = new BCheckBox(lex.getText("CertWizard.checklist.generateServerCert"));
      generateServerCertCheckBox.setSelected(true);
      indentPane.add(generateServerCertCheckBox);

      // Sign Server Certificate
      signServerCertCheckBox = new BCheckBox(lex.getText("CertWizard.checklist.signServerCertificate"));
      signServerCertCheckBox.setSelected(true);
      // Keeps the dependent controls in step with the sign checkbox. Both radio buttons follow it
      // directly, while the CA selector, install and export also need local CA selected. For
      // example, clearing sign disables all five, and checking it again while local CA is selected
      // enables all five.
      final Subscriber signServerCertCheckBoxEnabler = new Subscriber()
      {
        public void event(BComponentEvent event)
        {
          // Only changes to the selected property matter; every other component event is ignored.
          if(event.getId() != BComponentEvent.PROPERTY_CHANGED) return;
          if(event.getSlotName().equals("selected") == false) return;
          boolean isChecked = signServerCertCheckBox.getSelected();
          boolean isSelected = signWithLocalCAButton.getSelected();

          signWithLocalCAButton.setEnabled(isChecked);
          certificateSelectFE.setEnabled(isChecked && isSelected);
          installToTargetCheckBox.setEnabled(isChecked && isSelected);
          exportCaCertCheckBox.setEnabled(isChecked && isSelected);
          exportCsrButton.setEnabled(isChecked);
        }
      };
      signServerCertCheckBoxEnabler.subscribe(signServerCertCheckBox);
      indentPane.add(signServerCertCheckBox);

      // Use Local CA or export CSR ?
      ToggleCommandGroup<ToggleCommand> group = new ToggleCommandGroup<ToggleCommand>();
      BGridPane innerPane = new BGridPane(2);
      signWithLocalCAButton = new BRadioButton(group, lex.getText("CertWizard.checklist.signWithCA"));
      signWithLocalCAButton.getSubscribers();
      signWithLocalCAButton.setSelected(true);
      final Subscriber signWithLocalCAEnabler = new Subscriber()
      {
        public void event(BComponentEvent event)
        {
          if(event.getId() != BComponentEvent.PROPERTY_CHANGED) return;
          if(event.getSlotName().equals("selected") == false) return;
          boolean isChecked = signWithLocalCAButton.getSelected();

          // Which CA?
          certificateSelectFE.setEnabled(isChecked);

          // Install to target and Export CA
          installToTargetCheckBox.setEnabled(isChecked);
          exportCaCertCheckBox.setEnabled(isChecked);
        }
      };

      signWithLocalCAEnabler.subscribe(signWithLocalCAButton);
      innerPane.add(null, signWithLocalCAButton);
      // Each indent(2) here is matched by an unindent(2) further down. The CA selector, install
      // and export options therefore sit deeper than the radio buttons, and the later options
      // return to the outer level.
      indentPane.indent(2);
      
      // Lists the CA certificates of the local user key store plus one extra entry carrying the
      // generate-new label. StatusStep.enter compares the chosen text with that same label to
      // decide whether a new CA must be generated. doLoadValue fills the list.
      certificateSelectFE = new BCertificateSelectFE(localCoreCryptoManager, BCertificateSelectFE.KeyStoreType.USER_KEYSTORE, KeyPurpose.CA_CERT, BString.make(lex.getText("CertAlias.generateNew")));
      certificateSelectFE.doLoadValue(null, null);

      innerPane.add(null, certificateSelectFE);

      indentPane.add(innerPane);

      // Install CA to Target platform
      installToTargetCheckBox = new BCheckBox(lex.getText("CertWizard.checklist.installCaToTarget"));
      installToTargetCheckBox.setSelected(true);
      indentPane.indent(2);
      indentPane.add(installToTargetCheckBox);

      // Export CA Certificate
      exportCaCertCheckBox = new BCheckBox(lex.getText("CertWizard.checklist.exportCa"));
      indentPane.add(exportCaCertCheckBox);
      indentPane.unindent(2);

      // Export CSR
      exportCsrButton = new BRadioButton(group, lex.getText("CertWizard.checklist.exportCsr"));
      indentPane.add(exportCsrButton);
      indentPane.unindent(2);

      // Set Services Certificate
      setServiceCertCheckBox = new BCheckBox(lex.getText("CertWizard.checklist.setServiceCert"));
      setServiceCertCheckBox.setSelected(false);
      indentPane.add(setServiceCertCheckBox);

      // Set TLS Level
      BGridPane innerPane2 = new BGridPane(2);
      setTlsLevelCheckBox = new BCheckBox(lex.getText("CertWizard.checklist.setTlsLevel"));
      // The list holds display names looked up in CryptoSupport.TYPES for three version keys.
      // setTlsLevel maps the chosen display text back through TYPE_TAG_TO_VERSION, so both maps
      // must stay consistent.
      ArrayList<String> tlsLevels = new ArrayList<>();
      tlsLevels.add(CryptoSupport.TYPES.get("tlsv1.2"));
      tlsLevels.add(CryptoSupport.TYPES.get("tlsv1.1"));
      tlsLevels.add(CryptoSupport.TYPES.get("tlsv1"));
      tlsLevel = new BTextDropDown(tlsLevels, 7, false);

      final Subscriber setTlsLevelEnabler = new Subscriber()
      {
        public void event(BComponentEvent event)
        {
          if(event.getId() != BComponentEvent.PROPERTY_CHANGED) return;
          if(event.getSlotName().equals("selected") == false) return;
          boolean isChecked = setTlsLevelCheckBox.getSelected();
          tlsLevel.setEnabled(isChecked);
        }
      };
      setTlsLevelEnabler.subscribe(setTlsLevelCheckBox);
      innerPane2.add(null, setTlsLevelCheckBox);
      innerPane2.add(null, tlsLevel);
      indentPane.add(innerPane2);

      setContent(indentPane);
      // The status step gets a reference back to this page and reads every choice from it live
      // when entered, not as a copy taken here.
      setNextStep(statusStep = new StatusStep(this));
    }

    public String getStepName() { return "checklistStep"; }
    public boolean isSkipped() { return false; }
    public int getMode() { return 2; }

    public boolean exit()
    {
      return true;
    }

    public boolean isGenerateCertChecked()
    {
      return generateServerCertCheckBox.isSelected();
    }

    public boolean isSignServerCertChecked()
    {
      return signServerCertCheckBox.isSelected();
    }

    public boolean isSignWithLocalCASelected()
    {
      return signWithLocalCAButton.isSelected();
    }

    /**
     * Returns the selector's visible text, which is either an existing CA alias or the
     * generate-new label.
     */
    public BString getAlias()
    {
      return BString.make(certificateSelectFE.getText());
    }

    public boolean isInstallToTargetChecked()
    {
      return installToTargetCheckBox.isSelected();
    }

    public boolean isExportCaCertChecked()
    {
      return exportCaCertCheckBox.isSelected();
    }

    public boolean isSetServiceCertChecked()
    {
      return setServiceCertCheckBox.isSelected();
    }

    public boolean isSetTlsLevelChecked()
    {
      return setTlsLevelCheckBox.isSelected();
    }

    /**
     * Returns the display text of the chosen level, not a version tag.
     */
    public String getTlsLevel()
    {
      return tlsLevel.getText();
    }
    
    // UI Widgets
    private BCheckBox generateServerCertCheckBox;
    private BCheckBox signServerCertCheckBox;
    private BRadioButton signWithLocalCAButton;
    private BCertificateSelectFE certificateSelectFE;
    private BCheckBox installToTargetCheckBox;
    private BCheckBox exportCaCertCheckBox;
    private BRadioButton exportCsrButton;
    private BCheckBox setServiceCertCheckBox;
    private BCheckBox setTlsLevelCheckBox;
    private BTextDropDown tlsLevel;

    // Next step
    private StatusStep statusStep = null;
  }

  // Generate any requested certificates and perform any requested options the user selected
  private class StatusStep extends CertWizardStep
  {
    /**
     * Holds the checklist so that enter, finalSteps and the helpers can query the user's choices.
     */
    StatusStep(ChecklistStep previousStep)
    {
      this.previousStep = previousStep;
      BEdgePane edgePane = new BEdgePane();
      statusText = new BTextEditorPane("", 60, 15, false);
      edgePane.setCenter(statusText);
      setContent(edgePane);
    }

    /**
     * Decides where processing starts. If signing with a local CA uses generate-new, the CA is
     * generated first and the method returns; the completion callback then chains on. An existing
     * CA alias is remembered and processing falls through. For example, with signing by CA alias
     * "root" and generate unchecked, caCertAlias becomes "root", finalSteps runs at once on this
     * thread, and the completion dialog follows.
     */
    public void enter()
    {
      if(previousStep.isSignServerCertChecked() && previousStep.isSignWithLocalCASelected())
      {
        if(previousStep.getAlias().equals(BString.make(lex.getText("CertAlias.generateNew"))))
        {
          // Refuse to generate while any station is running.
          if(hasRunningStation())
          {
            BDialog.error(getWidget(),
              lex.getText("CertWizard.status.stationrunning"),
              lex.getText("CertWizard.status.stationrunning.error"));
            
            return;
          }
          
          step = ProcessStep.GENERATE_CA_CERT;
          generateCaCert();
          return;
        }
        
        // An existing CA cert was selected.
        caCertAlias = previousStep.getAlias().getString();
      }
      
      if(previousStep.isGenerateCertChecked())
      {
        // Refuse to generate while any station is running.
        if(hasRunningStation())
        {
          BDialog.error(getWidget(),
            lex.getText("CertWizard.status.stationrunning"),
            lex.getText("CertWizard.status.stationrunning.error"));
          
          return;
        }
        
        step = ProcessStep.GENERATE_SERVER_CERT;
        generateServerCert();
        return;
      }
      
      if(finalSteps() == false) return; // a step failed or was cancelled

      // Nothing to generate, so just close the wizard out here
      CertificateWizardModel.this.update(4);
      BConstrainedPane pane = new BConstrainedPane(new BLabel(lex.getText(
        "CertWizard.status.complete.message")));
      pane.setMinWidth(200);

      BDialog.info(getWidget(), lex.getText("CertWizard.status.complete.title"), pane);
    }

    /**
     * Asks the monitor to stop polling; its loop ends after the current wait without reporting a
     * result. A message is shown only when a monitor was still running, and cancel is always
     * allowed.
     */
    public boolean cancel()
    {
      if (certMonitor != null && certMonitor.running)
      {
        certMonitor.terminate();
        BDialog.message(getWidget(), lex.getText("CertWizard.status.certGenerated.title"), 
                        lex.getText("CertWizard.status.certGenerated.msg"));
      }
      return true;
    }

    /**
     * Used when no server certificate was generated in this run: the user picks an existing one
     * from the remote user key store. An empty list or any answer but ok shows an error and
     * returns false, which stops finalSteps.
     */
    private boolean getCertAliasFromRemotePlatform()
    {
      BCertificateSelectFE certificateSelect = new BCertificateSelectFE(remoteCoreCryptoManager, BCertificateSelectFE.KeyStoreType.USER_KEYSTORE, KeyPurpose.SERVER_CERT);
      certificateSelect.doLoadValue(null, null);

      if(certificateSelect.getItemCount() <= 0)
      {
        BDialog.error(getWidget(), lex.getText("CertWizard.status.server.selectionError.title"),
          lex.getText("CertWizard.status.server.selectionError.notFound.message"));

        return false;
      }

      BOptionDialog certificateDialog = new BOptionDialog(getWidget(),
        lex.getText("CertWizard.status.server.select.message"),
        certificateSelect, BDialog.okCancel, null, null);

      certificateDialog.setBoundsCenteredOnOwner();
      certificateDialog.open();

      int result = certificateDialog.getResult();
      if(result == BDialog.ok)
      {
        serverCertAlias = certificateSelect.getText();
        return true;
      }
      else
      {
        BDialog.error(getWidget(), lex.getText("CertWizard.status.server.selectionError.title"),
          lex.getText("CertWizard.status.server.selectionError.cancelled.message"));
      }

      return false;
    }

    public String getStepName() { return "statusstep"; }
    public boolean isSkipped() { return false; }

    /**
     * Any exception while querying the daemon counts as a running station, so generation is
     * refused rather than attempted.
     */
    private boolean hasRunningStation()
    {
      try
      {
        return BStationSurrogate.isAnyStationRunning(getDaemonSession());
      }
      catch(Exception e)
      {

        e.printStackTrace();
      }

      return true;
    }
    
    /**
     * Shows the CA dialog, then either starts polling the local manager or, for a null request,
     * reports failure at once on the calling thread. Exceptions are only printed, which leaves the
     * status page open with no outcome.
     */
    private void generateCaCert()
    {
      try
      {
        caCertRequest = showCaCertDialog();
        appendToStatusText("\n" + lex.getText("CertWizard.status.message.generating.ca"));
        if (caCertRequest != null)
        {
          checkCertMonitorThread(localCoreCryptoManager, caCertRequest);
        }
        else
        {
          certificateGenerationComplete(false);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    /**
     * Same flow as generateCaCert, but the request runs on, and is polled through, the remote
     * platform's manager.
     */
    private void generateServerCert()
    {
      try
      {
        serverCertRequest = showServerCertDialog();
        appendToStatusText("\n" + lex.getText("CertWizard.status.message.generating.server"));
        if (serverCertRequest != null)
        {
          checkCertMonitorThread(remoteCoreCryptoManager, serverCertRequest);
        }
        else
        {
          certificateGenerationComplete(false);
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    
    /**
     * Also captures the password typed for the new CA, so that signServerCert can reuse it without
     * prompting again.
     */
    private BCertsTable.CertGenRequest showCaCertDialog()
      throws Exception
    {
      BSelfSignedDialog dialog = new BSelfSignedDialog(getWidget(), localCoreCryptoManager.getKeyStore());
      dialog.configureForCAOnly();
      dialog.setBoundsCenteredOnOwner();
      dialog.setResizable(false);
      dialog.setTitle(lex.getText("CertWizard.status.ca.configure.title"));
      dialog.open();
      final BPassword password = dialog.getPassword();
      if (password != null)
      {
        caPassword = AccessController.doPrivileged(new PrivilegedAction<String>()
        {
          public String run()
          {
            return password.getValue();
          }
        });
      }

      return dialog.getResult(localCoreCryptoManager);
    }

    private BCertsTable.CertGenRequest showServerCertDialog()
      throws Exception
    {
      BSelfSignedDialog dialog = new BSelfSignedDialog(getWidget(), remoteCoreCryptoManager.getKeyStore());
      dialog.configureForServerOnly();
      dialog.setBoundsCenteredOnOwner();
      dialog.setResizable(false);
      dialog.setTitle(lex.getText("CertWizard.status.server.configure.title"));
      dialog.open();

      return dialog.getResult(remoteCoreCryptoManager);
    }

    /**
     * Creates a new monitor for each generation and replaces the field, so cancel always stops the
     * most recent one. The CA and server generations each get their own thread.
     */
    synchronized void checkCertMonitorThread(ICoreCryptoManager manager, BCertsTable.CertGenRequest request)
    {
      certMonitor = new CertMonitor();
      certMonitor.initialize(manager, request);
      certMonitor.start();
    }
    
    // Polls the generation status of a certificate request
    protected class CertMonitor extends Thread
    {
      CertMonitor()
      {
        super("tCertMonitor");
      }

      public void initialize(ICoreCryptoManager manager, BCertsTable.CertGenRequest request)
      {
        this.manager = manager;
        this.request = request;
      }

      public void run()
      {
        while(running)
        {
          try
          {
            int status = manager.getCertGenerationStatus(request.getRequestId());
            if (status == -1)
            {
              certificateGenerationComplete(false);
              break;
            }
            else if (status == 2)
            {
              certificateGenerationComplete(true);
              break;
            }
          }
          catch(NotConnectedException nce)
          {
            certificateGenerationComplete(false);
            break;
          }
          catch(Exception e)
          {
            e.printStackTrace();
            certificateGenerationComplete(false);
            break;
          }

          try
          {
            // An interrupted sleep is ignored; the running flag is checked again before the next
            // poll.
            Thread.sleep(2500);
          } catch (Exception ex) { }
        }
      }

      public void terminate()
      {
        running = false;
      }
      
      /**
       * Volatile so that a terminate call from the UI thread is seen by the polling loop.
       */
      private volatile boolean running = true;
      ICoreCryptoManager manager;
      BCertsTable.CertGenRequest request;
    }

    /**
     * Routes a generation result by the current ProcessStep. For example, with a generate-new CA
     * and generate server checked: CA success sets caCertAlias from its request and starts the
     * server generation; server success sets serverCertAlias, runs finalSteps, and then closes
     * with the completion dialog. Any failure shows an error and returns without closing the
     * wizard.
     */
    private void certificateGenerationComplete(boolean success)
    {
      switch(step)
      {
        case GENERATE_CA_CERT:
        {
          if(success == false)
          {
            appendToStatusText(lex.getText("CertWizard.status.message.failure"));
            BDialog.error(getWidget(), lex.getText("CertWizard.status.ca.generationError.title"),
              lex.getText("CertWizard.status.ca.generationError.message"));
            
            return;
          }

          appendToStatusText(lex.getText("CertWizard.status.message.complete"));
          caCertAlias = caCertRequest.getAlias();
          if(previousStep.isGenerateCertChecked())
          {
            // On to server cert
            step = ProcessStep.GENERATE_SERVER_CERT;
            generateServerCert();
            return;
          }
          
          // Looks like user does not want to generate a server cert, but still may have 
          // other operations requested.
          if(finalSteps() == false) return; // a step failed or was cancelled
          // Leaves the switch for the completion dialog once finalSteps has succeeded.
          break; // from within this step
        }
        
        case GENERATE_SERVER_CERT:
        {
          if(success == false)
          {
            appendToStatusText(lex.getText("CertWizard.status.message.failure"));
            BDialog.error(getWidget(), lex.getText("CertWizard.status.server.generationError.title"),
              lex.getText("CertWizard.status.server.generationError.message"));
            
            return;
          }

          appendToStatusText(lex.getText("CertWizard.status.message.complete"));
          serverCertAlias = serverCertRequest.getAlias();
          
          // And we may have some other operations now to do with the cert..
          if(finalSteps() == false) return; // a step failed or was cancelled
        }
      }

      // Show completion dialog and close wizard
      CertificateWizardModel.this.update(4);
      BConstrainedPane pane = new BConstrainedPane(new BLabel(lex.getText("CertWizard.status.complete.message")));
      pane.setMinWidth(200);

      BDialog.info(getWidget(), lex.getText("CertWizard.status.complete.title"), pane);
    }
    
    /**
     * Order matters here: the CSR must exist before signing, and signing precedes CA install and
     * export, which all use caCertAlias. The first failure appends failure text, shows its dialog
     * and returns false, so the remaining actions are skipped and earlier ones are not undone. If
     * no server certificate was generated, the user is asked to pick one.
     */
    private boolean finalSteps()
    {
      if(previousStep.isSignServerCertChecked())
      {
        if(serverCertAlias == null)
        {
          // Grab a cert alias from user
          if(getCertAliasFromRemotePlatform() == false) return false;
        }

        appendToStatusText("\n" + lex.getText("CertWizard.status.message.generating.csr"));
        csr = generateCsr();
        if(csr == null)
        {
          appendToStatusText(lex.getText("CertWizard.status.message.failure"));
          BDialog.error(getWidget(), lex.getText("CertWizard.status.csr.generationError.title"),
            lex.getText("CertWizard.status.csr.generationError.message"));
          return false;
        }
        
        appendToStatusText(lex.getText("CertWizard.status.message.complete"));
        // Signing with the local CA and exporting the CSR are exclusive, following the shared
        // radio group on the checklist.
        if(previousStep.isSignWithLocalCASelected())
        {
          appendToStatusText("\n" + lex.getText("CertWizard.status.message.signingCert"));
          if(signServerCert() == false)
          {
            appendToStatusText(lex.getText("CertWizard.status.message.failure"));
            BDialog.error(getWidget(), lex.getText("CertWizard.status.server.signError.title"),
              lex.getText("CertWizard.status.server.signError.message"));
            
            return false;
          }
          appendToStatusText(lex.getText("CertWizard.status.message.complete"));

          if(previousStep.isInstallToTargetChecked())
          {
            appendToStatusText("\n" + lex.getText("CertWizard.status.message.installingCa"));
            if(installCaToTarget() == false)
            {
              appendToStatusText(lex.getText("CertWizard.status.message.failure"));
              BDialog.error(getWidget(), lex.getText("CertWizard.status.ca.installError.title"),
                lex.getText("CertWizard.status.ca.installError.message"));
              return false;
            }
            appendToStatusText(lex.getText("CertWizard.status.message.complete"));
          }

          if(previousStep.isExportCaCertChecked())
          {
            appendToStatusText("\n" + lex.getText("CertWizard.status.message.exportingCa"));
            if(exportCaCertificate() == false)
            {
              appendToStatusText(lex.getText("CertWizard.status.message.failure"));
              BDialog.error(getWidget(), lex.getText("CertWizard.status.ca.exportError.title"),
                lex.getText("CertWizard.status.ca.exportError.message"));
              return false;
            }
            appendToStatusText(lex.getText("CertWizard.status.message.complete"));
          }
        }
        else
        {
          appendToStatusText("\n" + lex.getText("CertWizard.status.message.exportCsr"));
          if(exportCsr() == false)
          {
            appendToStatusText(lex.getText("CertWizard.status.message.failure"));
            BDialog.error(getWidget(), lex.getText("CertWizard.status.csr.exportError.title"),
              lex.getText("CertWizard.status.csr.exportError.message"));
            return false;
          }
          appendToStatusText(lex.getText("CertWizard.status.message.complete"));
        }
      }

      // Runs independently of signing. The TLS level is applied before the services certificate,
      // and both use the same station because getStationName caches the first pick.
      if(previousStep.isSetServiceCertChecked())
      {
        if(serverCertAlias == null)
        {
          // Grab a cert alias from user
          if(getCertAliasFromRemotePlatform() == false) return false;
        }

        // Set the TLS Version
        if(previousStep.isSetTlsLevelChecked())
        {
          appendToStatusText("\n" + lex.getText("CertWizard.status.message.setTlsLevel"));
          if(setTlsLevel() == false)
          {
            appendToStatusText(lex.getText("CertWizard.status.message.failure"));
            BDialog.error(getWidget(), lex.getText("CertWizard.status.tls.setError.title"),
              lex.getText("CertWizard.status.tls.setError.message"));

            return false;
          }
          appendToStatusText(lex.getText("CertWizard.status.message.complete"));
        }

        appendToStatusText("\n" + lex.getText("CertWizard.status.message.setServiceCert"));
        if(setServicesCertificate() == false)
        {
          appendToStatusText(lex.getText("CertWizard.status.message.failure"));
          BDialog.error(getWidget(), lex.getText("CertWizard.status.services.setError.title"),
            lex.getText("CertWizard.status.services.setError.message"));

          return false;
        }
        appendToStatusText(lex.getText("CertWizard.status.message.complete"));
      }
      
      return true;
    }
    
    /**
     * Reuses the CA password from the CA dialog, or else prompts for it. Fetching the CA private
     * key checks that password; any failure returns false. The signer dialog yields the chain,
     * which is stored under serverCertAlias in the remote key store together with that alias's
     * existing private key, read with a null password, and then saved.
     */
    private boolean signServerCert()
    {
      try
      {
        if(caPassword == null)
        {
          final BPassword password = BPasswordPromptDialog.open(getWidget(),
            lex.getText("CertWizard.status.passwordDialogTitle"),
            lex.getText("CertWizard.status.passwordDialogInfo"));

          caPassword = AccessController.doPrivileged(new PrivilegedAction<String>()
          {
            public String run()
            {
              return password.getValue();
            }
          });
        }
        
        // A null password here ends signing with false, which finalSteps reports as a sign error.
        if(caPassword == null) return false;

        // Just do another check/verification against private key.
        try
        {
          // We just need to know if we can fetch the private key or not...
          localCoreCryptoManager.getKeyStore().getKey(caCertAlias, caPassword.toCharArray());
        }
        catch(Exception ex)
        {
          return false;
        }

        BCertificateSignerDialog dialog = new BCertificateSignerDialog(getWidget());
        dialog.initializeForCertificateWizard(csr, caCertAlias, caPassword, serverCertAlias);

        // Open signer dialog
        dialog.setBoundsCenteredOnOwner();
        dialog.setResizable(false);
        dialog.open();

        NX509Certificate[] certChain = dialog.getCertChain();

        // Update keystore for the chain
        ICoreKeyStore keyStore = remoteCoreCryptoManager.getKeyStore();
        PrivateKey pkey = (PrivateKey)keyStore.getKey(serverCertAlias, null);
        if(pkey == null)
        {
          BDialog.warning(getWidget(), lex.get("cert.import.privatekey.missing.title"),
            lex.get("cert.import.privatekey.missing.msg"));

          return false;
        }

        // Unwraps each NX509Certificate in order, because setKeyEntry takes plain X509Certificate
        // objects.
        X509Certificate[] xChain = new X509Certificate[certChain.length];
        for(int i = 0; i < certChain.length; ++i)
        {
          xChain[i] = certChain[i].getCertificate();
        }
        
        keyStore.setKeyEntry(serverCertAlias, pkey, null, xChain);
        keyStore.save();
        return true;
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      return false;
    }
    
    /**
     * Only a self-signed CA certificate is accepted into the remote user trust store. If the same
     * certificate already sits under another alias, the user must agree to replace it; answering
     * no returns false, which finalSteps reports as an install failure. The entry is stored under
     * caCertAlias and saved.
     */
    private boolean installCaToTarget()
    {
      try
      {
        // Place the root certificate in the trust store
        ICoreTrustStore trustStore = remoteCoreCryptoManager.getUserTrustStore();
        X509Certificate caCert = localCoreCryptoManager.getKeyStore().getCertificate(caCertAlias);
        if(!NX509Certificate.isSelfSigned(caCert))
          throw new IOException("Certificate in the trust store must be root certificates");

        // Check for matching aliases
        String alias = trustStore.findCertificate(caCert);
        if (alias != null)
        {
          if (BDialog.open(getWidget(),
            lex.getText("cert.generate.warning.matchingAlias"),
            lex.getText("cert.generate.warning.matchingAlias.description", new Object[]{alias}),
            BDialog.yesNo,
            BDialog.WARNING_ICON) == BDialog.no)
          {
            return false;
          }

          trustStore.deleteEntry(alias);
        }

        trustStore.setCertificateEntry(caCertAlias, caCert);
        trustStore.save();
        return true;
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return false;
      }
    }
    
    /**
     * Flow: the export dialog, then an optional private key unlocked by the typed password (a
     * wrong password gives an error and false), then a save chooser in the certManagement
     * directory defaulting to alias.pem, then the writes. The writer is closed in finally, and the
     * success message is shown only if no exception occurred.
     */
    private boolean exportCaCertificate()
    {
      boolean success = true;
      JcaPEMWriter pem = null;
      PrivateKey pkey = null;
      try
      {
        ICoreKeyStore keyStore = localCoreCryptoManager.getKeyStore();
        X509Certificate cert = keyStore.getCertificate(caCertAlias);
        NX509Certificate ncert = NX509Certificate.make(cert);
        X509Certificate[] certificateChain = keyStore.getCertificateChain(caCertAlias);
        int keyMode;
        
        // Fixed key mode passed to the export dialog for CA exports.
        keyMode = 2;
        BExportResponse response = BCertExportDialog.show(getWidget(), ncert, keyMode);
        if (response != null)
        {
          if (response.getExportPrivateKey())
          {
            try
            {
              pkey = (PrivateKey)keyStore.getKey(caCertAlias, AccessController.doPrivileged(
                                              new PrivilegedAction<String>()
              {
                public String run()
                {
                  return response.getPrivateKeyPassword().getValue();
                }
              }).toCharArray());
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
              BDialog.error(getWidget(), lex.getText("CertWizard.status.invalidPasswordTitle"),
                lex.getText("CertWizard.status.invalidPasswordMessage"));

              return false;
            }
          }

          BFileChooser chooser = BFileChooser.makeSave(getWidget());
          String fileName = caCertAlias + ".pem";
          certsDirectoryPath = getCertsDirectoryPath();
          chooser.setCurrentDirectory(BOrd.make("file:/" + certsDirectoryPath));
          chooser.setDefaultFileName(fileName);
          chooser.setTitle(lex.getText("CertWizard.exportDialogTitle"));
          chooser.addFilter(new ExtFileFilter(lex.getText("CertWizard.extensionInfo"), "pem"));

          BOrd ord = chooser.show();
          if(ord == null) return false;

          BIFile target = (BIFile)ord.get();
          pem = new JcaPEMWriter(new OutputStreamWriter(target.getOutputStream()));
          
          // The private key is written before any certificate, so it comes first in the PEM file.
          if (response.getExportPrivateKey())
          {
            if (response.getEncryptPrivateKey())
            {
              BPassword password;
              // With reuse, the password that unlocked the key also encrypts it; otherwise a
              // separately entered password is used.
              if (response.getReusePassword())
              {
                password = response.getPrivateKeyPassword();
              }
              else
              {
                password = response.getPrivateKeySavedPassword();
              }

              // Each export encrypts with a new SecureRandom and the provider configured by
              // SecurityInitializer.
              JcePEMEncryptorBuilder builder = new JcePEMEncryptorBuilder("AES-256-CBC");
              builder.setSecureRandom(new SecureRandom());
              builder.setProvider(SecurityInitializer.getInstance().getCryptoProvider().getProvider());
              PEMEncryptor encryptor = builder.build(AccessController.doPrivileged(new PrivilegedAction<String>()
              {
                public String run()
                {
                  return password.getValue();
                }
              }).toCharArray());
              
              pem.writeObject(pkey, encryptor);
            }
            else
            {
              pem.writeObject(pkey);
            }
          }

          if (response.getExportCert())
          {
            // When the key store has no chain for the alias, only the single certificate is
            // written.
            if (certificateChain == null)
            {
              pem.writeObject(cert);
            }
            else
            {
              for(X509Certificate certificate : certificateChain)
              {
                pem.writeObject(certificate);
              }
            }
          }
        }
        // Cancelling the export dialog counts as a failed export.
        else return false;
      }
      catch (Exception e)
      {
        BDialog.error(getWidget(),
          lex.getText("CertWizard.export.error.title"),
          lex.getText("CertWizard.export.error.msg"),
          e);
        
        e.printStackTrace();
        success = false;
      }
      finally
      {
        if (pem != null)
        {
          try
          {
            pem.close();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
        }
      }

      if (success)
      {
        BDialog.message(getWidget(),
          lex.getText("CertWizard.export.success.title"),
          lex.getText("CertWizard.export.success.msg"));
      }
      return success;
    }
    
    /**
     * Asks the remote manager for a CSR for the server alias. Any exception yields null, which
     * finalSteps reports as a CSR failure.
     */
    private NPKCS10CertificationRequest generateCsr()
    {
      try
      {
        return remoteCoreCryptoManager.generateCSR(serverCertAlias, null);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      return null;
    }
    
    /**
     * A missing CSR counts as success, since there is nothing to export. Cancelling the chooser or
     * any exception returns false, which finalSteps reports as an export failure. The request is
     * re-wrapped from its encoded bytes so the PEM writer can emit it.
     */
    private boolean exportCsr()
    {
      try
      {
        if (csr == null) return true;
        
        BFileChooser chooser = BFileChooser.makeSave(null);
        chooser.addFilter(new ExtFileFilter(lex.getText("CertWizard.csr.extensionInfo"), "csr"));
        chooser.setTitle(lex.getText("CertWizard.csr.fileChooserDialog.title"));
        chooser.setDefaultFileName(serverCertAlias + ".csr");
        chooser.setCurrentDirectory(BOrd.make("file:/" + getCertsDirectoryPath()));

        BOrd ord = chooser.show();
        if (ord != null)
        {
          BIFile target = (BIFile)ord.get();
          JcaPEMWriter pem = new JcaPEMWriter(new OutputStreamWriter(target.getOutputStream()));
          pem.writeObject(new JcaPKCS10CertificationRequest(csr.getRequest().getEncoded()));
          pem.close();
          BConstrainedPane pane = new BConstrainedPane(new BLabel(lex.getText(
          "CertWizard.csr.generate.complete")));
          pane.setMinWidth(200);

          BDialog.info(getWidget(), lex.getText("CertWizard.csr.extension.info"), pane);
          
          return true;
        }
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      return false;
    }
    
    /**
     * Returns the cached name once a station has been chosen, so the TLS and services actions
     * share a single prompt. A cancel or any exception returns null without caching, so the next
     * caller prompts again.
     */
    private String getStationName()
    {
      if(stationName != null) return stationName;
      PlatformDaemon platformDaemon = null;
      try
      {
        platformDaemon = NiagaraPlatformDaemon.make(getDaemonSession(), null);
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
      RemoteStation station = null;

      // Get station list, prompt with drop down
      try
      {
        BStationSurrogate[] stations = BStationSurrogate.makeAll(getDaemonSession());
        ArrayList<String> stationNames = new ArrayList<>();
        int visibleColumns = 0;
        for(BStationSurrogate stationSurrogate : stations)
        {
          String name = stationSurrogate.getStationName();
          // The drop-down is as wide as the longest name; for example, "alpha" and "stationTwo"
          // give 10 columns.
          if(visibleColumns < name.length()) visibleColumns = name.length();
          stationNames.add(name);
        }

        BTextDropDown stationList = new BTextDropDown(stationNames, visibleColumns, false);
        int result = BDialog.open(getWidget(), lex.getText("CertWizard.status.station.select"), stationList, BDialog.okCancel);
        if(result != BDialog.ok) return null;

        stationName = stationList.getText();
        return stationName;
      }
      catch(Exception e) {}

      return null;
    }
    
    /**
     * Sets the chosen station's certificate alias, then points the platform SSL settings at the
     * same alias and sends them through the session. Any exception is swallowed and returns false.
     */
    private boolean setServicesCertificate()
    {
      String name = getStationName();
      if(name == null) return false;
      
      try
      {
        PlatformDaemon platformDaemon = NiagaraPlatformDaemon.make(getDaemonSession(), null);
        RemoteStation station = platformDaemon.getStationManager().getStation(name);
        station.updateStationCertAlias(serverCertAlias);

        // Point the platform SSL settings at the server certificate
        BRemoteDaemonPlatform remoteDaemonPlatform = BRemoteDaemonPlatform.make(getDaemonSession(), DaemonSessionTaskListener.NULL_TASK_LISTENER);
        BPlatformSSLSettings current = remoteDaemonPlatform.getPlatformSSLSettings();
        current.setKeyAlias(serverCertAlias);
        UpdateSSLSettingsMessage message = new UpdateSSLSettingsMessage(current, false);
        session.sendMessage(message);

        return true;
      }
      catch(Exception e) {}

      return false;
    }

    private boolean setTlsLevel()
    {
      String name = getStationName();
      if(name == null) return false;

      try
      {
        PlatformDaemon platformDaemon = NiagaraPlatformDaemon.make(getDaemonSession(), null);
        RemoteStation station = platformDaemon.getStationManager().getStation(name);
        String version = previousStep.getTlsLevel();
        // Maps the display text shown in the checklist back to the version tag the station
        // expects.
        String versionTag = (String)CryptoSupport.TYPE_TAG_TO_VERSION.get(version);
        station.updateStationTlsVersion(versionTag);
        return true;
      }
      catch(Exception e) {}

      return false;
    }

    /**
     * Computed once and cached. It starts from the user home, or two levels above it when that
     * path contains "n4applet", and appends certManagement, creating it if missing; a failed
     * create throws. Backslashes become slashes so the "file:/" ord works, for example
     * C:\home\certManagement becomes file:/C:/home/certManagement.
     */
    private String getCertsDirectoryPath()
    {
      if(certsDirectoryPath == null)
      {
        File certificateHome = Sys.getNiagaraUserHome();
        if(certificateHome.getPath().contains("n4applet"))
        {
          certificateHome = certificateHome.getParentFile().getParentFile();
        }
        certificateHome = new File(certificateHome, "certManagement");

        if(!certificateHome.exists() && !certificateHome.mkdirs())
        {
          throw new BajaRuntimeException("CertsTable failed to create certificate directory");
        }

        certsDirectoryPath = certificateHome.toString().replace("\\", "/");
      }

      return certsDirectoryPath;
    }
    
    private void appendToStatusText(String text)
    {
      // Rebuilds the whole text each call, so messages accumulate in the order the stages ran.
      statusText.setText(statusText.getText() + text);
    }

    private ChecklistStep previousStep;
    private BCertsTable.CertGenRequest serverCertRequest;
    private BCertsTable.CertGenRequest caCertRequest;
    private CertMonitor certMonitor;
    private String certsDirectoryPath = null;
    /**
     * Set from a generated server request or from the user's pick. Once set, later actions reuse
     * it without prompting.
     */
    private String serverCertAlias = null;
    private String caCertAlias = null;
    /**
     * Filled by the CA dialog or the signing prompt, and kept for the life of this step.
     */
    private String caPassword = null;
    private ProcessStep step;
    private String stationName = null;
    /**
     * Produced by finalSteps and consumed by signing or CSR export within the same run.
     */
    private NPKCS10CertificationRequest csr;
    private BTextEditorPane statusText = null;
  }
}
