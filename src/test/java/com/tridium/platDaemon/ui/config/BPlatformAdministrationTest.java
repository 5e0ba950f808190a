/*
 * Tests the platform administration view and the tools it opens against a platform daemon created
 * for each test under a temporary directory. Each test drives the UI code over an authenticated
 * BDaemonSession and checks the effects by reading the daemon's output through
 * GetDaemonOutputMessage. The static dialog and wizard responders answer modal dialogs and wizards
 * so the tests run without a user. start saves the responders before any test replaces them, and
 * stop restores them and stops the daemon, so a responder set in one test never reaches the next.
 */
package com.tridium.platDaemon.ui.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.platDaemon.ui.BDaemonLogSettingsView;
import com.tridium.platDaemon.ui.BDaemonSessionView;
import com.tridium.platDaemon.ui.commissioningwizard.CommissioningWizardModel;
import com.tridium.platform.daemon.BDaemonLogLevel;
import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.GetDaemonOutputMessage;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.ToIntFunction;

import javax.baja.naming.BIpHost;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.BWidget;
import javax.baja.ui.wizard.BWizard;
import javax.baja.ui.wizard.WizardModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The platform administration view and the tools it opens, on the stand-in daemon of this machine. */
class BPlatformAdministrationTest
{
  /**
   * JUnit supplies a new directory for each test, so every daemon starts on empty files under
   * dir/daemon.
   */
  @TempDir Path dir;
  standin.PlatformDaemon daemon;
  BDaemonSession session;
  /**
   * These hold the responders in place before the test; the responders are static, so they must be
   * put back after each test.
   */
  ToIntFunction<BDialog> dialogs;
  ToIntFunction<BWizard> wizards;

  /**
   * The daemon must be running before the session is made, because the session needs the daemon's
   * port; credentials are set before connect so the connection authenticates.
   */
  @BeforeEach void start() throws Exception
  {
    dialogs = BDialog.responder;
    wizards = BWizard.wizardResponder;
    // The port argument is 0, so the session uses whatever getPort reports once the daemon has
    // started.
    daemon = new standin.PlatformDaemon(dir.resolve("daemon").toFile(), 0, Map.of("admin", "secret123")).start();
    session = BDaemonSession.make(new BIpHost("localhost"), daemon.getPort());
    session.setCredentials(new BUsernameAndPassword("admin", "secret123"), true);
    session.connect();
  }

  @AfterEach void stop()
  {
    BDialog.responder = dialogs;
    BWizard.wizardResponder = wizards;
    daemon.stop();
  }

