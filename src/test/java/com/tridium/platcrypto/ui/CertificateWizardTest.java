package com.tridium.platcrypto.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.baja.naming.BIpHost;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.ui.BActionMenuItem;
import javax.baja.ui.BDialog;
import javax.baja.ui.BMenu;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tridium.crypto.core.cert.CertUtils;
import com.tridium.crypto.core.cert.KeyPurpose;
import com.tridium.crypto.core.cert.NCertificateParameters;
import com.tridium.crypto.core.io.CoreCryptoManager;
import com.tridium.crypto.core.io.ICoreKeyStore;
import com.tridium.nre.security.SecurityInitializer;
import com.tridium.platcrypto.daemon.BPlatCryptoManager;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.workbench.shell.BNiagaraWbShell;
import com.tridium.workbench.util.BPasswordPromptDialog;

/**
 * The certificate wizard from the menu of a platform session to the stand-in daemon on this machine:
 * it generates a server certificate on the platform, signs it with a CA of the local key store,
 * installs the CA in the platform's trust store, and refuses to generate while a station runs.
 */
class CertificateWizardTest
{
  /**
   * JUnit fills this with a fresh temporary folder per test; the daemon keeps its files under it.
   */
  @TempDir Path dir;
  standin.PlatformDaemon daemon;
  BDaemonSession session;
  ICoreKeyStore local;
  X509Certificate caCert;
  /**
   * Titles of every dialog the responder answered, in order; the test asserts on it and clears it
   * between wizard runs.
   */
  final List<String> dialogs = new ArrayList<>();
  /**
   * Captured when the test instance is built, before setup swaps in the scripted responder, so
   * teardown can restore the global value.
   */
  final ToIntFunction<BDialog> oldResponder = BDialog.responder;
  final ToIntFunction<BWizard> oldWizard = BWizard.wizardResponder;

  /**
   * Order matters: the daemon must be listening before the session connects, and the CA must be in
   * the local key store before any wizard run offers it for signing.
   */
  @BeforeEach void start() throws Exception
  {
    // Port 0 is passed in, and the session below connects to whatever getPort reports; the map
    // holds the one account the daemon accepts.
    daemon = new standin.PlatformDaemon(dir.resolve("daemon").toFile(), 0, Map.of("admin", "secret123")).start();
    session = new BDaemonSession("platform", new BIpHost("localhost"), daemon.getPort());
    session.setCredentials(new BUsernameAndPassword("admin", "secret123"));
    session.connect();
    // the CA in the workbench's own key store
    local = CoreCryptoManager.get(SecurityInitializer.getInstance().getSecurityInfoProvider()).getKeyStore();
    // Validity runs from one minute ago to one day ahead (86400000 ms), so the CA is already valid
    // when the wizard signs with it.
    Date from = new Date(System.currentTimeMillis() - 60000), to = new Date(System.currentTimeMillis() + 86400000L);
    KeyPair pair = CertUtils.generateKeyPair(2048);
    caCert = CertUtils.generateSelfSignedCert(new NCertificateParameters(CA, "CN=Wizard CA", "CN=Wizard CA", from, to, 2048,
      KeyPurpose.CA_CERT, null, null, null), pair);
    // The private key is stored under CA_PASS, which the responder later types into the password
    // prompt so the wizard can unlock the CA.
    local.setKeyEntry(CA, pair.getPrivate(), CA_PASS.toCharArray(), new X509Certificate[] { caCert });
    // Each dialog is answered by its type: the self-signed form is filled and confirmed, a
    // password prompt gets the CA passphrase, and the signer dialog is confirmed; every one,
    // including plain messages, returns OK.
    BDialog.responder = d ->
    {
      dialogs.add(d.getTitle());
      if (d instanceof BSelfSignedDialog)
      {
        BSelfSignedDialog s = (BSelfSignedDialog)d;
        s.alias.setText("platformserver");
        s.commonName.setText("platform.local");
        s.organization.setText("Test");
        s.countryCode.setText("US");
        // The responder is a ToIntFunction and cannot throw a checked exception, so a failure is
        // rethrown unchecked and fails the test.
        try { s.doOkButtonPressed(null); } catch (Exception e) { throw new IllegalStateException(e); }
      }
      else if (d instanceof BPasswordPromptDialog) ((BPasswordPromptDialog)d).getPasswordField().setText(CA_PASS);
      else if (d instanceof BCertificateSignerDialog) ((BCertificateSignerDialog)d).doOkButtonPressed(null);
      return BDialog.OK;
    };
  }

