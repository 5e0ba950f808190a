/*
 * A single-page wizard that changes the platform account. init lays out the three text fields and
 * offers only finish. finish checks the entries, then asks PlatformSecurityManager whether
 * authentication may change. It then builds a change request, authenticated with the session's
 * current user name and password, and asks the host to replace the account.
 */
package com.tridium.platDaemon.ui.config;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.PlatformSecurityManager;
import com.tridium.ui.util.LabelUtil;

import javax.baja.platform.security.BPlatformAccountChangeRequest;
import javax.baja.security.BPassword;
import javax.baja.security.BUsernameAndPassword;
import javax.baja.ui.BDialog;
import javax.baja.ui.BTextField;
import javax.baja.ui.pane.BGridPane;
import javax.baja.ui.wizard.WizardModel;
import javax.baja.util.Lexicon;

/**
 * A wizard that replaces the platform account the session logs in with: the new user name and
 * password (twice); finish asks the host to replace the account, authenticated as the session's
 * user, and the session goes on with the new credentials.
 */
public class AuthenticationWizardModel
  extends WizardModel
{
  public AuthenticationWizardModel(BDaemonSession session)
  {
    this.session = session;
  }

  public String getTitle() { return lex.getText("AuthenticationWizard.title", "Platform Authentication"); }

  public void init()
  {
    BGridPane grid = new BGridPane(2);
    LabelUtil.addLabelWidgetPair(grid, lex.getText("AuthenticationWizard.user", "User name"), user);
    LabelUtil.addLabelWidgetPair(grid, lex.getText("AuthenticationWizard.password", "Password"), password);
    LabelUtil.addLabelWidgetPair(grid, lex.getText("AuthenticationWizard.confirm", "Confirm password"), confirm);
    update(grid, CAN_FINISH);
  }

  public boolean finish()
  {
    String name = user.getText().trim();
    // Only the user name is trimmed; the passwords are compared exactly as typed, spaces included.
    // An empty field or a mismatch keeps the wizard open.
    if (name.isEmpty() || password.getText().isEmpty() || !password.getText().equals(confirm.getText()))
    {
      BDialog.error(getWizard(), getTitle(), lex.getText("AuthenticationWizard.invalid", "Enter a user name and the same password twice."));
      return false;
    }
    PlatformSecurityManager security = PlatformSecurityManager.make(session);
    // The read-only check comes before the request is built, so a read-only host is sent nothing.
    if (security.isAuthenticationReadonly())
    {
      BDialog.error(getWizard(), getTitle(), lex.getText("AuthenticationWizard.readonly", "The host's authentication cannot be changed."));
      return false;
    }
    // This cast requires the session to have logged in with a user name and password.
    BUsernameAndPassword current = (BUsernameAndPassword)session.getCredentials();
    BPlatformAccountChangeRequest request = new BPlatformAccountChangeRequest();
    request.setAuthenticationUsername(current.getUsername());
    request.setAuthenticationPassphrase(current.getPassword());
    request.setNewUsername(name);
    request.setNewUserPassword(BPassword.make(password.getText()));
    try
    {
      security.replacePlatformAccount(request);
      return true;
    }
    catch (RuntimeException e)
    {
      BDialog.error(getWizard(), getTitle(), e.toString());
      return false;
    }
  }

  private static final Lexicon lex = Lexicon.make("platDaemon");

  private final BDaemonSession session;
  /**
   * These fields are package-visible, so other classes in the package can reach them.
   */
  final BTextField user = new BTextField("", 20);
  final BTextField password = new BTextField("", 20);
  final BTextField confirm = new BTextField("", 20);
}
