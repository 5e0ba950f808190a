package com.tridium.platDaemon.ui.config;

import com.tridium.platform.daemon.BDaemonSession;
import com.tridium.platform.daemon.message.SystemPasswordMessage;

import javax.baja.security.BPassword;
import javax.baja.ui.BDialog;
import javax.baja.ui.BWidget;
import javax.baja.util.Lexicon;

/**
 * Asks for the host's current system passphrase and a new one (twice) and sends the change to the
 * daemon.
 */
final class SystemPasswordPrompt
{
  private SystemPasswordPrompt() {}

  /**
   * Prompt and update; true when the passphrase was changed, false when cancelled or when the two
   * new entries differ (the user is told).
   */
  static boolean updateSettings(BWidget owner, BDaemonSession session)
    throws Exception
  {
    String title = lex.getText("PlatformAdministration.command.systemPassword.label", "System Passphrase");
    String current = BDialog.prompt(owner, lex.getText("SystemPassword.current", "Current passphrase"), "", 30);
    if (current == null) return false;
    String next = BDialog.prompt(owner, lex.getText("SystemPassword.new", "New passphrase"), "", 30);
    if (next == null) return false;
    String confirm = BDialog.prompt(owner, lex.getText("SystemPassword.confirm", "Confirm new passphrase"), "", 30);
    if (confirm == null) return false;
    if (next.isEmpty() || !next.equals(confirm))
    {
      BDialog.error(owner, title, lex.getText("SystemPassword.mismatch", "The new passphrase entries do not match."));
      return false;
    }
    session.sendMessage(new SystemPasswordMessage(BPassword.make(next), BPassword.make(current), false, session.getSharedSecretKey()));
    return true;
  }

  private static final Lexicon lex = Lexicon.make("platDaemon");
}