  /**
   * Sends a new request on each call, so the text always reflects everything the daemon has
   * written up to that moment, decoded as UTF-8.
   */
  private String daemonOutput() throws Exception
  {
    return new String(session.getInputStream(new GetDaemonOutputMessage(false, false)).readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The view shows the host's properties and the commands the host offers. */
  @Test void showsTheHostAndItsCommands()
  {
    BPlatformAdministration view = new BPlatformAdministration();
    // With this context the tree is read only after the view holds the host's data; the string
    // assertions below depend on that.
    view.loadValue(session, BDaemonSessionView.BLOCK_UNTIL_LOADED_CX);
    String tree = view.toTreeString();
    assertTrue(tree.contains("Stand-in"), tree);
    assertTrue(tree.contains("PlatformAdministration.command.logSettings"), tree);
  }

  /** The log levels are read from the daemon; a changed one is sent, the others are not. */
  @Test void logSettingsSendTheChangedLevel() throws Exception
  {
    BDaemonLogSettingsView view = new BDaemonLogSettingsView();
    view.loadValue(session, null);
    // Before any change, the daemon reports the message level for the daemon logger.
    assertEquals(BDaemonLogLevel.message, view.getLevel("daemon"));
    view.setLevel("daemon", BDaemonLogLevel.trace);
    view.saveValue();
    // The second daemonOutput call is a fresh request made only to build the failure message.
    assertTrue(daemonOutput().contains("log level daemon="), daemonOutput());
    // Only the changed logger may appear in the output; this proves that unchanged levels are not
    // sent.
    assertFalse(daemonOutput().contains("log level station="));
    // Reloading from the daemon shows that the new level was kept on the host and not only in the
    // view.
    view.loadValue(session, null);
    assertEquals(BDaemonLogLevel.trace, view.getLevel("daemon"));
  }

  /** The memory prompt reports changes, and a RAM disk change apart (it needs a reboot). */
  @Test void nreConfigurationReportsRamDiskChanges() throws Exception
  {
    // Pressing OK without editing any field leaves the values as read, so no change is reported.
    BDialog.responder = d -> BDialog.OK;
    BNreConfigurationPrompt same = BNreConfigurationPrompt.prompt(null, session);
    assertFalse(same.changesOccurred);

    // Sets the third text field found in depth-first order to 64; this test depends on the order
    // of the fields in the dialog.
    BDialog.responder = d -> { ((BTextField)find(d, BTextField.class, 2)).setText("64"); return BDialog.OK; };
    BNreConfigurationPrompt changed = BNreConfigurationPrompt.prompt(null, session);
    assertTrue(changed.changesOccurred && changed.ramDiskChangeOccurred);
    // The prompt only builds the update message; the test sends it and then checks that the daemon
    // applied it.
    session.sendMessage(changed.updateMessage);
    assertTrue(daemonOutput().contains("ramDiskSize=64"), daemonOutput());

    // Cancel makes prompt return null instead of a prompt object.
    BDialog.responder = d -> BDialog.CANCEL;
    assertNull(BNreConfigurationPrompt.prompt(null, session));
  }

  /** The authentication wizard replaces the account and the session goes on with it; a mismatch is refused. */
  @Test void authenticationWizardReplacesTheAccount() throws Exception
  {
    AuthenticationWizardModel model = new AuthenticationWizardModel(session);
    // init runs before the user, password and confirm fields are filled in.
    model.init();
    model.user.setText("operator");
    model.password.setText("n3wSecret!");
    model.confirm.setText("other");
    // OK answers any dialog that finish shows, such as the one for the mismatch.
    BDialog.responder = d -> BDialog.OK;
    // The password and confirmation differ here, so finish returns false.
    assertFalse(model.finish());
    model.confirm.setText("n3wSecret!");
    assertTrue(model.finish());
    // The session now carries the new account's credentials.
    assertEquals("operator", ((BUsernameAndPassword)session.getCredentials()).getUsername());
  }

  /** The commissioning wizard runs the steps ticked on its checklist and applies them on finish. */
  @Test void commissioningWizardSyncsTheHostsTime() throws Exception
  {
    CommissioningWizardModel model = new CommissioningWizardModel(null, session, false);
    // A one-element array serves as a counter that the lambda can change.
    int[] calls = { 0 };
    BWizard.wizardResponder = w ->
    {
      WizardModel m = w.getModel();
      // Only on the first call, the checklist page, the loop ticks the enabled boxes whose text
      // contains dateTimeItem and clears every other enabled box.
      if (calls[0]++ == 0)
      {
        // the checklist: only the date and time item
        for (BWidget b : all(m.getContent(), BCheckBox.class))
          if (((BCheckBox)b).getCommand() != null && ((BCheckBox)b).getCommand().isEnabled())
            ((BCheckBox)b).setSelected(((BCheckBox)b).getText().contains("dateTimeItem"));
      }
      // Chooses Finish once the model allows it; otherwise it moves to the next page.
      return (m.getFlags() & WizardModel.CAN_FINISH) != 0 ? BWizard.FINISH : BWizard.NEXT;
    };
    BDialog.responder = d -> BDialog.OK;
    assertEquals(BWizard.FINISH, BWizard.open(null, model));
    assertTrue(daemonOutput().contains("time update asked"), daemonOutput());
  }

  /**
   * The index counts matches in the depth-first order that all returns, with the root first; a
   * missing match throws IndexOutOfBoundsException.
   */
  private static BWidget find(BWidget w, Class<?> cls, int index)
  {
    return all(w, cls).get(index);
  }

  /**
   * Collects w and its descendants of class cls in pre-order.
   */
  private static java.util.List<BWidget> all(BWidget w, Class<?> cls)
  {
    java.util.List<BWidget> list = new java.util.ArrayList<>();
    if (cls.isInstance(w)) list.add(w);
    for (BWidget k : w.getChildWidgets()) list.addAll(all(k, cls));
    return list;
  }
}