  @AfterEach void stop() throws Exception
  {
    // Restored first, so a later test never inherits the scripted answers even if a following
    // cleanup step throws.
    BDialog.responder = oldResponder;
    BWizard.wizardResponder = oldWizard;
    // Saving after the delete keeps the test CA out of the persisted workbench key store.
    local.deleteEntry(CA);
    local.save();
    session.close();
    daemon.stop();
  }

  /**
   * Runs the wizard twice: once to a finished certificate, then with a running station to show
   * nothing is generated.
   */
  @Test void generatesSignsAndInstallsOnThePlatformUnlessAStationRuns() throws Exception
  {
    // the checklist's defaults (generate, sign with the CA picked, install the CA); the status step
    // works on its own thread, and the wizard finishes once it is done
    BWizard.wizardResponder = w ->
    {
      // Only the step that holds a certificate selector has it in its content; that step gets the
      // test CA chosen and moves on, while every other step falls through to the wait below.
      BCertificateSelectFE select = w.getContent() == null ? null : CertificateToolsTest.find(w.getContent(), BCertificateSelectFE.class, t -> true);
      if (select != null)
      {
        select.setSelectedAlias(CA);
        return BWizard.NEXT;
      }
      // Polls at most 300 times at 100 ms, about 30 seconds, until the status step allows
      // finishing; FINISH is returned even if that never happens, and the assertions then fail.
      for (int i = 0; i < 300 && (w.getStepFlags() & WizardModel.CAN_FINISH) == 0; i++) sleep();
      return BWizard.FINISH;
    };
    openWizard();

    // A new manager on the same session, so the checks read what the daemon now holds rather than
    // wizard state.
    BPlatCryptoManager platform = new BPlatCryptoManager(session);
    X509Certificate[] chain = platform.getKeyStore().getCertificateChain("platformserver");
    assertEquals(2, chain.length);
    assertTrue(chain[0].getSubjectX500Principal().getName().contains("CN=platform.local"));
    // Throws if the server certificate was not signed by the CA's key.
    chain[0].verify(caCert.getPublicKey());
    assertEquals(caCert, chain[1]);
    // The CA must also have been added to the platform's user trust store under its local alias.
    assertEquals(caCert, platform.getUserTrustStore().getCertificate(CA));
    assertTrue(dialogs.contains(lex.getText("CertWizard.status.complete.title")), dialogs.toString());

    // with a station running on the platform, the wizard refuses to generate
    Files.createDirectories(dir.resolve("daemon/niagara_user/stations/demo"));
    com.tridium.platform.daemon.NiagaraPlatformDaemon.make(session, null).getStationManager().getStation("demo").startAsync();
    dialogs.clear();
    // Removes the first run's certificate so the final assertion can only pass if the second run
    // generated nothing.
    platform.getKeyStore().deleteEntry("platformserver");
    // Steps forward only while the flags are exactly CAN_NEXT, and cancels at the first step that
    // shows anything else.
    BWizard.wizardResponder = w -> w.getStepFlags() == WizardModel.CAN_NEXT ? BWizard.NEXT : BWizard.CANCEL;
    openWizard();
    assertTrue(dialogs.contains(lex.getText("CertWizard.status.stationrunning")), dialogs.toString());
    // The server configure dialog must never appear once the running station is reported.
    assertFalse(dialogs.contains(lex.getText("CertWizard.status.server.configure.title")), dialogs.toString());
    assertEquals(null, platform.getKeyStore().getCertificate("platformserver"));
  }

  /** Opens the wizard through the certificate wizard command of the session's menu. */
  private void openWizard()
  {
    // Builds the menu a workbench shell shows for this session; the wizard command is found by its
    // class's simple name.
    BMenu menu = BCertificateWizardTool.INSTANCE.makeMenu(new BNiagaraWbShell(), session);
    for (BWidget w : menu.getChildWidgets())
      if (w instanceof BActionMenuItem && ((BActionMenuItem)w).getCommand().getClass().getSimpleName().equals("WizardCommand"))
      {
        // The command must be enabled for a connected session before it is invoked.
        assertTrue(((BActionMenuItem)w).getCommand().isEnabled());
        ((BActionMenuItem)w).getCommand().invoke();
        return;
      }
    // Reached only when no menu item carries the wizard command.
    throw new AssertionError("no wizard command in the menu");
  }

  private static void sleep()
  {
    // Restores the interrupt flag instead of swallowing it, so the polling loop's caller can still
    // see it.
    try { Thread.sleep(100); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
  }

  private static final Lexicon lex = Lexicon.make("platCrypto");
  private static final String CA = "wizardca";
  /**
   * Passphrase both for storing the CA's private key and for answering the wizard's password
   * prompt.
   */
  private static final String CA_PASS = "Ca.Pass1";
}
